/*
 * Turns an href naming an XML document and an XSL stylesheet, both stored as repository objects,
 * into a Source holding the transformed output. resolve splits the href on a delimiter and maps
 * each link to a repository path with inherited helpers. It URL-decodes both paths, loads both
 * objects and transforms them with a Xalan factory, passing the session id as a stylesheet
 * parameter. The output is run through HTML and JavaScript filters, wrapped in a CDATA element and
 * returned as a BufferedStreamSource. Repository lookup problems and malformed hrefs return an
 * error Source instead of throwing.
 */
package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.transformation.filter.HtmlFilter;
import com.seldevia.wcm.pb.transformation.filter.JavaScriptFilter;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Resolves source XML and an XSL style-sheet located in Content Server
 *
 */

public class XMLComponentResolver extends RepositoryLocationResolver {

    /**
     * Only the session is passed on; the superclass receives no application context here.
     */
    public XMLComponentResolver(IDfSession dfcSession){
        super(dfcSession);        
    }
    
    public XMLComponentResolver(IDfSession dfcSession, IWcmAppContext appContext){
        super(dfcSession, appContext);        
    }

    // create an instance of Source from href
    public Source resolve(String href, String base) throws TransformerException {
        // An empty href throws instead of returning an error Source; a null href fails here with a
        // NullPointerException.
        if (href.length() == 0) {
            throw new TransformerException("href is empty ");           
        }
        
        // if the href holds an XML and an XSL link separated by the delimiter, do the transform
        if(href.indexOf("3###3") != -1){
            // split treats the delimiter as a regex, but it has no metacharacters, so it splits
            // literally; "a3###3b" gives ["a","b"].
            String[] xmlAndXslLinks = href.split(DELIMITER);
            // Exactly two parts are required: "a3###3" splits to one part because trailing empty
            // strings are dropped, and "a3###3b3###3c" gives three; both fall through to the
            // generic error return.
            if(xmlAndXslLinks.length == 2){
                String xmlLink = xmlAndXslLinks[0];
                String xslLink = xmlAndXslLinks[1];
                // The managed-link form is tried first, and the absolute-link parser is used only
                // for a link it returns null for.
                String xmlFilePath = getPathFromManagedLink(xmlLink);
                String xslFilePath = getPathFromManagedLink(xslLink);
                if(xmlFilePath == null){
                    xmlFilePath = getPathFromAbsoluteLink(xmlLink);
                }
                if(xslFilePath == null){
                    xslFilePath =  getPathFromAbsoluteLink(xslLink);
                 }
                
                try {
                    // Decodes %xx escapes and turns '+' into a space before the repository lookup.
                    xmlFilePath = URLDecoder.decode(xmlFilePath, "UTF-8");
                    xslFilePath = URLDecoder.decode(xslFilePath, "UTF-8");
                } catch(UnsupportedEncodingException uee){
                    Trace.error(XMLComponentResolver.class, "Failed to decode location: " + xmlFilePath, uee);
                    Trace.error(XMLComponentResolver.class, "Failed to decode location: " + xslFilePath, uee);
                }
                
                IDfSysObject xmlComponentObj = null;
                IDfSysObject xslComponentObj = null;
                try{
                    xmlComponentObj = (IDfSysObject)getObjectByPath(xmlFilePath);
                    xslComponentObj = (IDfSysObject)getObjectByPath(xslFilePath);
                } catch(DfException dfe){
                    // The error Source carries only the repository exception message, not the
                    // paths.
                    return getErrorSource(XML_XSL_FILESNOT_SPECIFIED, new String[]{dfe.getMessage()});
                }
                
                // Both objects must exist; the error lists both decoded paths so the caller can
                // see which one failed.
                if(xmlComponentObj == null || xslComponentObj == null){
                    return getErrorSource(XML_XSL_FILESNOT_SPECIFIED, new String[]{xmlFilePath, xslFilePath});
                }

                // do transformation; return output to bufferedsstreamsource
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                try {
                    Source xmlSource = createSaxSource(xmlComponentObj.getContent());
                    Source xslSource = createSaxSource(xslComponentObj.getContent());
                    StreamResult result = new StreamResult(resultStream);
                    
                    TransformerFactory tFactory = TransformerFactory.newInstance();
                    // When the default factory is not Xalan, the JVM-wide system property is set,
                    // so later TransformerFactory.newInstance calls anywhere in the process also
                    // return Xalan.
                    if (!(tFactory.getClass().getName()).equals(xalanTransformFactory)) {
                        String oldTransformerFactoryProperty = System.getProperty(transformFactoryKey);
                        if (oldTransformerFactoryProperty == null || !oldTransformerFactoryProperty.equals(xalanTransformFactory)) {
                            try {
                                System.setProperty(transformFactoryKey, xalanTransformFactory);
                            } catch (SecurityException se) {
                                throw new TransformerConfigurationException("Failed to set system property " + transformFactoryKey + " to " + xalanTransformFactory, se);
                            }
                        }
                        tFactory = TransformerFactory.newInstance();
                        // Re-checks after setting the property; if Xalan is not on the classpath,
                        // another factory comes back and configuration fails.
                        if (!(tFactory.getClass().getName()).equals(xalanTransformFactory)) {
                            throw new TransformerConfigurationException("Failed to get Transformer Factory as an instance of " + xalanTransformFactory + "; Getting instance of " + tFactory.getClass().getName() + " instead.");
                        }
                    }
                    
                    Transformer transformer = tFactory.newTransformer(xslSource);
                    // A stylesheet can read the session id through an xsl:param named
                    // DMS_SESSION_ID.
                    transformer.setParameter("DMS_SESSION_ID",m_dfcSession.getSessionId());
                    transformer.transform(xmlSource, result);
                } catch(DfException dfe){
                    return getErrorSource(TRANSFORMATION_ERROR, new String[]{"Cannot do transformation"});                    
                }
                // return content based on the Result ByteArrayOutputStream
                String source = new String(resultStream.toByteArray(), Charset.forName("UTF-8"));
                String result = new HtmlFilter().filter(source.toString());
                
                result = new JavaScriptFilter(true, xmlFilePath).filter(result);
                
                // Wrapping in CDATA lets the caller treat the transformed markup as the text
                // content of one element.
                String unstructedContentStart = "<unstruct-content><![CDATA[";
                String unstructedContentEnd = "]]></unstruct-content>";
                String resultStr = unstructedContentStart + result + unstructedContentEnd;
                return new BufferedStreamSource(resultStr);
            }
        }
        return getErrorSource(XML_XSL_FILESNOT_SPECIFIED, new String[]{"XML and or XSL files are not specified"});
    }
    
    /**
     * Returns the fixed PREFIX constant.
     */
    public static String getPrefix(){
        return PREFIX;        
    }

    /**
     * Builds a namespace-aware SAX source whose parser does not resolve external general or
     * parameter entities or load external DTDs, so parsing reads only the given stream. A parser
     * that does not recognise one of these features throws a SAXException, which is rethrown as a
     * TransformerException like configuration errors.
     */
    private static Source createSaxSource(InputStream content) throws TransformerException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            return new SAXSource(reader, new InputSource(content));
        } catch (ParserConfigurationException pce) {
            throw new TransformerException(pce);
        } catch (SAXException se) {
            throw new TransformerException(se);
        }
    }
    
    private HashMap m_errorMap = null;
    
    private static final String PREFIX = "xml-component/";
    /**
     * resolve's indexOf check uses the literal string rather than this constant, so both must
     * change together.
     */
    private static final String DELIMITER = "3###3";
    private static final String XML_XSL_FILESNOT_SPECIFIED = "Files not supplied";
    private static final String TRANSFORMATION_ERROR = "XML XSL Transformation Error";
    
    /**
     * The property key read and set to force the Xalan factory implementation.
     */
    private final String transformFactoryKey = "javax.xml.transform.TransformerFactory";
    private final String xalanTransformFactory = "org.apache.xalan.processor.TransformerFactoryImpl";
}
