/*
 * Declares checkout of WCM objects by id. validate, performPreCheckout and checkout each take an
 * object id, and the last two return an id. getContent either writes the content to a file path or
 * returns it as a ByteArrayInputStream, and getEditingApp returns the WcmEditingApp for an object.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmEditingApp;

import java.io.ByteArrayInputStream;

/**
 * Service that checks out WCM objects and gets their content.
 */
public abstract interface IWcmCheckoutService
  extends IDfService
{
  public abstract void getContent(IDfId objectId, String filePath)
    throws DfException;
  
  public abstract ByteArrayInputStream getContent(IDfId objectId)
    throws DfException;
  
  public abstract void validate(IDfId objectId)
    throws DfException;
  
  public abstract IDfId checkout(IDfId objectId)
    throws DfException;
  
  public abstract IDfId performPreCheckout(IDfId objectId)
    throws DfException;
  
  public abstract WcmEditingApp getEditingApp(IDfId objectId)
    throws DfException;
}
