package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that deletes WCM objects and versions.
 */
public abstract interface IWcmDeleteService
  extends IDfService
{
  public abstract DeleteOption validateDelete(IDfId id)
    throws DfException;
  
  public abstract DeleteOption validateDeleteVersion(IDfId id)
    throws DfException;
  
  public abstract void deleteObject(IDfId id, IDfId targetId, DeleteOption deleteCode, boolean bDeleteAll, boolean bDeleteTrans)
    throws DfException;
  
  public abstract void deleteVersion(IDfId chosenObjId)
    throws DfException;
  
  public abstract void deleteAlert(IDfId alertId)
    throws DfException;
  
  /**
   * What a delete of an object does, as found by validateDelete or validateDeleteVersion.
   */
  public static enum DeleteOption
  {
    DELETE_OBJECT, DELETE_MIRRORED, DELETE_TRANSLATIONS, DELETE_MIRRORED_TRANSLATIONS, DELETE_VERSION
  }
}
