/*
 * Renders page builder content as preview HTML and gives direct access to its stored content.
 * sendObjectContent reads the content and rewrites its managed links to physical locations under
 * the servlet URL. It then finds the template: the object itself when it is flagged as a template,
 * otherwise its document template. From the template it takes the blueprint. A prefix-keyed set of
 * URI resolvers and two transformer steps, whose stylesheets come from that blueprint, then turn
 * the converted content into output on the caller's stream.
 */
package com.seldevia.wcm.pb.type;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.MainPageContext;
import com.seldevia.wcm.pb.managedlink.DefaultLocationConvertor;
import com.seldevia.wcm.pb.managedlink.ManagedLinkMapByLinkName;
import com.seldevia.wcm.pb.managedlink.ManagedLinkToPhysicalLocationConvertor;
import com.seldevia.wcm.pb.transformation.resolver.BlueprintComponentResolver;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.resolver.DynamicComponentLocationResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryComponentLocationResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryLocationResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryObjectResolver;
import com.seldevia.wcm.transformation.resolver.UriResolverPrefixMap;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerSeries;
import com.seldevia.wcm.transformation.transformer.TransformerStep;
import com.seldevia.wcm.type.WcmContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;

public class WcmPageBuilderContent extends WcmContent implements IWcmPageBuilderContent
{
    
    /**
     * Loads the object named by the document template id through the app context and casts it to
     * the template interface. A ClassCastException follows if the object loaded is of another
     * type.
     */
    public IWcmPageBuilderContentTemplate getTemplate ()
    throws DfException
    {
        IWcmAppContext wcmContext = getWcmAppContext ();
        
        return (IWcmPageBuilderContentTemplate) wcmContext.getObject (getDocTemplateId (), 
                IWcmPageBuilderContentTemplate.class.getName (), getSession ());
    }

    /**
     * The servlet URL is urlPrefix plus the servlet path. For example, "/wcm" with a null path
     * gives "/wcm/object-download-by-path-prefix". That URL is used as the link prefix, as a
     * resolver argument and as a stylesheet parameter, so all three agree.
     */
    public void sendObjectContent (String urlPrefix, String strServletPath, OutputStream outputStream) throws DfException,
            TransformerException
    {
        if (Trace.WCMPAGEBUILDER) {
            Trace.println ("WcmPageBuilderContent::sendObjectContent urlPrefix=" + urlPrefix + ", servlet name="
                    + strServletPath);
        }
        if (strServletPath == null) {
            strServletPath = "/object-download-by-path-prefix";
        }
        String strServletURL = urlPrefix + strServletPath;

        IDfSession dfSession = getSession ();
        IWcmAppContext wcmAppContext = getWcmAppContext ();
        String strObjId = getObjectId ().getId ();

        // The string form of the buffered content is the text that the link convertor rewrites
        // below.
        BufferedStreamSource source = new BufferedStreamSource (getContent ());
       String sourceStr = source.toString ();
        
        if (Trace.WCMPAGEBUILDER) {
            Trace.println ("strObjId: " + strObjId + " sourceStr: " + sourceStr);
        }

        // The map is only handed to the convertor and is not read again in this method.
        ManagedLinkMapByLinkName managedLinkMapByLinkName = new ManagedLinkMapByLinkName ();

        // Rewrite managed links in the content to physical locations under the servlet URL
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor (wcmAppContext, dfSession,
                managedLinkMapByLinkName);
        // The prefix has to be set before convert runs, so that the rewritten links point under
        // the servlet URL.
        convertor.setResultPrefix (strServletURL);
        sourceStr = convertor.convert (sourceStr);
        if (Trace.WCMPAGEBUILDER) {
            Trace.println ("Content after conversion: " + sourceStr);
        }
        
        // The source is rebuilt from the converted text, so the transformation reads the rewritten
        // links and not the stored content.
        source = new BufferedStreamSource (sourceStr);
        
        
        IWcmPageBuilderContentTemplate template;
        // A content object flagged as a template is reloaded as a template itself. Any other
        // object follows its document template id through getTemplate.
        if (getBoolean ("a_is_template"))
        {
            template = (IWcmPageBuilderContentTemplate) wcmAppContext.getObject (getObjectId (), 
                    IWcmPageBuilderContentTemplate.class.getName (),
                    dfSession);
        }
        else
        {
            template = getTemplate();
        }
        IWcmBluePrint blueprint = template.getBluePrint();
        // The blueprint id selects components in the blueprint resolver and is appended as the
        // query part of both stylesheet URIs.
        String strBlueprintId = blueprint.getObjectId ().getId ();
        
        
        
        
        
        TransformerSeries transformerSeries = new TransformerSeries ();

        // Each resolver is registered under its own prefix, so a URI starting with
        // "repository-object/" is resolved by the repository object resolver. Both transformer
        // steps share this map.
        UriResolverPrefixMap resolverPrefixMap = new UriResolverPrefixMap ();

        URIResolver objectIdResolver = new RepositoryObjectResolver (dfSession, wcmAppContext);
        resolverPrefixMap.addPriorityResolver ("repository-object/", objectIdResolver);

        URIResolver blueprintResolver = new BlueprintComponentResolver (strBlueprintId, dfSession, wcmAppContext);
        resolverPrefixMap.addPriorityResolver (BlueprintComponentResolver.getPrefix (), blueprintResolver);

        URIResolver objectLocationResolver = new RepositoryLocationResolver (dfSession, wcmAppContext);
        resolverPrefixMap.addPriorityResolver (RepositoryLocationResolver.getPrefix (), objectLocationResolver);
        
        URIResolver componentLocationResolver = new RepositoryComponentLocationResolver (dfSession, wcmAppContext, strServletURL);
        resolverPrefixMap.addPriorityResolver (RepositoryComponentLocationResolver.getPrefix (), componentLocationResolver);
        
        URIResolver dynamicComponentResolver = new DynamicComponentLocationResolver ();
        resolverPrefixMap.addPriorityResolver (DynamicComponentLocationResolver.getPrefix (), dynamicComponentResolver);
        
        // These are the parameters of the first step: the session id, the app context object, the
        // servlet URL, a default location convertor, and the trace flag as the string "true" or
        // "false".
        TransformerParamGroup paramGroup = new TransformerParamGroup ();
        paramGroup.addParam ("DMS_SESSION_ID", dfSession.getSessionId ());
        paramGroup.addParam ("WCM_CONTEXT", wcmAppContext);
        paramGroup.addParam ("resolverServletURL", strServletURL);
       
        paramGroup.addParam ("locationConvertorObject", new DefaultLocationConvertor ());
        paramGroup.addParam ("trace", Boolean.toString (Trace.WCMPAGEBUILDER));
        
        // The stylesheet URI is the blueprint prefix plus "actionUpdateSearchResults?" plus the
        // blueprint id. It starts with the prefix registered for blueprintResolver above.
        TransformerStep updateSearchStep = new TransformerStep (
               BlueprintComponentResolver.getPrefix ()+"actionUpdateSearchResults"+"?"+strBlueprintId, paramGroup, resolverPrefixMap);
        transformerSeries.addStep (updateSearchStep);

        
        
        // A new group is created so that the second step receives only its own parameters and none
        // of the first step's.
        paramGroup = new TransformerParamGroup ();

        paramGroup.addParam ("filter", "no");
        paramGroup.addParam ("editObjectId", strObjId);
        paramGroup.addParam ("pageTitle", getObjectName ());
        paramGroup.addParam ("hostUrlPrefix", urlPrefix);
        paramGroup.addParam ("resolverServletURL", strServletURL);
        // For example, a urlPrefix of "/wcm" gives "/wcm/pb-content-resolver".
        paramGroup.addParam ("pbContentResolverPrefix", urlPrefix+"/pb-content-resolver");

        // The main page context is read from the app context's hashtable under
        // "_main_page_version_locale_". Its locale decides the status bar message.
        MainPageContext mainPageContext = (MainPageContext) wcmAppContext.getHashtable ().get ("_main_page_version_locale_");
        String siteViewLocale = mainPageContext.getLocale ();
        String browserMessage = "";
        // The message is built only when the site view locale is non-empty. Otherwise the
        // statusBarMsg parameter is the empty string.
        if (siteViewLocale != null && siteViewLocale.length () > 0)
        {
            String pageLocale = getLocale ();
            browserMessage = "Site View Locale: " + siteViewLocale + " Page Locale: " + pageLocale;
        }
        paramGroup.addParam ("statusBarMsg", browserMessage);

        TransformerStep renderPreviewHtml = new TransformerStep 
            (BlueprintComponentResolver.getPrefix ()+ "siteviewXSL" + "?" + strBlueprintId, paramGroup, resolverPrefixMap);
        transformerSeries.addStep (renderPreviewHtml);

        // The steps were added in the order update-search, then siteview rendering. The series
        // runs over the converted source and writes into the caller's output stream.
        transformerSeries.transform (source, new StreamResult (outputStream));
    }

    /**
     * Returns the stored content directly through getContent.
     */
    public ByteArrayInputStream readContentFromFile() throws DfException
    {
      return getContent();
    }
    
    /**
     * The editor's output becomes the object's content through setContent, with no further
     * processing.
     */
    public void saveContentFromEditor(ByteArrayOutputStream outputStream) throws DfException
    {
      setContent(outputStream);
    }
    
    public void checkin() throws DfException
    {
        // Do nothing.
    }

}
