/*
 * Declares name-uniqueness checks, unique name generation and default ACL setting for a folder
 * type that extends IDfFolder.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface of a WCM folder.
 */
public abstract interface IWcmFolder
  extends IDfFolder
{
  /**
   * The second argument names one object id that the check leaves out.
   */
  public abstract boolean isDocNameUnique(String objectName, IDfId ignoreThisId)
    throws DfException;
  
  public abstract boolean isFolderNameUnique(String folderName)
    throws DfException;
  
  public abstract String getUniqueNewDocName(String name)
    throws DfException;
  
  public abstract void setDefaultACL()
    throws DfException;
}
