/*
 * Validates an XML document against a W3C XML Schema supplied by a blueprint. The constructor
 * builds a prefix URI resolver with a BlueprintComponentResolver and derives two URIs, one for a
 * preprocessing XSL and one for the schema. validate runs the document through that XSL, resolves
 * the schema through the same resolver, and parses the result with a namespace-aware validating
 * SAX parser that reports to the given ValidationHandler. Checked transform, SAX, configuration
 * and I/O failures are rethrown as DfException, while non-fatal errors and warnings go to the
 * handler instead of ending validate.
 */
package com.seldevia.wcm.pb.validation;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.transformation.resolver.BlueprintComponentResolver;
import com.seldevia.wcm.transformation.params.IParamGroup;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.resolver.UriResolverPrefixMap;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerSeries;
import com.seldevia.wcm.transformation.transformer.TransformerStep;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ContentValidator
{
    protected ValidationHandler m_validationHandler;
    protected URIResolver m_uriResolverMap;
    protected String m_strPreprocessXslUri;
    protected String m_strSchemaSourceUri;


    /**
     * JAXP property names and value that select W3C XML Schema as the schema language and hand the
     * schema document to the parser.
     */
    private static final String SCHEMA_LNAGUAGE_PROPERTY = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";
    private static final String SCHEMA_SOURCE_PROPERTY = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    
    public ContentValidator(IDfId blueprintId, ValidationHandler validationHandler, IWcmAppContext appContext, IDfSession session){
        m_validationHandler = validationHandler;
        String strBlueprintId = blueprintId.getId();
        UriResolverPrefixMap resolverPrefixMap = new UriResolverPrefixMap();
        URIResolver blueprintResolver = new BlueprintComponentResolver(strBlueprintId, session, appContext);
        // Registered as a priority resolver, so URIs starting with this prefix resolve against the
        // blueprint.
        resolverPrefixMap.addPriorityResolver(BlueprintComponentResolver.getPrefix(),blueprintResolver);
        m_uriResolverMap = resolverPrefixMap;
        // Example: with prefix P and blueprint id X this gives "PvalidationFilterXSL?X", and the
        // schema URI below is "PcontentSchema?X".
        m_strPreprocessXslUri = BlueprintComponentResolver.getPrefix() +
                        "validationFilterXSL" + "?" + blueprintId;
        m_strSchemaSourceUri = BlueprintComponentResolver.getPrefix() +
                        "contentSchema" + "?" + blueprintId;
    }
    

    /**
     * Validates provided XML file (template, report, style) against Palmetto-specific schema file located on
     * the server. Path to a schema file is provided by the mean of URI Resolver, initialized at object construction.
     * 
     * @param validationSource
     * @throws DfException
     */
    public void validate(Source validationSource) throws DfException {
        try {
            InputSource validationInputSource;
            InputSource validationSchemaInputSource;

            // The constructor always sets this field, so preprocessing runs on each call unless a
            // subclass clears it.
            if (m_strPreprocessXslUri != null)
            {
                TransformerSeries trasformerSeries = new TransformerSeries();
                BufferedStreamResult preValidationReslut = new BufferedStreamResult();
                
                IParamGroup paramGroup = new TransformerParamGroup();
                TransformerStep step = new TransformerStep(m_strPreprocessXslUri, paramGroup, m_uriResolverMap);
                trasformerSeries.addStep(step);
                trasformerSeries.transform(validationSource, preValidationReslut);
                // The transformed output, buffered in memory, replaces the caller's source for
                // parsing.
                validationSource = new BufferedStreamSource(preValidationReslut);
            }

            // The parser reads the preprocessed document through the BufferedStreamSource reader.
            validationInputSource = new InputSource(((BufferedStreamSource)validationSource).getReader());
            // Resolved with an empty base URI; the prefix map sends it to the blueprint resolver.
            Source schemaSource = m_uriResolverMap.resolve(m_strSchemaSourceUri, "");

            // A system id is preferred so the parser can load the schema itself. Otherwise a
            // reader is tried, then an input stream, and if neither exists the URI is reported in
            // a DfException.
            if (schemaSource.getSystemId() != null) {
                validationSchemaInputSource = new InputSource(schemaSource.getSystemId());
            } else{
                validationSchemaInputSource = null;
                if (schemaSource instanceof StreamSource){
                    StreamSource streamSource = (StreamSource)schemaSource;
                    if (streamSource.getReader() != null)
                        validationSchemaInputSource = new InputSource(streamSource.getReader());
                    else
                    if (streamSource.getInputStream() != null)
                        validationSchemaInputSource = new InputSource(streamSource.getInputStream());
                }
                if (validationSchemaInputSource == null)
                    throw new DfException("Invalid schema source URI '" + m_strSchemaSourceUri + "'");
            }

            // A new factory and parser are built on every call, so parser settings never carry
            // over between calls.
            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            spfactory.setNamespaceAware(true);
            // Validation together with the schema-language property below makes the parser check
            // against the XML Schema rather than a DTD.
            spfactory.setValidating(true);
            //  Do not resolve external entities declared in the validated document
            spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            //  Create a validating parser that understands W3C XML schemas
            SAXParser saxparser = spfactory.newSAXParser();
            saxparser.setProperty(SCHEMA_LNAGUAGE_PROPERTY, W3C_XML_SCHEMA_NS_URI);
            //  Set the schema to apply to the document
            saxparser.setProperty(SCHEMA_SOURCE_PROPERTY, validationSchemaInputSource);
            //  Parse the input; note that the application's error handler is
            //  also registered with this validator
            saxparser.parse(validationInputSource, m_validationHandler);
        }
        catch (TransformerException te)
        {
            // Only the message and location of the TransformerException go into the text; unlike
            // the other handlers, it is not chained as the cause.
            throw new DfException("Error during import validation: " + te.getMessageAndLocation());
        }
        catch (SAXException se)
        {
            throw new DfException("Error during import validation", se);
        }
        catch (ParserConfigurationException pce)
        {
            throw new DfException("Error during import validation", pce);
        }
        catch (IOException ioe)
        {
            throw new DfException("Error during import validation", ioe);
        }
    }

}
