package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmBatchPromoter;

import java.io.ByteArrayOutputStream;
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
  
  public abstract IDfId createContentlessObj(String objType, IDfId policyId, String strObjectName, String format, boolean isTemplate)
    throws DfException;
  
  public abstract IDfId createContentlessObj(String objType, IDfId policyId, String strObjectName, boolean isTemplate)
    throws DfException;
  
  public abstract IDfId importContent(IDfId templateId, String strObjectName, String strFilePath, String strFileExt)
    throws DfException;
  
  public abstract IDfId importContent(IDfId templateId, String strObjectName, IDfId destinationId, IDfId contentId)
    throws DfException;
  
  public abstract IDfId importContent(String objType, IDfId policyId, String strObjectName, String strFilePath, String strFileExt, WcmBatchPromoter batchPromoter)
    throws DfException;
  
  public abstract IDfId importContent(String objType, IDfId policyId, String strObjectName, ByteArrayOutputStream theStream, String docbaseFormat, WcmBatchPromoter batchPromoter)
    throws DfException;
  
  public abstract void performPostCreateContent(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
  
  public abstract void performPostCreateContentWithFile(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex, String strFilePath, String strFileExt)
    throws DfException;
  
  public abstract void performPostCreateContentWithoutEdit(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
  
  public abstract void performPostImportContent(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
  
  public abstract void performPostImportContentWithoutFolderMap(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
  
  public abstract void performPostImportContentWithoutFolderMapAndNoLink(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, Boolean bEnableIndex)
    throws DfException;
  
  public abstract void applyPolicy(IDfId contentId, IDfId policyId, IDfId templateId, WcmBatchPromoter batchPromoter)
    throws DfException;
  
  public abstract void performPostImportContentTemplate(IDfId contentId, IDfId destinationId, IDfId policyId, String strLocale, boolean fallback, boolean protectedSite, IDfACL protectedACL)
    throws DfException;
  
  public abstract void performPostImportTemplate(IDfId contentId, IDfId destinationId, IDfId policyId, String strLocale, boolean bFallback, IDfACL protectedACL)
    throws DfException;
  
  public abstract void performPostImportContent(IDfId contentId, IDfId templateId, IDfId channelId, Date effectiveDate, Date expirationDate, boolean bEnableIndex, boolean bDisableFolderMap, boolean bLinkNewLocation, boolean globalMgmt, String locale, boolean fallback)
    throws DfException;
}
