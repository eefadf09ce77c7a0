/*
 * Creates channels, channel folders and category folders, and applies ACL and
 * controlling-application settings afterwards. Each public method takes a session from
 * getDfSession and releases it in a finally block. Channel creation rejects a name already used by
 * a wcm_channel and resolves the ACL domain by name through getACLDomain, using the configured
 * default ACL when no name is given. Folder creation checks that the name is unique under the
 * parent. Channel folders must also be URL-safe and take the parent's ACL, while category folders
 * take a named ACL or the default one.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmCategoryFolder;
import com.seldevia.wcm.type.IWcmChannel;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmFolder;

/**
 * The WcmFolderCreationService provides methods which are used specifically as part of AddFolder operation.
 */
public class WcmFolderCreationService extends WcmService implements IWcmFolderCreationService {


    /**
     * Creates a new channel.
     *
     * @param objType type of channel to create
     * @param name is the name of the channel to be created
     * @param aclName is the name of the acl to be linked
     * @return the id of the channel created
     */
    public IDfId createChannel(String objType,
                               String name,
                               String aclName) throws DfException {

        // Both the type and the name must be non-empty, and either failure raises the same
        // channel-argument error.
        if ((objType == null) || objType.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_ARGUMENT);
        }

        if ((name == null) || name.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_ARGUMENT);
        }

        IWcmAppContext wcmContext = getWcmAppContext();
        IDfSession session = null;
        try {
            session = getDfSession();
            // Channel names must be unique across all wcm_channel objects. Single quotes in the
            // name are escaped before it is placed in the qualification.
            IDfPersistentObject cabinet = session.getObjectByQualification("wcm_channel where object_name='"
            																+ WcmUtil.escapeQuotes(name, "'") + "'");
            if (cabinet != null) {
                throw new WcmServiceException(getServiceResourceBundle(),
                                              IWcmServiceException.WCM_CHANNEL_EXIST,
                                              name, "", "");
            }
            // With no ACL name, the default ACL from the WCM config is used by name, so the domain
            // lookup below still runs.
            if (aclName == null || aclName.length() == 0) {
                IWcmConfig wcmConfig = wcmContext.getConfig(session);
                IDfACL defaultAclObj = wcmConfig.getDefaultACLObject();
                aclName = defaultAclObj.getObjectName();
            }
            // The domain is resolved before the channel object is created, so an unknown ACL name
            // fails before anything is saved.
            String aclDomain = getACLDomain(aclName, session);
            IWcmChannel siteCabinet = (IWcmChannel) wcmContext.newObject(objType, session);

            siteCabinet.setObjectName(name);
            siteCabinet.setACLName(aclName);
            siteCabinet.setACLDomain(aclDomain);

            siteCabinet.save();
            return siteCabinet.getObjectId();
        } finally {
            releaseDfSession(session);
        }
    }

    /**
     * Sets the controlling application and an ACL on an existing channel. An empty ACL name falls
     * back to the configured default ACL.
     */
    public void postChannelCreation(IDfId channelId,
                                    String ACLName) throws DfException {

        IWcmAppContext wcmContext = getWcmAppContext();
        IDfSession session = null;
        try {
            session = getDfSession();
            IDfPersistentObject cabinet = session.getObjectByQualification("wcm_channel where object_name='"
            																+ WcmUtil.escapeQuotes(ACLName, "'") + "'");
            if (cabinet != null) {
                throw new WcmServiceException(getServiceResourceBundle(),
                                              IWcmServiceException.WCM_CHANNEL_EXIST,
                                              ACLName, "", "");
            }
            if (ACLName == null || ACLName.length() == 0) {
                IWcmConfig wcmConfig = wcmContext.getConfig(session);
                IDfACL defaultAclObj = wcmConfig.getDefaultACLObject();
                ACLName = defaultAclObj.getObjectName();
            }
            // Domain resolution raises the channel-ACL error when no dm_acl has this name, and
            // nothing is changed on the channel.
            String strACLDomain = getACLDomain(ACLName, session);
            IWcmChannel siteCabinet = (IWcmChannel) wcmContext.getObject(channelId,
                                                                         IWcmChannel.
                                                                         class.getName(),
                                                                         session);
            // set the controlling app
            siteCabinet.setString("a_controlling_app", "dm_wcm");
            siteCabinet.setACLName(ACLName);
            siteCabinet.setACLDomain(strACLDomain);

            siteCabinet.save();
        } finally {
            releaseDfSession(session);
        }
    }

    /**
     * Looks up the ACL by name with quotes escaped and returns its domain. An unknown name raises
     * the channel-ACL error instead of returning null, so callers never receive a null domain.
     */
    protected String getACLDomain(String aclName,
                                  IDfSession session) throws DfException {
        IDfACL acl = (IDfACL) session.getObjectByQualification("dm_acl where object_name='"
                                                                  + WcmUtil.escapeQuotes(aclName, "'") + "'");
        if (acl != null) {
            String aclDomain = acl.getDomain();
            return aclDomain;
        } else {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_ACL,
                                          aclName, "", "");
        }
    }

    /**
     * Creates a new channel subfolder.
     *
     * @param objType type of subfolder to create
     * @param name is the name of the subfolder to be created
     * @param parentId is the id of the parent to this new subfolder
     * @return the id of the subfolder created
     */
    public IDfId createChannelFolder(String objType,
                                     String name,
                                     IDfId parentId) throws DfException {
        // Same argument rules as createChannel, but these raise the channel-folder argument error.
        if ((objType == null) || objType.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_FOLDER_ARGUMENT);
        }

        if ((name == null) || name.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_FOLDER_ARGUMENT);
        }

        IWcmAppContext wcmContext = getWcmAppContext();
        IDfSession session = null;
        try {
            session = getDfSession();
            IWcmFolder parentIdObj = (IWcmFolder) wcmContext.getObject(parentId,
                                                                       IWcmFolder.
                                                                       class.getName(),
                                                                       session);

            // The name checks run in order, uniqueness under the parent first and then URL safety.
            // A name that is both duplicate and unsafe therefore reports the duplicate.
            boolean nameUnique = parentIdObj.isFolderNameUnique(name);
            if (!nameUnique) {
                throw new WcmServiceException(getServiceResourceBundle(),
                                              IWcmServiceException.WCM_CHANNEL_FOLDER_EXIST,
                                              name, "", "");
            }
            boolean nameUrlSafe = WcmUtil.isNameURLSafe(name);
            if (!nameUrlSafe) {
                throw new WcmServiceException(getServiceResourceBundle(),
                                              IWcmServiceException.WCM_CHANNEL_FOLDER_URLSAFE,
                                              name, "", "");
            }

            // The folder is created by type with the given name under the parent id.
            IWcmChannelFolder newFolder = (IWcmChannelFolder) wcmContext.newObject(objType, name,
                                                                          parentId.getId(), null, session);
            // The new folder takes its ACL from the parent before the single save.
            newFolder.setWithParentACL(parentId);
            newFolder.save();
            return newFolder.getObjectId();
        } finally {
            releaseDfSession(session);
        }
    }


    /**
     * Creates a new category subfolder.
     *
     * @param objType type of subfolder to create
     * @param folderName is the name of the subfolder to be created
     * @param parentId is the id of the parent to this new subfolder
     * @param aclName is the name of the acl to be set; the WCM default ACL if empty
     * @return the id of the category subfolder created
     */
    public IDfId createCategoryFolder(String objType,
                                      String folderName,
                                      IDfId parentId,
                                      String aclName) throws DfException {
        if ((objType == null) || objType.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_FOLDER_ARGUMENT);
        }

        if ((folderName == null) || folderName.equals("")) {
            throw new WcmServiceException(getServiceResourceBundle(),
                                          IWcmServiceException.WCM_CHANNEL_FOLDER_ARGUMENT);
        }

        IWcmAppContext wcmContext = getWcmAppContext();
        IDfSession session = null;
        try {
            session = getDfSession();
            IWcmFolder parentIdObj = (IWcmFolder) wcmContext.getObject(parentId,
                                                                       IWcmFolder.
                                                                       class.getName(),
                                                                       session);

            // Only uniqueness is checked; unlike channel folders, category folder names are not
            // tested for URL safety.
            boolean nameUnique = parentIdObj.isFolderNameUnique(folderName);
            if (!nameUnique) {
                throw new WcmServiceException(getServiceResourceBundle(),
                                              IWcmServiceException.WCM_CHANNEL_FOLDER_EXIST,
                                              folderName, "", "");
            }

            IWcmCategoryFolder newFolder = (IWcmCategoryFolder) wcmContext.newObject(objType, folderName,
                                                                          parentId.getId(), null, session);
			String aclDomain;
    		// set the acl to be the WCM default ACL if none was specified.
    		if ((aclName != null) && !aclName.equals("")) {
				// A given ACL name is looked up by name so its domain can be set with it.
				IDfACL acl = (IDfACL)session.getObjectByQualification("dm_acl where object_name='"
                                                                   + WcmUtil.escapeQuotes(aclName, "'") + "'");
				aclDomain = acl.getDomain();
    		}
    		else {
    			// Without an ACL name, both the name and the domain come from the configured
    			// default ACL.
    			IWcmConfig wcmConfig = wcmContext.getConfig(session);
				IDfACL acl = wcmConfig.getDefaultACLObject();
				aclName = acl.getObjectName();
				aclDomain = acl.getDomain();
    		}
            // The name and domain are set together, so the folder is saved once with a matching
            // pair.
            newFolder.setACLName(aclName);
            newFolder.setACLDomain(aclDomain);
            newFolder.save();
			return newFolder.getObjectId();
        } finally {
            releaseDfSession(session);
        }
    }


    /**
     * Marks an already created folder as controlled by the WCM application and saves it, then
     * copies the parent's ACL onto it through WcmUtil.
     */
    public void postRegularFolderCreation(IDfId folderId,
                                          IDfId parentId) throws DfException {
        IDfSession session = null;
        try {
            IWcmAppContext wcmContext = getWcmAppContext();
            session = getDfSession();
            IDfSysObject newObj = (IDfSysObject) session.getObject(folderId);
            // set the controlling app
            newObj.setString("a_controlling_app", "dm_wcm");
            newObj.save();

            IDfSysObject parent = (IDfSysObject) session.getObject(parentId);
            // The ACL is applied by folder id through WcmUtil after the save, not on the object
            // that was just saved.
            WcmUtil.setACL(wcmContext, folderId, parent.getACL());
        } finally {
            releaseDfSession(session);
        }
    }

}
