package com.seldevia.pcm.portlet.services;

import com.seldevia.admin.DaSession;
import com.seldevia.admin.IDaSession;
import com.seldevia.admin.object.IDfWebCacheConfig;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.services.IWcmFolderCreationService;
import com.seldevia.wcm.services.WcmService;

/**
 * Service class for portal and deployment target creation
 * 
 */

public class PcmFolderCreationService extends WcmService implements IPcmFolderCreationService{

	/**
	 * Create portal Object
	 * @param strName the name of portal to be created
	 * @param strType portal type
	 * @param destinationFolderId IDfId of destination folder
	 * @return id of the newly created portal object
	 * @throws DfException
	 */
	public IDfId createPortal(String strName, String strType, IDfId destinationFolderId, IDfId policyId) throws DfException{
		// A null type defaults to pcm_portal_folder. Any other type must yield an object castable
		// to IPcmPortalFolder.
		if (strType == null){
			strType = "pcm_portal_folder";
		}
		
		IPcmPortalFolder newPortalObj = null;
		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = null;
		IDfId newPortalFolderId = null;

		try{
			session = getDfSession();
			
			newPortalObj = (IPcmPortalFolder)wcmContext.newObject(strType, session);
			newPortalObj.setObjectName(strName);
			newPortalObj.link(destinationFolderId.getId());
			IDfACL pcmACL = PcmUtil.getDefaultACL(session);
			// The default ACL is applied only when one exists. Otherwise the new object keeps the
			// ACL it was created with.
			if (pcmACL != null){
				newPortalObj.setACL(pcmACL);
			}
			if (policyId != null){
				newPortalObj.setPortletPolicyId(policyId);
			}
			// The portal is saved before its content folder is checked, so later failures rely on
			// the cleanup in the catch block.
			newPortalObj.save();
			
			//Locate the web content folder for the portal
			IDfFolder destFolder = (IDfFolder)session.getObject(destinationFolderId);
			String currentPath = destFolder.getFolderPath(0);
			// The content path is derived from the destination folder's first path.
			String newPortalFolderStr = PcmUtil.getPortalContentPath(currentPath);
			IDfPersistentObject contentFolderObj = session.getObjectByPath(newPortalFolderStr);
			if (contentFolderObj == null){
				throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_CONTENT_FOLDER_NOT_FOUND, 
						newPortalFolderStr, null, null);
			}
			
			//Create channel object
			IWcmFolderCreationService wcmChannelService = (IWcmFolderCreationService)wcmContext.getService(IWcmFolderCreationService.class.getName());
			// The channel folder carries the portal's name and sits under the portal's content
			// folder.
			newPortalFolderId = wcmChannelService.createChannelFolder("wcm_channel_fld", strName, contentFolderObj.getObjectId());
			
			return (newPortalObj.getObjectId());
		}catch (DfException dfe){
			// clean up the objects created so far
			try{
				// Only objects that were actually created are destroyed. A cleanup failure is only
				// logged, so the original exception still reaches the caller.
				if (newPortalObj != null){
					newPortalObj.destroy();
				}
				if (newPortalFolderId != null){
					session.getObject(newPortalFolderId).destroy();
				}
			}catch (DfException dfe2){
				// cleanup failure is only logged
				Trace.error("Fail to clean object for portal '" + strName
						+ "' under folder '" + destinationFolderId + "'.", dfe2);
			}
			throw dfe;
		}finally{
			// session stays null when getDfSession itself failed.
			if (session != null){
				releaseDfSession(session);
			}
		}
	}
	
	
	/**
	 * Create deployment target object
	 * @param strName name of deployment target
	 * @param portalId IDfId of portal
	 * @param strPortalServer portal server
	 * @param strPortalServerVersion version of portal server
	 * @param strState publish state of deployment target
	 * @return id of the deployment target object
	 * @throws DfException
	 */
	public IDfId createDeploymentTarget(String strName,
			IDfId portalId,
			String strPortalServer,
			String strPortalServerVersion,
			String strState) throws DfException{
		IDfId targetId = null;
		IDfSession session = null;
		
		try{
			session = getDfSession();
			IPcmDeploymentTarget target = (IPcmDeploymentTarget)getWcmAppContext().newObject("pcm_deployment_target",
				      session);
			target.setObjectName(strName);
			
			//Set up portal ID during target creation
			target.link(portalId.getId());
			
			//Set up portal server attribute
			if (strPortalServer != null)
				target.setPortalServer(strPortalServer);
			
			//Set up portal server version attribute
			if (strPortalServerVersion != null)
				target.setPortalServerVersion(strPortalServerVersion);

			//Set up publishing state
			if (strState != null)
				target.setPublishState(strState);
			
			target.save();
			
			// The ACL is set by object id, so it must follow save.
			WcmUtil.setDefaultACL(getWcmAppContext(), target.getObjectId());
			
			targetId = target.getObjectId();
			
			//Locate the portal's content folder
			IPcmPortalFolder portal = (IPcmPortalFolder)session.getObjectWithInterface(
					portalId, IPcmPortalFolder.class.getName());
			String strFolderPath = portal.getFolderPath(0);
			strFolderPath = PcmUtil.getPortalContentPath(strFolderPath);
			IDfPersistentObject portalContentFolder = session.getObjectByPath(strFolderPath);
			IDfId portalContentFolderId = portalContentFolder.getObjectId();
			
			// Create Deploy web cache config object
			IDaSession daSession = DaSession.getDaSession(session);
			IDfWebCacheConfig webCacheConfig = (IDfWebCacheConfig) daSession.newObject("dm_webc_config");
			// Two web cache configs are made per target. For portal "Sales" and target "Prod" they
			// are named "Sales-Prod (Deploy)", sourcing from the target itself, and "Sales-Prod
			// (Content)", sourcing from the portal's content folder.
			webCacheConfig.setObjectName(portal.getObjectName() + '-' + strName + " (Deploy)");
			webCacheConfig.setSourceFolderID(targetId);
			webCacheConfig.save();
			// The relations let each config be found from the target.
			target.addChildRelative(PcmRelation.TARGET_DEPLOY_WEBCACHE.toString(), webCacheConfig.getObjectId(), null, true, null);
			
			// Create Content web cache config object
			webCacheConfig = (IDfWebCacheConfig) daSession.newObject("dm_webc_config");
			webCacheConfig.setObjectName(portal.getObjectName() + '-' + strName + " (Content)");
			webCacheConfig.setSourceFolderID(portalContentFolderId);
			IDfList versionList = new DfList();
			// The content config uses only the target's publish state as its version label.
			versionList.appendString(strState);
			webCacheConfig.setConfigVersionLabels(versionList);
			webCacheConfig.save();
			target.addChildRelative(PcmRelation.TARGET_CONTENT_WEBCACHE.toString(), webCacheConfig.getObjectId(), null, true, null);
		} finally {
			if (session != null){			
				releaseDfSession(session);
			}
		}

		return targetId;
	}	
}
