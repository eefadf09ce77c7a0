package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a server api for PCM portlet template designer.
 */
public interface IPortletTemplateDesignerService extends IDfService
{
    /**
     * Creates a portlet template object.
	 * @param name The physical name of the portlet template.
	 * @param title The logical name of the portlet template.
	 * @param rootFolder The parent folder of the template.
	 * @param parentObjectId If specified establishes an inheritance between the objects.
	 * @return The id of the newly created template.
     */
    public IDfId createTemplate(String name, String title, IDfId rootFolder, IDfId parentObjectId) throws DfException;
   
    /**
     * Sets template inheritance.
	 * @param childObjectId An target object id to establish inheritance on.
	 * @param parentObjectId An source object id to establish inheritance from.
     */
    public void setTemplateInheritance(IDfId childObjectId, IDfId parentObjectId) throws DfException;

    /**
     * Creates the supporting files folder for a given web cabinet object.
	 * @param webCabinetId
	 * @param title, possible values are "nodefinition" or <portal name>. If not specified "nodefinition"
	 * is used.
	 * @param parentObjectId
	 * @return "Supporting files" folder id.
     */
    public IDfId createSupportingFilesFolder(String webCabinetId, String title, IDfId parentObjectId) throws DfException;
}
