/*
 * Declares checkin of WCM objects by id: validate, checkin with a retainLock flag and version
 * label, two saveContent overloads that return an id, and two performPostCheckin overloads, one
 * with a retainLock flag.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayOutputStream;

/**
 * Service that checks in WCM objects and saves their content.
 */
public abstract interface IWcmCheckinService
  extends IDfService
{
  public abstract void validate(IDfId objectID)
    throws DfException;
  
  public abstract IDfId checkin(IDfId objectId, boolean retainLock, String versionLabel)
    throws DfException;
  
  public abstract IDfId saveContent(IDfId objectId, String filePath, boolean sameVersion, String versionLabel)
    throws DfException;
  
  /**
   * Same as the file-path overload, except that the content comes from a ByteArrayOutputStream
   * held in memory instead of a file.
   */
  public abstract IDfId saveContent(IDfId objectid, ByteArrayOutputStream outStream, boolean sameVersion, String versionLabel)
    throws DfException;
  
  public abstract void performPostCheckin(IDfId objectId)
    throws DfException;
  
  public abstract void performPostCheckin(IDfId objectId, boolean retainLock)
    throws DfException;
}
