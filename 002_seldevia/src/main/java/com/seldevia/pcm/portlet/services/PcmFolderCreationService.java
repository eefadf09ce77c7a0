/*
 * Creates deployment targets and portals in the repository. createDeploymentTarget files a new
 * pcm_deployment_target under a portal, then creates two dm_webc_config objects and relates both
 * to the target: one sources the target itself, the other sources the portal's content folder
 * filtered by the state label. createPortal creates the portal folder and then a wcm_channel_fld
 * channel under the portal content folder, destroying what it made if a DfException occurs. Both
 * methods get a session and release it in finally.
 */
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
 * Service support for creating pcm folders
 */
public class PcmFolderCreationService extends WcmService
            implements IPcmFolderCreationService
{
    @Override
	public IDfId createDeploymentTarget(String strName, IDfId portalId ,  String strPortalServer, String strPortalServerVersion, String strState) throws DfException
    {
        IDfId targetId = null;
        IDfSession session = null;
        try
        {
            // The session is released in finally even when a step fails, so every object below is
            // created within this one session.
            session = this.getDfSession();

            // create the new pcm_deployment_target object.
            IPcmDeploymentTarget target = (IPcmDeploymentTarget)
                                            this.getWcmAppContext().newObject(
                                                    "pcm_deployment_target",
                                                        session);

            target.setObjectName(strName);
            // portalId must be non-null. Linking files the target inside the portal folder.
            target.link(portalId.getId());

            // Null optional values leave those attributes unset, with one exception: strState is
            // still placed in the content config's label list below.
            if (strPortalServer != null)
                target.setPortalServer(strPortalServer);
            if (strPortalServerVersion != null)
                target.setPortalServerVersion(strPortalServerVersion);
            if (strState != null)
                target.setPublishState(strState);

            // The target is saved before the ACL is set and before its id becomes the deploy
            // config's source folder.
            target.save();

            WcmUtil.setDefaultACL(this.getWcmAppContext(), target.getObjectId());
            targetId = target.getObjectId();

            // create both web cache configs (content and deploy)
            // create the deploy webc config
            IPcmPortalFolder portal = (IPcmPortalFolder)
                                    session.getObjectWithInterface(portalId,
                                            IPcmPortalFolder.class.getName());

            String strFolderPath = portal.getFolderPath(0);
            // The content folder path is derived from the portal's first folder path by PcmUtil
            // and must exist, because its id is read without a null check.
            strFolderPath = PcmUtil.getPortalContentPath(strFolderPath);
            IDfPersistentObject portalContentFolder =
                                session.getObjectByPath(strFolderPath);
            IDfId portalContentFolderId = portalContentFolder.getObjectId();

            // The web cache configs are created through the admin session wrapped around the same
            // repository session.
            IDaSession daSession = DaSession.getDaSession(session);
            IDfWebCacheConfig webCacheConfig = (IDfWebCacheConfig) daSession.newObject(
                                            "dm_webc_config");
            // For portal "Main" and target "Prod" this yields "Main-Prod (Deploy)", and the second
            // config yields "Main-Prod (Content)".
            webCacheConfig.setObjectName(portal.getObjectName() + '-' + strName + " (Deploy)");
            webCacheConfig.setSourceFolderID(targetId);
            webCacheConfig.save();
            target.addChildRelative(
                    PcmRelation.TARGET_DEPLOY_WEBCACHE.toString(),
                    webCacheConfig.getObjectId(),
                    null, true, null);

            // create the content webc config
            webCacheConfig = (IDfWebCacheConfig) daSession.newObject(
                                            "dm_webc_config");
            webCacheConfig.setObjectName(portal.getObjectName() + '-' + strName + " (Content)");
            webCacheConfig.setSourceFolderID(portalContentFolderId);
            // The content config publishes only versions carrying the single label strState.
            IDfList versionList = new DfList();
            versionList.appendString(strState);
            webCacheConfig.setConfigVersionLabels(versionList);
            webCacheConfig.save();

            // The two relation names are how the deploy config and the content config are told
            // apart later, since both are children of the same target.
            target.addChildRelative(
                    PcmRelation.TARGET_CONTENT_WEBCACHE.toString(),
                    webCacheConfig.getObjectId(),
                    null, true, null);
        }
        finally
        {
            this.releaseDfSession(session);
        }

        return targetId;
    }

    @Override
	public IDfId createPortal(String strName, String strType, IDfId destinationFolderId, IDfId policyId)
            throws DfException
    {
        if(strType == null)
        {
            // A null type falls back to the base portal folder type. Any other value is passed to
            // newObject and cast to IPcmPortalFolder.
            strType = "pcm_portal_folder";
        }

        IWcmAppContext wcmContext = this.getWcmAppContext();
        IDfSession session = null;
        IPcmPortalFolder newPortalObj = null;
        IDfId newPortalFolderId = null;

        try
        {
            session = this.getDfSession();

            //create the new portal object.
            newPortalObj = (IPcmPortalFolder)wcmContext.newObject(strType , session);

            newPortalObj.setObjectName(strName);

            newPortalObj.link(destinationFolderId.getId());
            IDfACL pcmACL = PcmUtil.getDefaultACL(session);

            // The default ACL is applied only when PcmUtil finds one. Otherwise the new object
            // keeps whatever ACL it was given at creation.
            if (pcmACL != null)
                newPortalObj.setACL(pcmACL);

            if (policyId != null)
                newPortalObj.setPortletPolicyId(policyId);

                // save portal folder object.
            newPortalObj.save();

            //create the new content folder for portal if portal is created
            // successfully
            IDfFolder destFolder = (IDfFolder)session.getObject(destinationFolderId);

            // The content path is derived from the destination folder's first path, not from the
            // new portal's own path.
            String currentPath = destFolder.getFolderPath(0);
            String newPortalFolderStr = PcmUtil.getPortalContentPath(currentPath);
            IDfPersistentObject contentFolderObj = session
                                                        .getObjectByPath(newPortalFolderStr);

            // A missing content folder aborts after the portal folder was already saved.
            if(contentFolderObj == null)
            {
                throw new PcmException(wcmContext.getLocale(),
                        IPcmException.PCM_CONTENT_FOLDER_NOT_FOUND, newPortalFolderStr,
                        null, null);
            }

            com.seldevia.wcm.services.IWcmFolderCreationService wcmChannelService = (com.seldevia.wcm.services.IWcmFolderCreationService)
                                                                    wcmContext.getService(com.seldevia.wcm.services.IWcmFolderCreationService.class.getName());
            // The channel takes the portal's name, so the portal folder and its content channel
            // share one name.
            newPortalFolderId= wcmChannelService.createChannelFolder("wcm_channel_fld",
                    strName, contentFolderObj.getObjectId());

            // return the newly created portal ID
            return newPortalObj.getObjectId();
        }
        catch (DfException dfe)
        {
            // clean up the objects created so far
            try {
                // Cleanup runs only for DfException. It destroys whichever of the two objects
                // exists, and a non-null id means the channel was created.
                if(newPortalObj!=null){
                	newPortalObj.destroy();
                }
                if(newPortalFolderId!=null)
                {
                        IDfPersistentObject obj = session.getObject(newPortalFolderId);
                        obj.destroy();
                    }
                }catch(DfException dfe2){
                    // cleanup failure is only logged
                    Trace.error("Fail to clean object for portal '" + strName
                            + "' under folder '" + destinationFolderId + "'.",
                            dfe2);
                }
            // The original exception is rethrown after cleanup, and a cleanup failure is only
            // traced, so the caller sees the first error.
            throw dfe;
        }
        finally
        {
            this.releaseDfSession(session);
        }
    }


}
