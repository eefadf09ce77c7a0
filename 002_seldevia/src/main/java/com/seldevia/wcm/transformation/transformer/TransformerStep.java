package com.seldevia.wcm.transformation.transformer;

import com.seldevia.wcm.transformation.params.IParamGroup;
import com.seldevia.wcm.transformation.params.IParamGroupContainer;
import com.seldevia.wcm.transformation.params.IParameter;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is provides an abstraction for a single step in    
 *  applying an XSL to XML<br>
 * 
 */
public class TransformerStep implements ITransformer {

   /**************************************************
    *  Constructor that specifies a transformation
    *  file and an optional group of parameters to
    *  be applied at transformation time.<ul>
    *
    *@param  xslUri                       URI of an XSL file containing a
    *      transformation
    *@param  paramGroup                   An optional (may be null) group of
    *      parameters to apply
    *@param  uriResolver                  An optional (may be null) resolver
    *      which can be used to clarify the source of additional documents
    *      referenced in the stylesheet
    *@see  com.seldevia.wcm.transformation.params.IParamGroup
    *@see  javax.xml.transform.URIResolver
    */
    public TransformerStep( String xslUri, IParamGroup paramGroup, URIResolver uriResolver ) {
         // Both paramGroup and uriResolver may be null.
         m_xslUri = xslUri;
         m_paramGroup = paramGroup;
         m_uriResolver = uriResolver;
    }
    
    TransformerStep(String xslUri, IParamGroup paramGroup){
        this(xslUri, paramGroup, null);
    }
    
    TransformerStep(String xslUri){
        this(xslUri, null, null);
    }
    
    TransformerStep(String xslUri, URIResolver uriResolver){
        this(xslUri, null, uriResolver);
    }

   /**************************************************
    *  Perform the transformation on the specified source.
    *
    *@param  xmlSource                   Source to transform
    *@param  outputResult                Output to containing the transform
    *      result
    *@throws  TransformerConfigurationException  Indicates a failure obtaining a template from the factory
    *@throws  TransformerException       Fundamental for failure of the transformation process
    *@see  javax.xml.transform.Source
    *@see  javax.xml.transform.Result
    */
    public void transform( Source xmlSource, Result outputResult ) throws TransformerConfigurationException, TransformerException {
        
        // Templates are compiled once per XSL URI and shared. A new Transformer is created on
        // every call, because JAXP Transformer instances are not meant to be shared across
        // threads.
        Templates stylesheetTemplates = getCachedTemplates();
        Transformer transformer = stylesheetTemplates.newTransformer();
        configureTransformer( transformer, null );
        transformer.transform( xmlSource, outputResult );
    }

   /**************************************************
    *  Perform the transformation on the XML source.
    *
    *@param  xmlSource                   Source to transform
    *@param  outputResult                Output to containing the transform
    *      result
    *@param  paramGroupContainer          An optional (may be null) container of
    *      parameter groups. The transformation is applied once per group, each
    *      pass feeding the next. If a group has the same parameter as the paramGroup
    *      of this transformerStep, the value of this transformerStep's paramGroup wins
    *@throws  TransformerConfigurationException  Indicates a failure obtaining a template from the factory
    *@throws  TransformerException       Fundamental for failure of the transformation process
    *@see  javax.xml.transform.Source
    *@see  javax.xml.transform.Result
    */
    public void transform( Source xmlSource, Result outputResult, IParamGroupContainer paramGroupContainer ) throws TransformerConfigurationException, TransformerException {
        // With a non-empty container, the stylesheet runs once per group in iteration order, each
        // pass feeding the next through memory. For example, 3 groups give 3 passes, and only the
        // third writes to outputResult. A null or empty container means one pass with only this
        // step's own parameters.
        if( null != paramGroupContainer && !paramGroupContainer.isEmpty()){
            Source source = xmlSource;
            for (Iterator paramsSetIterator = paramGroupContainer.getParametersGroups(); paramsSetIterator.hasNext();) {
                Result result = null;
                IParamGroup paramGroup = (IParamGroup)paramsSetIterator.next();
                if (paramsSetIterator.hasNext()) {
                    result = new BufferedStreamResult();
                } else { // use the passed on result for last transformation
                    result = outputResult;
                }
                transform(source, result, paramGroup);
                if (paramsSetIterator.hasNext()) {
                    source = new BufferedStreamSource((BufferedStreamResult)result);
                }
            }
        }else{
            transform(xmlSource, outputResult);
        }
    }
    
    /**
     * The map is static, so this drops compiled templates for every instance; the next transform
     * recompiles from the URI.
     */
    public static void clearCache() {
        s_transformerTemplatesMap.clear();
    }
    
    private void transform(Source xmlSource, Result outputResult, IParamGroup paramGroup) throws TransformerConfigurationException, TransformerException {
        Templates stylesheetTemplates = getCachedTemplates();
        Transformer transformer = stylesheetTemplates.newTransformer();
        configureTransformer( transformer, paramGroup );
        transformer.transform( xmlSource, outputResult );
    }
    
   /**************************************************
    *  Resolve the URI to a particular Source.<ul>
    *
    *@param  sourceUri  Uri of the source
    *@return       Source for the XML document via this URI. If no URIResolver
    *      is set or if null is returned by the URIResolver, then this method
    *      returns a Source that wraps the URI
    *@throws  TransformerException  if the URIResolver fails
    *@see  javax.xml.transform.Source
    *@see  javax.xml.transform.URIResolver
    */
    private Source resolveSource( String sourceUri ) throws TransformerException {
        URIResolver resolver = m_uriResolver;
        Source source = null;

        if ( resolver != null ) {
            source = resolver.resolve( sourceUri, null );
        }
        // If there is no resolver, or it returns null, the URI is opened as a plain StreamSource.
        if ( source == null ) {
            source = new StreamSource( sourceUri );
        }
        return source;
    }
    
    /**
     * Order matters here. The extra group is applied first and this step's own group second, so on
     * a shared name this step's value wins. The resolver is also set on the transformer so
     * document lookups during the run go through it.
     */
    private void configureTransformer( Transformer transformer, IParamGroup additionalParamGroup ) {
        if( additionalParamGroup != null ){
            setParams( transformer, additionalParamGroup );
        }
        if( m_paramGroup != null ){
            setParams( transformer, m_paramGroup );
        }
        if( m_uriResolver != null ){
            transformer.setURIResolver( m_uriResolver );
        }
    }
    
    /**
     * The resolver on the factory is used while the stylesheet compiles, for its includes and
     * imports.
     */
    private void configureFactory( TransformerFactory factory ) {
        if( m_uriResolver != null ){
            factory.setURIResolver( m_uriResolver );
        }
    }
    
   /**************************************************
    *  Set the parameters in the parameter group to the specified transformer.
    *
    *@param  transformer  An XSL transformer
    *@param  paramGroup   A group of parameters to be applied during stylesheet
    *      application
    */
    protected void setParams( Transformer transformer, IParamGroup paramGroup ) {
        
        // A later parameter with the same name replaces the earlier value on the transformer.
        for( Iterator iterator = paramGroup.getParameters(); iterator.hasNext(); ){
            IParameter parameter = (IParameter) iterator.next();
            transformer.setParameter( parameter.getName(), parameter.getValue() );
        }
    }
    
    /**
     * The cache key is the XSL URI alone, so two steps with the same URI but different resolvers
     * share whichever Templates were compiled first.
     */
    private synchronized Templates getCachedTemplates() throws TransformerException {

        Templates stylesheetTemplates = getTemplates( m_xslUri );
        
        if( stylesheetTemplates == null ){

            TransformerFactory factory = TransformerFactory.newInstance();

            // As in the resolver, a non-Xalan default causes the JVM-wide factory property to be
            // set. A second mismatch aborts before anything is cached.
            if (!(factory.getClass().getName()).equals(xalanTransformFactory)) {
                String oldTransformerFactoryProperty = System.getProperty(transformFactoryKey);
                if (oldTransformerFactoryProperty == null || !oldTransformerFactoryProperty.equals(xalanTransformFactory)) {
                    try {
                        System.setProperty(transformFactoryKey, xalanTransformFactory);
                    } catch (SecurityException se) {
                        throw new TransformerConfigurationException("Failed to set system property " + transformFactoryKey + " to " + xalanTransformFactory, se);
                    }
                }

                factory = TransformerFactory.newInstance();

                if (!(factory.getClass().getName()).equals(xalanTransformFactory)) {
                    throw new TransformerConfigurationException("Failed to get Transformer Factory as an instance of " + xalanTransformFactory + "; Getting instance of " + factory.getClass().getName() + " instead.");
                }
            }

            configureFactory( factory );
            stylesheetTemplates = factory.newTemplates( resolveSource( m_xslUri ) );
            putTemplates( m_xslUri, stylesheetTemplates );
        }
        
        return stylesheetTemplates;
    }

    private Templates getTemplates(String key) {
        return( (Templates)s_transformerTemplatesMap.get(key) );
    }

    private void putTemplates(String key, Templates templates) {
        s_transformerTemplatesMap.put( key, templates );
    }

   /**************************************************
    *  XSL file URI
    */
    protected String m_xslUri = null;
    
   /**************************************************
    *  Parameter settings
    */
    protected IParamGroup m_paramGroup = null;

   /**************************************************
    *  URI resolver
    */
    protected URIResolver m_uriResolver = null;
    
    private final String transformFactoryKey = "javax.xml.transform.TransformerFactory";
    private final String xalanTransformFactory = "org.apache.xalan.processor.TransformerFactoryImpl";

    /**
     * This is a static map shared by all instances and keyed by XSL URI; entries stay until
     * clearCache().
     */
    protected static transient Map s_transformerTemplatesMap = Collections.synchronizedMap(new HashMap());
}
