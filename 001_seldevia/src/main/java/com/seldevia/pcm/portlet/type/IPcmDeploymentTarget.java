package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmTypedObject;

/**
 * Interface describing a pcm_deployment_target folder.
 */
public interface IPcmDeploymentTarget extends IDfFolder, IWcmTypedObject
{
    /**
     * Returns <code>true</code> if the <code>pcm_out_of_sync</code> attribute is set.
     */
    boolean isOutOfSync() throws DfException;

    /**
     * Sets the <code>pcm_out_of_sync</code> attribute.
     */
    void setOutOfSync(boolean value) throws DfException;

    /**
     * Returns the <code>pcm_portal_server</code> attribute.
     */
    String getPortalServer() throws DfException;

    /**
     * Sets the <code>pcm_portal_server</code> attribute.
     */
    void setPortalServer(String value) throws DfException;

    /**
     * Returns the <code>pcm_portal_server_version</code> attribute.
     */
    String getPortalServerVersion() throws DfException;

    /**
     * Sets the <code>pcm_portal_server_version</code> attribute.
     */
    void setPortalServerVersion(String value) throws DfException;

    /**
     * Returns the <code>pcm_publish_state</code> attribute.
     */
    String getPublishState() throws DfException;

    /**
     * Sets the <code>pcm_publish_state</code> attribute.
     */
    void setPublishState(String value) throws DfException;

    /**
     * Returns a child cabinet list separated by "|"s.
     */
    String getFolderPath() throws DfException;

    /**
     * Returns the id of web cache config that corresponds to portlet deployment.
     */
    IDfId getPortletDeploymentWebCacheConfigId() throws DfException;

    /**
     * Returns the id of web cache config that corresponds to content deployment.
     */
    IDfId getContentWebCacheConfigId() throws DfException;

    /**
     * Returns the <code>pcm_content_url</code> attribute.
     */
    String getContentURL() throws DfException;

    /**
     * Sets the <code>pcm_content_url</code> attribute.
     */
    void setContentURL(String value) throws DfException;

    /**
     * Returns the <code>pcm_content_root_dir</code> attribute.
     */
    String getContentRootDir() throws DfException;

    /**
     * Sets the <code>pcm_content_root_dir</code> attribute.
     */
    void setContentRootDir(String value) throws DfException;

    /**
     * Empties the deployment target.
     *
     * @throws DfException If there was an error whilst emptying the target.
     */
    void empty() throws DfException;

    /**
     * Synchronizes the deployment target.
     *
     * @throws DfException If there was an error whilst synchronizing the target.
     */
    void synchronize(IDfId folderId, boolean async) throws DfException;
}
