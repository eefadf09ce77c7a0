package com.seldevia.pcm.portlet.descriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

//==============================================================================================================
// Workflow config XML parser
//==============================================================================================================
public class WorkflowConfigDomObj 
{
	/**
	 * Only the stream constructor sets up the document. Every other method depends on m_DomObj.
	 */
	WorkflowConfigDomObj()
	{
		
	}

	/**
	 * Constructor 
	 * Read XML input stream
	 * @param ins	workflow XML
	 * @throws Exception
	 */
	public WorkflowConfigDomObj(InputStream ins) throws Exception 
	{		
			// The whole stream is parsed into one document. Later reads and writes act on it in
			// memory, and getModifiedDom serializes the result.
			m_DomObj = new DomObj(ins);
	}

//==============================================================================================================
// Public methods
//==============================================================================================================

	/**
	 * Get workflow option value
	 * @param name	option name
	 * @return option value
	 * @throws Exception
	 */
	public String getFixedParam(String name) throws Exception 
	{
		// Throws rather than returning null when the option or its value cannot be read.
		return getValue(FIXED_OPTION, PARAM_NAME, PARAM_VALUE, name);
	}

	/**
	 * Set workflow option value
	 * @param paramName	option's name
	 * @param valueStr	option's value
	 * @throws Exception
	 */
	public void setFixedParam(String paramName, String valueStr)
		throws Exception 
	{
		// Changes only an option that already exists. It never adds a new option.
		setValue(FIXED_OPTION, PARAM_NAME, PARAM_VALUE, paramName, valueStr);
	}
	
	/**
	 * Does input parameter exists?
	 * @param optionExpressionPath  XPath expression
	 * @return boolean
	 */
	public boolean isParamExist(String optionExpressionPath)
	{
		return m_DomObj.isParamExist(optionExpressionPath);
	}
	
//==============================================================================================================
// Tool methods
//==============================================================================================================

	/**
	 * Set workflow option's value
	 * @param qulifier			XPath qualifier for parameter
	 * @param childName			tag name for parameter name
	 * @param siblingName		tag name for parameter value
	 * @param name				parameter name to be set
	 * @param valueStr			parameter value to be set
	 * @throws Exception
	 */
	private void setValue(
		String qulifier,
		String childName,
		String siblingName,
		String name,
		String valueStr)
		throws Exception 
	{
		Node value = null;
		String xpathExpr = null;
		// First checks that an option with this name exists, so an absent name does not go on to a
		// value lookup.
		xpathExpr = qulifier + "/" + childName + "='" + name + "'";
		boolean paramFound = m_DomObj.isParamExist(xpathExpr);

		if (paramFound) 
		{
			// Get value
			xpathExpr = qulifier + "[" + childName + "='" + name + "']/" + siblingName;
			System.out.println(xpathExpr);
			value = m_DomObj.getNode(xpathExpr);

			if (value != null) 
			{
			// Set value 
				m_DomObj.setNode(value, valueStr);
			}
		}
		
		// Null both when the option is absent and when its value element is missing. The message
		// shows the last expression tried.
		if (value == null)
		{
			throw new Exception(
				"Set value failed:could not locate the '"
					+ siblingName
					+ "' element for "
					+ childName
					+ "= '"
					+ name
					+ "' using XPath expression '"
					+ xpathExpr
					+ "'");
		}
	}

	/**
	 * Get workflow option's value
	 * @param qulifier		XPath qualifier for parameter
	 * @param childName			tag name for parameter name
	 * @param siblingName		tag name for parameter value
	 * @param name				parameter name to be get
	 * @return		value of parameter
	 * @throws Exception
	 */	
	private String getValue(
		String qulifier,
		String childName,
		String siblingName,
		String name)
		throws Exception 
	{
		String paramValue = null;
		String xpathExpr = null;
		xpathExpr = qulifier + "/" + childName + "='" + name + "'";
		boolean paramFound = m_DomObj.isParamExist(xpathExpr);

		if (paramFound)
		{
			xpathExpr = qulifier + "[" + childName + "='" + name + "']/" + siblingName;
			paramValue = m_DomObj.getNodeTextValue(xpathExpr);
		}

		// A null from either step is reported as an exception, so callers never receive null.
		if (paramValue == null) 
		{
			throw new Exception(
				"Get value failed: Could not locate the param value '"
					+ name
					+ "' using XPath expression '"
					+ xpathExpr
					+ "'");
		}
		return paramValue;
	}

	/**
	 * return modified workflow content 
	 * @return output stream
	 * @throws TransformerException 
	 */
	public OutputStream getModifiedDom()
		throws TransformerConfigurationException, TransformerException 
	{
		// With no stylesheet, JAXP gives an identity transform that copies the DOM to the stream
		// unchanged.
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		
		// Leaves out the XML declaration, so the output starts with the root element.
		serializer.setOutputProperty("omit-xml-declaration", "yes");		

		OutputStream outputResultStream = new ByteArrayOutputStream();
		StreamResult modifiedContent = new StreamResult(outputResultStream);
		// Serialise to output stream
		serializer.transform(new DOMSource(getDocument()), modifiedContent);

        // The stream is a ByteArrayOutputStream. Callers must cast it to read the bytes.
        return outputResultStream;
	} 
	
	/**
	 * get workflow document .
	 * @return document
	 */
	public Document getDocument()
	{
		return m_DomObj.getDom();
	}
	
//==============================================================================================================
//	Inner Class (DomOBj)
//==============================================================================================================

	
	/**
	 * Inner class contains all the necessary tools to modifiy XML document
	 *
	 */
	private static class DomObj 
	{
		private DomObjUtil m_dom = null;
		
		/**
		 *      
		 * Read XML input stream to DomObjUtil
		 * @param inSrc	XML input stream
		 * @throws Exception
		 */
		DomObj(InputStream inSrc) throws Exception 
		{
			m_dom = new DomObjUtil(inSrc);
		}
  
		/**
		 * Is input parameter exists?
		 * @param expression XPath expression
		 * @return boolean
		 */
		public boolean isParamExist(String expression) 
		{
			return m_dom.isNodeExist(expression);
		}
        
		/**
		 * get node text value
		 * @param xPathexpression   XPath expression
		 * @return node value
		 */
		private String getNodeTextValue(String xPathexpression)
		{
			String retval = null;
			if (xPathexpression != null)
			{
				xPathexpression = xPathexpression + TEXT_EXP;
				retval = m_dom.getTextValue(xPathexpression);
			}
			return retval;
		}
		  
		/**  
		 * Find Node associated with the input XPath expression
		 * @param xPathexpression 	XPath expression
		 * @return Node
		 */
		private Node getNode(String xPathexpression)
		{
			Node n = null;
			if (xPathexpression != null)
			{
				n = m_dom.getNode(xPathexpression);
			}
			return n;
		}
		
		/**
		 * set the node - need to treat parser case where node not yet existing
		 * @param node   Node to be modifed 
		 * @param value  new Node value
		 */
		private void setNode(Node node, String value) 
		{
			// An empty element such as <value/> has no text child to change, so one is created.
			// Any existing child, element or text, sends the call to setNodeTextValue instead.
			if (!node.hasChildNodes()) 
			{
				 Node textNode =
					 m_dom.getDocument().createTextNode(value);            
				 node.appendChild(textNode);                
			}  
			else
			{	 
				m_dom.setNodeTextValue(node, value);
			}			
		}	 
		
		/**
		 * return current document
		 * @return document
		 */
		private Document getDom()
		{
			return m_dom.getDocument();
		}
	}

//==============================================================================================================
// Attributes
//==============================================================================================================

	private DomObj m_DomObj = null;
	
//==============================================================================================================
// Constants
//==============================================================================================================	

	public static final String TEXT_EXP = "/text()";

	//Constants used for XPath expressions
	public static final String FIXED_OPTION =
		"/workflow_config_options/options/fixed/option";
	public static final String ADDITIONAL_OPTION =
		"/workflow_config_options/options/additional/option";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VALUE = "value";
}
