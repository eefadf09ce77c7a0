/*
 * Stand-in for the XML helper of the repository client library (see stubs/ in the README): the
 * parser factory, on JAXP. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.xml.common;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DfParserFactory
{
    /** A new namespace-aware SAX reader. */
    public static XMLReader newXMLReader() throws SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try
        {
            return factory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
    }
}
