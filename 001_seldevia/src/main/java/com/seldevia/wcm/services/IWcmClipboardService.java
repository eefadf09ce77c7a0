/*
 * Declares three folder operations, each with its own validate method that takes the same ids as
 * the action. Move needs both a source and a target folder id, while copy and link need only one
 * folder id. The As variants also take a new name, a policy id and a category id.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that moves, copies and links WCM objects between folders.
 */
public abstract interface IWcmClipboardService
  extends IDfService
{
  public abstract void validateMove(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId)
    throws DfException;
  
  public abstract void moveObject(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId)
    throws DfException;
  
  public abstract void moveObjectAs(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId, String newName, IDfId policyId, IDfId categoryId)
    throws DfException;
  
  public abstract void validateCopy(IDfId objId, IDfId folderId)
    throws DfException;
  
  public abstract void copyObject(IDfId objId, IDfId folderId)
    throws DfException;
  
  public abstract void copyObjectAs(IDfId objId, IDfId folderId, String newName, IDfId policyId, IDfId categoryId)
    throws DfException;
  
  public abstract void validateLink(IDfId objId, IDfId folderId)
    throws DfException;
  
  public abstract void linkObject(IDfId objId, IDfId folderId)
    throws DfException;
}
