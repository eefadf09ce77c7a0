/*
 * Declares the operations of a WCM content template on top of IWcmDoc. They cover copying the
 * template into new content, an object bag or a new template, availability and auto naming, and
 * rules editor assignment by companion id. They also look up the ids of content that uses the
 * template for a locale. Every method declares DfException.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

/**
 * Interface of a WCM content template.
 */
public abstract interface IWcmContentTemplate
  extends IWcmDoc
{
  public abstract void applyLifecycle(IDfId policyId)
    throws DfException;
  
  public abstract void assignRulesEditorAsEditingApp(IDfId companionId)
    throws DfException;
  
  /**
   * There are three copy-as-content forms: destination and name, the same plus a content id, and
   * an object bag variant. copyAsTemplate takes its name before the destination, the reverse of
   * these.
   */
  public abstract IDfId copyAsContent(IDfId destinationID, String strName)
    throws DfException;
  
  public abstract IDfId copyAsContent(IDfId destinationID, String strName, IDfId contentId)
    throws DfException;
  
  public abstract IDfId copyAsObjectBagContent(IDfId destinationID, String strName)
    throws DfException;
  
  public abstract IDfId copyAsTemplate(String strName, IDfId destinationID)
    throws DfException;
  
  public abstract String getContentAutoName()
    throws DfException;
  
  public abstract IDfList getUsedByContentIds(String contentLocale)
    throws DfException;
  
  public abstract boolean isAutoNamingOn()
    throws DfException;
  
  public abstract boolean isAvailable()
    throws DfException;
  
  public abstract boolean isRulesEditorAssignedAsEditingApp(IDfId companionId)
    throws DfException;
  
  public abstract void makeAvailable()
    throws DfException;
  
  public abstract void makeUnavailable()
    throws DfException;
  
  public abstract void removeAllMyTemplateFolderRelations()
    throws DfException;
  
  public abstract void setFallbackFlag(boolean state)
    throws DfException;
  
  public abstract void setPreviewId(IDfId previewId)
    throws DfException;
}
