/*
 * Declares creation of WCM content and templates. Two validate methods check an import by object
 * name and folder, and validateImportContent also takes a template id. importTemplate and the
 * create and import methods return the new object's id. performPostCreateContent takes such a
 * content id along with a template, a channel, a date range and an index setting.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmBatchPromoter;

import java.util.Date;

/**
 * Service that creates and imports WCM content and templates.
 */
public abstract interface IWcmContentCreationService
  extends IDfService
{
  public abstract void validateImportContent(String objectName, IDfId folderId, IDfId templateId)
    throws DfException;
  
  public abstract void validateImportTemplate(String objectName, IDfId folderId)
    throws DfException;
  
  public abstract IDfId importTemplate(String objType, IDfId policyId, IDfId destinationId, String strObjectName, String strFilePath, String strFileExt)
    throws DfException;
  
  public abstract IDfId createContent(IDfId templateId, String strObjectName)
    throws DfException;
  
  public abstract IDfId createContent(String objType, IDfId policyId, String strObjectName, String format)
    throws DfException;
  
  public abstract IDfId importContent(String objType, IDfId policyId, String strObjectName, String strFilePath, String strFileExt, WcmBatchPromoter batchPromoter)
    throws DfException;
  
  /**
   * bEnableIndex is a boxed Boolean, so a caller can pass null as well as true or false.
   */
  public abstract void performPostCreateContent(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
}
