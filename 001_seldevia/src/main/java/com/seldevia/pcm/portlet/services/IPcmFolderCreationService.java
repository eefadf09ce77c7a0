package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a server api for PCM Portal object creation.
 */
public interface IPcmFolderCreationService extends IDfService
{
    /**
     * Creates a deployment target.
     * @param name An portal server related name.
     * @param parent The parent folder. This is supposed to be a portal folder.
     * @param portalServer The portal server id as configured via the admin session.
     * @param portalServerVersion The version of the portal server as configured via the admin session.
     * @param contentRootDir The root directory on the portal server which will serve as the virtual "root" for the published content. Not  
     * used for deployment, but for the links on published web pages. 
     * @return The id of the newly created deployment target.
	 * @throws DfException
     */
    public IDfId createDeploymentTarget(String name, IDfId parent, String portalServer, String portalServerVersion,
                                        String contentRootDir) throws DfException;

    /**
     * Create a new portal object.
     * @param portalName The physical name for the portal.
     * @param portalTitle The logical name for the portal.
     * @param parent The folder id of the cabinet. Only cabinets of the type vdm_folder_cpl can be parents of portal objects.
     * @param docbase The id of the docbase where the portal object will be stored.
     * @return The id of the newly created portal object.
	 * @throws DfException
     */
    public IDfId createPortal(String portalName, String portalTitle, IDfId parent, IDfId docbase) throws DfException;
}
