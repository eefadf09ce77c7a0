/*
 * Declares the operations of a repository document type on top of what it inherits from
 * IDfDocument: copying, moving, deleting and unlinking versions, locale, effective and expiration
 * dates, default ACL, editing application and mirroring. Every method except isWebHtmlTemplate and
 * isWebHtmlLayoutTemplate is declared to throw DfException, so callers must handle it on nearly
 * every call.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmEditingApp;

import java.util.Date;

/**
 * Interface of a WCM document (content, content template or supporting template).
 */
public abstract interface IWcmDoc
  extends IDfDocument
{
  /**
   * Returns an IDfId rather than a document object, so the caller reaches the copy only through
   * that id.
   */
  public abstract IDfId copyObject(IDfId destinationID)
    throws DfException;
  
  public abstract void deleteAllVersions()
    throws DfException;
  
  public abstract void deleteThisVersion()
    throws DfException;
  
  public abstract String getLocale()
    throws DfException;
  
  public abstract boolean hasVersionLabel(String strVersionLabel)
    throws DfException;
  
  public abstract boolean isCurrentVersion()
    throws DfException;
  
  public abstract boolean isWebHtmlTemplate();
  
  /**
   * Takes the source folder as well as the destination, and bMoveAllVersions chooses between
   * moving every version and only this one.
   */
  public abstract void move(IDfId originalFolderId, IDfId destinationFolderId, boolean bMoveAllVersions)
    throws DfException;
  
  /**
   * The pre-checkout and post-cancel-checkout hooks each return an IDfId, while the post-checkin
   * hook returns nothing.
   */
  public abstract IDfId performPreCheckout()
    throws DfException;
  
  public abstract void performPostCheckin()
    throws DfException;
  
  public abstract IDfId performPostCancelCheckout()
    throws DfException;
  
  public abstract void setDefaultACL()
    throws DfException;
  
  public abstract void unlinkAllVersions(IDfId folderId)
    throws DfException;
  
  public abstract WcmEditingApp getEditingApp()
    throws DfException;
  
  public abstract void assignEditingApp(WcmEditingApp appType)
    throws DfException;
  
  public abstract void removeAssignedEditingApp()
    throws DfException;
  
  /**
   * The same bTurnOnTransaction flag is also taken by removeMirror.
   */
  public abstract void mirror(IDfId destinationFolderId, boolean bTurnOnTransaction)
    throws DfException;
  
  public abstract void removeMirror(IDfId folderId, boolean bTurnOnTransaction)
    throws DfException;
  
  public abstract String getSpecialApp()
    throws DfException;
  
  public abstract boolean isContentLess()
    throws DfException;
  
  /**
   * Both date setters take a label string with the date, so each date is given for a label.
   */
  public abstract void setEffectiveDate(String strEffectiveLabel, Date effectiveDate)
    throws DfException;
  
  public abstract void setExpirationDate(String strEffectiveLabel, Date expirationDate)
    throws DfException;
  
  public abstract void setLocale(String strLocale)
    throws DfException;
  
  public abstract void unlinkThisVersion(IDfId folderId)
    throws DfException;
  
  public abstract boolean isWebHtmlLayoutTemplate();
}
