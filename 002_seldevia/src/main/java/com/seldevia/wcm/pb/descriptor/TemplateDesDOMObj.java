/*
 * Reads values from an XML descriptor kept as the content of a repository document, such as
 * component locations, their attributes and the component references of a batch.
 * setTemplateInheritanceList must be called first: it stores the document as element 0 of a list,
 * and every getter reads that element, casts it to IDfDocument and parses its content again
 * through the inner DomObj. Each lookup builds XPath text from the path and name constants plus
 * the requested name. It usually runs an existence test before reading text nodes or attributes.
 */
package com.seldevia.wcm.pb.descriptor;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class TemplateDesDOMObj
{
    /**
     * DomObj appends this to an element path so that the query selects the element's text nodes
     * instead of the element.
     */
    public static final String TEXT_EXP  = "/text()";

    /**
     * Element paths used as the qualifier of each lookup: COMPONENTS for component queries,
     * BATCHES for batch queries.
     */
    public static final String COMPONENTS  = "/blueprint-descriptor/components/component";
    public static final String BATCHES     = "/blueprint-descriptor/component-batches/component-batch";   
    public static final String CONFIG_PARAM = "/template-descriptor/config-param";  
    
    /**
     * Child element and attribute names used to build predicates. For example, "localizable" is
     * read as an attribute of the component element, and "type" as an attribute of its
     * component-location element.
     */
    public static final String COMP_NAME       = "component-name";
    public static final String COMP_LOCATION   = "component-location";
    public static final String COMP_LOCALIZABLE = "localizable";
   public static final String COMP_LOCATION_TYPE = "type";
    public static final String BATCH_NAME      = "batch-name";
    public static final String COMP_REF   = "component-ref";
       
    public TemplateDesDOMObj()
    {
    }
    /**
     * Must run before any getter; until then the list field is null and each getter fails when it
     * reads element 0.
     */
    public void setTemplateInheritanceList(IDfSysObject templateList) 
    {
       init((IDfSysObject)templateList);
    }
    private void init( IDfSysObject templateList) 
    {
        // Each call replaces the list, so only the most recently set object is held and looked up.
        m_templateList = Collections.synchronizedList(new ArrayList());
        m_templateList.add(templateList);
    }
    /**
     * Returns the component-location text for the named component. A value beginning with "/" is
     * prefixed with the template's folder path; any other value is returned as stored, and null is
     * returned when no component has that name.
     */
    public String getParamPathWOInheritance(IDfSession session, String paramName) throws DfException 
    {
        IDfDocument templateList = 
            (IDfDocument)TemplateDesDOMObj.this.m_templateList.get(0);
        return getValue(templateList, COMPONENTS, COMP_NAME, COMP_LOCATION, paramName, true);
    }
    public String getConfigParam(String paramName) throws DfException 
    {
       return null;
    }
    public String getParamPath(IDfSession session, String paramName, String resolvedChannel) throws DfException 
    {
        IDfDocument templateList = 
            (IDfDocument)TemplateDesDOMObj.this.m_templateList.get(0);
        return getValue(templateList, COMPONENTS, COMP_NAME, COMP_LOCATION, paramName, true);
    }

    /**
     * Boolean.valueOf is true only for the text "true" in any case, so a missing component or
     * attribute (null) gives false.
     */
    public boolean isParamLocalizable(String paramName) throws DfException
    {
      IDfDocument templateList = 
          (IDfDocument)TemplateDesDOMObj.this.m_templateList.get(0);
      String strValue = getAttrValue(templateList, COMPONENTS, COMP_NAME, COMP_LOCALIZABLE, paramName);
      return Boolean.valueOf(strValue).booleanValue();
     
    }
    /**
     * Reads the "type" attribute of the named component's component-location element, or null when
     * the component is absent.
     */
    public String getComponentLocationType(String paramName) throws DfException 
    {
      IDfDocument templateList = 
          (IDfDocument)TemplateDesDOMObj.this.m_templateList.get(0);
      return getAttrValue(templateList, COMPONENTS, COMP_NAME, COMP_LOCATION, COMP_LOCATION_TYPE, paramName);
    }
    /**
     * Returns the text of every component-ref under the batch whose batch-name matches, or null
     * when no batch has that name.
     */
    public String[] getBatchComponents(IDfSession session, String paramName) throws DfException 
    {
        IDfDocument templateList = 
            (IDfDocument)TemplateDesDOMObj.this.m_templateList.get(0);
        return getValues(templateList, BATCHES, BATCH_NAME, COMP_REF, paramName);
    }
    
    /**
     * For qualifier COMPONENTS, childName "component-name" and name "header", the existence test
     * is "/blueprint-descriptor/components/component/component-name='header'". The read is
     * "/blueprint-descriptor/components/component[component-name='header']/component-location",
     * with "/text()" appended by DomObj.
     */
    private String getValue(IDfDocument templateDoc, String qualifier, String childName, String siblingName, String name, boolean path) throws DfException
    {    
        if(templateDoc == null)
        {
            return null;
        }
       IDfSession session = templateDoc.getSession();
       String configParamValue = null;
       DomObj templateDomTree = new DomObj(templateDoc.getContent());
       String xpathExpr = qualifier + "/" + childName + "='" + name + "'";  
       // The existence test runs first, so an unknown name returns null without the second query;
       // a failed XPath evaluation also counts as absent.
       if(templateDomTree.isParamExist(xpathExpr))
       {
          xpathExpr = qualifier + "[" + childName + "='" + name + "']/" + siblingName;
          configParamValue = templateDomTree.getNodeTextValue(xpathExpr);
          if(path && configParamValue != null) 
          {
              // absolute values are resolved relative to the template's folder
              if(configParamValue.startsWith("/"))
              {
                 // Uses the document's first folder. With folder path "/Templates/News" and value
                 // "/img/a.gif", the result is "/Templates/News/img/a.gif".
                 IDfId folderId = templateDoc.getFolderId(0);
                 IDfFolder folder = (IDfFolder)session.getObject(folderId);
                 configParamValue = folder.getFolderPath(0) + configParamValue;
              }          
          }          
       }
       return configParamValue;
    }  
    
    /**
     * Same two-step lookup as getValue, but it collects the text of every matching sibling element
     * and applies no folder prefix.
     */
    private String[] getValues(IDfDocument templateDoc, String qualifier, String childName, String siblingName, String name) throws DfException
    {    
        if(templateDoc == null)
        {
            return null;
        }
       String[] configParamValue = null;
       DomObj templateDomTree = new DomObj(templateDoc.getContent());
       String xpathExpr = qualifier + "/" + childName + "='" + name + "'";  
       if(templateDomTree.isParamExist(xpathExpr))
       {
          xpathExpr = qualifier + "[" + childName + "='" + name + "']/" + siblingName;
          configParamValue = templateDomTree.getNodeTextValues(xpathExpr);
       }
       return configParamValue;
    }  
    
    /**
     * There is no existence pre-check: the attribute is read from the matched qualifier element
     * itself, and a missing element gives null through DomObj.
     */
    private String getAttrValue(IDfDocument templateDoc, String qualifier, String childName, String attrName, String name) throws DfException
    {    
        if(templateDoc == null)
        {
            return null;
        }
       DomObj templateDomTree = new DomObj(templateDoc.getContent());
       String xpathExpr = qualifier + "[" + childName + "='" + name + "']"; 
       return templateDomTree.getAttrTextValue(xpathExpr, attrName);
    }  
    
    /**
     * Reads an attribute of a child element (siblingName) of the element whose childName equals
     * childValue, after the same existence test as getValue.
     */
    private String getAttrValue(IDfDocument templateDoc, String qualifier, String childName,String siblingName, String attrName, String childValue) throws DfException
    {    
        if(templateDoc == null)
        {
            return null;
        }
       DomObj templateDomTree = new DomObj(templateDoc.getContent());
       String xpathExpr = qualifier + "/" + childName + "='" + childValue + "'";  
       if(templateDomTree.isParamExist(xpathExpr))
       {
          xpathExpr = qualifier + "[" + childName + "='" + childValue + "']/" + siblingName; 
          return templateDomTree.getAttrTextValue(xpathExpr, attrName);
       }
       return null;
    }  
    /**
     * Wraps one parsed copy of the document content and turns XPathExpressionException into false
     * or null, so callers see only DfException from parsing.
     */
    private class DomObj 
    {
        private DomObjUtil m_dom = null;
        DomObj(InputStream inSrc) throws DfException 
        {
            m_dom = new DomObjUtil(inSrc);
        }

        public boolean isParamExist(String expression) 
        {
            boolean retVal;
            try 
            {
                retVal = m_dom.isNodeExist(expression);
            } 
            catch (XPathExpressionException e) 
            {
                retVal = false;
            }
            return retVal;
        }
        
        public String getNodeTextValue(String xPathexpression) 
        {
            // A null expression becomes the relative "text()" rather than a path ending in
            // "/text()".
            if(xPathexpression != null)
              xPathexpression += TEXT_EXP;
            else
              xPathexpression = "text()";
            String retVal;
            try 
            {
                retVal = m_dom.getTextValue(xPathexpression);
            } 
            catch (XPathExpressionException e) 
            {
                retVal = null;
            }
            return retVal;
        }       
    public String[] getNodeTextValues(String xPathexpression) 
    {
        if(xPathexpression != null)
          xPathexpression += TEXT_EXP;
        else
          xPathexpression = "text()";
        String[] retVal;
        try 
        {
            retVal = m_dom.getTextValues(xPathexpression);
        } 
        catch (XPathExpressionException e) 
        {
            retVal = null;
        }
        return retVal;
    }       
        /**
         * Resolves the expression to a single node and reads the named attribute from it; both an
         * evaluation error and no match yield null.
         */
        public String getAttrTextValue(String xPathexpression, String strAttrName) 
        {
           Node node = null;
           try 
           {
              node = m_dom.getNode(xPathexpression);
           } 
           catch (XPathExpressionException e) 
           {
              node = null;
           }
           if (node != null)
           {
              return m_dom.getAttributeTextValue(node, strAttrName);
           }
           return null;
        }       
    }
    /**
     * Holds at most one element, the descriptor object set last; it is read by index 0 in every
     * getter.
     */
    private List m_templateList = null;
}
