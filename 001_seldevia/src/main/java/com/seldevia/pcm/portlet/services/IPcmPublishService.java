package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a server api for PCM content publication.
 */
public interface IPcmPublishService extends IDfService
{
    /**
     * This asynchronously executable method triggers the publish of a deployment target.
     * @param deploymentTargetId The id of the deployment target to be published.
     * @param deploy If true, portlets & assets will be included in the publication run.
     * @param batch If true, the service call will run asynchronously in a dispatcher job.
	 * @throws DfException
     */
    public void publishTarget(IDfId deploymentTargetId, boolean deploy, boolean batch) throws DfException;

    /**
     * This asynchronously executable method publishes the content (text and images) of a deployment target.
     * @param deploymentTargetId The id of the deployment target.
     * @param deploy If true, portlets & assets will be deployed if necessary, i.e. if any portlets have been updated.
     * @param batch If true, the service call will run asynchronously in a dispatcher job.
	 * @throws DfException
     */
    public void publishTargetContent(IDfId deploymentTargetId, boolean deploy, boolean batch) throws DfException;

    /**
     * This asynchronously executable method triggers the publish of a portal.
     * @param portalId The id of the portal to be published.
     * @param deploy If true, portlets & assets will be included in the publication run.
     * @param batch If true, the service call will run asynchronously in a dispatcher job.
	 * @throws DfException
     */
    public void publishPortal(IDfId portalId, boolean deploy, boolean batch) throws DfException;
}
