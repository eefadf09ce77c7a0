/*
 * Declares clipboard-style operations on one object: moving it to a target folder, copying it, and
 * linking it. Each operation has a validate method alongside it. Move and copy also have variants
 * that take a new name plus policy and category ids. Every method reports failure by throwing
 * DfException.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public abstract interface IWcmClipboardHandler
{
  public abstract void validateMove(IDfId targetFolderId)
    throws DfException;

  public abstract void moveObject(IDfId targetFolderId)
    throws DfException;

  /**
   * Differs from moveObject by the extra name, policy id and category id; copyObjectAs takes the
   * same extras but no target folder.
   */
  public abstract void moveObjectAs(IDfId targetFolderId, String newName, IDfId policyId, IDfId categoryId)
    throws DfException;

  public abstract void validateCopy()
    throws DfException;

  public abstract void copyObject()
    throws DfException;

  public abstract void copyObject(boolean flag)
    throws DfException;

  public abstract void copyObjectAs(String newName, IDfId policyId, IDfId categoryId)
    throws DfException;

  public abstract void validateLink()
    throws DfException;

  public abstract void validateLink(boolean flag)
    throws DfException;

  public abstract void linkObject()
    throws DfException;

  public abstract void linkObject(boolean flag)
    throws DfException;
}
