package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.wcm.WcmUtil;

/**
 * Included as a sample implementation of simple Pcm Handler. Generally, this
 * class can be extended to provide your own behavior for Pcm objects.
 */

public class PcmDeploymentTargetHandler extends PcmHandler {

    /**
     * Validates deletion of a Pcm_Deployment_Target portlet. Specifically, 
     * ensure that the current user is a super user. Otherwise, 
     * an PcmException is thrown
     * 
     * @param objId	The object whose delete is currently being validated
     * @param folderPath	The path to current folder
     * @throws DfException
     * @see com.seldevia.pcm.portlet.handler.PcmHandler#validateDelete(IDfId,
     *      String)
     */
    public void validateDelete(IDfId objId, String folderPath)
            throws DfException {
        // Replaces the base delete-permit check instead of adding to it. super.validateDelete is
        // never called, so a super user passes whatever the object's own permit is.
        if (!WcmUtil.isSuperUser(getPcmHandlerAppContext())) {
            // The object is loaded only to put its name in the error message.
            IDfSysObject sysObj = (IDfSysObject) m_session.getObject(objId);
            throw new PcmException(getPcmHandlerAppContext().getLocale(),
                    IPcmException.PCM_DELETE_TARGET_FAIL_NOT_SUPER_USER, sysObj.getObjectName(), null,
                    null);
        }
    }
    
	/**
	 * Destroys the deployment target
	 * @param objId The object being deleted
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */ 
	public void deleteObject(IDfId objId, String folderPath) throws DfException
	{
		// A null result skips destroy(), so a target that does not resolve is a no-op. Unlike the
		// base class, nothing under the portal content path is removed here.
		IPcmDeploymentTarget target = (IPcmDeploymentTarget)getPcmHandlerAppContext().getObject(objId,IPcmDeploymentTarget.class.getName(),m_session);
		if(target != null) {
			target.destroy();
		}
	}         
}
