/*
 * Parses an XML config stream into a DOM Document and answers XPath queries over it: text values,
 * nodes, existence checks and name/value pairs. The constructor parses through one shared,
 * synchronized DocumentBuilder, then builds an evaluator and namespace resolver with the root
 * element as context. Every query runs against m_contextNode. The child, attribute and set-text
 * helpers move that context to the node passed in and never move it back, so the order of calls
 * decides what later relative expressions see.
 */
package com.seldevia.pcm.portlet.descriptor;

import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.domapi.XPathEvaluatorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathResult;
import org.xml.sax.SAXException;

/**
 * This class is used by the portlet descriptor class to extract string values for various tokens specified
 * in the config document read from an input stream
 */
public class DomObjUtil {

	// Document and related objects for DOM Manipulation
	private Document m_confDoc = null;
	private XPathEvaluator m_xpathEval = null;
	private XPathNSResolver m_nsResolver = null;
	/**
	 * Relative XPath expressions resolve from here; it starts as the root element and changes on
	 * each setContextNode call.
	 */
	private Element m_contextNode = null;

	/**
	 * Shared by all instances; a DocumentBuilder is not guaranteed thread-safe, so readConfig
	 * parses while holding its lock.
	 */
	private static DocumentBuilder s_docBldr = null;

	static {
		// Initialize Document Builder
		if (s_docBldr == null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setValidating(false);
				// Do not resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				s_docBldr = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException pce) {
				// A parser that rejects any of the features above also lands here, so the class
				// fails to initialize and no instance can be built.
				throw new RuntimeException("Unable to configure XML Parser. TemplateConfigService will be unavailable");
			} // catch
		} // if
	}

	private void setupXPathParams() {
		// Create XPath Evaluator
		m_xpathEval = new XPathEvaluatorImpl(m_confDoc);
		// Create the NameSpaceResolver
		Element templateconfigElem = m_confDoc.getDocumentElement();
		m_contextNode = templateconfigElem;
		XPathNSResolver nsResolver = m_xpathEval.createNSResolver(m_confDoc);
		m_nsResolver = nsResolver;
	}

	/**
	 * Constructor
	 * 
	 * @param confSrc  Config Source stream
	 * @exception PcmException if the config document could not be parsed
	 */

	DomObjUtil(InputStream confSrc) throws PcmException {
		// readConfig swallows parse and I/O errors and leaves m_confDoc null, so this check is how
		// failure reaches the caller; a null stream ends here too.
		readConfig(confSrc);
		if (m_confDoc == null)
			throw new PcmException(Locale.getDefault(), IPcmException.PCM_NULL_INPUT_STREAM);

		setupXPathParams();
	}

	DomObjUtil() {

	}

	protected Document getDocument() {
		return m_confDoc;
	}

	/**
	 * Returns the value of the first node the expression selects, or null when nothing matches or
	 * the expression is rejected.
	 */
	protected String getTextValue(String xpathExpression) {
		int intInd = 0;
		String val = null;
		int leng = xpathExpression.length();
		intInd = xpathExpression.lastIndexOf('/');

		// Only expressions whose last step is text() are evaluated: "name/text()" splits at its
		// last slash into "text()" and passes, while "name" or "name/@id" is only traced and
		// yields null.
		if (((intInd != -1) && (false == xpathExpression.substring(intInd + 1, leng).equals("text()")))
				|| ((intInd == -1) && (false == xpathExpression.equals("text()")))) {

			if (Trace.DOM_OBJ_UTIL) {
				Trace.println("Invalid XPath Expression: " + xpathExpression);
			}
		} else {
			XPathResult results = (XPathResult) this.m_xpathEval.evaluate(xpathExpression, m_contextNode,
					this.m_nsResolver, XPathResult.UNORDERED_NODE_ITERATOR_TYPE, null);

			Node res;

			if ((res = results.iterateNext()) != null) {
				val = res.getNodeValue();
			}
		}

		return val;
	}

	protected Node getNode(String expression) {
		XPathResult results = (XPathResult) this.m_xpathEval.evaluate(expression, m_contextNode, this.m_nsResolver,
				XPathResult.UNORDERED_NODE_ITERATOR_TYPE, null);
		return results.iterateNext();
	}

	/**
	 * Moves the shared context to parentNode before reading; with a null childName it reads the
	 * parent's own text.
	 */
	protected String getChildTextValue(Node parentNode, String childName) {
		setContextNode((Element) parentNode);
		if (childName != null)
			return getTextValue(childName + "/text()");
		else
			return getTextValue("text()");

	}

	protected Node getChildNode(Node parentNode, String childName) {
		setContextNode((Element) parentNode);
		XPathResult results = (XPathResult) this.m_xpathEval.evaluate(childName, m_contextNode, this.m_nsResolver,
				XPathResult.UNORDERED_NODE_ITERATOR_TYPE, null);
		return results.iterateNext();
	}

	/**
	 * Evaluated as a boolean, a node-set expression is true when it selects at least one node, so
	 * no nodes are built or returned.
	 */
	public boolean isNodeExist(String expression) {

		boolean nodeExist = false;
		if (Trace.DOM_OBJ_UTIL) {
			Trace.println("Checking node for expression= " + expression);
		}
		XPathResult results = (XPathResult) this.m_xpathEval.evaluate(expression, m_contextNode, this.m_nsResolver,
				XPathResult.BOOLEAN_TYPE, null);
		nodeExist = results.getBooleanValue();

		return nodeExist;
	}

	protected String getAttributeTextValue(Node node, String attrName) {
		Element elemResult = (Element) node;
		setContextNode(elemResult);
		return elemResult.getAttribute(attrName);
	}

	protected void setAttributeTextValue(Node node, String attrName, String value) {
		Element elemResult = (Element) node;
		setContextNode(elemResult);
		elemResult.setAttribute(attrName, value);

	}

	protected void setNodeTextValue(Node node, String value) {
		Element elemResult = (Element) node;
		setContextNode(elemResult);
		if (Trace.DOM_OBJ_UTIL) {
			Trace.println("Node: name=" + elemResult.getNodeName() + " value=" + elemResult.getNodeValue());
		}
		// Only the last child is overwritten, so this assumes the element ends with its text node;
		// earlier text or element children are left as they are.
		Node textNode = elemResult.getLastChild();

		if (Trace.DOM_OBJ_UTIL) {
			Trace.println("Last Child= " + textNode.getNodeName());
		}
		textNode.setNodeValue(value);
		if (Trace.DOM_OBJ_UTIL) {
			Trace.println("Setting Last Child Value= " + value);
		}

	}

	/**
	 * Gathers every match from the context node into an array, which is empty, not null, when
	 * nothing matches.
	 */
	public Node[] getValuesAsXMLNodes(String xpathExpression) {
		XPathResult results = (XPathResult) this.m_xpathEval.evaluate(xpathExpression, m_contextNode, this.m_nsResolver,
				XPathResult.UNORDERED_NODE_ITERATOR_TYPE, null);
		LinkedList lstResults = new LinkedList();
		Node curResult = null;
		while ((curResult = results.iterateNext()) != null) {
			lstResults.add(curResult);
		}

		Node[] arrNode = new Node[lstResults.size()];
		lstResults.toArray(arrNode);

		return arrNode;
	}

	/**
	 * Example: for <param><name>a</name><value>1</value></param> with nameElm "name" and valueElm
	 * "value", the result holds NameValueObj("a", "1").
	 */
	public NameValueObj[] getNameAndValues(String xpathExpression, String nameElm, String valueElm) {
		Node[] arrNode = getValuesAsXMLNodes(xpathExpression);
		LinkedList components = new LinkedList();
		for (int i = 0; i < arrNode.length; i++) {
			NodeList nodeList = arrNode[i].getChildNodes();
			String name = null;
			String value = null;
			for (int j = 0; j < nodeList.getLength(); j++) {
				Node node = nodeList.item(j);
				// Only direct children are checked; a repeated name or value child overwrites the
				// earlier one, and because nameElm is tested first, passing the same tag for both
				// never sets value.
				if (node.getNodeName().equals(nameElm)) {
					name = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals(valueElm)) {
					value = node.getFirstChild().getNodeValue();
				}
			}
			// Matches missing either child are dropped rather than padded, so the result can be
			// shorter than the node list.
			if (name != null && value != null) {
				components.add(new NameValueObj(name, value));
			}
		}
		return (NameValueObj[]) components.toArray(new NameValueObj[components.size()]);

	}

	/**
	 * Sets the context node used for XPath evaluation
	 * 
	 * @param e Element to be used as the context Node
	 */
	public void setContextNode(Element e) {
		m_contextNode = e;
	}

	/**
	 * Read the config information and store the Document in the object. The Document stays null if parsing fails
	 * 
	 * @param xmlContent Stream with the config information
	 */
	private void readConfig(InputStream xmlContent) {
		try {
			synchronized (s_docBldr) {
				m_confDoc = s_docBldr.parse(xmlContent);
			}
		} catch (IOException ioe) {
			if (Trace.DOM_OBJ_UTIL) {
				Trace.println("IO Error while reading config info for " + ioe.toString());
			}
		} catch (SAXException se) {
			if (Trace.DOM_OBJ_UTIL) {
				Trace.println("SAX Parser Error while reading config info for " + se.toString());
			}
		} catch (RuntimeException re) {
			// ignore
		}

	}

}
