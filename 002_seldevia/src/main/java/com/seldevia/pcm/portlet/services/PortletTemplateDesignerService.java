/*
 * Creates portlet templates in the repository and links them to a parent template. A template is a
 * folder of type pcm_template_folder that holds an XML object copied from a shared template.xml,
 * and it may have a parent through a pcm_template_parent relation. createTemplate builds the
 * folder and the copy, then calls setTemplateInheritance, which walks the existing parent chain to
 * refuse a loop or a second parent before it records the relation. createSupportingFilesFolder
 * adds a further folder of a chosen type under a template folder. Each method takes its own
 * session from the service base class and releases it in a finally block.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.services.WcmService;
import com.seldevia.wcm.services.WcmServiceException;
import com.seldevia.wcm.services.IWcmServiceException;

import java.util.HashSet;
import java.util.Set;

public class PortletTemplateDesignerService extends WcmService implements IPortletTemplateDesignerService
{

    public IDfId createTemplate(String templateName, String templateType, IDfId destinationFolderId, IDfId parentTemplateId) throws DfException
    {
        IDfSession session = null;
        IDfId newTemplateId = null;
        try
        {
            // The name and destination are required, and at least one of type or parent must be
            // given, because a missing type is later taken from the parent; otherwise
            // WCM_INVALID_ARGUMENT is thrown below.
            if (templateName != null && templateName.length() != 0 && destinationFolderId != null && (templateType != null || parentTemplateId != null))
            {
                IWcmAppContext wcmContext;
                wcmContext = getWcmAppContext();
                session = getDfSession();

                // Rejects the call when the destination already holds a folder with this exact
                // name. The name is quote-escaped before it goes into the DQL. Only folders are
                // matched, so a plain document with the same name does not block creation.
                IDfSysObject exisitingTemplate = (IDfSysObject) session.getObjectByQualification("dm_folder where " + "folder(ID('" + destinationFolderId.getId() + "')) and " + "object_name='" + DfUtil.escapeQuotedString(templateName) + "'");
                if (exisitingTemplate != null)
                    throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_ALREADY_EXIST, templateName, null, null);
                // When no default ACL is found, the new folder keeps whatever ACL the repository
                // assigns on save.
                IDfACL defaultACL = PcmUtil.getDefaultACL(session);

                IDfFolder templateFolder;
                try
                {
                    templateFolder = (IDfFolder) session.newObject("pcm_template_folder");
                    templateFolder.setObjectName(templateName);
                    if (defaultACL != null)
                        templateFolder.setACL(defaultACL);
                    // Linking before save places the folder in the destination in the same save;
                    // any DfException in this block is reported as CREATE_TEMPLATE_FOLDER_FAILED.
                    templateFolder.link(destinationFolderId.getId());
                    templateFolder.save();
                }
                catch (DfException d)
                {
                    throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_FOLDER_FAILED, d.toString(), null, null);
                }
                // The XML object takes the folder name plus the extension, for example a folder
                // 'news' holds 'news.xml'.
                templateName += ".xml";
                try
                {
                    String templateObjPath = "/Portal Manager/Configurations/Commons/template.xml";
                    // The new XML object is a copy of the shared template at this fixed path,
                    // placed in the new folder. If the copy fails, the folder created above stays
                    // in place and the error is reported as CREATE_TEMPLATE_COPY_FAILED.
                    newTemplateId = PcmUtil.performCopyOperation(wcmContext, templateName, templateObjPath, templateFolder.getObjectId(), null, null, session);
                }
                catch (DfException e)
                {
                    throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_COPY_FAILED, e.toString(), null, null);
                }
                // A null id from the copy skips the type and inheritance steps, and the method
                // returns null.
                if (newTemplateId != null)
                {
                    IPcmPortletTemplate newTemplate = (IPcmPortletTemplate) wcmContext.getObject(newTemplateId, com.seldevia.pcm.portlet.type.IPcmPortletTemplate.class.getName(), session);
                    if (parentTemplateId != null)
                    {
                        // Inheritance is set before the class is saved, so a loop or an existing
                        // parent aborts with an exception and the copied template is left without
                        // a class.
                        setTemplateInheritance(parentTemplateId, newTemplateId);

                        // A missing or empty type is inherited: the new template gets the parent's
                        // template class.
                        if (templateType == null || templateType.equals(""))
                        {
                            IPcmPortletTemplate parentTemplate = (IPcmPortletTemplate) wcmContext.getObject(parentTemplateId, com.seldevia.pcm.portlet.type.IPcmPortletTemplate.class.getName(), session);
                            templateType = parentTemplate.getTemplateClass();

                        }
                    }
                    // With no parent and an empty-string type, the empty string is stored as the
                    // class.
                    newTemplate.setTemplateClass(templateType);
                    newTemplate.save();
                }
            }
            else
            {
                throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
            }
        }
        finally
        {
            releaseDfSession(session);
        }
        return newTemplateId;
    }

    /**
     * Records parentTemplate as the only parent of childTemplate after three checks: the chain
     * above the parent must not reach the child, the two ids must differ, and the child's first
     * version must not already have a parent.
     */
    public void setTemplateInheritance(IDfId parentTemplate, IDfId childTemplate) throws DfException
    {
        IDfSession session = null;
        IDfCollection coll = null;
        try
        {
            if (parentTemplate != null && childTemplate != null)
            {
                IWcmAppContext wcmContext = getWcmAppContext();
                session = getDfSession();
                IPcmPortletTemplate childTemplateObj = (IPcmPortletTemplate) wcmContext.getObject(childTemplate, com.seldevia.pcm.portlet.type.IPcmPortletTemplate.class.getName(), session);
                IPcmPortletTemplate parentTemplateObj = (IPcmPortletTemplate) wcmContext.getObject(parentTemplate, com.seldevia.pcm.portlet.type.IPcmPortletTemplate.class.getName(), session);
                // These object ids serve the loop check and the same-object check as plain
                // strings, while the chain itself is walked by chronicle id.
                String parentTemplateId = parentTemplate.getId();
                String childTemplateId = childTemplate.getId();
                String parentChronId = parentTemplateObj.getChronicleId().getId();
                // Each query finds the relation whose child is the given chronicle id and returns
                // that parent's object id and chronicle id, so one query climbs one level; the
                // (all) clause lets the join reach non-current versions.
                String dqlPrefix = "select r.parent_id, s.i_chronicle_id from dm_relation r, dm_sysobject (all) s where r.relation_name='" + "pcm_template_parent" + "'" + " and s.r_object_id=r.parent_id and r.child_id='";
                String dqlStr = dqlPrefix + parentChronId + "'";
                IDfQuery qry = new DfQuery();
                qry.setDQL(dqlStr);
                coll = qry.execute(session, IDfQuery.DF_READ_QUERY);
                // Holds the chronicle ids already seen; meeting one again ends the walk, so a loop
                // already present among the ancestors cannot make it run forever.
                Set<String> visitedChronIds = new HashSet<String>();
                visitedChronIds.add(parentChronId);
                // Only the first row of each result is used before the collection is replaced by
                // the next level's query, and the walk ends when a level has no parent row.
                // Example: parent P has grandparent G and G has none; P's query returns G, G's
                // query returns nothing, and the loop exits.
                while (coll.next())
                {
                    // If the child is already an ancestor of the parent, adding this link would
                    // close a cycle.
                    if (coll.getString("parent_id").equals(childTemplateId))
                        throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_LOOP_EXIST, childTemplateObj.getObjectName(), parentTemplateObj.getObjectName(), null);
                    String ancestorChronId = coll.getString("i_chronicle_id");
                    if (!visitedChronIds.add(ancestorChronId))
                        break;
                    // The previous collection is closed before the next query, so only one stays
                    // open at a time.
                    coll.close();
                    coll = null;
                    qry.setDQL(dqlPrefix + ancestorChronId + "'");
                    coll = qry.execute(session, IDfQuery.DF_READ_QUERY);
                }

                coll.close();
                coll = null;
                if (parentTemplateId.equals(childTemplateId))
                    throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_PARENT_CHILD_SAME);
                // The existing-parent check is made on the child's chronicle object, its first
                // version. A parent already set there gives PCM_INHERITANCE_EXIST when it is this
                // same parent and PCM_INHERITANCE_ANOTHER_EXIST otherwise.
                IDfId childChronId = childTemplateObj.getChronicleId();
                IPcmPortletTemplate childChronTemplateObj = (IPcmPortletTemplate) wcmContext.getObject(childChronId, com.seldevia.pcm.portlet.type.IPcmPortletTemplate.class.getName(), session);
                IDfId anotherParentId = PcmRelationUtil.getTemplateParentId(childChronTemplateObj);
                if (anotherParentId != null)
                {
                    String anotherParentStrId = anotherParentId.getId();
                    if (anotherParentStrId.equals(parentTemplateId))
                        throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_EXIST, childTemplateObj.getObjectName(), parentTemplateObj.getObjectName(), null);
                    else
                        throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_ANOTHER_EXIST, childTemplateObj.getObjectName(), parentTemplateObj.getObjectName(), null);
                }
                PcmRelationUtil.setTemplateParentRelation(parentTemplateObj, childTemplateObj);
            }
            else
            {
                throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
            }
        }
        finally
        {
            // Covers exits through the exceptions thrown inside the walk, when a collection is
            // still open.
            if (coll != null)
                coll.close();
            releaseDfSession(session);
        }
    }

    /**
     * Creates a folder of type typeName named folderName, linked under templateFolder and given
     * the default ACL when one exists, and returns its id. A blank name or type gives
     * WCM_INVALID_ARGUMENT, and a repository error during creation gives
     * CREATE_TEMPLATE_SUPPORTINGFOLDER_FAILED.
     */
    public IDfId createSupportingFilesFolder(String folderName, String typeName, IDfId templateFolder) throws DfException
    {
        IDfSession session = null;
        IDfId supportingFilesFolderId = null;
        try
        {
            if (folderName == null || folderName.length() == 0 || typeName == null || typeName.length() == 0)
            {
                throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
            }
            session = getDfSession();
            IDfACL defaultACL = PcmUtil.getDefaultACL(session);
            try
            {
                // typeName must name a folder type, or this cast fails.
                IDfFolder supportingFilesFolder = (IDfFolder) session.newObject(typeName);
                supportingFilesFolder.setObjectName(folderName);
                if (defaultACL != null)
                    supportingFilesFolder.setACL(defaultACL);
                supportingFilesFolder.link(templateFolder.getId());
                supportingFilesFolder.save();
                supportingFilesFolderId = supportingFilesFolder.getObjectId();
            }
            catch (DfException d)
            {
                throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_SUPPORTINGFOLDER_FAILED, d.toString(), null, null);
            }
        }
        finally
        {
            releaseDfSession(session);
        }
        return supportingFilesFolderId;
    }

}
