/*
 * Declares operations on top of IDfFolder: setting the ACL from a parent id, copying with dates
 * and two depth flags into a returned IDfId, mirroring, moving, lifecycle steps and name
 * uniqueness checks. resetAfterDeepCopy takes the same two dates that copy accepts, plus a
 * WcmBatchPromoter.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmBatchPromoter;

import java.util.Date;

public abstract interface IWcmChannelFolder
  extends IDfFolder
{
  public abstract void setWithParentACL(IDfId parentId)
    throws DfException;
  
  /**
   * deepCopy and copyChildren are independent flags, so the signature allows all four
   * combinations.
   */
  public abstract IDfId copy(IDfId targetFolderId, Date effectiveDate, Date expirationDate, boolean deepCopy, boolean copyChildren)
    throws DfException;
  
  public abstract void mirror(IDfId folderId)
    throws DfException;
  
  public abstract void removeMirror(IDfId folderId)
    throws DfException;
  
  public abstract void resetAfterDeepCopy(WcmBatchPromoter promoter, Date effectiveDate, Date expirationDate)
    throws DfException;
  
  public abstract void move(IDfId sourceFolderId, IDfId targetFolderId)
    throws DfException;
  
  public abstract void promote()
    throws DfException;
  
  public abstract void demote()
    throws DfException;
  
  public abstract void expireNow()
    throws DfException;
  
  public abstract void powerPromote()
    throws DfException;
  
  /**
   * Document names are checked together with an object id, while folder names are checked by name
   * alone; each check has a matching getUniqueNew method that returns a String.
   */
  public abstract boolean isDocNameUnique(String name, IDfId objectId)
    throws DfException;
  
  public abstract String getUniqueNewDocName(String name)
    throws DfException;
  
  public abstract boolean isFolderNameUnique(String name)
    throws DfException;
  
  public abstract String getUniqueNewFolderName(String name)
    throws DfException;
}
