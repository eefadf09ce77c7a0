package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

/**
 * Interface of every WCM service: it is initialised with the WCM application context and the service resource bundle.
 */
public abstract interface IWcmService
  extends IDfService
{
  public abstract void init(IWcmAppContext wcmAppContext, ResourceBundle bundle);
  
  public abstract IWcmAppContext getWcmAppContext();
  
  public abstract ResourceBundle getServiceResourceBundle();
  
  public abstract IDfSession getDfSession()
    throws DfException;
  
  public abstract void releaseDfSession(IDfSession session);
}
