/*
 * Static helpers for page-builder content in a repository. They check whether the page-builder
 * format exists, and they add, look up and remove the relations that tie content, linked assets
 * and managed link objects together. They keep managed link location paths in step when objects
 * move or are renamed, pick which version of a web document matches a site-view version label, and
 * find the parents that link to a translation. Most methods build a DQL string, run it through a
 * DfQuery on the caller's session, read the returned collection and close it in a finally block.
 * isPageBuilderEnabled(IWcmAppContext) caches its answer in the application context's hashtable,
 * and the hyperlink helpers form a disable/restore pair that must be applied in that order.
 */
package com.seldevia.wcm.pb;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContent;
import com.seldevia.wcm.pb.type.IWcmPageBuilderContentTemplate;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmDoc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends WcmRelationUtil to call its inherited relation helpers directly (removeTemplateId,
 * removeChildRelatives, removeParentRelatives); every member here is static.
 */
public class WcmPageBuilderUtil extends WcmRelationUtil {

    /**
     * This name and OBJECT_TYPE_CHANNEL_CAB are the two type names that isChannelFolderType
     * accepts, either directly or as an ancestor of a subtype.
     */
    private static final String  OBJECT_TYPE_CHANNEL_FLD      = "wcm_channel_fld";

    private static final String  OBJECT_TYPE_CHANNEL_CAB      = "wcm_channel";

    /**
     * Object name of the wcm_config row that getVerionLabelsToCheckList loads to read the four
     * lifecycle label symbols.
     */
    private static final String  SYSTEM_CONFIGURATION_NAME    = "System Configuration";

    private static IWcmAppContext staticWcmAppContext         = null;
 
    /**
     * Answers once per application context: the first call opens a session, asks the session
     * overload, and stores the Boolean under PB_ENABLED so later calls skip the repository.
     */
    public static boolean isPageBuilderEnabled(IWcmAppContext appContext) {
        String PAGE_BUILDER_ENABLED_KEY = "PB_ENABLED";
        Boolean val = (Boolean) appContext.getHashtable().get(
                PAGE_BUILDER_ENABLED_KEY);
        if (val == null) {
            // need to check
            IDfSession session = null;
            try {
                session = appContext.getSessionManager().getSession(
                        appContext.getDocbase());
                val = isPageBuilderEnabled(session);
            } catch (DfException dfe) {
                Trace.println("Fail to get DfSession to check whether page builder is enabled: "
                        + dfe.toString());
                // If no session can be obtained, false is returned without caching, so the next
                // call tries the repository again.
                return false;
            } finally {
                // The session came from the session manager, so it is handed back in every case,
                // including the early return above.
                if (session != null)
                    appContext.getSessionManager().release(session);
            }
            appContext.getHashtable()
                    .put(PAGE_BUILDER_ENABLED_KEY, val);
        }

        return val;
    }

    /**
     * Page builder counts as enabled when the repository defines a format named pb_xml; any
     * DfException is logged and reported as not enabled.
     */
    public static boolean isPageBuilderEnabled(IDfSession session) {
        try {
            return session.getFormat("pb_xml") != null;
        } catch (DfException dfe) {
            Trace.println("Fail to check whether page builder is enabled: "
                    + dfe.toString());
        }
        return false;
    }

    /**
     * Builds a managed link name from a random int (possibly negative) followed by the docbase id.
     * On a clash it appends the counter to the current name, so digits accumulate: "123" + "456"
     * gives "123456", then "1234560", then "12345601", until isNameUnique reports no clash.
     */
    public static String generateUniqueManagedLinkName(IDfSession session)
            throws DfException {
        // generate random number
        Random generator = new Random();
        String name = new Integer(generator.nextInt()).toString();
        name = name + session.getDocbaseId();
        // hopefully this is unique
        boolean isUnique = isNameUnique(name, session);
        int ct = 0;
        while (!isUnique) {
            name = name + new Integer(ct).toString();
            isUnique = isNameUnique(name, session);
            ct++;
        }

        return name;
    }

    /**
     * Unique means no wcm_managed_link in the Managed Links configuration folder has this
     * object_name. Single quotes in the name are doubled so it stays inside the DQL string
     * literal.
     */
    public static boolean isNameUnique(String name, IDfSession session)
            throws DfException {
        String qryStr = "select object_name, location from wcm_managed_link where folder('/WebPublisher Configuration/Managed Links')"
                + " and object_name='" + String.valueOf(name).replace("'", "''") + "'";

        IDfQuery query = new DfQuery();
        query.setDQL(qryStr);
        IDfCollection collection = null;
        try {
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            // An empty result set means the name is free; the collection is closed on both the
            // return path and the exception path.
            return (!collection.next());
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
    }

    /**
     * A template object carries its blueprint directly, while ordinary page-builder content first
     * resolves its template. In both cases the result is the first folder id (index 0) of that
     * template's blueprint.
     */
    public static IDfId getObjectBlueprintFolderId(IDfSysObject obj,
            IWcmAppContext appContext, IDfSession dfSession) throws DfException {
        boolean isTemplate = false;
        if (obj.getBoolean("a_is_template")) {
            isTemplate = true;
        }
        IWcmPageBuilderContentTemplate template;
        if (isTemplate)
            template = (IWcmPageBuilderContentTemplate) appContext.getObject(obj
                    .getObjectId(), IWcmPageBuilderContentTemplate.class
                    .getName(), dfSession);
        else {
            IWcmPageBuilderContent pbContent = (IWcmPageBuilderContent) appContext
                    .getObject(obj.getObjectId(), IWcmPageBuilderContent.class
                            .getName(), dfSession);
            template = pbContent.getTemplate();
        }
        return template.getBluePrint().getFolderId(0);
    }

    /**
     * Get the blueprint id associated = attached through blueprint relation to the
     * channel template
     * 
     * @param doc
     * @return
     * @throws DfException
     */
    public static IDfId getPageBuilderTemplateBlueprintFolderId(IWcmDoc doc)
            throws DfException {
        // Only the first related child is used; null is returned when the document has no
        // blueprint folder relation.
        IDfId blueprint = null;
        IDfCollection blueprintCollection = doc
                .getChildRelatives(WcmRelation.PAGE_BUILDER_TEMPLATE_BLUEPRINT_FOLDER
                        .toString());
        try {
            if (blueprintCollection.next()) {
                blueprint = blueprintCollection.getId("child_id");
            } else
                return null;
        } finally {
            if (blueprintCollection != null) {
                blueprintCollection.close();
            }
        }
        return blueprint;

    }

    /* remove the blueprint relation from channel template */
    public static void removePageBuilderBlueprintId(IWcmDoc doc)
            throws DfException {
        // Delegates to the inherited removeTemplateId for the blueprint folder relation, passing
        // empty strings for its two trailing arguments.
        removeTemplateId(
                doc,
                WcmRelation.PAGE_BUILDER_TEMPLATE_BLUEPRINT_FOLDER, "", "");

    }

    /**
     * True only for a non-null object whose format name equals pb_xml in any letter case. A null
     * format or a DfException while reading it gives false.
     */
    public static boolean isPageBuilderContent(IDfSysObject contentObj) {
        if (contentObj == null)
            return false;
        try {
            IDfFormat format = contentObj.getFormat();
            if (format == null)
                return false;
            String formatName = format.getName();

            return (formatName.toLowerCase().equals("pb_xml") ? true
                    : false);
        } catch (DfException e) {
            return false;
        }
    }

    /**
     * The first argument of replaceAll is a regular expression built from urlPrefix plus the
     * download path. Each match is swapped for the placeholder, so stored content does not carry
     * the server prefix.
     */
    public static String ReplaceWithContextPlaceholder(String sourceStr,
            String urlPrefix) {
        /* Replace the top doc url with place holder "/context-placeholder" */
        return sourceStr.replaceAll(urlPrefix
                + "/object-download-by-path-prefix",
                "/context-placeholder");
    }

    /**
     * Inverse of ReplaceWithContextPlaceholder: each placeholder becomes the servlet prefix, which
     * replaceAll treats as replacement text where '$' and '\' have special meaning.
     */
    public static String ReplaceWithServlet(String sourceStr,
            String servletUrlPrefix) {
        /* Replace the place holder "/context-placeholder" with the servlet url prefix */
        return sourceStr.replaceAll(
                "/context-placeholder",
                servletUrlPrefix);
    }

    /**
     * Strips the placeholder entirely, leaving the paths that followed it relative to the root.
     */
    public static String RemoveContextPlaceholder(String sourceStr) {

        /* Remove the place holder "/context-placeholder" */
        return sourceStr.replaceAll(
                "/context-placeholder", "");
    }

    private static final Pattern s_hyperlinkPattern = Pattern.compile(
            "((?:(?:<)|(?:&lt;))a.*?href\\s*=\\s*)(?:(?:(\")([^\"]*?[^\":])(\"))|(?:(')([^']*?[^':])(')))",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern s_restoreHyperlinkPattern = Pattern
                                                                   .compile(
                                                                           "(?:((?:(?:<)|(?:&lt;))a.*?\\s)href=[\"']javascript://:[\"']\\s+dm:ref=(?:(?:(\")([^\"]*?[^\"])(\"))|(?:(')([^']*?[^'])(\'))))",
                                                                           Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static String disableHyperlinks(String input) {
        // With DOTALL the lazy ".*?" may run across line breaks and past the end of a tag until it
        // reaches the first href.
        final Matcher matcherHyperlinkPattern = s_hyperlinkPattern.matcher(input);
        input = matcherHyperlinkPattern
                .replaceAll("$1$2$5javascript://:$4$7 dm:ref=$2$5$3$6$4$7");
        return input;
    }

    public static String restoreHyperlinks(final String input) {
        final Matcher matcherRestoreHyperlinkPattern = s_restoreHyperlinkPattern
                .matcher(input);
        return matcherRestoreHyperlinkPattern.replaceAll("$1href=$2$5$3$6$4$7");

    }

    /**
     * Replaces rather than adds. All existing internal managed link relations of the asset are
     * removed first, so after the call there is at most one. A null or null-valued id only clears
     * them.
     */
    public static void setInternalManagedLinkId(IDfPersistentObject linkedObjId,
            IDfId managedLinkObjId) throws DfException {
        removeChildRelatives(linkedObjId, WcmRelation.MANAGED_LINK_INTERNAL);
        if (managedLinkObjId != null && !managedLinkObjId.isNull())
            linkedObjId.addChildRelative(WcmRelation.MANAGED_LINK_INTERNAL.toString(),
                    managedLinkObjId, "", true, "Track managed link object id from asset");
    }

    /**
     * Gathers the child ids of every internal managed link relation of the asset. The list is
     * empty, not null, when there are none.
     */
    public static IDfList getInternalManagedLinkIdsFromLinkedAsset(
            IDfPersistentObject linkedObj) throws DfException {
        IDfList list = new DfList();
        IDfCollection managedLinkCollection = linkedObj  
                .getChildRelatives(WcmRelation.MANAGED_LINK_INTERNAL.toString());
        try {
            while (managedLinkCollection.next()) {
                IDfId managedlinkId = managedLinkCollection.getId("child_id");
                list.appendId(managedlinkId);
            }
        } finally {
            if (managedLinkCollection != null) {
                managedLinkCollection.close();
            }
        }
        return list;
    }

    /**
     * True when the asset has at least one internal managed link relation.
     */
    public static boolean hasInternalManagedLinks(IDfPersistentObject linkedObj)
            throws DfException {
        IDfList list = getInternalManagedLinkIdsFromLinkedAsset(linkedObj);
        return !(list == null || list.getCount() == 0);
    }

    /**
     * Follows the internal managed link relation upward and returns the first parent, or null if
     * the managed link has no such parent.
     */
    public static IDfId getInternalManagedAssetIdFromManagedLink(
            IDfPersistentObject managedLinkObj) throws DfException {
        IDfId assetId = null;
        IDfCollection assetCollection = managedLinkObj
                .getParentRelatives(WcmRelation.MANAGED_LINK_INTERNAL.toString());
        try {
            if (assetCollection.next()) {
                assetId = assetCollection.getId("parent_id");
            }
        } finally {
            if (assetCollection != null) {
                assetCollection.close();
            }
        }
        return assetId;
    }

    /**
     * Remove relation r_object_id(asset) ---> MANAGED_LINK_INTERNAL ---> child_id(of
     * ML)
     * 
     * @param managedLinkObj
     * @throws DfException
     */
    public static void removeInternalManagedLink(
            IDfPersistentObject managedLinkObj) throws DfException {
        // The object is cast to IDfSysObject, so callers must pass a sysobject; the inherited
        // helper receives false as its third argument.
        removeParentRelatives((IDfSysObject) managedLinkObj, WcmRelation.MANAGED_LINK_INTERNAL,
                false);
    }

    /**
     * Unlike setInternalManagedLinkId, existing relations are kept, so repeated calls with
     * different ids leave several MANAGED_LINK children. Each one is added under the CURRENT
     * version label, and a null or null-valued id adds nothing.
     */
    public static void setManagedLinkId(IDfPersistentObject parentId,
            IDfId managedLinkObjId) throws DfException {
        if (managedLinkObjId != null && !managedLinkObjId.isNull())
            parentId.addChildRelative(WcmRelation.MANAGED_LINK.toString(), managedLinkObjId,
                    "CURRENT", true, "Track managed link object id from parent content");
    }

    /**
     * Collects the child ids of every MANAGED_LINK relation of the parent, giving an empty list
     * when there are none.
     */
    public static IDfList getManagedLinkIds(IDfPersistentObject parentObj)
            throws DfException {
        IDfList list = new DfList();
        IDfCollection managedLinkCollection = parentObj
                .getChildRelatives(WcmRelation.MANAGED_LINK.toString());
        try {
            while (managedLinkCollection.next()) {
                IDfId managedlinkId = managedLinkCollection.getId("child_id");
                list.appendId(managedlinkId);
            }
        } finally {
            if (managedLinkCollection != null) {
                managedLinkCollection.close();
            }
        }
        return list;
    }

    public static void removeManagedLinkRelation(
            IDfPersistentObject parentContentObj,
            IDfPersistentObject childManagedLinkObj) throws DfException {
        // Uses the object-id based removeChildRelative below, which deletes every matching
        // relation row.
        removeChildRelative(parentContentObj, childManagedLinkObj, WcmRelation.MANAGED_LINK);
    }

    /**
     * Page-builder links are stored with the child's chronicle id (see setPageBuilderLinkId).
     * Matching on it finds the relation whichever version of the child is passed in. Only the
     * first matching relation is returned, and null is returned when none exists.
     */
    public static IDfRelation getPageBuilderLinkRelation(
            IDfPersistentObject parentobj, IDfPersistentObject childObj)
            throws DfException {
        String childChronicleId = ((IDfSysObject) childObj).getChronicleId()
                .getId();
        IDfSession session = parentobj.getSession();
        IDfQuery query = new DfQuery();
        String qryStr = "select r_object_id from dm_relation where parent_id=(ID ('"
                + parentobj.getObjectId().getId()
                + "')) and child_id=(ID ('"
                + childChronicleId
                + "'))"
                + " and relation_name='" + WcmRelation.PAGE_BUILDER_LINK.toString() + "'";
        query.setDQL(qryStr);

        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            if (qryCollection.next()) {
                IDfId relationId = qryCollection.getId("r_object_id");

                IDfPersistentObject relationObj = session
                        .getObject(relationId);
                return (IDfRelation) relationObj;
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return null;// none existent
    }

    /**
     * Stores the child by chronicle id under the CURRENT label. It adds nothing when a
     * PAGE_BUILDER_LINK to the same chronicle already exists, so repeated calls leave one
     * relation.
     */
    public static void setPageBuilderLinkId(IDfPersistentObject parentObj,
            IDfPersistentObject linkedAssetObj) throws DfException {
        IDfId linkChronicleId = ((IDfSysObject) linkedAssetObj).getChronicleId();
        IDfRelation linkRelation = getPageBuilderLinkRelation(parentObj,
                linkedAssetObj);
        if (linkRelation == null) {
            // add only if it does not exist
            parentObj.addChildRelative(WcmRelation.PAGE_BUILDER_LINK.toString(), linkChronicleId,
                    "CURRENT", true, "");
        }
    }

    /**
     * For links created by setPageBuilderLinkId the returned child ids are chronicle ids, not ids
     * of specific versions.
     */
    public static IDfList getPageBuilderLinkIds(IDfPersistentObject parentObj)
            throws DfException {
        IDfList list = new DfList();
        IDfCollection linksCollection = parentObj
                .getChildRelatives(WcmRelation.PAGE_BUILDER_LINK.toString());
        try {
            while (linksCollection.next()) {
                IDfId linkId = linksCollection.getId("child_id");
                list.appendId(linkId);
            }
        } finally {
            if (linksCollection != null) {
                linksCollection.close();
            }
        }
        return list;
    }

    /**
     * Removes the page builder link relationship between parent and link object
     * 
     * @param parentObj
     * @param linkObj
     * @throws DfException
     */
    public static void removeParentChildRelation(
            IDfPersistentObject parentObj, IDfPersistentObject linkObj)
            throws DfException {
        // The link must exist: with none, relationObj is null and destroy throws
        // NullPointerException.
        IDfRelation relationObj = getPageBuilderLinkRelation(parentObj, linkObj);
        relationObj.destroy();
    }

    /**
     * Remove parent and child based on a specific relationship.  If no relationship 
     * exists, then nothing happens.
     * 
     * @param parentObj
     * @param childObj
     * @param relationName
     * @throws DfException
     */
    public static void removeChildRelative(IDfPersistentObject parentObj,
            IDfPersistentObject childObj, WcmRelation relationName) throws DfException {
        // The child is matched by its own object id, unlike getPageBuilderLinkRelation, which uses
        // the chronicle id. Every matching relation is destroyed, so duplicates go too, and no
        // match leaves the repository unchanged.
        IDfSession session = parentObj.getSession();
        IDfQuery query = new DfQuery();
        String qryStr = "select r_object_id from dm_relation where parent_id=(ID ('"
                + parentObj.getObjectId().getId()
                + "')) and child_id=(ID ('"
                + childObj.getObjectId().getId()
                + "'))"
                + " and relation_name='" + relationName.toString() + "'";
        query.setDQL(qryStr);

        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                IDfId relationId = qryCollection.getId("r_object_id");
                IDfPersistentObject relationObj = session
                        .getObject(relationId);
                relationObj.destroy();
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
    }

    /**
     * Builds "<folder path>/<object name>", preferring the first complete path and falling back to
     * the first path seen if all are partial. It returns null when the object has no paths, for
     * example paths "/A/x" (partial) and "/B" (complete) give "/B/name".
     */
    public static String getPrimaryFolderPath(IDfSession dfSession,
            String strObjectId) throws DfException {
        String strPrimaryFolderPath = null;

        IDfObjectPath primaryFolderPath = null;
        IDfObjectPath partialFolderPath = null;
        String strObjectName = null;

        IDfId objectId = new DfId(strObjectId);

        IDfEnumeration enumObjectPaths = dfSession.getObjectPaths(objectId);

        if (enumObjectPaths.hasMoreElements()) {
            do {
                IDfObjectPath objectPath = (IDfObjectPath) enumObjectPaths
                        .nextElement();
                // is this objects path not partial
                if ((primaryFolderPath == null) && (objectPath.isPartial() == false))
                    primaryFolderPath = objectPath;
                if (partialFolderPath == null)
                    partialFolderPath = objectPath;
                // instead of below we can query for this objects details
                if (strObjectName == null) {
                    IDfSysObject object = (IDfSysObject) dfSession
                            .getObject(objectId);
                    strObjectName = object.getObjectName();
                }
            } while (enumObjectPaths.hasMoreElements());

            if (primaryFolderPath == null)
                primaryFolderPath = partialFolderPath;
            if (primaryFolderPath != null) {
                String strFolderPath = primaryFolderPath.getFullPath();
                strPrimaryFolderPath = strFolderPath + "/" + strObjectName;
            }
        }

        return strPrimaryFolderPath;
    }

    /**
     * Reads the file as text in the platform default charset and appends "\r\n" after every line,
     * the last included, so "a\nb" becomes "a\r\nb\r\n". Any failure is wrapped in a DfException.
     */
    public static String getContentStringFromFile(File file) throws DfException {
        try {
            StringBuffer textBuffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String textLine;
            while ((textLine = br.readLine()) != null) {
                textBuffer.append(textLine);
                textBuffer.append("\r\n");
            }
            br.close();
            isr.close();
            return textBuffer.toString();
        } catch (Exception e) {
            throw new DfException(e);
        }
    }

    /**
     * Copies the whole file into memory in 4096-byte reads and returns a stream over that copy, so
     * the file is no longer needed once the method returns. Failures are wrapped in a DfException.
     */
    public static ByteArrayInputStream getInputStreamFromFile(File file)
            throws DfException {
        try {
            FileInputStream fis = new FileInputStream(file);

            byte buff[] = new byte[4096];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                    buff.length);
            int bytesRead;

            while ((bytesRead = fis.read(buff)) > 0) {
                outputStream.write(buff, 0, bytesRead);
            }
            fis.close();

            byte[] bytes = outputStream.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            return inputStream;
        } catch (Exception e) {
            throw new DfException(e);
        }
    }

    /**
     * Decides whether a move needs managed link updates: documents only when they have internal
     * managed links, and any other object (such as a folder) always.
     */
    public static boolean updateManagedLink(String strObjectId, IDfSession session)
            throws DfException {
        IDfId objId = new DfId(strObjectId);

        IDfPersistentObject obj = session.getObject(objId);

        if (WcmUtil.isDocument(objId)) {

            // check for link relation
            return hasInternalManagedLinks(obj);
        }
        return true;
    }

    /**
     * targetFolder is either an object id, meaning the object goes into that named folder under
     * each source path, or a path. For an object a.htm in source path /Site/News, a target folder
     * named Archive gives /Site/News/Archive/a.htm, while a target path /Site/Old gives
     * /Site/Old/a.htm.
     */
    public static void updateManagedLink(IDfSession session, String objectId,
            String sourceFolderId, String targetFolder) throws DfException {
        // if no managed link associated do nothing
        if (!updateManagedLink(objectId, session)) {
            return;
        }

        String objectName = session.getObject(new DfId(objectId)).getString(
                "object_name");

        boolean moveToSubFolder = false;
        String targetFolderName = "";
        String objFullPathAfterMove = "";

        IDfId idObj = new DfId(targetFolder);
        if (idObj.isObjectId()) {
            moveToSubFolder = true;
            objFullPathAfterMove = "";
            targetFolderName = session.getObject(idObj).getString("object_name");
        } else {
            objFullPathAfterMove = targetFolder + "/" + objectName;
        }

        IDfFolder folderObj = (IDfFolder) session.getObject(new DfId(
                sourceFolderId));
        // A folder can have several paths, and every one may appear in stored link locations, so
        // each is rewritten.
        int ct = folderObj.getFolderPathCount();
        for (int i = 0; i < ct; i++) {
            String folderPath = folderObj.getFolderPath(i);
            String objFullPathBeforeMove = folderPath + "/" + objectName;
            if (moveToSubFolder) {
                objFullPathAfterMove = folderPath + "/" + targetFolderName
                        + "/" + objectName;
            }
            replaceManagedLinkLocation(session, objectId, objFullPathBeforeMove,
                    objFullPathAfterMove);
        }

    }

    /**
     * For a document, links whose location equals the old path are set to the new path. For a
     * folder, only locations below it ("old/%") are matched and their leading old path is swapped,
     * so /Site/News renamed to /Site/Press turns /Site/News/a.htm into /Site/Press/a.htm. Each
     * changed link is saved on its own.
     */
    public static void replaceManagedLinkLocation(IDfSession session,
            String objId, String objFullPathBeforeMove,
            String objFullPathAfterMove) throws DfException {

        boolean isDoc = WcmUtil.isDocument(new DfId(objId));
        String qryStr;
        if (Trace.WCMPAGEBUILDER) {
            Trace
                    .println("WcmPageBuilderUtil::replaceManagedLinkLocation objectId: "
                            + objId
                            + " objFullPathBeforeMove: "
                            + objFullPathBeforeMove
                            + " objFullPathAfterMove: "
                            + objFullPathAfterMove);
        }
        // quotes in the path are doubled for the DQL string literal
        String escapedPathBeforeMove = String.valueOf(objFullPathBeforeMove).replace("'", "''");
        if (isDoc) {
            qryStr = "select r_object_id, location from wcm_managed_link where folder('/WebPublisher Configuration/Managed Links') and location = '"
                    + escapedPathBeforeMove + "'";
        } else {
            qryStr = "select r_object_id, location from wcm_managed_link where "
                    + "folder('/WebPublisher Configuration/Managed Links') and location like '"
                    + escapedPathBeforeMove
                    + "/"
                    + // don#t want to walk all children
                    "%'";

        }
        if (Trace.WCMPAGEBUILDER) {
            Trace.println("query: " + qryStr);
        }
        IDfQuery query = new DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);

            while (collection.next()) {
                String id = collection.getString("r_object_id");

                IDfPersistentObject obj = session.getObject(new DfId(id));
                if (isDoc)
                    obj.setString("location", objFullPathAfterMove);
                else {
                    String oldLoc = collection.getString("location");
                    // Pattern.quote and quoteReplacement make regex and '$' characters in the
                    // paths count as plain text.
                    String newLoc = oldLoc.replaceFirst(Pattern.quote(objFullPathBeforeMove),
                            Matcher.quoteReplacement(objFullPathAfterMove));
                    obj.setString("location", newLoc);
                }
                obj.save();
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
        if (Trace.WCMPAGEBUILDER) {
            Trace.println("WcmPageBuilderUtil::replaceManagedLinkLocation END");
        }
    }

    /**
     * Does nothing when the name is unchanged. A document is rewritten under every path of every
     * parent folder. A folder's own paths already carry the new name, so its old path is derived
     * from each current one.
     */
    public static void updateManagedLinkLocationWithNewName(IDfSysObject obj,
            String oldName) throws DfException {
        String newName = obj.getObjectName();
        if (newName.equals(oldName))
            return;
        String objId = obj.getObjectId().getId();
        IDfSession session = obj.getSession();
        if (WcmUtil.isDocument(obj.getObjectId())) {

            int parentFolderCt = obj.getFolderIdCount();
            for (int i = 0; i < parentFolderCt; i++) {
                IDfId parentFolderId = obj.getFolderId(i);
                IDfFolder parentFolderObj = (IDfFolder) session
                        .getObject(parentFolderId);

                int folderPathCt = parentFolderObj.getFolderPathCount();
                for (int j = 0; j < folderPathCt; j++) {
                    String folderPath = parentFolderObj.getFolderPath(j);
                    String oldFullPath = folderPath + "/" + oldName;
                    String newFullPath = folderPath + "/" + newName;
                    replaceManagedLinkLocation(session, objId, oldFullPath,
                            newFullPath);
                }
            }
        } else { // a folder
            IDfFolder thisfolderObj = (IDfFolder) obj;
            int folderPathCt = thisfolderObj.getFolderPathCount();
            for (int j = 0; j < folderPathCt; j++) {
                String newFullPath = thisfolderObj.getFolderPath(j);
                // For the path "/Site/NewsNew", the new name "NewsNew" and the old name "News",
                // replaceLast gives "/Site/News".
                String oldFullPath = replaceLast(newFullPath, newName, oldName);
                replaceManagedLinkLocation(session, objId, oldFullPath,
                        newFullPath);
            }
        }

    }

    /**
     * Cuts the input at the last occurrence of patterStr and appends replacement, dropping
     * everything from that occurrence onward. It therefore expects patterStr to be the tail of
     * inputStr, and a missing patterStr (index -1) throws StringIndexOutOfBoundsException.
     */
    public static String replaceLast(String inputStr, String patterStr,
            String replacement) {
        int index = inputStr.lastIndexOf(patterStr);
        String beforeStr = inputStr.substring(0, index);
        return beforeStr + replacement;
    }

    /**
     * Lists the given label and every label nearer to active, in the order wip, staging, approved,
     * active. Staging gives [active, approved, staging], and a label matching none of the four
     * symbols gives an empty Vector.
     */
    private static Vector getVerionLabelsToCheckList(IDfSession session,
            String versionLabel) throws DfException {
        IWcmConfig wcmConfig = (IWcmConfig) session
                .getObjectByQualification("wcm_config where object_name='"
                        + SYSTEM_CONFIGURATION_NAME + "'");
        Vector versionLabelToCheck = new Vector();
        String wipLabel = wcmConfig.getWipSymbol();
        String stagingLabel = wcmConfig.getStagingSymbol();
        String approvedLabel = wcmConfig.getApprovedSymbol();
        String activeLabel = wcmConfig.getActiveSymbol();
        if (versionLabel.equals(activeLabel))
            versionLabelToCheck.addElement(activeLabel);
        else if (versionLabel.equals(approvedLabel)) {
            versionLabelToCheck.addElement(activeLabel);
            versionLabelToCheck.addElement(approvedLabel);
        } else if (versionLabel.equals(stagingLabel)) {
            versionLabelToCheck.addElement(activeLabel);
            versionLabelToCheck.addElement(approvedLabel);
            versionLabelToCheck.addElement(stagingLabel);
        } else if (versionLabel.equals(wipLabel)) {
            versionLabelToCheck.addElement(activeLabel);
            versionLabelToCheck.addElement(approvedLabel);
            versionLabelToCheck.addElement(stagingLabel);
            versionLabelToCheck.addElement(wipLabel);
        }
        return versionLabelToCheck;
    }

    /**
     * returns the object id of the version that has that strVersionLabel or after
     * 
     * @param obj
     *            Doc or deriv to check for
     * @param strVersionLabel
     *            version label to start from
     * @return
     * @throws DfException
     */
    public static String getVersionIdOnOrAfterLabel(IDfSysObject obj,
            String strVersionLabel) throws DfException {
        boolean found = false;
        if ((strVersionLabel == null)
                || (!isWebDoc(obj.getSession(), obj.getObjectId()))) {
            // no label or not webdoc return as is.
            return obj.getObjectId().getId();
        }
        String versionId = null;
        IDfCollection collection = null;
        IDfSession session = obj.getSession();
        Vector versionLabelToCheck = getVerionLabelsToCheckList(session,
                strVersionLabel);
        String chronicleId = obj.getChronicleId().toString();
        try {
            IDfQuery qry = new DfQuery();
            String strQry = WcmDQLUtil.getDQL("versionlabels",
                    new String[] { chronicleId });
            qry.setDQL(strQry);

            collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
            while (collection.next()) {
                int count = collection.getValueCount("r_version_label");
                for (int i = 0; i < count; i++) {
                    String label = collection
                            .getRepeatingString("r_version_label", i);
                    // Any one acceptable label on a version is enough; the inner loop stops there
                    // and the row's id is returned at once.
                    if ((label != null) && (versionLabelToCheck.contains(label))) {
                        versionId = collection.getString("r_object_id");
                        found = true;
                        break;
                    }
                }
                if (found)
                    return versionId;
            }
        } catch (DfException e) {
            throw e;
        } finally {
            if (collection != null)
                collection.close();
        }
        return versionId;
    }

    /**
     * Keeps the label only when it equals one of the four lifecycle symbols configured in config.
     * Any other value, like a null input, comes back as null, which tells callers to show current
     * content.
     */
    public static String validateVersionLabel(IWcmConfig config,
            String siteViewVersionLabel) throws DfException {
        if (siteViewVersionLabel == null) {
            if (Trace.WCMPAGEBUILDER) {
                Trace.println("WcmPageBuilderUtil::validateVersionLabel -- version label passed in is null. Not in site view mode");
            }
            return null;
        }
        if (Trace.WCMPAGEBUILDER) {
            Trace.println("WcmPageBuilderUtil::validateVersionLabel version label passed in: "
                    + siteViewVersionLabel);
        }

        Vector statusV = new Vector();
        statusV.add(config.getWipSymbol());
        statusV.add(config.getStagingSymbol());
        statusV.add(config.getApprovedSymbol());
        statusV.add(config.getActiveSymbol());
        if (statusV.contains(siteViewVersionLabel)) {
            if (Trace.WCMPAGEBUILDER) {
                Trace.println("WcmPageBuilderUtil::validateVersionLabel the label passed in is a valid version lable. ");
            }
        } else {
            if (Trace.WCMPAGEBUILDER) {
                Trace.println("WcmPageBuilderUtil::validateVersionLabel the label passed in is NOT a valid version lable. Display current content.");
            }
            siteViewVersionLabel = null;
        }
        return siteViewVersionLabel;
    }

    /**
     * Tests whether a given content object is a doc that it's folder is a channel folder
     * 
     * @param session
     * @param docId
     * @return true if it's a doc and it's in a channel folder
     * @throws DfException
     */

    public static boolean isWebDoc(IDfSession session, IDfId docId)
            throws DfException {
        // Ids not starting with "09" are rejected before any object is fetched; the others count
        // as web documents when at least one of their folders passes isChannelFolder.
        if (!docId.getId().startsWith("09"))
            return false;
        boolean webDoc = false;
        IDfSysObject theObj = (IDfSysObject) session.getObject(docId);
        int count = theObj.getFolderIdCount();
        for (int indx = 0; indx < count; indx++) {
            IDfId folderId = theObj.getFolderId(indx);
            if (isChannelFolder(session, folderId)) {
                webDoc = true;
                break;
            }
        }
        return webDoc;
    }

    /**
     * Tests whether the given folder id is a channel folder type
     * 
     * @param session
     * @param folderId
     * @return true if it is a channel folder. False if the object id given is not a
     *         folder or the type is not a channel folder
     */
    public static boolean isChannelFolder(IDfSession session, IDfId folderId) {
        // Only ids starting with "0b" or "0c" are looked up, and a DfException while loading the
        // type is reported as false.
        if (!folderId.getId().startsWith("0b") && !folderId.getId().startsWith("0c"))
            return false;
        try {
            IDfType typeObj = session.getObject(folderId).getType();
            return isChannelFolderType(typeObj);
        } catch (DfException e) {
            return false;
        }
    }

    /**
     * Returns, as strings, the ids of wcm_managed_link objects that are children of linkedId
     * through the internal managed link relation; the set is empty when there are none.
     */
    public static HashSet getManagedLink(IDfSession session, IDfId linkedId)
            throws DfException {
        HashSet managedLinkSet = new HashSet();
        IDfQuery query = new DfQuery();
        String qryStr = "select DISTINCT(r_object_id) FROM wcm_managed_link where r_object_id in "
                + "(select distinct child_id from dm_relation where relation_name in ('"
                + WcmRelation.MANAGED_LINK_INTERNAL.toString()
                + "') and "
                + "parent_id=(ID ('" + linkedId + "'))) ORDER BY r_object_id";
        query.setDQL(qryStr);
        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                String managedLinkId = qryCollection.getString("r_object_id");
                managedLinkSet.add(managedLinkId);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return managedLinkSet;
    }

    /**
     * Resolves the base translation of the child and returns the ids of objects linked to its
     * chronicle through PAGE_BUILDER_LINK. It returns null when no base translation id is found
     * and an empty set when nothing links to it.
     */
    public static HashSet getParents(IWcmAppContext appContext,
            IDfSysObject childObj) throws DfException {
        IDfSession session = childObj.getSession();
        IDfId childId = childObj.getObjectId();
        IDfId baseTranslationId = getBaseObjectId(appContext, session, childId);
        if (baseTranslationId == null) {
            return null;
        }
        HashSet parents = new HashSet();
        String childChronicleId = ((IDfSysObject) session
                .getObject(baseTranslationId)).getChronicleId().getId();
        IDfQuery query = new DfQuery();
        // The third argument is an extra condition for the query template; here it is empty, and
        // getComponentParents uses the same slot to filter by relation description.
        String qryStr = WcmDQLUtil.getDQL("pb.link.parents", new String[] {
                WcmRelation.PAGE_BUILDER_LINK.toString(), childChronicleId, "" });
        query.setDQL(qryStr);
        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                String parentId = qryCollection.getString("r_object_id");
                parents.add(parentId);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return parents;
    }

    /**
     * Localized form of getParents, passing locale and fallbacklist to the
     * "pb.link.localizedparents" template; it returns null when no base translation id is found.
     */
    public static HashSet getParents(IWcmAppContext appContext,
            IDfSysObject childObj, String locale, String fallbacklist)
            throws DfException {
        IDfSession session = childObj.getSession();
        IDfId childId = childObj.getObjectId();
        IDfId baseTranslationId = getBaseObjectId(appContext, session, childId);
        if (baseTranslationId == null) {
            return null;
        }
        HashSet parents = new HashSet();
        String childChronicleId = ((IDfSysObject) session
                .getObject(baseTranslationId)).getChronicleId().getId();
        IDfQuery query = new DfQuery();
        String qryStr = WcmDQLUtil.getDQL("pb.link.localizedparents",
                new String[] { childChronicleId,
                        WcmRelation.PAGE_BUILDER_LINK.toString(), "", locale,
                        fallbacklist, null });
        query.setDQL(qryStr);
        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                String parentId = qryCollection.getString("r_object_id");
                parents.add(parentId);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return parents;
    }

    /**
     * Same as getParents, but keeps only links whose relation description starts with
     * "##component##".
     */
    public static HashSet getComponentParents(IWcmAppContext appContext,
            IDfSysObject childObj) throws DfException {
        IDfSession session = childObj.getSession();
        IDfId childId = childObj.getObjectId();
        IDfId baseTranslationId = getBaseObjectId(appContext, session, childId);
        if (baseTranslationId == null) {
            return null;
        }
        HashSet parents = new HashSet();
        String childChronicleId = ((IDfSysObject) session
                .getObject(baseTranslationId)).getChronicleId().getId();
        IDfQuery query = new DfQuery();
        String qryStr = WcmDQLUtil.getDQL("pb.link.parents", new String[] {
                WcmRelation.PAGE_BUILDER_LINK.toString(),
                childChronicleId,
                " and description like '##component##%'" });
        query.setDQL(qryStr);
        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                String parentId = qryCollection.getString("r_object_id");
                parents.add(parentId);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return parents;
    }

    /**
     * Localized counterpart of getComponentParents, applying the same description filter through
     * the localized template.
     */
    public static HashSet getComponentParents(IWcmAppContext appContext,
            IDfSysObject childObj, String locale, String fallbacklist)
            throws DfException {
        IDfSession session = childObj.getSession();
        IDfId childId = childObj.getObjectId();
        IDfId baseTranslationId = getBaseObjectId(appContext, session, childId);
        if (baseTranslationId == null) {
            return null;
        }
        HashSet parents = new HashSet();
        String childChronicleId = ((IDfSysObject) session
                .getObject(baseTranslationId)).getChronicleId().getId();
        IDfQuery query = new DfQuery();
        String qryStr = WcmDQLUtil.getDQL("pb.link.localizedparents",
                new String[] {
                        childChronicleId,
                        WcmRelation.PAGE_BUILDER_LINK.toString(),
                        " and r.description like '##component##%'", locale, fallbacklist });
        query.setDQL(qryStr);
        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                String parentId = qryCollection.getString("r_object_id");
                parents.add(parentId);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
            }
        }
        return parents;
    }

    /**
     * All parent lookups start from the linked translation id, so each translation of an item
     * resolves to the same base chronicle.
     */
    private static IDfId getBaseObjectId(IWcmAppContext appContext,
            IDfSession dfcsession, IDfId childId) throws DfException {

        IWcmTranslationContent translationObj = (IWcmTranslationContent) appContext
                .getObject(childId, IWcmTranslationContent.class.getName(),
                        dfcsession);
        return translationObj.getLinkedTranslationId();
    }

    /**
     * An empty name is invalid, while pb_xml and crtext are always accepted. Other formats pass
     * only when the repository's format object has MIME type text/plain or text/html.
     */
    public static boolean isValidComponentFormat(String strFormat, IDfSession session)
            throws DfException {
        if (strFormat.length() == 0)
            return false;
        if ("pb_xml".equals(strFormat)
                || "crtext".equals(strFormat))
            return true;
        else {
            IDfFormat format = session.getFormat(strFormat);
            String strMimeType = format.getMIMEType();
            return strMimeType != null
                    && ("text/plain".equals(strMimeType) || "text/html"
                            .equals(strMimeType));
        }
    }

    /**
     * Check to see if the given type is channel folder type
     * 
     * @param typeObj
     * @return
     * @throws DfException
     */
    private static boolean isChannelFolderType(IDfType typeObj) throws DfException {
        // Walks up the supertype chain until it meets a channel type (true) or dm_sysobject or
        // dm_folder (false). A subtype of wcm_channel_fld, for example, is accepted after one
        // step.
        String name = typeObj.getName();

        if (name.equals(OBJECT_TYPE_CHANNEL_FLD)
                || name.equals(OBJECT_TYPE_CHANNEL_CAB))
            return true;
        // stop at the base types
        else if (name.equals("dm_sysobject")
                || name.equals("dm_folder"))
            return false;
        else {
            IDfType supertypeObj = typeObj.getSuperType();
            return isChannelFolderType(supertypeObj);// recursively
        }
    }

    /**
     * Comma seperated string.
     * 
     * @param session
     * @param parentId
     * @return a comma separated list of object id's that are wcm_link from the parent
     *         content.
     */
    public static String getWcmLinkChildIds(IDfSession session, String parentId) {
        IDfQuery wcmLinkQuery;
        IDfCollection wcmLinkCol;
        String wcmLinkQryStr;
        String wcmLinkIds = null;

        // Get the wcm_link relation for the parent
        try {
            wcmLinkQryStr = "select DISTINCT(r_object_id) from dm_document where i_chronicle_id in "
                    + "(select distinct child_id from dm_relation where relation_name = 'wcm_link' and parent_id = '"
                    + String.valueOf(parentId).replace("'", "''") + "')";
            wcmLinkQuery = new DfQuery();
            wcmLinkQuery.setDQL(wcmLinkQryStr);
            wcmLinkCol = wcmLinkQuery.execute(session, IDfQuery.DF_READ_QUERY);
            while (wcmLinkCol.next()) {
                if (wcmLinkIds == null) {
                    wcmLinkIds = wcmLinkCol.getString("r_object_id");
                } else {
                    wcmLinkIds += ("," + wcmLinkCol.getString("r_object_id"));
                }
            }
            wcmLinkCol.close();
        } catch (DfException e) {
            wcmLinkIds = "";
        }
        return wcmLinkIds;
    }

    /**
     * For example, "<![CDATA[a]]><![CDATA[b]]>" becomes "<![CDATA[ab]]>".
     */
    public static String removeExtraCDATATag(String str) {
        // merges adjacent CDATA sections by removing every "]]><![CDATA[" between them
        return str.replaceAll("\\]\\]><!\\[CDATA\\[", "");
    }

    /**
     * Demonstrates the disable/restore round trip on anchors without href, a single-quoted href
     * and an escaped &lt;a form, printing the disabled text and then the restored text.
     */
    public static void main(String[] args) {
        String input = "<a onmouseover=open() other=tag yet=\"more\"/><script>abc</script><a onmouseover='open()'> <a title=\"title\" href='abc'>My Link</a> &lt;a title=\"title\" href='abc'&gt;My Link&lt;/a&gt;";

        System.out.println(disableHyperlinks(input));
        System.out
                .println(WcmPageBuilderUtil.restoreHyperlinks(disableHyperlinks(input)));

    }
}
