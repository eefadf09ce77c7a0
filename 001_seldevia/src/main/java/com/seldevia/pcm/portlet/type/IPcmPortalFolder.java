package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

/**
 * Interface describing a pcm_portal_folder folder.
 */
public interface IPcmPortalFolder extends IPcmFolder
{
    /**
     * Gets the <code>pcm_portlet_policy_id</code>.
     */
    IDfId getPortletPolicyId() throws DfException;

    /**
     * Sets the <code>pcm_portlet_policy_id</code> attribute.
     */
    void setPortletPolicyId(IDfId policyId) throws DfException;

    /**
     * Returns <code>pcm_portal_state</code> attributes stored in the object.
     */
    String[] getPublishStates() throws DfException;

    /**
     * Returns the name (<code>object_name</code>) of the web cabinet the portal points to.
     */
    String getLinkedWebCabinetName() throws DfException;

    /**
     * Gets the set of portlet ids which belong to the portal.
     * Note: the list also includes those portlets which are shared with the portal.
     * @param criteria Additional criteria for <code>select id from dm_sysobject where
     * FOLDER(ID(xxx), ID(yt_portlet_folder_id))AND cabinet_name_treated(
     * 'yt_portlet_folder_name','<criteria>')</code>.
     * @return A collection id list of portlets that comprise the portal.
     */
    IDfList getPortlets(String criteria) throws DfException;
    
    /**
     * Returns list of portal's deployment targets.
     * @throws DfException If there was an error retrieving a list of targets.
     */
    IDfList getTargets() throws DfException;

    /**
     * Synchronizes the deployment targets of the portal.
     * @throws DfException If there was an error synchronizing deployment targets for a portal.
     */
    void synchronize(boolean async) throws DfException;
}
