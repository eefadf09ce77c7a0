package com.seldevia.wcm.type;

import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

/**
 * Interface of every WCM typed object: it is initialised with, and keeps, the WCM application context.
 */
public abstract interface IWcmTypedObject
{
  public abstract void init(IWcmAppContext wcmAppContext);
  
  public abstract IWcmAppContext getWcmAppContext();
  
  public abstract ResourceBundle getResourceBundle();
}
