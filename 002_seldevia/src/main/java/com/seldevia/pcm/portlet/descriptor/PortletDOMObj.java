package com.seldevia.pcm.portlet.descriptor;

import com.seldevia.fc.common.DfException;
import com.seldevia.pcm.portlet.Trace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and edits a portlet descriptor through DOM. The descriptor is generated
 * from the portlet template's descriptor schema (root <code>dctm-portlet</code>)
 * and holds the JSR-168 portlet elements, in the JSR-168 order:
 * <pre>
 * &lt;dctm-portlet&gt;
 *   &lt;description xml:lang="en-US"&gt;...&lt;/description&gt;            (one per locale)
 *   &lt;portlet-name&gt;...&lt;/portlet-name&gt;
 *   &lt;display-name xml:lang="en-US"&gt;...&lt;/display-name&gt;          (one per locale)
 *   &lt;portlet-class&gt;...&lt;/portlet-class&gt;
 *   &lt;init-param&gt;&lt;name&gt;...&lt;/name&gt;&lt;value&gt;...&lt;/value&gt;&lt;/init-param&gt;  (template specific parameters)
 *   &lt;expiration-cache&gt;...&lt;/expiration-cache&gt;
 *   &lt;supports&gt;...&lt;/supports&gt;
 *   &lt;supported-locale&gt;en_US&lt;/supported-locale&gt;               (the first one is the default)
 *   &lt;resource-bundle&gt;...&lt;/resource-bundle&gt;
 *   &lt;portlet-info&gt;&lt;title/&gt;&lt;short-title/&gt;&lt;keywords/&gt;&lt;/portlet-info&gt;
 * &lt;/dctm-portlet&gt;
 * </pre>
 * Locale codes are passed in the Java form (en_US); the <code>xml:lang</code>
 * attributes hold the XML form (en-US) given by getXMLLocaleCode().
 * Changes are made on the DOM and returned by getModifiedDomAsContent().
 */
public class PortletDOMObj
{
	/**
	 * Constructor
	 * 
	 * @param descriptorSrc  portlet descriptor XML
	 * @exception DfException if the descriptor could not be parsed
	 */
	public PortletDOMObj(InputStream descriptorSrc) throws DfException
	{
		m_dom = new DomObjUtil(descriptorSrc);
		m_portletElem = m_dom.getDocument().getDocumentElement();
	}

	/**
	 * Converts a locale code to the form used by xml:lang (en_US gives en-US).
	 * 
	 * @param locale locale code
	 * @return the XML locale code
	 */
	public static String getXMLLocaleCode(String locale)
	{
		if (locale == null)
			return null;
		return locale.trim().replace('_', '-');
	}

//	===============================================================
//	Portlet name, class, expiration cache, resource bundle
//	===============================================================

	public String getPortletName()
	{
		return getChildText(m_portletElem, PORTLET_NAME);
	}

	public void setPortletName(String name)
	{
		setChildText(m_portletElem, PORTLET_NAME, name, PORTLET_ORDER);
	}

	public String getPortletClass()
	{
		return getChildText(m_portletElem, PORTLET_CLASS);
	}

	public void setPortletClass(String className)
	{
		setChildText(m_portletElem, PORTLET_CLASS, className, PORTLET_ORDER);
	}

	public String getExpirationCache()
	{
		return getChildText(m_portletElem, EXPIRATION_CACHE);
	}

	public void setExpirationCache(String cache)
	{
		setChildText(m_portletElem, EXPIRATION_CACHE, cache, PORTLET_ORDER);
	}

	public String getResourceBundle()
	{
		return getChildText(m_portletElem, RESOURCE_BUNDLE);
	}

	public void setResourceBundle(String bundle)
	{
		setChildText(m_portletElem, RESOURCE_BUNDLE, bundle, PORTLET_ORDER);
	}

//	===============================================================
//	Locale specific display names and descriptions
//	===============================================================

	public String getPortletDisplayNameValue(String locale)
	{
		return getLocaleSpecificText(DISPLAY_NAME, locale);
	}

	public void setLocaleSpecificDisplayName(String locale, String displayName)
	{
		setLocaleSpecificText(DISPLAY_NAME, locale, displayName);
	}

	public void deleteLocaleSpecificDisplayName(String locale)
	{
		deleteLocaleSpecificElements(DISPLAY_NAME, locale);
	}

	public String getPortletDescriptionValue(String locale)
	{
		return getLocaleSpecificText(DESCRIPTION, locale);
	}

	public void setLocaleSpecificDescription(String locale, String description)
	{
		setLocaleSpecificText(DESCRIPTION, locale, description);
	}

	public void deleteLocaleSpecificDescription(String locale)
	{
		deleteLocaleSpecificElements(DESCRIPTION, locale);
	}

//	===============================================================
//	Portlet info
//	===============================================================

	public String getPortletInfoTitle()
	{
		return getPortletInfoText(INFO_TITLE);
	}

	public void setPortletInfoTitle(String title)
	{
		setPortletInfoText(INFO_TITLE, title);
	}

	public String getPortletInfoShortTitle()
	{
		return getPortletInfoText(INFO_SHORT_TITLE);
	}

	public void setPortletInfoShortTitle(String shortTitle)
	{
		setPortletInfoText(INFO_SHORT_TITLE, shortTitle);
	}

	public String getPortletInfoKeywords()
	{
		return getPortletInfoText(INFO_KEYWORDS);
	}

	public void setPortletInfoKeywords(String keywords)
	{
		setPortletInfoText(INFO_KEYWORDS, keywords);
	}

//	===============================================================
//	Supported locales
//	===============================================================

	/**
	 * Returns the supported locales, the default one first.
	 */
	public String[] getSupportedLocales()
	{
		Element[] elems = getChildElements(m_portletElem, SUPPORTED_LOCALE);
		List locales = new ArrayList();
		for (int i = 0; i < elems.length; i++)
		{
			String locale = getText(elems[i]);
			if (locale.length() > 0)
				locales.add(locale);
		}
		return (String[]) locales.toArray(new String[locales.size()]);
	}

	/**
	 * Makes the locale the default (first) supported locale.
	 */
	public void setDefaultSupportedLocale(String locale)
	{
		removeSupportedLocale(locale, true);
		Element elem = createElement(SUPPORTED_LOCALE, locale);
		Element[] elems = getChildElements(m_portletElem, SUPPORTED_LOCALE);
		if (elems.length > 0)
			m_portletElem.insertBefore(elem, elems[0]);
		else
			insertInOrder(m_portletElem, elem, PORTLET_ORDER);
	}

	/**
	 * Adds the locale after the supported locales, unless it is supported already.
	 */
	public void addSupportedLocale(String locale)
	{
		Element[] elems = getChildElements(m_portletElem, SUPPORTED_LOCALE);
		for (int i = 0; i < elems.length; i++)
		{
			String existing = getText(elems[i]);
			if (existing.equals(locale))
				return;
			if (existing.length() == 0)
			{
				// empty element of the generated descriptor
				setText(elems[i], locale);
				return;
			}
		}
		insertInOrder(m_portletElem, createElement(SUPPORTED_LOCALE, locale), PORTLET_ORDER);
	}

	public void deleteSupportedLocale(String locale)
	{
		removeSupportedLocale(locale, false);
	}

//	===============================================================
//	Template specific parameters
//	===============================================================

	/**
	 * Returns the value of the init-param of the given name, or null if the
	 * descriptor has none.
	 */
	public String getTemplateSpecificParamValue(String paramName)
	{
		Element[] params = getChildElements(m_portletElem, INIT_PARAM);
		for (int i = 0; i < params.length; i++)
		{
			if (paramName.equals(getChildText(params[i], PARAM_NAME)))
			{
				return getChildText(params[i], PARAM_VALUE);
			}
		}
		return null;
	}

//	===============================================================
//	Serialization
//	===============================================================

	/**
	 * Serializes the (modified) descriptor.
	 * 
	 * @return the descriptor XML, UTF-8 encoded
	 * @exception TransformerException if the DOM could not be serialized
	 */
	public ByteArrayOutputStream getModifiedDomAsContent() throws TransformerException
	{
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.setOutputProperty(OutputKeys.METHOD, "xml");
		serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		ByteArrayOutputStream outputResultStream = new ByteArrayOutputStream();
		serializer.transform(new DOMSource(m_dom.getDocument()), new StreamResult(outputResultStream));

		if (Trace.DOM_OBJ_UTIL)
		{
			Trace.println("Portlet descriptor serialized: " + outputResultStream.size() + " bytes");
		}
		return outputResultStream;
	}

//	===============================================================
//	Tool methods
//	===============================================================

	private String getLocaleSpecificText(String elemName, String locale)
	{
		Element elem = getLocaleSpecificElement(elemName, locale);
		return (elem == null) ? null : getText(elem);
	}

	private void setLocaleSpecificText(String elemName, String locale, String value)
	{
		Element elem = getLocaleSpecificElement(elemName, locale);
		if (elem == null)
		{
			elem = createElement(elemName, value);
			elem.setAttributeNS(XML_NS, XML_LANG, getXMLLocaleCode(locale));
			insertInOrder(m_portletElem, elem, PORTLET_ORDER);
		}
		else
		{
			setText(elem, value);
		}
		if (Trace.DOM_OBJ_UTIL)
		{
			Trace.println("Portlet descriptor: " + elemName + "[" + getXMLLocaleCode(locale) + "]=" + value);
		}
	}

	private void deleteLocaleSpecificElements(String elemName, String locale)
	{
		Element elem;
		while ((elem = getLocaleSpecificElement(elemName, locale)) != null)
		{
			m_portletElem.removeChild(elem);
		}
	}

	private Element getLocaleSpecificElement(String elemName, String locale)
	{
		String xmlLocale = getXMLLocaleCode(locale);
		Element[] elems = getChildElements(m_portletElem, elemName);
		for (int i = 0; i < elems.length; i++)
		{
			String lang = elems[i].getAttributeNS(XML_NS, "lang");
			if (lang == null || lang.length() == 0)
				lang = elems[i].getAttribute(XML_LANG);
			if (lang.equalsIgnoreCase(xmlLocale == null ? "" : xmlLocale))
				return elems[i];
		}
		return null;
	}

	private String getPortletInfoText(String elemName)
	{
		Element info = getChildElement(m_portletElem, PORTLET_INFO);
		return (info == null) ? null : getChildText(info, elemName);
	}

	private void setPortletInfoText(String elemName, String value)
	{
		Element info = getChildElement(m_portletElem, PORTLET_INFO);
		if (info == null)
		{
			info = createElement(PORTLET_INFO, null);
			insertInOrder(m_portletElem, info, PORTLET_ORDER);
		}
		setChildText(info, elemName, value, PORTLET_INFO_ORDER);
	}

	/*
	 * Removes the supported-locale elements holding the locale (and the empty ones
	 * if asked).
	 */
	private void removeSupportedLocale(String locale, boolean removeEmpty)
	{
		Element[] elems = getChildElements(m_portletElem, SUPPORTED_LOCALE);
		for (int i = 0; i < elems.length; i++)
		{
			String existing = getText(elems[i]);
			if (existing.equals(locale) || (removeEmpty && existing.length() == 0))
			{
				m_portletElem.removeChild(elems[i]);
			}
		}
	}

	private String getChildText(Element parent, String childName)
	{
		Element child = getChildElement(parent, childName);
		return (child == null) ? null : getText(child);
	}

	private void setChildText(Element parent, String childName, String value, String[] order)
	{
		Element child = getChildElement(parent, childName);
		if (child == null)
		{
			insertInOrder(parent, createElement(childName, value), order);
		}
		else
		{
			setText(child, value);
		}
		if (Trace.DOM_OBJ_UTIL)
		{
			Trace.println("Portlet descriptor: " + childName + "=" + value);
		}
	}

	private static Element getChildElement(Element parent, String childName)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(getName(node)))
				return (Element) node;
		}
		return null;
	}

	private static Element[] getChildElements(Element parent, String childName)
	{
		List elems = new ArrayList();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(getName(node)))
				elems.add(node);
		}
		return (Element[]) elems.toArray(new Element[elems.size()]);
	}

	private static String getName(Node node)
	{
		String name = node.getLocalName();
		return (name != null) ? name : node.getNodeName();
	}

	private static String getText(Element elem)
	{
		String text = elem.getTextContent();
		return (text == null) ? "" : text.trim();
	}

	private static void setText(Element elem, String value)
	{
		elem.setTextContent(value == null ? "" : value);
	}

	/*
	 * Creates an element in the namespace of the descriptor root.
	 */
	private Element createElement(String name, String value)
	{
		Document doc = m_dom.getDocument();
		String ns = m_portletElem.getNamespaceURI();
		String prefix = m_portletElem.getPrefix();
		Element elem = (ns == null) ? doc.createElement(name)
				: doc.createElementNS(ns, (prefix == null) ? name : prefix + ":" + name);
		if (value != null)
			elem.appendChild(doc.createTextNode(value));
		return elem;
	}

	/*
	 * Inserts the element after the last sibling of the same or an earlier kind
	 * in the given element order, so that the descriptor stays valid against its
	 * schema.
	 */
	private static void insertInOrder(Element parent, Element elem, String[] order)
	{
		int rank = indexOf(order, getName(elem));
		Node before = null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				int nodeRank = indexOf(order, getName(node));
				if (nodeRank > rank)
				{
					before = node;
					break;
				}
			}
		}
		parent.insertBefore(elem, before);
	}

	private static int indexOf(String[] order, String name)
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i].equals(name))
				return i;
		}
		// an element of no known kind counts as coming after all known kinds
		return order.length;
	}

//	===============================================================
//	Attributes
//	===============================================================

	private DomObjUtil m_dom = null;
	private Element m_portletElem = null;

//	===============================================================
//	Constants
//	===============================================================

	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	private static final String XML_LANG = "xml:lang";

	public static final String DESCRIPTION = "description";
	public static final String PORTLET_NAME = "portlet-name";
	public static final String DISPLAY_NAME = "display-name";
	public static final String PORTLET_CLASS = "portlet-class";
	public static final String INIT_PARAM = "init-param";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_VALUE = "value";
	public static final String EXPIRATION_CACHE = "expiration-cache";
	public static final String SUPPORTS = "supports";
	public static final String SUPPORTED_LOCALE = "supported-locale";
	public static final String RESOURCE_BUNDLE = "resource-bundle";
	public static final String PORTLET_INFO = "portlet-info";
	public static final String INFO_TITLE = "title";
	public static final String INFO_SHORT_TITLE = "short-title";
	public static final String INFO_KEYWORDS = "keywords";

	// JSR-168 order of the portlet elements
	private static final String[] PORTLET_ORDER = { DESCRIPTION, PORTLET_NAME, DISPLAY_NAME, PORTLET_CLASS,
			INIT_PARAM, EXPIRATION_CACHE, SUPPORTS, SUPPORTED_LOCALE, RESOURCE_BUNDLE, PORTLET_INFO,
			"portlet-preferences", "security-role-ref" };

	private static final String[] PORTLET_INFO_ORDER = { INFO_TITLE, INFO_SHORT_TITLE, INFO_KEYWORDS };
}
