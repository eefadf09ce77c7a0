package com.seldevia.pcm.portlet.env;

import com.seldevia.fc.common.DfException;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;

/**
 * Handlers may keep per-deployment state between the three calls, as BeaDeploymentHandler does.
 * Callers must keep the order synchronizePortal, then synchronizePortlet for each portlet, then
 * postSynchornize, and must not interleave two deployments on one instance.
 */
public interface IDeploymentHandler {
	/**
	 * The portlet structure is deployed to a portal server(entry point).
	 * <p>
	 * Portlet deployment consists of following steps:
	 * 
	 * <pre>
	 *  1. synchronizePortal(portal, deploymentTarget); 
	 *     
	 *  2. synchronize portlet structure along the hierarchy tree of deployment target 
	 *     by sequentially calling synchronizePortlet()
	 *     
	 *  3. postSynchornize(deploymentTarget); 
	 * </pre>
	 * 
	 * @param portal
	 *            the portal entry point
	 * @param deploymentTarget
	 *            the deployment target to which the portlet structure is
	 *            deployed
	 * @throws DfException
	 */
	void synchronizePortal(IPcmPortalFolder portal,
			IPcmDeploymentTarget deploymentTarget) throws DfException;

	/**
	 * The portlet structure is deployed to a portal server(intermediate step).
	 * 
	 * @param portlet
	 *            the to be synchronized portlet
	 * @param deploymentTarget
	 *            the deployment target to which the portlet structure is
	 *            deployed
	 * @param sr
	 *            the source from which the portlet content is read
	 * @throws DfException
	 */
	void synchronizePortlet(IPcmPortlet portlet,
			IPcmDeploymentTarget deploymentTarget, BufferedStreamResult sr)
			throws DfException;

	/**
	 * The portlet structure is deployed to a portal server(exit point)
	 * 
	 * @param deploymentTarget
	 *            the deployment target to which the portlet structure is
	 *            deployed
	 * @throws DfException
	 */
	void postSynchornize(IPcmDeploymentTarget deploymentTarget)
			throws DfException;
}
