/*
 * Declares cancelling a checkout as three steps on one object id: validate, cancelCheckout and
 * performPostCancelCheckout, the last returning an id; each step can throw DfException.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that cancels the checkout of WCM objects.
 */
public abstract interface IWcmCancelCheckoutService
  extends IDfService
{
  public abstract void validate(IDfId objectId)
    throws DfException;
  
  public abstract void cancelCheckout(IDfId objectId)
    throws DfException;
  
  public abstract IDfId performPostCancelCheckout(IDfId objectId)
    throws DfException;
}
