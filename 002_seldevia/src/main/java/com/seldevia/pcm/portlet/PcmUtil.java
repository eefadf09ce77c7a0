/*
 * Static helpers for a portal content manager that sits on a document repository client. They sort
 * repository objects into PcmObjectKind values by type and folder path, run XSLT stylesheets
 * stored in the repository, and copy, create, check in and unlink sysobjects. They also run DQL
 * lookups for duplicate names and for marking targets out of sync. Methods that take an
 * IWcmAppContext and open their own session get it from the context's session manager and release
 * it in a finally block; a session passed in by the caller is used but not released. Paths under
 * "/Portal Manager" map to parallel "/Portal Content" paths through getPortalContentPath.
 */
package com.seldevia.pcm.portlet;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfVersionPolicy;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfCopyNode;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.pcm.portlet.descriptor.NameValueObj;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.transformation.params.IParamGroup;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.resolver.RepositoryPathResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerStep;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Final and holding only static members, so callers use it directly without creating an instance.
 */
public final class PcmUtil {

    /**
     * Prefix that getServiceName joins with a template type to form a service class name.
     */
    public static final String SERVICE_PACKAGE = "com.seldevia.pcm.portlet.services";

    /**
     * Chunk size for copyStream: each read moves at most 4096 bytes before they are written out.
     */
    private static final int STREAM_BUFFER_SIZE = 4096;

    /**
     * This function would exam the providing object ID and determine if the
     * object is a folder (dm_folder or subtype of dm_folder).
     *
     * @param strObjectId
     * @return
     * @throws DfException
     */
    public static boolean isFolderType(String strObjectId) throws DfException {

        boolean bIsFolderType = false;

        if (strObjectId != null) {
            // The decision rests only on the ID string's form: exactly 16 characters, starting
            // with "0b" or "0c". The repository is not queried. For example, "0b00000180001234"
            // gives true and a 16-character ID starting "09" gives false.
            if (strObjectId.length() == 16 && strObjectId.charAt(0) == '0'
                && (strObjectId.charAt(1) == 'b' || strObjectId.charAt(1) == 'c')) {
                bIsFolderType = true;
            }
        } else {
            // A null ID throws rather than returning false, so callers can tell a missing ID apart
            // from a non-folder one.
            throw new PcmException(Locale.getDefault(), IPcmException.PCM_OBJECT_NOT_FOUND);
        }

        return bIsFolderType;
    }

    /**
     * Get the Web Cabinet Name the PCM objects are associated with
     *
     * @param appContext
     * @param dfSession
     * @param portletIdStr
     * @return
     * @throws DfException
     */
    public static String getWebCabinetNameFromPortlet(IWcmAppContext appContext, IDfSession dfSession,
            String portletIdStr) throws DfException {
        // Loads the portlet by ID through the app context using the caller's session, then follows
        // it to its portal folder, which supplies the linked cabinet name.
        IPcmPortlet currentPortlet = (IPcmPortlet) appContext.getObject(new DfId(portletIdStr),
                IPcmPortlet.class.getName(), dfSession);

        IPcmPortalFolder portalFolder = currentPortlet.getPortalFolder();
        return portalFolder.getLinkedWebCabinetName();
    }

    public static BufferedStreamResult getQueryContent(String transformMode, Source xmlSource, IDfSession dfSession,
            IWcmAppContext appContext, String portletObjectIdStr) throws DfException {
        // In-memory result buffer that the transformer step fills and that is returned to the
        // caller.
        BufferedStreamResult newContent = new BufferedStreamResult();

        IPcmPortlet portlet = (IPcmPortlet) appContext.getObject(new DfId(portletObjectIdStr),
                IPcmPortlet.class.getName(), dfSession);

        // Transforms the source XML, using the designated transformation
        // stylesheet
        TransformerStep step = getQueryContentTransformerStep(portlet, transformMode, appContext, dfSession);

        // Perform the transformation
        try {
            // A TransformerException is wrapped in a PcmException that carries the portlet's name,
            // and initCause keeps the original error attached.
            step.transform(xmlSource, newContent);
        } catch (TransformerException te) {
            PcmException pe = new PcmException(appContext.getLocale(), IPcmException.PCM_QUERY_CONTENT_FAIL,
                    portlet.getObjectName(), null, null);
            pe.initCause(te);
            throw pe;
        }

        return newContent;
    }

    public static TransformerStep getQueryContentTransformerStep(IPcmPortlet portlet, String tranformMode,
            IWcmAppContext appContext, IDfSession dfSession) throws DfException {
        // The portlet template is loaded by the portlet's template ID; its design-time component
        // under the fixed key gives the stylesheet path.
        IPcmPortletTemplate portletTemplate = (IPcmPortletTemplate) appContext.getObject(portlet.getTemplateId(),
                IPcmPortletTemplate.class.getName(), dfSession);
        String strXslPath = portletTemplate
                .getDesignTimeComponentPath("excute-query-and-generate-links-xsl-file");

        // Prepare the transformation parameters
        IParamGroup paramGroup = new TransformerParamGroup();
        // Add dms session
        String sessionIdStr = dfSession.getSessionId();
        // The stylesheet receives the session ID string, the session object, the app context, the
        // transform mode and the web cabinet name as named parameters.
        paramGroup.addParam("DMS_SESSION_ID", sessionIdStr);
        // Add a DFC session
        paramGroup.addParam("DM_SESSION", dfSession);
        // Add a WCM Application Context
        paramGroup.addParam("WCM_CONTEXT", appContext);
        // Add the Transform Mode
        paramGroup.addParam("PCM_TRANSFORM_MODE", tranformMode);

        // web cabinet path
        String webCabinetName = PcmUtil.getWebCabinetNameFromPortlet(appContext, dfSession, portlet.getObjectId()
                .getId());
        // The cabinet name comes from a second load of the same portlet, this time by its ID
        // string, followed up to its portal folder.
        paramGroup.addParam("PCM_PORTAL_WEB_CABINET", webCabinetName);

        // The step is bound to the stylesheet path, the parameter group and a path resolver built
        // on the same session, so the caller's session must stay open until the step has run.
        return new TransformerStep(strXslPath, paramGroup, new RepositoryPathResolver(dfSession));
    }

    public static boolean isPcmObject(IWcmAppContext appContext, IDfId dfObjectId) throws DfException {
        // Any recognised kind counts as a PCM object except a portal descriptor. An unrecognised
        // object gives a null kind, which also yields false.
        PcmObjectKind objectKind = getObjectKind(appContext, dfObjectId);
        if (objectKind == PcmObjectKind.PCM_PORTAL_DESCRIPTOR) {
            // A portal descriptor is not treated as a PCM object.
            return false;
        }
        return objectKind != null;
    }

    /**
     * The checks run in a fixed order and the first match wins. Each type test accepts the exact
     * type name or any subtype of it. Only after every type test fails does the folder-path
     * fallback apply.
     */
    public static PcmObjectKind getObjectKind(IWcmAppContext appContext, IDfId dfObjectId) throws DfException {
        IDfSession dfSession = null;
        PcmObjectKind objectKind = null;
        try {
            // The session is released in the finally block, so it is freed on every return and on
            // every exception.
            dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
            // The cast assumes the ID names a sysobject; the type name and type object are both
            // read from it.
            IDfSysObject dfSysObject = (IDfSysObject) dfSession.getObject(dfObjectId);
            IDfType currentSelectedObjectType = dfSysObject.getType();
            String currentSelectedObjectTypeStr = dfSysObject.getTypeName();
            if (currentSelectedObjectTypeStr.equals("pcm_portlet")
                    || currentSelectedObjectType.isSubTypeOf("pcm_portlet") == true) {
                return PcmObjectKind.PCM_PORTLET;
            } else if (currentSelectedObjectTypeStr.equals("pcm_portal_folder")
                    || currentSelectedObjectType.isSubTypeOf("pcm_portal_folder") == true) {
                return PcmObjectKind.PCM_PORTAL;
            } else if (currentSelectedObjectTypeStr.equals("pcm_portal")
                    || currentSelectedObjectType.isSubTypeOf("pcm_portal") == true) {
                return PcmObjectKind.PCM_PORTAL_DESCRIPTOR;
            } else if (currentSelectedObjectTypeStr.equals("pcm_deployment_target")
                    || currentSelectedObjectType.isSubTypeOf("pcm_deployment_target") == true) {
                return PcmObjectKind.PCM_DEPLOYMENT_TARGET;
            } else if (currentSelectedObjectTypeStr.equals("pcm_template_folder")
                    || currentSelectedObjectType.isSubTypeOf("pcm_template_folder") == true) {
                return PcmObjectKind.PORTLET_TEMPLATES_FOLDER;
            } else if (dfObjectId.getId().startsWith("0b") || dfObjectId.getId().startsWith("0c")) {
                // Only the first parent folder is read (index 0), and only that folder's first
                // path, even when more links exist.
                IDfFolder pcmObjectFolder = (IDfFolder) dfSession.getObject(dfSysObject.getFolderId(0));
                String pcmFolderPath = pcmObjectFolder.getFolderPath(0);
                if (pcmFolderPath.startsWith("/Portal Manager/Portals")) {
                    // For example, an object whose first parent folder has the path "/Portal
                    // Manager/Portals/Intranet" gives PCM_PORTAL_FOLDER. The test is a plain
                    // string prefix.
                    return PcmObjectKind.PCM_PORTAL_FOLDER;
                } else if (pcmFolderPath.startsWith("/Portal Manager/Portlets")) {
                    return PcmObjectKind.PCM_PORTLET_FOLDER;
                } else if (pcmFolderPath.startsWith("/Portal Manager/Configurations/Templates")) {
                    return PcmObjectKind.PCM_TEMPLATE_FOLDER;
                } else {
                    // objectKind is never assigned, so this returns null, which means the object
                    // is not a recognised kind.
                    return objectKind;
                }
            } else {
                return objectKind;
            }
        } catch (DfException e) {
            // The error is traced and then rethrown unchanged, so callers still receive the
            // DfException.
            Trace.println("PcmUtil.getObjectKind() error:" + e.getMessage());
            throw e;
        } finally {
            appContext.getSessionManager().release(dfSession);
        }
    }

    public static String getPortalContentPath(String strPortalManagerPath) {
        // Swaps the "/Portal Manager" prefix for "/Portal Content"; for example, "/Portal
        // Manager/Portlets/News" becomes "/Portal Content/Portlets/News".
        return WcmUtil.replaceString(strPortalManagerPath, "/Portal Manager", "/Portal Content");
    }

    /**
     * Generates the default xml file from the given XML source file using the
     * processCreateNew.xsl stylesheet.
     *
     * @param appContext
     * @param params:
     *            parameters to be passed into processCreateNew.xsl. It will be ignored
     *            if it is null.
     * @param xmlSourceFile:
     *            A text file describes desired default xml structure.
     * @param annotate:
     *            Flag for transforming annotate effect.
     * @return the generated xml
     * @throws TransformerException
     * @throws DfException
     */
    public static ByteArrayOutputStream generateDefaultXML(IWcmAppContext appContext, NameValueObj[] params,
            IDfSysObject xmlSourceFile, boolean annotate) throws TransformerException, DfException {
        IDfSession dfSession = null;
        BufferedStreamResult streamResult = null;

        try {
            // The session is needed only to fetch the two stylesheets by repository path; the XML
            // source comes from the object passed in.
            dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
            ByteArrayInputStream xmlInputStream = xmlSourceFile.getContent();
            StreamSource streamSource = new BufferedStreamSource(xmlInputStream);

            // Create TransformerFactory, get a new Transformer
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // The first-pass stylesheet is loaded from a fixed repository path, and its content
            // feeds a new Transformer.
            IDfDocument processXSL = (IDfDocument) dfSession
                    .getObjectByPath("/Portal Manager/Configurations/Commons/processCreateNew.xsl");
            ByteArrayInputStream xslInputStream = processXSL.getContent();
            BufferedStreamSource xslInput = new BufferedStreamSource(xslInputStream);

            streamResult = new BufferedStreamResult();
            Transformer transformer = transformerFactory.newTransformer(xslInput);

            // Set paramters.
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    transformer.setParameter(params[i].getName(), params[i].getValue());
                }
            }

            // First pass: the source object's content is transformed into a new in-memory buffer.
            transformer.transform(streamSource, streamResult);

            if (annotate) {

                // Second pass, run only when annotate is true: the first pass's output buffer
                // becomes the input, and a fresh result buffer replaces it. No caller parameters
                // are set on this second transformer.
                streamSource = new BufferedStreamSource(streamResult);
                processXSL = (IDfDocument) dfSession
                        .getObjectByPath("/Portal Manager/Configurations/Commons/annotateXmlData.xsl");
                xslInputStream = processXSL.getContent();
                xslInput = new BufferedStreamSource(xslInputStream);

                streamResult = new BufferedStreamResult();
                transformer = transformerFactory.newTransformer(xslInput);
                transformer.transform(streamSource, streamResult);

            }
        } finally {
            // The session is released before the result is converted; the output lives in memory
            // and does not depend on the session.
            appContext.getSessionManager().release(dfSession);
        }

        // Returns the first-pass output, or the annotated output when annotate is true.
        return streamResult.toByteArrayOutputStream();
    }

    public static String getPortletContentFolderPath(IWcmAppContext appContext, String portletName,
            IDfId portletFolderId) throws DfException {
        IDfSession dfSession = null;
        IDfFolder folder = null;
        String path = null;
        try {
            dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
            folder = (IDfFolder) dfSession.getObject(portletFolderId);
            // Appends the portlet name to the folder's first path and maps it to the content tree;
            // for example, "/Portal Manager/Portlets" with "Weather" gives "/Portal
            // Content/Portlets/Weather".
            path = PcmUtil.getPortalContentPath(folder.getFolderPath(0) + "/" + portletName);
        } finally {
            appContext.getSessionManager().release(dfSession);
        }

        return path;
    }

    /**
     * Builds the name of the properties file for the given locale.
     *
     * @return properties file name
     */
    public static String getValidPropertiesFileName(String propertiesFileName, String localeCode) {
        // For example, "messages" with "fr" gives "messages_fr.properties".
        return propertiesFileName + "_" + localeCode + ".properties";
    }

    public static String getServiceName(String templateType) {
        // For example, template type "Rss" gives "com.seldevia.pcm.portlet.services.RssService".
        return SERVICE_PACKAGE + "." + templateType + "Service";
    }

    /*
     * @param destObjName -- the name of the new object to be created
     * @param srcObjPath -- the path of the source object to be copied
     * @param destFolderId -- the destination folder ID of the new object to be
     * created
     * @param policyId -- the policy to be attached to the new object
     * @param localeCode -- the locale of the new object to be created
     * @param session -- dfc session
     */
    public static IDfId performCopyOperation(IWcmAppContext appContext, String destObjName, String srcObjPath,
            IDfId destFolderId, IDfId policyId, String localeCode, IDfSession session) throws DfException {
        // The source path is resolved in the caller's session. The overload called next opens its
        // own session for the follow-up updates.
        IDfSysObject srcObj = (IDfSysObject) session.getObjectByPath(srcObjPath);
        if (srcObj == null) {
            // A missing source object fails fast with IllegalArgumentException, before any copy
            // operation is built.
            throw new IllegalArgumentException("Source Object '" + srcObjPath + "' does not exist");
        }
        return performCopyOperation(appContext, destObjName, srcObj, destFolderId, policyId, localeCode);
    }

    /*
     * @param objName -- the name of the new object to be created
     * @param srcObj -- the source object to be copied
     * @param destFolderId -- the destination folder ID of the new object
     * @param policyId -- the policy to be attached to the new object
     * @param localeCode -- the locale of the new object to be created
     */
    public static IDfId performCopyOperation(IWcmAppContext appContext, String objName, IDfSysObject srcObj,
            IDfId destFolderId, IDfId policyId, String localeCode) throws DfException {
        IDfId newId = null;
        // Builds a copy operation with a single node that places the copy under the destination
        // folder. A null name leaves the name the copy operation assigns.
        IDfClientX clientX = new DfClientX();
        IDfCopyOperation copyOperation = clientX.getCopyOperation();
        copyOperation.setDestinationFolderId(destFolderId);

        IDfCopyNode copyNode = (IDfCopyNode) copyOperation.add(srcObj);

        if (objName != null) {
            copyNode.setNewObjectName(objName);
        }

        // On success, the new object gets the default ACL, then the locale (followed by a save),
        // then the policy. The policy is attached at state "0" and promoted once.
        boolean executeSucceeded = copyOperation.execute();
        if (executeSucceeded) {
            newId = copyNode.getNewObjectId();

            // The follow-up updates use a session from the app context rather than the source
            // object's session, and release it in the finally block.
            IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
            try {
                IDfSysObject newObj = (IDfSysObject) session.getObject(newId);

                WcmUtil.setACL(appContext, newId, PcmUtil.getDefaultACL(session));

                if (localeCode != null) {
                    // set locale
                    newObj.setString("language_code", localeCode);
                    newObj.save();
                }

                if (policyId != null) {
                    // attach policy
                    newObj.attachPolicy(policyId, "0", "");
                    newObj.promote("", false, false);
                }
            } finally {
                appContext.getSessionManager().release(session);
            }
        } else {
            // On failure only the first recorded error goes into the PcmException. If execute
            // fails with no recorded errors, nothing is thrown and null is returned.
            IDfList list = copyOperation.getErrors();
            if (list.getCount() > 0) {
                IDfOperationError opErr = (IDfOperationError) list.get(0);
                throw new PcmException(Locale.getDefault(), IPcmException.PCM_COPY_FAIL, objName, opErr.getMessage(),
                        null);
            }
        }

        return newId;
    }

    /**
     * Simpler copy with no ACL, locale or policy handling. It returns null when execute fails and
     * does not read the error list.
     */
    public static IDfId performCopyOperation(IDfSysObject srcObj, IDfId destFolder, String objName) throws DfException {
        IDfId newId = null;
        IDfClientX clientX = new DfClientX();
        IDfCopyOperation copyOperation = clientX.getCopyOperation();
        copyOperation.setDestinationFolderId(destFolder);

        IDfCopyNode copyNode = (IDfCopyNode) copyOperation.add(srcObj);

        if (objName != null) {
            copyNode.setNewObjectName(objName);
        }
        if (copyOperation.execute()) {
            newId = copyNode.getNewObjectId();
        }

        return newId;
    }

    /**
     * Update a portlet supporting file with the given content
     *
     * @param fileId
     *            object id
     * @param content
     *            the new portlet content
     * @param appContext
     * @param session
     *            a DFC Session
     * @return the new file's r_object_id
     * @throws DfException
     */
    public static IDfId setPortletSupportingFileContent(IDfId fileId, ByteArrayOutputStream content,
            IWcmAppContext appContext, IDfSession session) throws DfException {
        IWcmContent portletContent = (IWcmContent) appContext
                .getObject(fileId, IWcmContent.class.getName(), session);
        // An object that is already checked out is reused as is; otherwise it is checked out
        // first, so content can be set.
        if (portletContent.isCheckedOut() == false) {
            portletContent.checkout();
        }

        // The new bytes replace content page 0 and keep the object's current format name.
        String format = portletContent.getFormat().getName();
        portletContent.setContentEx(content, format, 0);

        // The returned ID is either a new version's ID or the same object ID, depending on the
        // lifecycle state handling in performCheckinOperation.
        return PcmUtil.performCheckinOperation(appContext, session, portletContent);
    }

    /**
     * Complete a check-in operation of the specified WCM object.
     *
     * @param appContext
     * @param session
     * @param content
     * @return returns the id of the new version. or returns r_object_id if no new
     * version created.
     * @throws DfException
     */
    public static IDfId performCheckinOperation(IWcmAppContext appContext, IDfSession session, IWcmContent content)
            throws DfException {
        if (Trace.PCMUTIL) {
            Trace.println("Check In '" + content.getObjectName() + "'");
        }

        IDfId newObjId;
        IWcmConfig wcmConfig = appContext.getConfig(session);
        IDfVersionPolicy versionPolicy = content.getVersionPolicy();
        // Approved state or later: checks in a new major version labelled with the next major
        // label plus CURRENT (for example, "2.0,CURRENT"), then moves the new version back to the
        // first lifecycle state.
        if (content.isStateOnOrAfter(wcmConfig.getApprovedSymbol())) {
            // create new major version and assign CURRENT label
            StringBuilder strVersionLabel = new StringBuilder();
            strVersionLabel.append(versionPolicy.getNextMajorLabel()).append(",").append("CURRENT");

            newObjId = content.checkin(false, strVersionLabel.toString());
            demote2FirstState(newObjId, session);
        } else if (isStateOnOrAfter(content, wcmConfig.getStagingSymbol(), session)) {
            newObjId = content.checkin(false, null);
            demote2FirstState(newObjId, session);
        } else {
            // Earlier states create no version; the object is saved in place and its own ID is
            // returned.
            content.save();
            newObjId = content.getObjectId();
        }

        if (Trace.PCMUTIL) {
            Trace.println("Check In success. ID=" + newObjId);
        }
        return newObjId;
    }

    protected static boolean isStateOnOrAfter(IWcmContent content, String state, IDfSession session) throws DfException {
        IDfId policyId = content.getPolicyId();
        IDfPersistentObject policyObj = session.getObject(policyId);
        // findString returns an index, and only an index above 0 counts, so a state name stored at
        // index 0 of state_name never matches here. The object must also be on or after that
        // state.
        return policyObj.findString("state_name", state) > 0 && content.isStateOnOrAfter(state);
    }

    public static boolean duplicateName(IWcmAppContext appContext, String strName, String strObjectId,
            String strFolderId, String strType) throws DfException {
        boolean m_bDuplicateName = false;
        IDfSession session = null;
        try {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            // Check for duplicate name within folder.
            if (strFolderId != null && strFolderId.length() > 0 && strName != null && strName.length() > 0) {
                // The type name is joined into the DQL unquoted, so it must pass isTypeName. The
                // other values are quote-escaped.
                if (!isTypeName(strType)) {
                    throw new IllegalArgumentException("Invalid type name '" + strType + "'");
                }
                // Uses String.valueOf, so a null object ID becomes the text "null" and no object
                // is excluded from the match.
                String strQuery = "select object_name from " + strType + " where FOLDER(ID('"
                        + WcmUtil.escapeQuotes(strFolderId, "'") + "')) and object_name = '"
                        + WcmUtil.escapeQuotes(strName, "'") + "' and NOT r_object_id='"
                        + WcmUtil.escapeQuotes(String.valueOf(strObjectId), "'") + "'";

                DfQuery query = new DfQuery();
                query.setDQL(strQuery);
                IDfCollection iCollection = query.execute(session, IDfQuery.DF_READ_QUERY);

                try {
                    // A single returned row is enough to mark the name as a duplicate.
                    if (iCollection.next()) {
                        m_bDuplicateName = true;
                    }
                } finally {
                    // The collection is closed in a finally block so it is freed even if next()
                    // throws.
                    if (iCollection != null) {
                        iCollection.close();
                    }
                }
            }

        } finally {
            appContext.getSessionManager().release(session);
        }

        return m_bDuplicateName;
    }

    private static boolean isTypeName(String strType) {
        // Accepts only letters, digits and underscores; null or empty gives false. For example,
        // "dm_document" passes and "dm document" fails. Character.isLetterOrDigit also accepts
        // non-ASCII letters.
        if (strType == null || strType.length() == 0) {
            return false;
        }
        for (int i = 0; i < strType.length(); i++) {
            char c = strType.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    public static String getParentFolderPath(String strFolderPath) {
        String strParentFolderPath = strFolderPath;
        if (strParentFolderPath == null) {
            strParentFolderPath = "";
        }

        // Cuts at the last slash only when that slash is past index 0. For example, "/A/B" gives
        // "/A", "/A" stays "/A", and null gives "".
        int nPos = strParentFolderPath.lastIndexOf('/');
        if (nPos > 0) {
            strParentFolderPath = strParentFolderPath.substring(0, nPos);
        }
        return strParentFolderPath;
    }

    /**
     * The method returns the PcmObject's parent folder. This is achieved by taking
     * the first link of the pcmObject, and then mapping that to the Portal Content
     * path.
     *
     * @param appContext
     * @param pcmObject
     * @return
     * @throws DfException
     */
    public static IDfFolder getPcmContentParentFolder(IWcmAppContext appContext, IDfSysObject pcmObject)
            throws DfException {

        IDfSession dfSession = null;
        IDfFolder folder = null;
        try {
            dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());

            // Pick the first parent folder.
            // Folder ids are repeating attributes
            folder = (IDfFolder) dfSession.getObject(pcmObject.getRepeatingId("i_folder_id", 0));
            // Takes the object's first folder link, maps that folder's first path to the content
            // tree, and returns the folder found at the mapped path.
            folder = (IDfFolder) dfSession.getObjectByPath(PcmUtil.getPortalContentPath(folder.getFolderPath(0)));
        } finally {
            // free dfc session
            appContext.getSessionManager().release(dfSession);
        }

        return folder;
    }

    /**
     * Gets the object ID of the folder where the specified portlet template is
     * stored
     *
     * @param appContext
     * @param portletTemplate
     * @return the object id of the folder containing the template
     * @throws DfException
     */
    public static IDfId getPortletTemplateFolder(IWcmAppContext appContext, IPcmPortletTemplate portletTemplate)
            throws DfException {

        IDfSession dfSession = null;
        IDfId templateFolderId = null;

        try {
            dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
            // Folder ids are repeating attributes
            templateFolderId = portletTemplate.getRepeatingId("i_folder_id", 0);
        } finally {
            // free dfc session
            appContext.getSessionManager().release(dfSession);
        }

        return templateFolderId;
    }

    public static void copyStream(ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream) {
        byte[] b = new byte[STREAM_BUFFER_SIZE];
        // Reads from the input's current position until read returns -1. Empty input writes
        // nothing. ByteArrayInputStream.read declares no IOException, so the method needs no
        // throws clause.
        int n = inputStream.read(b, 0, STREAM_BUFFER_SIZE);

        while (n != -1) {
            outputStream.write(b, 0, n);
            n = inputStream.read(b, 0, STREAM_BUFFER_SIZE);
        }
    }

    /**
     * Create folder(s) recursively under the base path.
     *
     * @param strBasePath
     * @param strRelativePath
     * @param session
     * @return
     * @throws DfException
     */
    public static IDfFolder createFolderByPath(String strBasePath, String strRelativePath, IDfSession session)
            throws DfException {
        // Fast path: the full path, with quotes escaped, is looked up first, and an existing
        // folder is returned without walking the segments.
        String strPath = WcmUtil.escapeQuotes(strBasePath + strRelativePath, "'");

        // Check if folder already exists.
        IDfFolder folder = session.getFolderByPath(strPath);
        if (folder != null) {
            return folder;
        }

        // Assert: folder doesn't exist.

        // 1. base path folder (i.e. /Portal Manager/Portals) should
        // already exist
        folder = session.getFolderByPath(WcmUtil.escapeQuotes(strBasePath, "'"));
        // The base path must already exist; otherwise a PcmException naming it is thrown and
        // nothing is created.
        if (folder == null) {
            throw new PcmException(Locale.getDefault(), IPcmException.PCM_BASE_PATH_NOT_EXIST, strBasePath, null, null);
        }

        // 2. folder we want to create is underneath base path.
        // We need to walk thru path hierarchy and create folders as needed
        strPath = strBasePath;
        IDfQuery query = new DfQuery();
        // Splits on "/" and skips empty segments; for example, "/Docs//Q1" yields "Docs" then
        // "Q1". One DfQuery object is reused with new DQL for each segment.
        StringTokenizer tok = new StringTokenizer(strRelativePath, "/");
        while (tok.hasMoreTokens()) {
            String strFolderName = tok.nextToken();

            // lookup folder under base +relative path
            StringBuffer qry = new StringBuffer();
            // Each segment is looked up as a dm_folder directly under the path built so far,
            // matched by name.
            qry.append("select r_object_id from dm_folder where folder ('")
                    .append(WcmUtil.escapeQuotes(strPath, "'"))
                    .append("') and object_name='")
                    .append(WcmUtil.escapeQuotes(strFolderName, "'"))
                    .append('\'');
            query.setDQL(qry.toString());

            IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            try {
                // does folder exist?
                if (collection.next() == false) {
                    // A missing segment is created as a dm_folder linked to the current path; the
                    // default ACL is applied only when the lookup found one.
                    IDfACL pcmACL = PcmUtil.getDefaultACL(session);

                    // create subfolder
                    IDfFolder subFolder = (IDfFolder) session.newObject("dm_folder");
                    subFolder.setObjectName(strFolderName);
                    subFolder.link(strPath);

                    if (pcmACL != null) {
                        subFolder.setACL(pcmACL);
                    }

                    subFolder.save();
                }

                // The path advances whether the segment existed or was just created, so the next
                // segment is looked up under it.
                strPath = strPath + '/' + strFolderName;
            } finally {
                if (collection != null) {
                    collection.close();
                    collection = null;
                }
            }
        }

        // Looks the final path up again so the returned folder reflects what exists after the
        // walk.
        return session.getFolderByPath(strPath);
    }

    public static boolean unlinkObjectFromFolder(IDfSysObject obj, String strBasePath) throws DfException {
        boolean isUnlinked = false;

        IDfSession session = obj.getSession();

        // check every folder the object is linked to
        for (int i = obj.getFolderIdCount() - 1; i >= 0; i--) {
            IDfId folderId = obj.getFolderId(i);
            IDfFolder folder = (IDfFolder) session.getObject(folderId);

            // unlink if the folder path is under the base path
            for (int j = 0; j < folder.getFolderPathCount(); j++) {
                String strPath = folder.getFolderPath(j);
                // A plain prefix test: base "/Sites/A" also matches a folder path "/Sites/AB".
                if (strPath.startsWith(strBasePath)) {
                    obj.unlink(strPath);
                    isUnlinked = true;

                    if (Trace.DEPLOYMENT) {
                        Trace.println("  UnLink " + obj.getObjectName() + '('
                                + obj.getAllRepeatingStrings("r_version_label", ",") + ") from '" + strPath + '\'');
                    }
                }
            }
        }

        // The object is saved once at the end, and only when at least one link was removed.
        if (isUnlinked) {
            obj.save();
        }

        return isUnlinked;
    }

    public static boolean unlinkAllVersionsFromFolder(IDfSysObject obj, String strBasePath) throws DfException {
        boolean isUnlinked = false;
        IDfSession session = obj.getSession();

        // Each version in the version tree is loaded by ID and unlinked on its own; each one is
        // saved separately inside unlinkObjectFromFolder.
        IDfCollection col = obj.getVersions("r_object_id");
        try {
            while (col.next()) {
                IDfId versionId = col.getId("r_object_id");
                IDfSysObject version = (IDfSysObject) session.getObject(versionId);
                // The OR-assignment keeps the result true once any version was unlinked, while
                // still processing every version.
                isUnlinked |= unlinkObjectFromFolder(version, strBasePath);
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }

        return isUnlinked;
    }

    /**
     * Create a XMLDoc Object.
     *
     * @param session
     * @param fileName
     * @param type
     * @param contentStream
     * @param destinationFolderPath
     * @param policyId
     * @param localeCode
     * @return
     * @throws DfException
     */
    public static IDfId createXMLContent(IDfSession session, String fileName, String type,
            ByteArrayOutputStream contentStream, String destinationFolderPath, IDfId policyId, String localeCode)
            throws DfException {

        // Creates an object of the given type with content type "xml", the supplied bytes and a
        // link to the destination path, plus the locale if one is given.
        IDfDocument contentXml = (IDfDocument) session.newObject(type);
        contentXml.setObjectName(fileName);
        contentXml.setContentType("xml");

        // xml content
        contentXml.setContent(contentStream);
        contentXml.link(destinationFolderPath);

        if (localeCode != null) {
            contentXml.setString("language_code", localeCode);
        }

        // The default ACL is set only when the lookup found one; otherwise the new object keeps
        // whatever ACL it gets on save.
        IDfACL pcmACL = getDefaultACL(session);
        if (pcmACL != null) {
            contentXml.setACL(pcmACL);
        }

        contentXml.save();

        // The policy is attached only after the first save, at state "0", and then promoted once.
        if (policyId != null) {
            // attach the policy
            contentXml.attachPolicy(policyId, "0", "");
            contentXml.promote("", false, false);
        }

        return contentXml.getObjectId();
    }

    /**
     * This is a sanity check that we are trying to link under a folder that does
     * not already have an object with the object name.
     */
    public static boolean isCaseSensitiveNameUniqueWithinFolder(IDfFolder folder, String objectName,
            IDfId ignoreThisId) throws DfException {
        boolean objectNameUnique = true;

        IDfCollection collection = null;
        try {
            IDfSession session = folder.getSession();
            // folder id
            IDfQuery query = new DfQuery();
            // Matches every sysobject directly in the folder with the exact name; the name is
            // quote-escaped.
            String qryStr = "select r_object_id,object_name from dm_sysobject where folder (ID ('"
                    + folder.getObjectId().getId() + "')) and object_name='" + WcmUtil.escapeQuotes(objectName, "'")
                    + "'";
            query.setDQL(qryStr);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (collection.next()) {
                // With no ID to ignore, any match makes the name non-unique. Otherwise only a
                // match with a different r_object_id does; for example, a lone match equal to
                // ignoreThisId keeps the result true.
                if (ignoreThisId == null) {
                    objectNameUnique = false;
                    break;
                } else {
                    String r_object_id = collection.getString("r_object_id");
                    if (r_object_id.equals(ignoreThisId.toString()) == false) {
                        objectNameUnique = false;
                        break;
                    }
                }
            }

            // Closing here and setting the field to null stops the finally block from closing the
            // collection a second time.
            collection.close();
            collection = null;

        } catch (DfException e) {
            throw e;
        } finally {

            if (collection != null) {
                // After an earlier failure the collection is closed here, and any DfException from
                // close is swallowed so the original error propagates.
                try {
                    collection.close();
                    collection = null;
                } catch (DfException e) {

                }
            }
        }

        return objectNameUnique;
    }


    public static int setTargetsOutOfSync(IDfId objectId, IWcmAppContext appContext) throws DfException {
        // Only portlets and portal folders are handled; every other kind, including null, returns
        // 0 without opening a session.
        PcmObjectKind objKind = getObjectKind(appContext, objectId);
        String strDqlKey;
        if (PcmObjectKind.PCM_PORTLET.equals(objKind)) {
            strDqlKey = "set_targets_outofsync.portlet";
        } else if (PcmObjectKind.PCM_PORTAL.equals(objKind)) {
            strDqlKey = "set_targets_outofsync.portal";
        } else {
            if (Trace.PCMUTIL) {
                Trace.println("No target is set out of sync. ID=" + objectId.getId() + " Object Kind="
                        + String.valueOf(objKind));
            }
            return 0;
        }

        IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
        IDfCollection col = null;
        try {
            // The DQL comes from a named statement filled with the object ID. It runs with
            // DF_QUERY, not the read-only query type.
            String strDql = WcmDQLUtil.getDQL(strDqlKey, new String[] { objectId.getId() });

            IDfQuery query = new DfQuery();
            query.setDQL(strDql);

            col = query.execute(session, IDfQuery.DF_QUERY);
            // -1 signals that the statement returned no row, which is different from 0 targets
            // updated.
            if (col.next() == false) {
                return -1;
            }

            // Otherwise the count comes from the objects_updated column of the first row.
            int nObjs = col.getInt("objects_updated");
            if (Trace.PCMUTIL) {
                if (objKind.equals(PcmObjectKind.PCM_PORTLET)) {
                    Trace.println("Set " + Integer.toString(nObjs) + " targets out of synch for portlet '"
                            + objectId.getId() + "'.");
                } else if (objKind.equals(PcmObjectKind.PCM_PORTAL)) {
                    Trace.println("Set " + Integer.toString(nObjs) + " targets out of synch for portal folder '"
                            + objectId.getId() + "'.");
                }
            }

            return nObjs;
        } finally {
            if (col != null) {
                col.close();
            }

            if (session != null) {
                appContext.getSessionManager().release(session);
            }
        }
    }

    public static IDfACL getDefaultACL(IDfSession seesion) throws DfException {
        // Looks up the ACL with a fixed object name. createFolderByPath and createXMLContent skip
        // setting an ACL when this returns null.
        return (IDfACL) seesion.getObjectByQualification("dm_acl where object_name='WebPublisher User Default ACL'");
    }

    public static void demote2FirstState(IDfId objId, IDfSession session) throws DfException {
        // A null ID or a null-valued ID is ignored, which lets callers pass the result of a
        // checkin directly.
        if (objId == null || objId.isNull()) {
            return;
        }

        IDfSysObject newObj = (IDfSysObject) session.getObject(objId);
        // Demote the newly checked in object to its first life cycle state
        int state = newObj.getCurrentState();
        // Traced: state 3 demotes and then promotes, state 1 does neither, and state 0 only
        // promotes.
        if (state > 1) {
            newObj.demote(null, true);
        }
        if (state != 1) {
            newObj.promote(null, false, false);
        }
        if (Trace.LIFECYCLE) {
            Trace.println("Demoted '" + newObj.getObjectName() + "' to first lifecycle state");
        }
    }
}
