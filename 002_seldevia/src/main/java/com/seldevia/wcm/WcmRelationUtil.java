/*
 * Stores and reads per-document settings as dm_relation objects: markers, a dynamic-content flag,
 * default and process workflow links, template links keyed by format and locale, and translation
 * relations that switch locale fallback off. Most setters first delete the existing relations of
 * the same name, or of the same format and locale, and then add one new relation. Template
 * relation descriptions are packed by encodeTemplateRelation and unpacked by
 * decodeTemplateRelation. getAllTemplatesInfo, removeTemplateId and getLayoutTemplateFormat all
 * depend on that layout. Query methods build a DQL string, walk an IDfCollection and close it in a
 * finally block. Methods that take an app context borrow a session from its session manager and
 * release it in finally.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmLocale;
import com.seldevia.wcm.type.IWcmTypedObject;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

import java.util.Vector;

/**
 * 
 * This class provides common helper methods to handle relation objects.
 * 
 */
public class WcmRelationUtil {

    /**
     * Remove all my templates relations of passed object
     * @param theDoc
     * @throws DfException
     */
    public static void removeAllMyTemplateFolderRelations(IWcmDoc theDoc) throws DfException {
        IDfQuery qry = new DfQuery();
        IDfSession session = theDoc.getSession();
        String myObjID = theDoc.getObjectId().getId();
        // Matches MY_TEMPLATE relations whose parent is this document's object id, whatever their
        // child is.
        String qryStr = "select\tr_object_id\tfrom dm_relation where relation_name = '"
                + WcmRelation.MY_TEMPLATE + "' and parent_id = ID('" + myObjID + "')";
        qry.setDQL(qryStr);

        // Each returned relation id is loaded and destroyed in turn. The finally block closes the
        // collection even if a destroy throws partway, which leaves the relations before it
        // already deleted.
        IDfCollection relationCollection = qry.execute(session, IDfQuery.DF_QUERY);
        try {
            while (relationCollection.next()) {
                String relationid = relationCollection.getString("r_object_id");
                IDfPersistentObject relation = session.getObject(new DfId(relationid));
                relation.destroy();
            }
        } finally {
            if (relationCollection != null) {
                relationCollection.close();
            }
        }
    }

    /**
     * Method setMarker.
     * 
     * @param doc
     *            passed document
     * @param marker
     *            marker to be added
     * @param description
     *            description to be added
     * @throws DfException
     */
    public static void setMarker(IWcmDoc doc, WcmRelation marker, String description)
            throws DfException {

        // A marker is a relation whose parent and child are both the document's own object id. The
        // relation name carries the flag and the description carries free text. No existing marker
        // is checked for, so calling this twice saves two relations of the same name.
        IDfId curDocId = doc.getObjectId();
        IDfRelation relObj = (IDfRelation) doc.getSession().newObject("dm_relation");

        relObj.setChildId(curDocId);
        relObj.setRelationName(marker.toString());
        relObj.setParentId(curDocId);
        relObj.setString("description", description);

        relObj.setPermanentLink(true);
        relObj.save();
    }

    /**
     * Method isMarkerSet.
     * 
     * @param doc
     *            passed document
     * @param marker
     *            marker to be tested
     * @return boolean
     * @throws DfException
     */
    public static boolean isMarkerSet(IWcmDoc doc, WcmRelation marker) throws DfException {
        // Runs the same query as getMarker and only tests whether a first row exists.
        return getMarker(doc, marker) != null;
    }

    /**
     * Method getMarker.
     * 
     * @param doc
     *            passed document
     * @param marker
     *            marker to get
     * @return WcmMarkerInfo
     * @throws DfException
     */
    public static WcmMarkerInfo getMarker(IWcmDoc doc, WcmRelation marker) throws DfException {
        IDfCollection relationCollection = null;
        WcmMarkerInfo retMarker = null;

        try {
            IDfQuery qry = new DfQuery();
            IDfSession session = doc.getSession();
            String myObjID = doc.getObjectId().getId();
            // The filter is only parent id and relation name. Any relation of this name parented
            // by the document counts as the marker, not only the self-relations created by
            // setMarker.
            String qryStr = "select r_object_id,description from dm_relation where parent_id = ID('" + myObjID
                    + "') and relation_name ='" + marker + "'";

            qry.setDQL(qryStr);
            relationCollection = qry.execute(session, IDfQuery.READ_QUERY);

            // Only the first row is read. With duplicate markers, the description comes from
            // whichever row the query returns first. With no row the method returns null.
            if (relationCollection.next()) {
                retMarker = new WcmMarkerInfo(marker, relationCollection.getString("description"));
            }
        } finally {
            if (relationCollection != null) {
                relationCollection.close();
            }
        }

        return retMarker;
    }

    /**
     * Method removeMarker.
     * 
     * @param doc
     *            passed document
     * @param marker
     *            marker to be removed
     * @throws DfException
     */
    public static void removeMarker(IWcmDoc doc, WcmRelation marker) throws DfException {
        // Goes through removeChildRelatives. For every marker except RULES_EDITOR, that calls
        // removeChildRelative with a null child and a null label.
        WcmRelationUtil.removeChildRelatives(doc, marker);
    }

    /**
     * Method setAutoFormats.
     * 
     * @param doc
     * @param formats
     * @throws DfException
     */
    public static void setAutoFormats(IWcmDoc doc, String formats[]) throws DfException {
        throw new UnsupportedOperationException("WcmRelationUtil.setAutoFormats");
    }

    /**
     * Method getAutoFormats.
     * 
     * @param doc
     * @return String[]
     * @throws DfException
     */
    public static String[] getAutoFormats(IWcmDoc doc) throws DfException {
        throw new UnsupportedOperationException("WcmRelationUtil.getAutoFormats");
    }

    /**
     * Method setDynamicContentFlag.
     * 
     * @param doc
     * @param isDynamic
     * @throws DfException
     */
    public static void setDynamicContentFlag(IWcmDoc doc, boolean isDynamic) throws DfException {
        // Clears first so that repeated true calls do not pile up relations. A false call only
        // clears.
        removeChildRelatives(doc, WcmRelation.DYNAMIC_CONTENT);

        if (isDynamic) {
            // Points the relation at the document's own chronicle id with label CURRENT and an
            // empty description.
            doc.addChildRelative(WcmRelation.DYNAMIC_CONTENT.toString(), doc.getChronicleId(),
                    "CURRENT", true, "");
        }
    }

    /**
     * Method isDynamicContent.
     * 
     * @param doc
     * @return boolean
     * @throws DfException
     */
    public static boolean isDynamicContent(IWcmDoc doc) throws DfException {
        boolean isDynamic = false;
        IDfCollection categoryCollection = null;

        try {
            // True when at least one DYNAMIC_CONTENT child relative exists. The row's contents are
            // not examined.
            categoryCollection = doc.getChildRelatives(WcmRelation.DYNAMIC_CONTENT.toString());
            isDynamic = categoryCollection.next();
        } finally {
            if (categoryCollection != null) {
                categoryCollection.close();
            }
        }

        return isDynamic;
    }

    /**
     * Method setDefaultWorkflowTemplateInfo.
     * 
     * @param doc
     * @param info
     * @throws DfException
     */
    public static void setDefaultWorkflowTemplateInfo(IWcmDoc doc, WcmDefaultWorkflowTemplateInfo info) throws DfException {
        // A null or null-valued workflow id only removes the existing link, so passing empty info
        // clears the default workflow.
        IDfId workflowId = info.getId();
        removeChildRelatives(doc, WcmRelation.DEFAULT_WORKFLOW);
        if (workflowId != null && !workflowId.isNull()) {
            // The mandatory flag travels in the description, for example
            // "::is_mendatory=true::Default Workflow Template Id". getDefaultWorkflowTemplateInfo
            // reads it back.
            doc.addChildRelative(
                    WcmRelation.DEFAULT_WORKFLOW.toString(),
                    workflowId,
                    "",
                    true,
                    encodeDefaultWorkflowRelation(info.isMandatory()));
        }
    }

    /**
     * Method getDefaultWorkflowTemplateInfo.
     * 
     * @param doc
     * @return WcmDefaultWorkflowTemplateInfo
     * @throws DfException
     */
    public static WcmDefaultWorkflowTemplateInfo getDefaultWorkflowTemplateInfo(IWcmDoc doc) throws DfException {
        IDfId workflow = null;
        String description = null;
        boolean isMandatory = false;

        // Fetched outside the try block, so if getChildRelatives throws there is nothing to close.
        IDfCollection workflowCollection = doc.getChildRelatives(WcmRelation.DEFAULT_WORKFLOW.toString());

        try {
            // Returns null, not an info object with a null id, when no default workflow relation
            // exists. With several relations only the first row is used.
            if (!workflowCollection.next()) {
                return null;
            }
            workflow = workflowCollection.getId("child_id");

            description = workflowCollection.getString("description");
            // Any description without the exact true token, including null, yields a non-mandatory
            // result.
            isMandatory = decodeDefaultWorkflowRelation(description);

        } finally {
            if (workflowCollection != null) {
                workflowCollection.close();
            }
        }

        return new WcmDefaultWorkflowTemplateInfo(workflow, isMandatory);
    }

    /**
     * Method removeDefaultWorkflowTemplateId.
     * 
     * @param doc
     * @throws DfException
     */
    public static void removeDefaultWorkflowTemplateId(IWcmDoc doc) throws DfException {
        removeChildRelatives(doc, WcmRelation.DEFAULT_WORKFLOW);
    }

    /**
     * Method setProcessWorkflowId.
     * 
     * @param obj
     * @param workflowId
     * @throws DfException
     */
    public static void setProcessWorkflowId(IDfPersistentObject obj, IDfId workflowId) throws DfException {
        // Accepts any persistent object, not just IWcmDoc. It uses the same clear-then-add
        // pattern, so at most one WORKFLOW_PROCESS relation is added per call.
        removeChildRelatives(obj, WcmRelation.WORKFLOW_PROCESS);
        if (workflowId != null && !workflowId.isNull()) {
            obj.addChildRelative(WcmRelation.WORKFLOW_PROCESS.toString(),
                    workflowId, "", true, "Track process workflow id");
        }
    }

    /**
     * Method getProcessWorkflowId.
     * 
     * @param obj
     * @return IDfId
     * @throws DfException
     */
    public static IDfId getProcessWorkflowId(IDfPersistentObject obj) throws DfException {
        IDfId workflow = null;
        IDfCollection workflowCollection = obj.getChildRelatives(WcmRelation.WORKFLOW_PROCESS.toString());
        try {
            if (workflowCollection.next()) {
                // Only the first row's child_id is taken. The method returns null when there is no
                // relation.
                workflow = workflowCollection.getId("child_id");
            }
        } finally {
            if (workflowCollection != null) {
                workflowCollection.close();
            }
        }

        return workflow;
    }

    /**
     * Method removeProcessWorkflowId.
     * 
     * @param obj
     * @throws DfException
     */
    public static void removeProcessWorkflowId(IDfPersistentObject obj) throws DfException {
        removeChildRelatives(obj, WcmRelation.WORKFLOW_PROCESS);
    }

    /**
     * Method setRulesTemplateId.
     * 
     * @param doc
     * @param templateId
     * @param locale
     * @throws DfException
     */
    public static void setRulesTemplateId(IWcmDoc doc, IDfId templateId, String locale)
            throws DfException {
        // Removes only the rules relation for this locale with an empty format. Rules links for
        // other locales stay in place.
        removeRulesTemplateId(doc, locale);

        setTemplateId(doc, templateId, WcmRelation.RULES_TEMPLATE, "", locale, "");
    }

    /**
     * Method setPublishingTemplateId.
     * 
     * @param doc
     * @param templateId
     * @param locale
     * @throws DfException
     */
    public static void setPublishingTemplateId(IWcmDoc doc, IDfId templateId, String locale)
            throws DfException {
        // Publishing links are stored with an empty format, so the removal and the add both key on
        // locale alone.
        removePublishingTemplateId(doc, locale);

        setTemplateId(doc, templateId, WcmRelation.PUBLISHING_TEMPLATE, "", locale, "");
    }

    /**
     * Method setLayoutTemplateId.
     * 
     * @param doc
     * @param templateId
     * @param format
     * @param locale
     * @param desc
     * @throws DfException
     */
    public static void setLayoutTemplateId(IWcmDoc doc, IDfId templateId, String format,
            String locale, String desc) throws DfException {
        // Layout links are keyed by both format and locale. Removing ("html","en") leaves
        // ("pdf","en") and ("html","fr") untouched.
        removeLayoutTemplateId(doc, format, locale);

        setTemplateId(doc, templateId, WcmRelation.LAYOUT_TEMPLATE, format, locale, desc);
    }

    /**
     * Method getAllLayoutTemplatesInfo.
     * 
     * @param doc
     * @return WcmTemplateRelationInfo.List
     * @throws DfException
     */
    public static WcmTemplateRelationInfo.List getAllLayoutTemplatesInfo(IWcmDoc doc)
            throws DfException {
        // Returns every layout relation the document holds, decoded. getApplicableTemplateInfo
        // narrows this list to one document locale.
        return getAllTemplatesInfo(doc, WcmRelation.LAYOUT_TEMPLATE);
    }

    /**
     * Method getAllPublishingTemplatesInfo.
     * 
     * @param doc
     * @return WcmTemplateRelationInfo.List
     * @throws DfException
     */
    public static WcmTemplateRelationInfo.List getAllPublishingTemplatesInfo(IWcmDoc doc)
            throws DfException {
        return getAllTemplatesInfo(doc, WcmRelation.PUBLISHING_TEMPLATE);
    }

    /**
     * Method getAllRulesTemplatesInfo.
     * 
     * @param doc
     * @return WcmTemplateRelationInfo.List
     * @throws DfException
     */
    public static WcmTemplateRelationInfo.List getAllRulesTemplatesInfo(IWcmDoc doc)
            throws DfException {
        return getAllTemplatesInfo(doc, WcmRelation.RULES_TEMPLATE);
    }

    /**
     * Method getAllTemplatesParentsInfo.
     * 
     * @param supportingTemplate
     * @param currentOnly
     * @param contentTemplateOnly
     * @return WcmTemplateRelationInfo.List
     * @throws DfException
     */

    public static WcmTemplateRelationInfo.List getAllTemplatesParentsInfo(IWcmDoc supportingTemplate,
            boolean currentOnly, boolean contentTemplateOnly) throws DfException {

        WcmRelation relationName = null;
        // The kind of template decides which relation name links documents to it. This method
        // looks in the reverse direction, finding the documents that point at this template.
        WcmObjectKind kindOfTemplate = WcmUtil.getObjectKind(
                ((IWcmTypedObject) supportingTemplate).getWcmAppContext(), supportingTemplate.getObjectId());

        if (kindOfTemplate == WcmObjectKind.RULES_TEMPLATE) {
            relationName = WcmRelation.RULES_TEMPLATE;

        } else if (kindOfTemplate == WcmObjectKind.LAYOUT_TEMPLATE) {
            relationName = WcmRelation.LAYOUT_TEMPLATE;

        } else if (kindOfTemplate == WcmObjectKind.PUBLISHING_TEMPLATE) {
            relationName = WcmRelation.PUBLISHING_TEMPLATE;

        } else if (kindOfTemplate == WcmObjectKind.CONTENT_TEMPLATE) {
            relationName = WcmRelation.DOC_TEMPLATE;
            // Forced off for content templates, so the folder restriction in
            // __getAllTemplatesParentsInfo is never added for them.
            contentTemplateOnly = false; //make no sense with template relation
        }

        // Objects of any other kind give null rather than an empty list, so callers must check for
        // null.
        if (relationName == null) {
            return null;
        }

        return __getAllTemplatesParentsInfo(supportingTemplate, relationName, currentOnly,
                contentTemplateOnly);
    }

    /**
     * Method setTemplateId.
     * 
     * @param doc
     * @param templateId
     * @param relationName
     * @param format
     * @param locale
     * @param desc
     * @throws DfException
     */
    public static void setTemplateId(IWcmDoc doc, IDfId templateId, WcmRelation relationName,
            String format, String locale, String desc) throws DfException {
        // The template is loaded only to get its chronicle id. The relation binds to that
        // chronicle with label CURRENT, not to this exact object id.
        IDfSysObject templateObj = (IDfSysObject) doc.getSession().getObject(templateId);

        // For example, format "html", locale "en" and desc "main" are stored as
        // "html.main.LCODE:en".
        String internalDesc = encodeTemplateRelation(format, locale, desc);

        // Existing relations are not removed here. Direct callers that skip the matching remove
        // method add a second relation for the same format and locale.
        doc.addChildRelative(relationName.toString(), templateObj.getChronicleId(), "CURRENT",
                true, internalDesc);
    }

    /**
     * Method removeAllRulesTemplateIds.
     * 
     * @param doc
     * @throws DfException
     */
    public static void removeAllRulesTemplateIds(IWcmDoc doc) throws DfException {
        removeChildRelatives(doc, WcmRelation.RULES_TEMPLATE);
    }

    /**
     * Method removeAllLayoutTemplateIds.
     * 
     * @param doc
     * @throws DfException
     */
    public static void removeAllLayoutTemplateIds(IWcmDoc doc) throws DfException {
        removeChildRelatives(doc, WcmRelation.LAYOUT_TEMPLATE);
    }

    /**
     * Method removeAllPublishingTemplateId.
     * 
     * @param doc
     * @throws DfException
     */
    public static void removeAllPublishingTemplateId(IWcmDoc doc) throws DfException {
        removeChildRelatives(doc, WcmRelation.PUBLISHING_TEMPLATE);
    }

    /**
     * Method removeLayoutTemplateId.
     * 
     * @param doc
     * @param strFormat
     * @param strLocale
     * @throws DfException
     */
    public static void removeLayoutTemplateId(IWcmDoc doc, String strFormat, String strLocale)
            throws DfException {
        // Removes only relations whose decoded format and locale both match. Their description
        // part is ignored.
        removeTemplateId(doc, WcmRelation.LAYOUT_TEMPLATE, strFormat, strLocale);
    }

    /**
     * Method removePublishingTemplateId.
     * 
     * @param doc
     * @param strLocale
     * @throws DfException
     */
    public static void removePublishingTemplateId(IWcmDoc doc, String strLocale) throws DfException {
        // Passes an empty format so that it matches publishing relations, which
        // setPublishingTemplateId always stores without a format.
        removeTemplateId(doc, WcmRelation.PUBLISHING_TEMPLATE, "", strLocale);
    }

    /**
     * Method removeRulesTemplateId.
     * 
     * @param doc
     * @param strLocale
     * @throws DfException
     */
    public static void removeRulesTemplateId(IWcmDoc doc, String strLocale) throws DfException {
        // An empty format matches the way setRulesTemplateId stores rules relations.
        removeTemplateId(doc, WcmRelation.RULES_TEMPLATE, "", strLocale);
    }

    /**
     * Method removeChildRelatives.
     * 
     * @param obj
     * @param relationName
     * @throws DfException
     */
    public static void removeChildRelatives(IDfPersistentObject obj, WcmRelation relationName)
            throws DfException {
        // RULES_EDITOR relations are found by parent id and destroyed one by one. Every other
        // relation name goes through removeChildRelative.
        if (relationName == WcmRelation.RULES_EDITOR) {
            //destroy every matching relation object directly
            IDfSession session = obj.getSession();
            IDfQuery query = new DfQuery();
            String qryStr = "select r_object_id from dm_relation where parent_id=" + "(ID ('"
                    + obj.getObjectId().getId() + "')) and relation_name='"
                    + relationName.toString() + "'";
            query.setDQL(qryStr);
            // The finally block closes the collection even if one destroy fails midway.
            IDfCollection qryCollection = query.execute(session,
                    IDfQuery.DF_QUERY);
            try {
                while (qryCollection.next()) {
                    IDfId relationId = qryCollection.getId("r_object_id");
                    IDfPersistentObject relationObj = session.getObject(relationId);
                    relationObj.destroy();
                }
            } finally {
                if (qryCollection != null) {
                    qryCollection.close();
                }
            }
        } else {

            // Null child id and null label are passed, so the call is not limited to one
            // particular child.
            obj.removeChildRelative(relationName.toString(), null, null);
        }
    }

    /**
     * Method removeParentRelatives.
     * 
     * @param obj
     * @param relationType
     * @param bChildIsChronicle
     * @throws DfException
     */
    public static void removeParentRelatives(IDfSysObject obj, WcmRelation relationType,
            boolean bChildIsChronicle) throws DfException {
        IDfSession session = obj.getSession();
        IDfQuery query = new DfQuery();
        // The id matched as child must be the one the relation was stored with. Relations made by
        // setTemplateId point at a chronicle id, so they need bChildIsChronicle = true.
        String qryStr = "select parent_id from dm_relation where child_id=" + "(ID ('"
                + (bChildIsChronicle ? obj.getChronicleId().getId() : obj.getObjectId().getId())
                + "')) and relation_name='" + relationType.toString() + "'";

        query.setDQL(qryStr);

        IDfCollection qryCollection = query.execute(session, IDfQuery.DF_QUERY);
        try {
            while (qryCollection.next()) {
                // Each parent found is removed through the object's own removeParentRelative for
                // this relation name.
                obj.removeParentRelative(relationType.toString(), qryCollection.getId("parent_id"),
                        null);
            }
        } finally {
            if (qryCollection != null) {
                qryCollection.close();
                qryCollection = null;
            }
        }
    }

    /**
     * Filters passed IDfList. Returns IDfList of document's IDs that have
     * dependent relation
     * 
     * @param wcmAppContext
     * @param listIds
     * @return IDfList
     */

    public static IDfList selectIdsWhichAreDependentlyLinked(IWcmAppContext wcmAppContext,
            IDfList listIds) throws DfException {
        IDfList objList = new DfList();
        StringBuffer items = null;
        StringBuffer relationTypeNames = null;
        IDfSession session = null;

        try {
            // The session is borrowed from the app context's session manager and released in the
            // outer finally block.
            session = wcmAppContext.getSessionManager().getSession(wcmAppContext.getDocbase());
            IWcmConfig config = wcmAppContext.getConfig(session);

            int linkCount = config.getDependentLinkTypeCount();

            if (linkCount > 0) {
                // Builds a quoted, comma-separated list such as 'a','b','c' from the configured
                // dependent link types, for the query's IN clause.
                relationTypeNames = new StringBuffer().append("'")
                        .append(config.getDependentLinkType(0)).append("'");

                for (int n = 1; n < linkCount; n++) {
                    String relationName = config.getDependentLinkType(n);
                    relationTypeNames.append(",'").append(relationName).append("'");
                }
            }

            int itemCount = listIds.getCount();
            // Splits the ids into batches of MAX_ITEM_FOR_ITIRATION. For example, 120 ids give
            // remain 20 and 3 iterations, covering indices 0–49, 50–99 and 100–119. An empty list
            // runs no iteration and returns an empty list.
            int remain = itemCount % MAX_ITEM_FOR_ITIRATION;
            int interations = itemCount / MAX_ITEM_FOR_ITIRATION + (remain > 0 ? 1 : 0);

            for (int n = 0; n < interations; n++) {
                int startIndex = n * MAX_ITEM_FOR_ITIRATION;
                // The first id of the batch is written without a leading comma. The loop below
                // prefixes every later id with ", ".
                items = new StringBuffer().append("'").append(listIds.getId(startIndex).getId())
                        .append("'");

                for (int i = startIndex + 1; i < itemCount
                        && i < (startIndex + MAX_ITEM_FOR_ITIRATION); i++) {
                    items.append(", '").append(listIds.getId(i).getId()).append("'");
                }

                String qryStr;
                // With configured link types the named query also gets the type list. Without them
                // a second named query takes only the ids.
                if (linkCount > 0) {
                    qryStr = WcmDQLUtil.getDQL("relations.alldependentrelations", new String[] {
                            items.toString(), relationTypeNames.toString() });
                } else {
                    qryStr = WcmDQLUtil.getDQL("relations.dependentrelations",
                            new String[] { items.toString() });
                }

                IDfQuery query = new DfQuery();
                query.setDQL(qryStr);
                IDfCollection collection = query.execute(session, IDfQuery.READ_QUERY);

                try {
                    while (collection.next()) {
                        String strObjectId = collection.getString("r_object_id");
                        // Results from all batches go into one list in query order. No check is
                        // made for duplicates across batches.
                        objList.appendId(new DfId(strObjectId));
                    }
                } finally {
                    if (collection != null) {
                        collection.close();
                        collection = null;
                    }
                }
            }
        } finally {
            if (session != null) {
                wcmAppContext.getSessionManager().release(session);
            }
        }

        return objList;
    }

    /**
     * Method getContainedinObjectsIncludingAllRelations.
     * 
     * @param appContext
     * @param objectId
     * @return Collection of ObjectIds which contain containedin relation or any relation
     */

    public static IDfList getContainedinObjectsIncludingAllRelations(IWcmAppContext appContext,
            String objectId) throws DfException {
        IDfSession session = null;
        IDfList relatedParentObjList = new DfList();

        try {
            IDfQuery query = new DfQuery();
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            // The DQL comes from a named query template with the object id filled in.
            String parentQueryString = WcmDQLUtil.getDQL(
                    "relatedcontent.containedin.allrelations", new String[] { objectId });

            // A null or empty query string skips the query, and an empty list is returned.
            if (parentQueryString != null && parentQueryString.length() > 0) {
                query.setDQL(parentQueryString);
                IDfCollection collection = query.execute(session, IDfQuery.READ_QUERY);

                try {
                    while (collection.next()) {
                        relatedParentObjList.appendString(collection.getString("r_object_id"));
                    }
                } finally {
                    if (collection != null) {
                        collection.close();
                        collection = null;
                    }
                }
            }
        } finally {
            if (session != null) {
                appContext.getSessionManager().release(session);
            }
        }

        return relatedParentObjList;
    }

    /**
     * Fallback is on when no "no fallback" translation relations exist. Turning it on deletes
     * them, and turning it off creates them.
     */
    public static void setFallbackFlag(IWcmDoc doc, boolean state) throws DfException {
        if (state) {
            turnOnFallback(doc);
        } else {
            turnOffFallback(doc);
        }
    }

    public static void turnOnFallback(IWcmDoc doc) throws DfException {
        // Deletes the self-chronicle DM_TRANSLATION_OF relations of every same-named document in
        // the folder chosen by getFallbackOffRelationsList.
        removeAllFallbackOffRelations(doc);
    }

    public static void turnOffFallback(IWcmDoc doc) throws DfException {
        IDfSession session = doc.getSession();
        // The list covers the document and every same-named document in its channel folders, one
        // entry per chronicle.
        WcmTranslationInfo.List translationList = WcmRelationUtil.getTranslationListInfo(doc);
        int listSize = translationList.size();

        for (int i = 0; i < listSize; i++) {
            WcmTranslationInfo info = (WcmTranslationInfo) translationList.get(i);

            String objectID = info.getObjectId().toString();
            String chronicleID = info.getChronicleId().toString();
            String localeCode = info.getLocaleCode();

            // Each translation gets a DM_TRANSLATION_OF relation from its object id to its own
            // chronicle id. isFallbackOn and getFallbackOffRelationsList detect fallback-off by
            // that exact shape.
            IDfRelation relObj = (IDfRelation) session.newObject("dm_relation");
            relObj.setRelationName("DM_TRANSLATION_OF");

            IDfId objectObjId = new DfId(objectID);
            relObj.setParentId(objectObjId);

            IDfId chronicleObjId = new DfId(chronicleID);
            relObj.setChildId(chronicleObjId);
            // For example, locale "fr" gives the description "fr no fallback". Existing relations
            // are not checked first, so a second call adds a second set.
            relObj.setString("description", localeCode + " no fallback");
            relObj.setString("child_label", "CURRENT");

            relObj.setPermanentLink(true);
            relObj.save();
        }
    }

    public static WcmTranslationInfo.List getTranslationListInfo(IWcmDoc doc) throws DfException {
        IDfSession session = doc.getSession();
        WcmTranslationInfo.List idfList = new WcmTranslationInfo.List();
        IDfQuery query = new DfQuery();
        Vector checkingVector = new Vector();
        String objectName = doc.getObjectName();
        String qryStr;
        IDfCollection collection;
        int curFolderNum;
        int folderCount = doc.getFolderIdCount();
        String defaultLocale = ((IWcmTypedObject) doc).getWcmAppContext().getConfig(session)
                .getDefaultLocaleCode();

        // Only folder links that are channel folders are searched. A document with no channel
        // folder link yields an empty list.
        for (curFolderNum = 0; curFolderNum < folderCount; curFolderNum++) {
            String folderId = doc.getFolderId(curFolderNum).getId();
            boolean channelFolder = WcmUtil.isChannelFolder(((IWcmTypedObject) doc)
                    .getWcmAppContext(), new DfId(folderId));
            if (channelFolder) {
                // Translations are found as dm_document objects in the same folder with the same
                // object_name. Quotes in the name are escaped before being placed into the
                // literal.
                qryStr = "select r_object_id, i_chronicle_id, language_code from"
                        + "\tdm_document where folder (ID ('" + folderId + "'))"
                        + " and object_name='" + WcmUtil.escapeQuotes(objectName, "'") + "'";
                query.setDQL(qryStr);
                collection = query.execute(session, IDfQuery.READ_QUERY);
                try {
                    while (collection.next()) {
                        String objectID = collection.getString("r_object_id");
                        String chronicleID = collection.getString("i_chronicle_id");
                        String localeCode = collection.getString("language_code");

                        // The Vector of chronicle ids keeps a translation linked into several
                        // channel folders from appearing twice.
                        if (!checkingVector.contains(chronicleID)) {
                            checkingVector.addElement(chronicleID);

                            // An empty language_code is replaced by the configured default locale
                            // code.
                            if (localeCode.length() == 0) {
                                localeCode = defaultLocale;
                            }

                            idfList.add(new WcmTranslationInfo(new DfId(objectID), new DfId(
                                    chronicleID), localeCode));
                        }
                    }
                } finally {
                    // Failures while closing are swallowed, so they cannot replace an exception
                    // already thrown by the loop.
                    if (collection != null) {
                        try {
                            collection.close();
                            collection = null;
                        } catch (DfException e2) {
                        }
                    }
                }
            }
        }

        return idfList;
    }

    public static WcmTemplateRelationInfo.List getApplicableTemplateInfo(IWcmDoc doc,
            WcmTemplateRelationInfo.List allTemplateInfo) throws DfException {
        WcmTemplateRelationInfo.List applicableTemplateInfo = new WcmTemplateRelationInfo.List();
        String languageCode = doc.getLocale();

        // An empty document locale falls back to the configured default locale, but only when
        // global content management is on and a default locale object exists.
        if (languageCode.length() == 0) {
            IWcmConfig wcmConfig = ((IWcmTypedObject) doc).getWcmAppContext().getConfig(
                    doc.getSession());
            boolean isGlobalizationOn = wcmConfig.getGlobalContentManagementFlag();
            if (isGlobalizationOn) {
                IWcmLocale wcmlocale = wcmConfig.getDefaultWcmLocaleObject();
                if (wcmlocale != null) {
                    languageCode = wcmlocale.getLocaleCode();
                }
            }
        }

        // With no locale at all, every template applies and the full list is copied unchanged.
        boolean checkForLocale = ((languageCode != null) && languageCode.length() != 0);
        if (!checkForLocale) {
            int count = allTemplateInfo.size();

            for (int ii = 0; ii < count; ii++) {
                applicableTemplateInfo.add(allTemplateInfo.get(ii));
            }

            return applicableTemplateInfo;
        }

        int count = allTemplateInfo.size();
        String foundedFormatsWithLocaleDefined = "";
        int i;

        // The first pass takes the templates for the document's own locale and records each
        // non-empty format, wrapped as "###fmt###".
        for (i = 0; i < count; i++) {
            WcmTemplateRelationInfo info = (WcmTemplateRelationInfo) allTemplateInfo.get(i);
            String code = info.getLocale();

            if (languageCode.equals(code)) {
                applicableTemplateInfo.add(info);
                if (info.getFormat().length() != 0) {
                    // The ### delimiters keep formats from matching as substrings. "###htm###" is
                    // not found inside "###html###".
                    foundedFormatsWithLocaleDefined += "###" + info.getFormat() + "###";
                }
            }
        }

        // The second pass adds locale-less templates. An empty-format entry is always added, and a
        // formatted entry is added only when no template of that format was taken yet. For
        // example, with locale fr, the entries (html,fr), (html,""), (pdf,"") and ("","") give
        // (html,fr), (pdf,"") and ("","").
        for (i = 0; i < count; i++) {
            WcmTemplateRelationInfo info = (WcmTemplateRelationInfo) allTemplateInfo.get(i);
            String code = info.getLocale();

            if (code.length() == 0) {
                if (info.getFormat().length() == 0) {
                    applicableTemplateInfo.add(info);
                } else {
                    if (foundedFormatsWithLocaleDefined.indexOf("###" + info.getFormat() + "###") == -1) {
                        applicableTemplateInfo.add(info);
                        // The format is recorded so that a second locale-less entry with the same
                        // format is skipped.
                        foundedFormatsWithLocaleDefined += "###" + info.getFormat() + "###";
                    }
                }
            }
        }

        return applicableTemplateInfo;
    }

    public static WcmTemplateRelationInfo getApplicableRulesTemplateInfo(IWcmDoc doc,
            WcmTemplateRelationInfo.List allRuleTemplateInfo) throws DfException {
        WcmTemplateRelationInfo infoWithEmptyCode = null;
        String languageCode = doc.getLocale();
        int count = allRuleTemplateInfo.size();

        for (int i = 0; i < count; i++) {
            WcmTemplateRelationInfo info = (WcmTemplateRelationInfo) allRuleTemplateInfo.get(i);
            String code = info.getLocale();
            // An exact locale match returns at once. With an empty document locale, that means the
            // first empty-locale entry. Unlike getApplicableTemplateInfo, no default locale is
            // substituted here.
            if (languageCode.equals(code)) {
                return info;
            }

            if (code.length() == 0) {
                // Keeps the last empty-locale entry as the fallback. The result is null when no
                // entry matches and none has an empty locale.
                infoWithEmptyCode = info;
            }
        }

        return infoWithEmptyCode;
    }

    /**
     * Method hasRelation.
     * 
     * @param session
     * @param objId
     * @param relation
     * @return boolean
     * @throws DfException
     */
    public static boolean hasRelation(IDfSession session, String objId, WcmRelation relation)
            throws DfException {
        // The id must name a sysobject, because of the cast.
        IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(objId));
        return hasRelation(sysObj, relation);
    }

    /**
     * Method hasRelation.
     * 
     * @param obj
     * @param relation
     * @return boolean
     * @throws DfException
     */
    public static boolean hasRelation(IDfSysObject obj, WcmRelation relation) throws DfException {
        IDfQuery qry = new DfQuery();
        IDfSession session = obj.getSession();
        IDfId retId = null;

        String myObjID = obj.getObjectId().getId();
        String qryStr = "select child_id from dm_relation where parent_id = ID('" + myObjID
                + "') and relation_name ='" + relation.toString() + "'";

        qry.setDQL(qryStr);

        IDfCollection col = qry.execute(session, IDfQuery.READ_QUERY);
        try {
            // Every row is read, but only the last row's child_id is kept.
            while (col.next()) {
                retId = col.getId("child_id");
            }
        } finally {
            if (col != null) {
                col.close();
            }
        }
        // True only when that last child is the object's own chronicle id, which is the shape of a
        // self-relation such as DYNAMIC_CONTENT. Relations pointing at other objects give false.
        return ((retId != null) && retId.equals(obj.getChronicleId()));
    }

    public static String getLayoutTemplateFormat(IWcmDoc objId, IDfId templateIdObj)
            throws DfException {
        IDfQuery qry = new DfQuery();
        IDfSession session = objId.getSession();
        String myObjID = objId.getObjectId().toString();

        IDfSysObject templateObj = (IDfSysObject) session.getObject(templateIdObj);
        // Layout relations point at the template's chronicle id, so the lookup uses that id rather
        // than the given object id.
        String layoutChronicalId = templateObj.getChronicleId().toString();

        String qryStr = "select description from dm_relation where parent_id = ID('" + myObjID
                + "') and relation_name ='" + WcmRelation.LAYOUT_TEMPLATE + "'"
                + "\tand child_id = '" + layoutChronicalId + "'";

        qry.setDQL(qryStr);

        String format = "";
        IDfCollection relationCollection = qry.execute(session, IDfQuery.READ_QUERY);
        try {
            // If several relations match, the format of the last row wins. The result is "" when
            // none matches.
            while (relationCollection.next()) {
                String internalDesc = relationCollection.getString("description");
                // Only the format is used. The id passed in just fills the info object.
                WcmTemplateRelationInfo info = decodeTemplateRelation(templateIdObj, internalDesc);
                format = info.getFormat();
            }
        } finally {
            if (relationCollection != null) {
                relationCollection.close();
            }
        }
        return format;
    }

    public static boolean isFallbackOn(IWcmDoc doc) throws DfException {
        IDfSession session = doc.getSession();
        IDfQuery qry = new DfQuery();
        boolean isOn = true;

        String myObjID = doc.getObjectId().getId();
        // Fallback counts as off when the document has a DM_TRANSLATION_OF relation to its own
        // chronicle, the shape turnOffFallback creates. With no such row it stays true.
        String qryStr = "select\tr.r_object_id from dm_document d, dm_relation r"
                + "\twhere r.relation_name='DM_TRANSLATION_OF' and d.r_object_id='" + myObjID
                + "' " + "and r.parent_id=d.r_object_id and r.child_id=d.i_chronicle_id";

        qry.setDQL(qryStr);

        IDfCollection collection = qry.execute(session, IDfQuery.READ_QUERY);
        try {
            if (collection.next()) {
                isOn = false;
            }
        } finally {
            if (collection != null) {
                collection.close();
            }
        }

        return isOn;
    }

    private static String encodeDefaultWorkflowRelation(boolean isMendatory) {
        // For example, false produces "::is_mendatory=false::Default Workflow Template Id".
        return isMendatory ? (IS_MENDATORY + DEFAULT_WORKFLOW_RELATION_DESC)
                : (IS_NOT_MENDATORY + DEFAULT_WORKFLOW_RELATION_DESC);
    }

    private static boolean decodeDefaultWorkflowRelation(String inDesc) {
        // The false token does not contain the true token, so indexOf tells the two apart.
        return (inDesc != null) && inDesc.indexOf(IS_MENDATORY) != -1;
    }

    /**
     * Joins the non-empty parts with "." and gives the locale an LCODE: prefix.
     * ("html","en","main") gives "html.main.LCODE:en", ("html","en","") gives "html.LCODE:en",
     * ("","en","") gives "LCODE:en", and ("html","","") gives "html".
     */
    private static String encodeTemplateRelation(String inFormat, String inLocale, String inDesc) {
        String format;
        if (inFormat == null || inFormat.length() == 0L) {
            format = "";
        } else {
            format = inFormat;
        }

        String desc;
        if (inDesc == null || inDesc.length() == 0L) {
            desc = "";
        } else {
            if (0L == format.length()) {
                desc = inDesc;
            } else {
                desc = "." + inDesc;
            }
        }

        String locale;
        if (inLocale == null || inLocale.length() == 0L) {
            locale = "";
        } else {
            if ((0L == format.length()) && (0L == desc.length())) {
                locale = LOCALE_CODE + inLocale;
            } else {
                locale = "." + LOCALE_CODE + inLocale;
            }
        }

        return format + desc + locale;
    }

    private static WcmTemplateRelationInfo decodeTemplateRelation(IDfId id, String internalDesc) {
        String locale = "";
        String format = "";
        String desc = "";

        // internalDesc must not be null. Everything after the LCODE: prefix is taken as the
        // locale, so "html.main.LCODE:en" yields "en".
        int localeIndex = internalDesc.indexOf(LOCALE_CODE);
        if (localeIndex != -1) {
            locale = internalDesc.substring(localeIndex + LOCALE_CODE_LENGTH);
        }

        // Text up to the first dot is the format. In "html.main.LCODE:en" the dot is at index 4,
        // giving "html".
        int descIndex = internalDesc.indexOf(".");
        if (descIndex != -1) {
            format = internalDesc.substring(0, descIndex);
            if (localeIndex == -1) {
                desc = internalDesc.substring(descIndex + 1);
            } else if (localeIndex > descIndex + 1) {
                // The description lies between the first dot and the dot before LCODE:, which is
                // indices 5 to 9, giving "main". For "html.LCODE:en" the locale starts at index 5,
                // which is not past index 5, so desc stays "".
                desc = internalDesc.substring(descIndex + 1, localeIndex - 1);
            }
        }

        return new WcmTemplateRelationInfo(id, desc, format, locale);
    }

    private static void removeAllFallbackOffRelations(IWcmDoc doc) throws DfException {
        IDfList listOfRelations = getFallbackOffRelationsList(doc);
        int count = listOfRelations.getCount();

        if (count > 0) {
            IDfSession session = doc.getSession();
            // Each listed relation is loaded by id and destroyed. An empty list does nothing.
            for (int i = 0; i < count; i++) {
                String objectId = listOfRelations.getString(i);
                IDfId idObj = new DfId(objectId);
                IDfPersistentObject obj = session.getObject(idObj);
                obj.destroy();
            }
        }
    }

    private static IDfList getFallbackOffRelationsList(IWcmDoc doc) throws DfException {
        IWcmAppContext appContext = ((IWcmTypedObject) doc).getWcmAppContext();
        IDfQuery qry = null;
        IDfCollection collection = null;
        IDfSession session = doc.getSession();
        int i;
        String qryStr;
        String objectID;
        IDfId folderId = null;
        int linkCnt = doc.getFolderIdCount();

        // The first folder link that is a channel folder is chosen. For a template, the first
        // folder link is taken whatever it is, because the template check runs for each link.
        for (i = 0; i < linkCnt; i++) {
            IDfId tempFolder = doc.getFolderId(i);
            if (WcmUtil.isChannelFolder(appContext, tempFolder)) {
                folderId = tempFolder;
                break;
            } else if (WcmUtil.isTemplate(appContext, doc.getObjectId())) {
                folderId = tempFolder;
                break;
            }
        }

        String objectName = doc.getObjectName();
        if (folderId == null) {
            // A document with no channel folder link that is not a template cannot be resolved, so
            // a WcmException naming the object is thrown.
            throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_OBJ_NO_CHNANNEL_FOLDER,
                    objectName, "", "");
        }

        qry = new DfQuery();
        //fallback relations are looked up on documents only
        qryStr = "select\tr.r_object_id from dm_document d, dm_relation r"
                + "\twhere r.relation_name='DM_TRANSLATION_OF'" + "and folder (ID ('" + folderId
                + "')) " + "and d.object_name='" + WcmUtil.escapeQuotes(objectName, "'")
                + "' and r.parent_id=d.r_object_id and r.child_id=d.i_chronicle_id";

        qry.setDQL(qryStr);

        IDfList listOfRelations = new DfList();
        collection = qry.execute(session, IDfQuery.READ_QUERY);

        try {
            while (collection.next()) {
                objectID = collection.getString("r_object_id");
                listOfRelations.appendString(objectID);
            }

            return listOfRelations;
        } finally {
            if (collection != null) {
                collection.close();
            }
        }
    }

    public static WcmTemplateRelationInfo.List getAllTemplatesInfo(IWcmDoc doc,
            WcmRelation relationShip) throws DfException {
        IDfQuery qry = new DfQuery();
        IDfSession session = doc.getSession();
        String myObjID = doc.getObjectId().getId();
        WcmTemplateRelationInfo.List listOfRelations = new WcmTemplateRelationInfo.List();

        // The named query gets the document id and relation name. Each row supplies an r_object_id
        // and an encoded description.
        String qryStr = WcmDQLUtil.getDQL("template-relation", new String[] { myObjID,
                relationShip.toString() });

        qry.setDQL(qryStr);

        IDfCollection templateCollection = qry.execute(session, IDfQuery.READ_QUERY);
        try {
            while (templateCollection.next()) {
                String desc = templateCollection.getString("description");
                String idStr = templateCollection.getString("r_object_id");

                WcmTemplateRelationInfo info = decodeTemplateRelation(new DfId(idStr), desc);
                listOfRelations.add(info);
            }
        } finally {
            if (templateCollection != null) {
                // A failure while closing is ignored, so it cannot hide an exception raised while
                // reading rows.
                try {
                    templateCollection.close();
                } catch (DfException e) {
                }
                templateCollection = null;
            }
        }
        return listOfRelations;
    }

    private static WcmTemplateRelationInfo.List __getAllTemplatesParentsInfo(IWcmDoc childObj,
            WcmRelation relationShip, boolean currentOnly, boolean contentTemplateOnly)
            throws DfException {
        IDfQuery qry = new DfQuery();
        IDfSession session = childObj.getSession();
        //content template relations point to the object id, all others to the chronicle id

        String childObjChronicleId = (relationShip == WcmRelation.DOC_TEMPLATE) ? childObj
                .getObjectId().getId() : childObj.getChronicleId().getId();
        WcmTemplateRelationInfo.List listOfRelations = new WcmTemplateRelationInfo.List();

        // When set, only parents inside the given folder tree and its subfolders are returned.
        String contentTemplateClause = (contentTemplateOnly) ? " and folder('/WebPublisher Configuration/Content Templates',DESCEND)"
                : "";
        String allClause;
        String distinctClause;
        String versionClause;

        // With currentOnly the query runs against dm_document as is. Otherwise (ALL) widens it to
        // all versions, DISTINCT drops repeated rows, and versionClause keeps only versions with
        // one of the four configured labels.
        if (currentOnly) {
            allClause = " ";
            distinctClause = " ";
            versionClause = " ";
        } else {
            allClause = " (ALL) ";
            distinctClause = " DISTINCT ";

            IWcmConfig wcmConfig = ((IWcmTypedObject) childObj).getWcmAppContext().getConfig(
                    childObj.getSession());

            //limit the versions to wip, staging, approved and active

            versionClause = " and any d.r_version_label " + "in ('" + wcmConfig.getWipSymbol()
                    + "','" + wcmConfig.getStagingSymbol() + "','" + wcmConfig.getApprovedSymbol()
                    + "','" + wcmConfig.getActiveSymbol() + "')";
        }

        String qryStr = "select" + distinctClause
                + "d.r_object_id as d_id, r.description as r_desc from dm_document" + allClause
                + "d, dm_relation r " + "where d.r_object_id = r.parent_id and r.child_id = ID('"
                + childObjChronicleId + "') and r.relation_name ='" + relationShip + "'"
                + versionClause + contentTemplateClause;

        qry.setDQL(qryStr);

        IDfCollection templateCollection = qry.execute(session, IDfQuery.READ_QUERY);
        try {
            while (templateCollection.next()) {
                // Each row gives the parent document id and the encoded relation description. It
                // is decoded with the same routine used for the document's own template links.
                String desc = templateCollection.getString("r_desc");
                String idStr = templateCollection.getString("d_id");

                WcmTemplateRelationInfo info = decodeTemplateRelation(new DfId(idStr), desc);
                listOfRelations.add(info);
            }
        } finally {
            if (templateCollection != null) {
                templateCollection.close();
                templateCollection = null;
            }
        }

        return listOfRelations;
    }

    protected static void removeTemplateId(IWcmDoc doc, WcmRelation relationName, String inFormat,
            String inLocale) throws DfException {
        // Null format and null locale become "", so they match relations stored without a format
        // or a locale.
        String locale = inLocale;
        if (locale == null) {
            locale = "";
        }

        String format = inFormat;
        if (format == null) {
            format = "";
        }

        IDfQuery qry = new DfQuery();
        IDfSession session = doc.getSession();
        String myObjID = doc.getObjectId().getId();
        String qryStr = "select r_object_id, description from dm_relation where parent_id = ID('"
                + myObjID + "')" + " and relation_name\t='" + relationName + "'";

        qry.setDQL(qryStr);

        // Every relation of this name on the document is examined, and only the decoded format and
        // locale decide a match.
        IDfCollection relationCollection = qry.execute(session, IDfQuery.DF_QUERY);

        IDfId relation = null;
        try {
            while (relationCollection.next()) {
                relation = relationCollection.getId("r_object_id");

                String desc = relationCollection.getString("description");
                WcmTemplateRelationInfo info = decodeTemplateRelation(relation, desc);

                // The desc part plays no role. removeLayoutTemplateId(doc, "html", "en") destroys
                // both "html.main.LCODE:en" and "html.LCODE:en", but not "html.LCODE:fr".
                if (locale.equals(info.getLocale()) && format.equals(info.getFormat())) {
                    IDfPersistentObject obj = session.getObject(relation);
                    obj.destroy();
                }
            }
        } finally {
            if (relationCollection != null) {
                relationCollection.close();
            }
        }
    }

    /**
     * Length of the LCODE: prefix, which is 6. decodeTemplateRelation skips this many characters
     * to reach the locale code.
     */
    private static final int LOCALE_CODE_LENGTH = new String("LCODE:").length();
    private static final String LOCALE_CODE = "LCODE:";
    private static final String IS_MENDATORY = "::is_mendatory=true::";
    private static final String IS_NOT_MENDATORY = "::is_mendatory=false::";
    private static final String DEFAULT_WORKFLOW_RELATION_DESC = "Default Workflow Template Id";
    /**
     * Batch size for the id list in selectIdsWhichAreDependentlyLinked. Each query carries at most
     * this many ids.
     */
    private static final int MAX_ITEM_FOR_ITIRATION = 50;
}
