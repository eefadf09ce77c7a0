/*
 * Resolves XSL URIs for repository components into Sources. A managed-link href is first converted
 * to a repository path, a "format" query parameter picks the content format, and the object's
 * content is reconciled. Content of type pb_xml is returned as XML, optionally with its managed
 * links converted to physical locations. Other content passes through HTML, JavaScript and URL
 * filters and is wrapped in an unstruct-content CDATA element. Each resolve with a non-empty href
 * bumps a per-href nesting counter in a lazily built map, which tooManyLevelsOfNesting checks
 * against three; link and JavaScript settings must be made before resolve runs.
 */
package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.component.ReconcileHandler;
import com.seldevia.wcm.pb.managedlink.ManagedLinkException;
import com.seldevia.wcm.pb.managedlink.ManagedLinkToPhysicalLocationConvertor;
import com.seldevia.wcm.pb.transformation.filter.HtmlFilter;
import com.seldevia.wcm.pb.transformation.filter.JavaScriptFilter;
import com.seldevia.wcm.pb.transformation.filter.URLFilterRepositoryContent;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class RepositoryComponentLocationResolver extends RepositoryLocationResolver implements URIResolver {
    /**
     * JS_ENABLE leaves scripts alone; JS_ERROR_HANDLER and JS_DISABLE both run JavaScriptFilter,
     * whose disable flag is true only for JS_DISABLE.
     */
    public static final int JS_ENABLE = 0;
    public static final int JS_ERROR_HANDLER = 1;
    public static final int JS_DISABLE = 2;

    public RepositoryComponentLocationResolver( IDfSession session )
    {
        super( session );
    }

    /**
     * urlPrefix becomes the result prefix for managed links converted in pb_xml content, and is
     * handed to URLFilterRepositoryContent for other content.
     */
    public RepositoryComponentLocationResolver( IDfSession session, String urlPrefix )
    {
        super( session );
        m_URLPrefix = urlPrefix;
    }

    public RepositoryComponentLocationResolver( IDfSession session, IWcmAppContext appContext, String urlPrefix )
    {
       super( session, appContext );
       m_URLPrefix = urlPrefix;
    }

    /**
     * errorMap, when not null, receives href mapped to the message of any ManagedLinkException
     * raised while converting that href.
     */
    public RepositoryComponentLocationResolver( IDfSession session, IWcmAppContext appContext, String urlPrefix, HashMap errorMap )
    {
       super( session, appContext );
       m_URLPrefix = urlPrefix;
       m_errorMap = errorMap;
    }

    /**
     * Turns off both managed-link conversion inside pb_xml content and URL filtering of other
     * content; nothing shown turns it back on.
     */
    public void disableMangedLinkReplacement()
    {
       manageLinkReplacement = false;
    }

    /**
     * Only the values 1 and 2 are tested in resolve, so any other value behaves like JS_ENABLE.
     */
    public void setJavaScriptHandlingMethod( int method )
    {
       m_JSMethod = method;
    }

    public Source resolve( String href, String base ) throws TransformerException
    {
        String objectPath;
        if(href.length() == 0)
        {
            throw new TransformerException("href is empty ");
        }

        // Counted before resolution, so failed resolutions also raise the counter for this href.
        addLevelOfNesting(href);

        String manageLinkPrefix = "/context-placeholder/managed-link";
        if(href.startsWith("/context-placeholder/managed-link"))
        {
            // Skips the prefix plus one separator character, e.g.
            // "/context-placeholder/managed-link/home" gives "home"; an href equal to the bare
            // prefix makes substring throw StringIndexOutOfBoundsException.
            String manageLinkName = href.substring("/context-placeholder/managed-link".length() + 1);
            if(Trace.WCMTRANSFORMATION)
            {
                Trace.println("------------------------------- RepositoryComponentLocationResolver-------------------");
            }
            ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(m_appContext, getSession(), null);
            try
            {
                objectPath = convertor.process(manageLinkName);
                // This TransformerException is not matched by the catch clauses below, so it
                // leaves resolve.
                if(objectPath == null)
                {
                    if(Trace.WCMTRANSFORMATION)
                    {
                        Trace.println("Could not find managed link: '" + manageLinkName + "'");
                    }
                    throw new TransformerException("Could not find managed link: '" + manageLinkName + "'");
                }
            }
            catch(ManagedLinkException mle)
            {
                // A ManagedLinkException does not fail the transform: the message is recorded and
                // a plain text source is returned instead of error markup.
                String errMsg = mle.getMessage();
                if( m_errorMap != null )
                {
                    m_errorMap.put( href, errMsg );
                }

                if(Trace.WCMTRANSFORMATION)
                {
                    Trace.error("Failed to get linked object from managed link.", mle);
                }
                String errorMsg = "Component location can not be found";
                return new BufferedStreamSource(errorMsg);
            }
            catch(DfException e)
            {
                if(Trace.WCMTRANSFORMATION)
                {
                    Trace.error("Failed to get linked object from managed link: " + manageLinkName,e);
                }
                throw new TransformerException(e);
            }
        }
        else
        {
            // Relative hrefs are made absolute, e.g. "a/b.htm" becomes "/a/b.htm"; hrefs starting
            // with "http" stay as they are.
            objectPath = (href.startsWith("/") || href.startsWith("http")) ? href : "/" + href;
        }

        String strFormat = null;
        // e.g. "/site/p.htm?format=html&x=1" yields "html"; with no query, an empty query such as
        // "p.htm?", or no format parameter, strFormat stays null.
        int pos = objectPath.indexOf('?');
        if( pos >= 0 && pos+1 < objectPath.length() )
        {
            String strParams = objectPath.substring( pos+1 );
            Map paramMap = getUrlParamMap(strParams);
            strFormat = (String) paramMap.get("format");
        }

        try
        {
            // The whole string is decoded, query included, so the query text stays in the path
            // used for lookup; if decoding fails the path is kept undecoded.
            objectPath = URLDecoder.decode( objectPath, "UTF-8" );
        }
        catch( UnsupportedEncodingException uee )
        {
            Trace.error( RepositoryComponentLocationResolver.class, "Failed to decode location: " + objectPath, uee );
        }

        IDfSysObject componentObj = null;
        try
        {
            // A DfException is logged and treated like a missing object, leading to the error
            // source below.
            componentObj = (IDfSysObject)getObjectByPath(objectPath);
        }
        catch( DfException e )
        {
            Trace.error( RepositoryComponentLocationResolver.class, "Failed to get Object By Path: " + objectPath, e );
        }

        if(componentObj == null)
        {
            return getErrorSource( "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[] {objectPath} );
        }

        try
        {
            // Reads page 0 of the chosen format and reconciles it before either branch below uses
            // it.
            String content = (new ReconcileHandler(componentObj.getContentEx(strFormat,0))).getReconciledContent();
            BufferedStreamSource source = new BufferedStreamSource(content);
            try
            {
                // A DfException from the type check or the link conversion is logged and the
                // content falls through to the unstructured path below.
                if(componentObj.getContentType().equals("pb_xml"))
                {
                    String sourceStr = source.toString();
                    long start = System.currentTimeMillis();
                    if ( manageLinkReplacement )
                    {
                        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(m_appContext,
                        m_dfcSession, null);
                        if( m_URLPrefix != null)
                        {
                            convertor.setResultPrefix( m_URLPrefix );
                        }
                        sourceStr = convertor.convert(sourceStr);
                        if(Trace.WCMTRANSFORMATION)
                          Trace.println("**** RepositoryLocationResolver.resolve()->ManagedLinkToPhysicalLocationConvertor.convert(): href - " + href + " " + (System.currentTimeMillis() - start) + " ms");
                    }
                    return new BufferedStreamSource(sourceStr);
                }
            }
            catch(DfException dfe2)
            {
                if(Trace.WCMTRANSFORMATION)
                {
                    Trace.error("Failed to load page builder component content.",dfe2);
                }
            }

            // Filters run in a fixed order: HTML, then JavaScript handling, then URL rewriting,
            // each working on the previous result.
            String result = (new HtmlFilter()).filter(source.toString());

            if( m_JSMethod == JS_ERROR_HANDLER || m_JSMethod == JS_DISABLE )
            {
                result = (new JavaScriptFilter( (m_JSMethod == JS_DISABLE), objectPath)).filter(result);
            }

            if ( manageLinkReplacement )
            {
                result = (new URLFilterRepositoryContent(m_URLPrefix,objectPath) ).filter( result );
            }

            // Wrapping in CDATA lets non-XML markup reach the transformation as character data.
            String unstructedContentStart = "<unstruct-content><![CDATA[";
            String unstructedContentEnd = "]]></unstruct-content>";
            String resultStr = unstructedContentStart + result + unstructedContentEnd;
            return new BufferedStreamSource(resultStr);
        }
        catch( Exception dfe )
        {
            Trace.error("Failed to load component content.",dfe);
            throw new TransformerException("Failed to load component content.",dfe);
        }
    }

    /**
     * Static, so it hides rather than overrides the parent's getPrefix; returns the same text as
     * PREFIX.
     */
    public static String getPrefix()
    {
        return "repository-component-location/";
    }

    /**
     * False for an href never counted; true once it has been counted three or more times.
     */
    protected boolean tooManyLevelsOfNesting( String href )
    {
        boolean tooManyLevels = false;
        NestingCounter nestingCounter = (NestingCounter) getNestingCounterMap().get(href);
        if (nestingCounter != null)
            tooManyLevels = nestingCounter.tooManyLevelsOfNesting();
        if(Trace.WCMTRANSFORMATION)
        {
            Trace.println("RepositoryComponentLocationResolver.tooManyLevelsOfNesting(): href = '" + href + "'; return = " + tooManyLevels );
        }
        return tooManyLevels;
    }

    protected void addLevelOfNesting(String href)
    {
        if(Trace.WCMTRANSFORMATION)
        {
            Trace.println("RepositoryComponentLocationResolver.addLevelOfNesting(): href = '" + href + "'");
        }
        Map nestingCounterMap = getNestingCounterMap();
        NestingCounter nestingCounter = (NestingCounter) nestingCounterMap.get(href);
        if(nestingCounter == null)
        {
            nestingCounter = new NestingCounter();
            nestingCounterMap.put(href, nestingCounter);
        }
        nestingCounter.addLevelOfNesting();
    }

    /**
     * One map per resolver instance, shared by every resolve call on it; the shown code never
     * clears it and does not synchronize access.
     */
    protected Map getNestingCounterMap()
    {
        if(m_nestingCounterlMap == null)
        {
            m_nestingCounterlMap = new HashMap(10);
        }
        return m_nestingCounterlMap;
    }

    /**
     * Splits on "&" and keeps pairs with a non-empty name, e.g. "format=xml&=x&flag&a=" gives
     * {format=xml, a=""}; later duplicates overwrite earlier ones and values are not URL-decoded.
     */
    public static Map getUrlParamMap( String strParams )
    {
        StringTokenizer tok = new StringTokenizer( strParams, "&" );
        HashMap map = new HashMap();
        while (tok.hasMoreTokens())
        {
            String strParam = tok.nextToken();
            int pos = strParam.indexOf( '=' );
            if( pos > 0 )
            {
                String name = strParam.substring( 0, pos );
                String value = strParam.substring( pos+1 );
                map.put( name, value );
            }
        }
        return map;
    }

    private HashMap m_errorMap = null;
    private String m_URLPrefix = null;

    private static final String PREFIX = "repository-component-location/";

    boolean manageLinkReplacement = true;

    protected int m_JSMethod = JS_ENABLE;
    protected Map m_nestingCounterlMap = null;

    /**
     * Class to keep a count how many levels of nesting of transformation has occurred for a particular component.
     */
    private static class NestingCounter {

        public void addLevelOfNesting()
        {
            m_levelsOfNesting++;
        }

        public boolean tooManyLevelsOfNesting()
        {
            // The comparison is >=, so the third level counted already reports too many.
            return m_levelsOfNesting >= MAX_LEVELS_OF_COMPONENT_NESTING;
        }

        private int m_levelsOfNesting = 0;
        private static final int MAX_LEVELS_OF_COMPONENT_NESTING = 3;
    }
}
