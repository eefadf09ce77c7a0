package com.seldevia.wcm.pb.descriptor;

import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds a parsed XML document plus XPath helpers. The context node is instance state: several
 * helpers move it, and later relative expressions evaluate from whichever node was last passed in,
 * so concurrent calls on one instance interfere.
 */
public class DomObjUtil 
{
	private Document m_confDoc = null;
	private XPath m_xpath = null;	
    private Element m_contextNode = null;
	private static DocumentBuilder s_docBldr = null;			
	
	/**
	 * One namespace-aware builder is shared by all instances. If it cannot be configured, class
	 * initialization fails with a RuntimeException.
	 */
	static
	{
		if (s_docBldr == null)
		{
			try
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setValidating(false);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				s_docBldr =  dbf.newDocumentBuilder(); 
			}
			catch(ParserConfigurationException pce)
			{
			   throw new RuntimeException("Unable to configure XML Parser. TemplateConfigService will be unavailable");
			}
		}
	}
	
	/**
	 * Setup XPath params
	 */
	private void setupXPathParams()
	{
        XPathFactory objFactory = XPathFactory.newInstance();
        m_xpath = objFactory.newXPath();        
        // Relative expressions initially resolve from the root element.
        Element templateconfigElem = m_confDoc.getDocumentElement();                
        m_contextNode = templateconfigElem;		        
	}
	
	/**
	 * Constructs a DomObjUtil object.
	 * 
	 * @param confSrc
	 * @throws DfException
	 */
    public DomObjUtil( InputStream confSrc ) throws DfException
	{
		super();
        readConfig(confSrc);  
		if (m_confDoc == null)
		{
			throw new DfException("DomObjUtil null input stream");
		}
		setupXPathParams();
	}
	
    /**
     * Constructs a DomObjUtil object.
     */
	DomObjUtil() 
	{			
		super();
	}		
    
    /**
     * Provides access to the document object.
     * 
     * @return Doc object
     */
    protected Document getDocument()
    {
        return m_confDoc;
    }
	
	/** Applies the XPath expression to the current config object and returns the node value as a String
	 *  For ex. getTextValue("source/text()").
	 * 
	 * @param xpathExpression
	 * @return String
	 * @throws XPathExpressionException
	 */
	protected String getTextValue(String xpathExpression) throws XPathExpressionException 
	{
		String val = null;
		
		// Only expressions whose last step is exactly "text()" are evaluated. "source/text()" is
		// evaluated, while "source" is only traced and yields null.
		int leng = xpathExpression.length();
        int intInd = xpathExpression.lastIndexOf('/');
        if (
                (intInd != -1 && !xpathExpression.substring(intInd + 1, leng).equals("text()"))
                ||
                (intInd == -1 && !xpathExpression.equals("text()"))
           )
        {
            //No text node return null
            if(Trace.WCMPAGEBUILDER)
            {
                Trace.println("Invalid XPath Expression: "+ xpathExpression);
            }
        }
        else
        {
            // Only the first matching node's value is returned.
            Node res = (Node)m_xpath.evaluate(xpathExpression, m_contextNode, XPathConstants.NODE);
            if (res != null)
            {
                val = res.getNodeValue();
            }
        }
		return val;	
	}
	
	/**
     * Applies the XPath expression to the current config object and returns an array of String
     * 
     * @param xpathExpression
     * @return String[]
     * @throws XPathExpressionException
     */
    protected String[] getTextValues(String xpathExpression) throws XPathExpressionException 
    {                        
        ArrayList values = new ArrayList();
        
        // Same "text()" rule as getTextValue. Rejected or unmatched expressions give an empty
        // array, never null.
        int leng = xpathExpression.length();
        int intInd = xpathExpression.lastIndexOf('/');
        if (
            (intInd != -1 && !xpathExpression.substring(intInd + 1, leng).equals("text()"))
            ||
            (intInd == -1 && !xpathExpression.equals("text()"))
           )
        {
            //No text node return null
            if(Trace.WCMPAGEBUILDER)
            {
                Trace.println("Invalid XPath Expression: "+ xpathExpression);
            }
        }
        else
        {
            NodeList list = (NodeList)m_xpath.evaluate(xpathExpression, m_contextNode, XPathConstants.NODESET);
            if (list != null)
            {
                for(int i=0; i< list.getLength();i++)
                {
                   values.add(list.item(i).getNodeValue());
                }   
            }                                        
        }
        return (String[]) values.toArray(new String[values.size()]);
    }
    
    protected Node getNode(String expression) throws XPathExpressionException
    {
        // No "text()" restriction applies. Returns null when nothing matches.
        return (Node)m_xpath.evaluate(expression, m_contextNode,XPathConstants.NODE );
    }
	
	/**
	 * Returns the node value of the text node 
	 * 
	 * @param parentNode
	 * @param childName
	 * @return
	 * @throws XPathExpressionException
	 */
	protected String getChildTextValue(Node parentNode, String childName) throws XPathExpressionException
	{
        // parentNode must be an Element, and it stays the context for later calls. A null
        // childName reads the parent's own text.
        setContextNode((Element)parentNode);	    
		if (childName != null)
				return getTextValue(childName + "/text()");
		return getTextValue("text()");
	}
	
	/**
     * Returns the child node    
     * 
     * @param parentNode
     * @param childName
     * @return
     * @throws XPathExpressionException
     */
    protected Node getChildNode(Node parentNode, String childName) throws XPathExpressionException
    {
        // childName may be any XPath relative to parentNode, which stays the context afterwards.
        setContextNode((Element)parentNode);
        return (Node)m_xpath.evaluate(childName, m_contextNode,XPathConstants.NODE );        
    }
    
    /**
     * Checks whether a Node exists
     * 
     * @param xpathExpression
     * @return
     * @throws XPathExpressionException
     */
    public boolean isNodeExist(String xpathExpression) throws XPathExpressionException
    {
        if(Trace.WCMPAGEBUILDER)
        {
            Trace.println("Checking node for expression= "+ xpathExpression);
        }           
        // Converted to boolean, so a node-set expression is true only when it matches at least one
        // node.
        boolean nodeExist = ((Boolean)m_xpath.evaluate(xpathExpression, m_contextNode, XPathConstants.BOOLEAN)).booleanValue();
        return nodeExist;
    }	
    
	/**
	 * Returns attribute value from a node.
	 * 
	 * @param node
	 * @param attrName
	 * @return
	 */
	protected String getAttributeTextValue(Node node, String attrName)
	{	    
	    Element elemResult = (Element)node;	
	    setContextNode(elemResult);
		// Also moves the context. DOM returns an empty string, not null, for an absent attribute.
		return elemResult.getAttribute(attrName);
	}
	
	/**
	 * Sets the existing attribute value of a node
	 * 
	 * @param node
	 * @param attrName
	 * @param value
	 */
	protected void setAttributeTextValue(Node node, String attrName, String value)
	{
	    Element elemResult = (Element)node;	    
        setContextNode(elemResult);
	    // setAttribute creates the attribute when absent and replaces it when present.
	    elemResult.setAttribute(attrName, value);	    
	}
	
	/**
	 * Sets the existing node text value 
	 * 
	 * @param node
	 * @param value
	 */
	protected void setNodeTextValue(Node node, String value)
	{
	    Element elemResult = (Element)node;    
        setContextNode(elemResult);
	    if(Trace.WCMPAGEBUILDER)
        {
            Trace.println("Node: name="+ elemResult.getNodeName()+" value="+elemResult.getNodeValue());
        }	
	    
	    // The element needs at least one child. If its last child is an element rather than text,
	    // DOM ignores setNodeValue and nothing changes.
	    Node textNode = elemResult.getLastChild();
	    if(Trace.WCMPAGEBUILDER)
        {
            Trace.println("Last Child= "+ textNode.getNodeName());
        }
	    
	    textNode.setNodeValue(value);
	    if(Trace.WCMPAGEBUILDER)
        {
            Trace.println("Setting Last Child Value= "+ value);
        }
	}
	
    /**
     * Applies the XPath expression to the current config object and returns an array of Nodes
     * For ex. getValuesAsXMLNodes("udf-fields")
     * 
     * @param xpathExpression
     * @return
     * @throws XPathExpressionException
     */
    public Node[] getValuesAsXMLNodes(String xpathExpression) throws XPathExpressionException
    {
        // Nodes come back in document order, and the result is an empty array when nothing
        // matches.
        NodeList list = (NodeList)m_xpath.evaluate(xpathExpression, m_contextNode,XPathConstants.NODESET );
        LinkedList lstResults = new LinkedList();
        if (list != null)
        {
            for(int i=0; i< list.getLength();i++)
            {
                lstResults.add(list.item(i));        
            }
        }
        Node[] arrNode = new Node[lstResults.size()];
        lstResults.toArray(arrNode);
        return arrNode;       
    }
    
    /**
     * Returns an array of name-value pair objects.
     * 
     * @param xpathExpression
     * @param nameElm
     * @param valueElm
     * @return
     * @throws XPathExpressionException
     */
    public NameValueObj[] getNameAndValues(String xpathExpression, String nameElm, String valueElm) throws XPathExpressionException
    {
        // For each match, only direct children are read, and a later same-named child overwrites
        // an earlier one. Matches lacking either child are skipped. For example,
        // <p><n>a</n><v>1</v></p> gives ("a", "1").
        Node[] arrNode = getValuesAsXMLNodes(xpathExpression);
        LinkedList components = new LinkedList();        
        for (int i = 0; i < arrNode.length; i++)
        {
            NodeList nodeList = arrNode[i].getChildNodes();   
            String name = null;
            String value = null;
            for (int j = 0; j < nodeList.getLength(); j++)
            {
                Node node = nodeList.item( j );
                if ( node.getNodeName().equals( nameElm ) )
                {
                    name = node.getFirstChild().getNodeValue();
                }
                else if ( node.getNodeName().equals( valueElm ) )
                {
                    value = node.getFirstChild().getNodeValue();
                }
            }
            if ( name != null && value != null )
                components.add( new NameValueObj( name, value ) );
        }
        return (NameValueObj[]) components.toArray(new NameValueObj[components.size()]);
    }
    
    /**
     * Sets the current context node
     * 
     * @param e
     */
    public void setContextNode(Element e)
    {
        m_contextNode = e;
    }
	
	/**
	 * Reads the input stream(xml) and stores the dom document. 
	 * 	
	 * @param xmlContent
	 * @throws DfException
	 */
	private void readConfig(InputStream xmlContent) throws DfException
	{
		try
		{			
		    // DocumentBuilder is not guaranteed thread-safe. Locking the shared instance allows
		    // one parse at a time across all instances.
		    synchronized(s_docBldr)
		    {
		        m_confDoc =  s_docBldr.parse(xmlContent);
		    }     
		}		
		catch(IOException ioe)
		{
			if (Trace.WCMPAGEBUILDER)
			{
				Trace.println("DomObjUtil::readConfig - IO Error while reading config info for " + ioe.toString());
			}
			throw new DfException( "IO Error while reading config info for " + ioe.toString(), ioe );
		}
		catch(SAXException se)
		{
			if (Trace.WCMPAGEBUILDER)
			{
				Trace.println("DomObjUtil::readConfig - SAX Parser Error while reading config info for " + se.toString());
			}
			throw new DfException( "SAX Parser Error while reading config info for " + se.toString(), se );
		}		
	}
}
