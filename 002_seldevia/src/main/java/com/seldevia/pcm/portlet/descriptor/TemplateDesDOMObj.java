package com.seldevia.pcm.portlet.descriptor;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.wcm.WcmIdInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads values from template descriptor XML along a template inheritance chain. The list holds the
 * starting template first, then each parent up to the root. Lookups search in that order, so a
 * value in a child hides the same value in its parents.
 */
public class TemplateDesDOMObj
{

//	===============================================================
//	Terms used by this class 
//	===============================================================

	private List m_templateList = null;

	/**
	 * Appended to a value path so the lookup reads the element's text child rather than the
	 * element itself.
	 */
	public static final String TEXT_EXP = "/text()";

	//Constants used for XPath expressions
	public static final String DESIGN_TIME_COMPONENTS =
		"/template-descriptor/design-time-components/component";
	public static final String RUN_TIME_COMPONENTS =
		"/template-descriptor/run-time-components/component";
	public static final String CONFIG_PARAM = "/template-descriptor/config-param";
	public static final String COMP_NAME = "component-name";
	public static final String COMP_LOCATION = "component-location";
	public static final String PARAM_NAME = "param-name";
	public static final String PARAM_VALUE = "param-value";

//	===============================================================
//	Public methods 
//	===============================================================

	private void init(IDfDocument tempDesc, IDfSession session)
		throws DfException
	{
		IDfId parentTemplateId = null;
		IDfDocument pTemplate;
		int counter = 0;

		//Maintain template hierarchy
		m_templateList = Collections.synchronizedList(new ArrayList());
		// The starting descriptor always sits at index 0. The not-found errors and the lookup
		// without inheritance take their template from this entry.
		m_templateList.add(tempDesc);

		//For tracing
		if (Trace.TEMPLATE_DOM)
		{
			Trace.println(
				"Template desciptor tree from child to parent: (ID; Name; Version Label)");
			Trace.println(
				++counter
					+ ") "
					+ tempDesc.getObjectId()
					+ "; "
					+ tempDesc.getObjectName()
					+ "; "
					+ tempDesc.getAllRepeatingStrings("r_version_label", ","));
		}

		//Retrieve root template
		parentTemplateId = PcmRelationUtil.getTemplateParentId(tempDesc);
		// Follows parent links until getTemplateParentId returns null. Each parent is appended
		// after its child, so the list runs from child to root.
		while (parentTemplateId != null)
		{
			pTemplate = (IDfDocument) session.getObject(parentTemplateId);
			m_templateList.add(pTemplate);

			//For tracing
			if (Trace.TEMPLATE_DOM)
			{
				Trace.println(
					++counter
						+ ") "
						+ pTemplate.getObjectId()
						+ "; "
						+ pTemplate.getObjectName()
						+ "; "
						+ pTemplate.getAllRepeatingStrings("r_version_label", ","));
			}

			parentTemplateId = PcmRelationUtil.getTemplateParentId(pTemplate);
		}

		//For tracing
		if (Trace.TEMPLATE_DOM)
			Trace.printSeperator();
	}

	/**
	 * Builds the chain only on the first call. Later calls return the cached list and ignore their
	 * arguments, even a different tempDesc.
	 */
	public List getTemplateInheritanceList(IDfDocument tempDesc, IDfSession session)
		throws DfException
	{
		if (m_templateList == null)
			init(tempDesc, session);

		return m_templateList;
	}

	/**
	 * Always rebuilds the chain, replacing any cached list.
	 */
	public void setTemplateInheritanceList(IDfDocument tempDesc, IDfSession session)
		throws DfException
	{
		init(tempDesc, session);
	}

	//	---------------------------------------------------------------
	//	Method name  : doesParamExist
	//	Description  : Check if parameter exists.
	//	Input		 : Parameter name as declared in template
	//	Output		 : True if parameter exists
	//	---------------------------------------------------------------
	public boolean doesParamExist(String name) throws DfException
	{
		String qulifier = CONFIG_PARAM;
		String childName = PARAM_NAME;
		String siblingName = PARAM_VALUE;
		boolean paramFound = false;
			String xpathExpr = null;
			IDfDocument templateDoc = null;
	// Before a chain is built the list is null and the method reports false.
	if (m_templateList != null)
	{
		int noOfTemplates = m_templateList.size();

		// For tracing purpose only
		if (Trace.TEMPLATE_DOM)
		{
			Trace.println(
				"Template descriptor get value: qualifier="
					+ qulifier
					+ "["
					+ childName
					+ "="
					+ name
					+ "]/"
					+ siblingName);
			Trace.println(
				"Templates: # = "
					+ noOfTemplates
					+ " (ID; Name; Version Label)");
		}

		for (int i = 0; i < noOfTemplates; i++)
		{
			templateDoc = (IDfDocument) m_templateList.get(i);
			//For tracing purpose only
			if (Trace.TEMPLATE_DOM)
				Trace.println(
					(i + 1)
						+ ") "
						+ templateDoc.getObjectId()
						+ "; "
						+ templateDoc.getObjectName()
						+ "; "
						+ templateDoc.getAllRepeatingStrings("r_version_label", ","));

			// Each template's content is parsed again on every call. Nothing parsed is kept
			// between lookups.
			DomObj templateDomTree = new DomObj(templateDoc.getContent());

			//Template descriptor file tree
			xpathExpr = qulifier + "/" + childName + "='" + name + "'";
			paramFound = templateDomTree.isParamExist(xpathExpr);
			if(paramFound)
			{
				if (Trace.TEMPLATE_DOM)
				 {
					Trace.println("doesParamExist() returns true");
					Trace.printSeperator();
				 } 
	
				// The first template in chain order that declares the parameter ends the search.
				return true;
			}
		}
	}
	//For tracing purpose only
	if (Trace.TEMPLATE_DOM)
	 {
		Trace.println("doesParamExist() returns false");
		Trace.printSeperator();
	 } 
		// Parameter does not exist in any of the templates
		return false;	
	}


	//	---------------------------------------------------------------
	//	Method name  : getConfigParam
	//	Description  : Retrieve a configuration parameter.
	//					Search through all the templates in the inheritance tree.
	//	Input		 : Parameter name as declared in template
	//	Output		 : Parameter value
	//	---------------------------------------------------------------

	public String getConfigParam(IDfSession session, String name) throws DfException
	{
		// false: the value is returned as written, with no folder prefix.
		String strVal =
			getValue(CONFIG_PARAM, PARAM_NAME, PARAM_VALUE, name,false);
		//Report if not found in the template
		if (strVal == null)
		{
			// The error names the starting template at index 0, not the template where the search
			// ended.
			String strTemplateName = ((IDfDocument) m_templateList.get(0)).getObjectName();
			throw new PcmException(Locale.getDefault(),
				IPcmException.PCM_TEMP_DESC_CONFIG_PARAM_NOT_FOUND, 
				name, 
				strTemplateName,
				null);
		}
		return strVal;
	}

	//	---------------------------------------------------------------
	//	Method name  : getDesignTimeParamPath
	//	Description  : Retrieve a design time resource path from template.
	//				   Search through all the templates in the inheritance tree.
	//	Input		 : Design time component name as declared in template
	//	Output		 : Resource path
	//	---------------------------------------------------------------
	public String getDesignTimeParamPath(IDfSession session, String name)
		throws DfException
	{
		// true: the location is resolved against the folder of the template that declares it, so a
		// component inherited from a parent points into the parent's folder.
		String strVal =
			getValue(
				DESIGN_TIME_COMPONENTS,
				COMP_NAME,
				COMP_LOCATION,
				name,
				true);
		//Report if not found in the template
		if (strVal == null)
		{
			String strTemplateName = ((IDfDocument) m_templateList.get(0)).getObjectName();
			throw new PcmException(Locale.getDefault(),
				IPcmException.PCM_TEMP_DESC_DESIGNTIME_COMPONENT_NOT_FOUND, 
				name,
				strTemplateName,
				null);
		}
		return strVal;
	}

	//	---------------------------------------------------------------
	//	Method name  : getRunTimeParamPath
	//	Description  : Retrieve a run time resource path from template descriptor.
	//				   Search through all the templates in the inheritance tree.
	//	Input		 : Session, run time component name as declared in template.
	//	Output		 : Resource path
	//	---------------------------------------------------------------
	public String getRunTimeParamPath(IDfSession session, String name)
		throws DfException
	{
		String strVal =
			getValue(
				RUN_TIME_COMPONENTS,
				COMP_NAME,
				COMP_LOCATION,
				name,
				true);
		//Report if not found in the template
		if (strVal == null)
		{
			String strTemplateName = ((IDfDocument) m_templateList.get(0)).getObjectName();
			throw new PcmException(Locale.getDefault(),
				IPcmException.PCM_TEMP_DESC_RUNTIME_COMPONENT_NOT_FOUND, 
				name,
				strTemplateName,
				null);
		}
		return strVal;
	}

	//---------------------------------------------------------------
	//Method name  : getRunTimeParamPathWOInheritance
	//Description  : Retrieve a run time resource path from template descriptor.
	//	  			 "No Templates Inheritance search" 
	// useful for installation Mode where parameter will be defined in
	// current template descriptor only and not inherited
	//Input      	 : Session, run time component name as declared in template.
	//Output	   	 : Resource path
	//---------------------------------------------------------------

	public String getRunTimeParamPathWOInheritance(
		IDfSession session,
		String name)
		throws DfException
	{
		
		// Looks only at the starting template. Unlike the inherited lookups, it returns null
		// rather than throwing when the component is absent.
		IDfDocument template = (IDfDocument) m_templateList.get(0);
		String strVal =
			getValue(
				template,
				RUN_TIME_COMPONENTS,
				COMP_NAME,
				COMP_LOCATION,
				name,
				true);
		return strVal;
	}

	//	---------------------------------------------------------------
	//	Method name  : getRunTimeComponents
	//	Description  : Retrieve run time components
	//	Input		 : Session
	//	Output		 : List of objects holding run time component names and IDs
	//	---------------------------------------------------------------
	//Runtime Controls
	public WcmIdInfo[] getRunTimeComponents(IDfSession session)
		throws DfException
	{
		// Keyed by component name. The first template in chain order that declares a name supplies
		// it, and parents declaring the same name are skipped.
		HashMap components = new HashMap();

		NameValueObj[] configParams = null;
	if (m_templateList != null)
	{
		int noOfTemplates = m_templateList.size();

		// For tracing purpose only
		if (Trace.TEMPLATE_DOM)
		{
			Trace.println("Runtime components # = " + noOfTemplates + ": (ID; Name; Version Label)");
		}
		
		for (int i = 0; i < noOfTemplates; i++)
		{
			IDfDocument templateDoc = (IDfDocument) m_templateList.get(i);
			//For tracing purpose only
			if (Trace.TEMPLATE_DOM)
				Trace.println(
					(i + 1)
						+ ") "
						+ templateDoc.getObjectId()
						+ ", "
						+ templateDoc.getObjectName()
						+ ", "
						+ templateDoc.getAllRepeatingStrings("r_version_label", ","));

			DomObj templateDomTree = new DomObj(templateDoc.getContent());

			//Search for run time components
			configParams =
				templateDomTree.getNameAndValues(
					RUN_TIME_COMPONENTS,
					COMP_NAME,
					COMP_LOCATION);

			String strName;
			for (int j = 0; j < configParams.length; j++)
			{
				strName = configParams[j].getName();
				if(!components.containsKey(strName))
				{
					// The path joins the first folder of the declaring template with the declared
					// location. For example, folder "/Templates/Base" and location "/run/view.jsp"
					// give "/Templates/Base/run/view.jsp". No separator is added, so the location
					// must supply one.
					IDfId folderId = templateDoc.getFolderId(0);
					IDfFolder folder = (IDfFolder)session.getObject(folderId);
					String strPath = folder.getFolderPath(0) + configParams[j].getValue();
					if (Trace.TEMPLATE_DOM)
						Trace.println("   Component name=" + strName + ", location=" + strPath);
						
					// Get Run time component from template folder
					IDfPersistentObject obj =
						session.getObjectByPath(strPath);
					//Check if template content exists
					if (obj == null)
						throw new PcmException(Locale.getDefault(),
							IPcmException.PCM_RUNTIME_COMPONENT_FILE_NOT_FOUND, 
							strName, 
							templateDoc.getObjectName(),
							strPath);

					IDfId id = obj.getObjectId();
					WcmIdInfo IdInfo = new WcmIdInfo(id, strName);
					components.put(strName, IdInfo);
				}
			}
		}
		//For tracing purpose only
		if (Trace.TEMPLATE_DOM)
		 Trace.printSeperator();
	}

		// Create a new array of id info objects
		Collection col = components.values();
		// Array order follows the HashMap, not chain or declaration order. An empty array is
		// returned when no chain is built or nothing is declared.
		return (WcmIdInfo[]) col.toArray(new WcmIdInfo[col.size()]);
	}
	

	// "Search through all the templates in the inheritance tree" 
	// from current template to base Template
	// return the "first occurance" of a given parameter
	private String getValue(
		String qulifier,
		String childName,
		String siblingName,
		String name,
		boolean path)
		throws DfException
	{
		String configParamValue = null;
	if (m_templateList != null)
	{
		int noOfTemplates = m_templateList.size();

		if (Trace.TEMPLATE_DOM)
		{
			Trace.println(
				"Template descriptor get value: qualifier="
					+ qulifier
					+ "["
					+ childName
					+ "="
					+ name
					+ "]/"
					+ siblingName);
			Trace.println(
				"Templates: # = "
					+ noOfTemplates
					+ " (ID; Name; Version Label)");
		}

		String xpathExpr = null;
		for (int i = 0; i < noOfTemplates; i++)
		{
			IDfDocument templateDoc = (IDfDocument) m_templateList.get(i);
			//For tracing purpose only
			if (Trace.TEMPLATE_DOM)
				Trace.println(
					(i + 1)
						+ ") "
						+ templateDoc.getObjectId()
						+ "; "
						+ templateDoc.getObjectName()
						+ "; "
						+ templateDoc.getAllRepeatingStrings("r_version_label", ","));

			configParamValue =
				getValue(templateDoc,qulifier, childName, siblingName, name, path);
			if (configParamValue != null)
			{
				
				if (Trace.TEMPLATE_DOM)
				{
					Trace.println("Value = " + configParamValue);
				}
				// Stops at the first non-null value, so parents are not read once a child answers.
				break;
			}
		}
		//For tracing purpose only
		if (Trace.TEMPLATE_DOM)
		{
			if (configParamValue == null)
			{
				Trace.println(
					"Could not locate parameter '"
						+ name
						+ "' in the template descriptor, while using XPath expression '"
						+ xpathExpr
						+ "'");
			}
			Trace.printSeperator();
		}
	}
		return configParamValue;
	}

	//	---------------------------------------------------------------
	//	Method name  : getValue
	//	Description  : Retrieve a parameter
	//	Input		 : qulifier like 'template-descriptor/config-param'
	//				   childName like 'param-name',
	//				   siblingName, may be the value of childName Node, like 'param-value'
	//	 			   name, like "Backup Download URL"
	//	Output		 : name's value
	//	---------------------------------------------------------------

	private String getValue(
		IDfDocument templateDoc,
		String qulifier,
		String childName,
		String siblingName,
		String name,
		boolean path)
		throws DfException
	{
		IDfSession session = templateDoc.getSession();
		String configParamValue = null;
		
		DomObj templateDomTree = new DomObj(templateDoc.getContent());

		//Template descriptor file tree
		String xpathExpr = null;
		boolean paramFound = false;
		xpathExpr = qulifier + "/" + childName + "='" + name + "'";
		paramFound = templateDomTree.isParamExist(xpathExpr);

		if (paramFound)
		{
			xpathExpr = qulifier + "[" + childName + "='" + name + "']/" + siblingName;
			configParamValue = templateDomTree.getNodeTextValue(xpathExpr);

			//Resolve resource path to full path
			if (path)
			{
				// Uses the first folder and the first folder path only. The value is appended with
				// no separator between them.
				IDfId folderId = templateDoc.getFolderId(0);
				IDfFolder folder = (IDfFolder)session.getObject(folderId);
				configParamValue = folder.getFolderPath(0) + configParamValue;
			}
		}

		return configParamValue;

	}

	//	---------------------------------------------------------------
	//	Inner Class
	//	Description  : Inner Class encapsulating an DomObjUtil object
	//	---------------------------------------------------------------

	private class DomObj
	{
		private DomObjUtil m_dom = null;
		DomObj(InputStream inSrc) throws PcmException
		{
			m_dom = new DomObjUtil(inSrc);
		}

		public boolean isParamExist(String expression)
		{
			return m_dom.isNodeExist(expression);
		}

		private String getNodeTextValue(String xPathexpression)
		{			
			// A null expression becomes the relative path "text()".
			if (xPathexpression != null)
				xPathexpression = xPathexpression + TEXT_EXP;
			else
				xPathexpression = "text()";

			return m_dom.getTextValue(xPathexpression);
		}

		private NameValueObj[] getNameAndValues(
			String xPathexpression,
			String nameEle,
			String valueEle)
		{
			return m_dom.getNameAndValues(
				xPathexpression,
				nameEle,
				valueEle);
		}

	}

	public static void main(String[] args)
	{
	}
}
