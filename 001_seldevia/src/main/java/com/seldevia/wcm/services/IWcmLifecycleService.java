/*
 * Declares lifecycle moves and template availability. promote, demote, powerPromote and expireNow
 * take a list of object ids and return a WcmExceptionInfo.List. applyLifecycle and the template
 * methods act on a single id and throw DfException.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmExceptionInfo;

/**
 * Service that moves WCM objects through their lifecycle and makes templates available.
 */
public abstract interface IWcmLifecycleService
  extends IDfService
{
  /**
   * Declares no checked exception, unlike the single-object methods below.
   */
  public abstract WcmExceptionInfo.List promote(IDfList objIdList);
  
  public abstract WcmExceptionInfo.List demote(IDfList objIdList);
  
  public abstract WcmExceptionInfo.List powerPromote(IDfList objIdList);
  
  public abstract WcmExceptionInfo.List expireNow(IDfList objIdList);
  
  public abstract void applyLifecycle(IDfId objId, IDfId policyId)
    throws DfException;
  
  public abstract boolean canMakeTemplateAvailable(IDfId objId)
    throws DfException;
  
  public abstract void makeTemplateAvailable(IDfId objId)
    throws DfException;
  
  public abstract void makeTemplateUnavailable(IDfId objId)
    throws DfException;
}
