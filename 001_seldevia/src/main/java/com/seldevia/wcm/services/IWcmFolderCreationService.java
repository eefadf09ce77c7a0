/*
 * Declares folder creation. createChannel takes a type, a name and an ACL name and returns the
 * channel id that postChannelCreation takes. createChannelFolder and createCategoryFolder create
 * under a parent id, and postRegularFolderCreation takes a folder id together with its parent id.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that creates channels, channel folders and category folders.
 */
public abstract interface IWcmFolderCreationService
  extends IDfService
{
  public abstract IDfId createChannel(String objType, String name, String aclName)
    throws DfException;
  
  public abstract void postChannelCreation(IDfId channelId, String ACLName)
    throws DfException;
  
  public abstract IDfId createChannelFolder(String objType, String name, IDfId parentId)
    throws DfException;
  
  public abstract IDfId createCategoryFolder(String objType, String folderName, IDfId parentId, String aclName)
    throws DfException;
  
  public abstract void postRegularFolderCreation(IDfId folderId, IDfId parentId)
    throws DfException;
}
