package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a server api for PCM PortletDesigner.
 */
public interface IPortletDesignerService extends IDfService
{
    /**
     * Deletes the specified object from the docbase.
	 * @param id An object id.
	 * @param sVersion If an id of a portlet descriptor is specified, then this parameter is used
	 * to mark which version is to be deleted. If "ALL" is specified or the parameter left unspecified,
	 * then all versions and all linked translations are deleted. If a version is specified, then
	 * only the translation associated with the specified version is deleted unless it is the only
	 * associated translation.
	 * @throws DfException
     */
    public void deleteObject(IDfId id, String sVersion) throws DfException;
   
    /**
     * Creates a new portlet.
	 * @param name The physical name of the portlet.
	 * @param title The logical name of the portlet.
	 * @param description The description of the portlet.
	 * @param parent The parent folder where the portlet will be stored.
	 * @param templateId An optional template id.
	 * If <code>null</code>, the default template associated with the portal/policy will be used.
	 * @param descriptorTemplateId The optional id of a portlet descriptor template to start with.
	 * If null the system's default template is used.
     * @param locale An optional locale id to create a portlet in (default: the docbase locale).
     * @return The id of the newly created portlet.
	 * @throws DfException
     */
    public IDfId createPortlet(String name, String title, String description, IDfId parent, IDfId templateId,
    		IDfId descriptorTemplateId, String locale) throws DfException;

    /**
     * Copies an existing portlet.
	 * @param source An id of a portlet descriptor to copy the portlet from.
	 * @param targetPortalVdm The target folder id.
	 * @return The id of the copied portlet.
	 * @throws DfException
     */
    public IDfId copyPortlet(IDfId source, IDfId targetPortalVdm) throws DfException;

    /**
     * Moves portlets between different portals. Creates a reference in the target portal and the target portal marked as out-of-sync.
	 * @param sourceId The RXP file to copy the Portlet from.
	 * @param portalFolderId The id of the portal folder to move the portlet from.
	 * @param targetId The folder where the portlet should be saved.
	 * @throws DfException
     */
    public void movePortlet(IDfId sourceId, IDfId portalFolderId, IDfId targetId) throws DfException;

    /**
     * Links an existing portlet to another portal.
     * @param portletId The portlet's id.
     * @param targetId The id of the folder that the portlet should be linked in.
	 * @throws DfException
     */
    public void linkPortlet(IDfId portletId, IDfId targetId) throws DfException;

    /**
     * This remote-executable method directly invokes the "prePublish" method of the type specified by 'java_method_id'.
     * The latter is one of the 'java_method_id' operates ("preCheckin", "prePublish", "preDelete") those must be
     * implemented by the particular type in order to be able to perform user's logic.
     * @param sysObjectId The object id to call the predefined operates on.
     * @param runMode A string indicating the way the method was launched.
     * @param force If true, the object is marked as out-of-sync.
     * @throws DfException
     */
    public void prePublishContent(IDfId sysObjectId, String runMode, boolean force) throws DfException;
}
