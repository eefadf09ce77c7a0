/*
 * Renders a repository object to a file by running its reconciled content through a two-step XSL
 * transformation series tied to the object's blueprint. createRendition loads the page builder
 * content, follows it to its template and blueprint, and uses the blueprint id both in the step
 * URIs and in the resolvers from createResolvers. Both steps share one resolver map but get
 * separate parameter groups. The transformed text goes through replace, which converts managed
 * links, writes the file and reports link errors. Any entries then left in the error map given to
 * the component location resolver are raised as one exception.
 */
package com.seldevia.wcm.pb;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.pb.aspect.interfaces.IWcmPublishingInfo;
import com.seldevia.wcm.pb.component.ReconcileHandler;
import com.seldevia.wcm.pb.managedlink.DefaultLocationConvertor;
import com.seldevia.wcm.pb.managedlink.ManagedLinkException;
import com.seldevia.wcm.pb.managedlink.ManagedLinkToPhysicalLocationConvertor;
import com.seldevia.wcm.pb.transformation.resolver.BlueprintComponentResolver;
import com.seldevia.wcm.pb.type.IWcmBluePrint;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContent;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContentTemplate;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.resolver.DynamicComponentLocationResolver;
import com.seldevia.wcm.transformation.resolver.ImportedStylesAndScriptsResolver;
import com.seldevia.wcm.transformation.resolver.LWComponentResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryComponentLocationResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryLocationResolver;
import com.seldevia.wcm.transformation.resolver.RepositoryObjectResolver;
import com.seldevia.wcm.transformation.resolver.UriResolverPrefixMap;
import com.seldevia.wcm.transformation.resolver.XMLComponentResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerSeries;
import com.seldevia.wcm.transformation.transformer.TransformerStep;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.URIResolver;

public class AspectProcess implements IAspectProcess {
    /**
     * Object being rendered; its session, id, name and content feed both createRendition and
     * replace.
     */
    private IDfSysObject m_sysObj = null;

    /**
     * Both constructors overwrite this default with the convertor they receive.
     */
    private ILocationConvertor m_locationConvertor = new DefaultLocationConvertor();

    private IWcmAppContext m_appContext = null;

    /**
     * Null when the three-argument constructor is used; replace then skips setting globalized
     * publishing.
     */
    private IWcmPublishingInfo m_wcmPublishingInfo = null;

    public AspectProcess(IDfSysObject sysObj, ILocationConvertor locationConvertor, IWcmAppContext appContext) {
        this(sysObj, locationConvertor, appContext, null);
    }

    public AspectProcess(IDfSysObject sysObj, ILocationConvertor locationConvertor, IWcmAppContext appContext, IWcmPublishingInfo wcmPublishingInfo) {
        m_sysObj = sysObj;
        m_locationConvertor = locationConvertor;
        m_appContext = appContext;
        m_wcmPublishingInfo = wcmPublishingInfo;
    }

    /**
     * Builds the resolver map shared by both transformation steps: eight resolvers, each under the
     * prefix its class reports, and all but the dynamic component resolver get the session and app
     * context. The blueprint id, error map, convertor, URL prefix and destination path reach only
     * the resolvers that take them.
     */
    public static UriResolverPrefixMap createResolvers(IDfSession dfSession,
            String strBlueprintId,
            HashMap errMap,
            IWcmAppContext appContext,
            ILocationConvertor locationConvertor,
            String urlPrefix,
            String destFilePath,
            IWcmPublishingInfo wcmPublishingInfo) throws DfException {
        UriResolverPrefixMap resolverPrefixMap = new UriResolverPrefixMap();
        URIResolver objectIdResolver = new RepositoryObjectResolver(dfSession, appContext);
        resolverPrefixMap.addPriorityResolver("repository-object/", objectIdResolver);
        URIResolver objectLocationResolver = new RepositoryLocationResolver(dfSession, appContext);
        resolverPrefixMap.addPriorityResolver(RepositoryLocationResolver.getPrefix(), objectLocationResolver);
        // Built with a fixed context path and given errMap, which createRendition inspects after
        // the transform; managed link replacement is switched off here, and the whole output is
        // converted by ManagedLinkToPhysicalLocationConvertor in replace instead.
        URIResolver componentLocationResolver = new RepositoryComponentLocationResolver(dfSession, appContext, "/context-placeholder", errMap);
        ((RepositoryComponentLocationResolver) componentLocationResolver).disableMangedLinkReplacement();
        resolverPrefixMap.addPriorityResolver(RepositoryComponentLocationResolver.getPrefix(), componentLocationResolver);
        URIResolver dynamicComponentLocationResolver = new DynamicComponentLocationResolver();
        resolverPrefixMap.addPriorityResolver(DynamicComponentLocationResolver.getPrefix(), dynamicComponentLocationResolver);
        URIResolver blueprintResolver = new BlueprintComponentResolver(strBlueprintId, dfSession, appContext);
        resolverPrefixMap.addPriorityResolver(BlueprintComponentResolver.getPrefix(), blueprintResolver);
        URIResolver xmlComponentResolver = new XMLComponentResolver(dfSession, appContext);
        resolverPrefixMap.addPriorityResolver(XMLComponentResolver.getPrefix(), xmlComponentResolver);
        // Both this and the imported styles resolver get the convertor, URL prefix and a true
        // flag; only this one also gets the destination path and the publishing info, which may be
        // null.
        URIResolver lwComponentResolver = new LWComponentResolver(dfSession, appContext, locationConvertor, urlPrefix, destFilePath, true, wcmPublishingInfo);
        resolverPrefixMap.addPriorityResolver(LWComponentResolver.getPrefix(), lwComponentResolver);
        URIResolver autoImportStylesComponentResolver = new ImportedStylesAndScriptsResolver(dfSession, appContext, locationConvertor, urlPrefix, true);
        resolverPrefixMap.addPriorityResolver(ImportedStylesAndScriptsResolver.getPrefix(), autoImportStylesComponentResolver);
        return resolverPrefixMap;
    }

    /**
     * Collects the search-results step parameters under fixed names; the app context goes in as an
     * object rather than text, and the session is identified by its session id string.
     */
    public static TransformerParamGroup createParamGroupForUpdateSearchResultStep(IDfSession dfSession, String sysId,
            String publishVersion,
            String locale,
            String urlPrefix,
            IWcmAppContext appContext,
            ILocationConvertor locationConvertor) throws DfException {
        TransformerParamGroup paramGroup = new TransformerParamGroup();
        paramGroup.addParam("lifecycleState", publishVersion);
        paramGroup.addParam("locale", locale);
        paramGroup.addParam("DMS_SESSION_ID", dfSession.getSessionId());
        paramGroup.addParam("DMS_INPUT_OBJECT_ID", sysId);
        paramGroup.addParam("WCM_CONTEXT", appContext);
        paramGroup.addParam("resolverServletURL", urlPrefix);
        // The caller's convertor is wrapped in a new DefaultLocationConvertor rather than passed
        // directly.
        paramGroup.addParam("locationConvertorObject", new DefaultLocationConvertor(locationConvertor));
        return paramGroup;
    }

    public void createRendition(String destFilePath, String publishVersion, String locale, String urlPrefix) throws DfException {
        // Taken outside the try, so a DfException from getSession propagates without the
        // transformation-error wrapper.
        IDfSession dfSession = m_sysObj.getSession();
        try {
            // The publish version and locale are handed to the main page through the app context.
            MainPageContext configList = new MainPageContext(publishVersion, locale);
            m_appContext.getHashtable().put("_main_page_version_locale_", configList);
            // Looks up the page builder wrapper by object id and interface name; the content,
            // template, blueprint chain yields the id used in the step URIs and by the blueprint
            // resolver.
            IWcmPageBuilderContent pbContent = (IWcmPageBuilderContent)m_appContext.getObject(m_sysObj.getObjectId(), IWcmPageBuilderContent.class.getName(), dfSession);
            IWcmPageBuilderContentTemplate template = pbContent.getTemplate();
            IWcmBluePrint blueprint = template.getBluePrint();
            String strBlueprintId = blueprint.getObjectId().getId();
            // First step: update the search results.
            HashMap errMap = new HashMap();
            UriResolverPrefixMap resolverPrefixMap = createResolvers(dfSession, strBlueprintId, errMap, m_appContext, m_locationConvertor, urlPrefix, destFilePath, m_wcmPublishingInfo);
            TransformerParamGroup paramGroup = createParamGroupForUpdateSearchResultStep(dfSession, m_sysObj.getObjectId().getId(), publishVersion, locale, urlPrefix, m_appContext, m_locationConvertor);
            // The URI is the blueprint prefix, the action name, '?' and the blueprint id; for
            // blueprint id B it ends in actionUpdateSearchResults?B.
            TransformerStep updateSearchStep = new TransformerStep(
                    (new StringBuffer())
                    .append(BlueprintComponentResolver.getPrefix())
                    .append("actionUpdateSearchResults")
                    .append("?")
                    .append(strBlueprintId)
                    .toString(),
                    paramGroup, resolverPrefixMap);
            TransformerSeries transformerSeries = new TransformerSeries();
            transformerSeries.addStep(updateSearchStep);
            // Second step: render the publishing HTML.
            paramGroup = new TransformerParamGroup();
            // A fresh group is created, so the first step keeps its own parameters while the
            // resolver map is reused.
            paramGroup.addParam("title", m_sysObj.getObjectName());
            paramGroup.addParam("objectId", m_sysObj.getObjectId().getId());
            paramGroup.addParam("DMS_SESSION_ID", dfSession.getSessionId());
            paramGroup.addParam("DMS_INPUT_OBJECT_ID", m_sysObj.getObjectId().getId());
            TransformerStep renderPublishingHtml = new TransformerStep(
                    (new StringBuffer())
                    .append(BlueprintComponentResolver.getPrefix())
                    .append("publishXSL")
                    .append("?")
                    .append(strBlueprintId)
                    .toString(),
                    paramGroup, resolverPrefixMap);
            transformerSeries.addStep(renderPublishingHtml);
            // The object's content is reconciled into one string as the series input; the output
            // is buffered in memory until replace writes it out.
            String content = new ReconcileHandler(m_sysObj.getContent()).getReconciledContent();
            BufferedStreamSource source = new BufferedStreamSource(content);
            BufferedStreamResult result = new BufferedStreamResult();
            transformerSeries.transform(source, result);
            // Writes destFilePath before errMap is examined, so a call ending with resolver errors
            // still leaves the output file in place.
            replace(result, destFilePath, urlPrefix);
            if (!errMap.isEmpty()) {
                String errMsgStr = null;
                Iterator keySet = errMap.keySet().iterator();
                while(keySet.hasNext()) {
                    String key = (String)keySet.next();
                    if (errMsgStr == null) {
                        // Entries are joined as key: value separated by spaces; entries a to x and
                        // b to y give "a: x b: y", in HashMap iteration order.
                        errMsgStr = key + ": " + errMap.get(key);
                    } else {
                        errMsgStr = errMsgStr +  " " + key + ": " + errMap.get(key);
                    }
                }
                throw new  DfException(errMsgStr);
            }
        }  catch (Exception te) {
            // Every exception from the try block, including the one built from errMap and any from
            // replace, is rethrown under this message with the original as cause.
            throw new DfException("XSL Transformation error", te);
        }
    }

    /**
     * Converts managed links in the transformed text using the instance's location convertor and
     * URL prefix, then writes the file; a link error message is thrown as ManagedLinkException
     * only after writing.
     */
    private void replace(BufferedStreamResult result, String filePath, String urlPrefix) throws DfException {
        IDfSession session = m_sysObj.getSession();
        String contentStr = result.toString();
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(m_appContext, session, null);
        convertor.setLocationConvertor(m_locationConvertor);
        if (m_wcmPublishingInfo != null) {
            convertor.setGlobalizedPublish(m_wcmPublishingInfo.isGlobalizedPublishing());
        }
        convertor.setResultPrefix(urlPrefix);
        contentStr = convertor.convert(contentStr);
        writeFile(contentStr, filePath);
        String message = convertor.getManagedLinkErrorMessage();
        if (message != null) {
            throw new ManagedLinkException(message);
        }
    }

    // Writes the content as UTF-8.
    private void writeFile(String content, String filePath) throws DfException {
        try {
            // FileOutputStream replaces any existing file at the path, and the writer encodes as
            // UTF-8 regardless of the platform default.
            BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8") );
            bw.write(content);
            bw.close();
        } catch (IOException ioe) {
            // I/O failures carry the file path in the message and the IOException as cause.
            throw new DfException("Error write file: " + filePath + " ", ioe);
        }
    }
}
