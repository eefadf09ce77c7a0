/*
 * Declares the user's My Templates list by template id: add, remove and the membership check each
 * take one id, and clearMyTemplates takes no argument.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that keeps the user's My Templates folder.
 */
public abstract interface IWcmMyTemplatesService
  extends IDfService
{
  public abstract void addToMyTemplates(IDfId templateId)
    throws DfException;
  
  public abstract void removeFromMyTemplates(IDfId templateId)
    throws DfException;
  
  public abstract void clearMyTemplates()
    throws DfException;
  
  public abstract boolean isInMyTemplates(IDfId templateId)
    throws DfException;
}
