/*
 * Combines a WCM task with a generic inbox item and adds lookup of the change set's id and name.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.IInboxItem;

public abstract interface IWcmInboxItem extends IWcmTask, IInboxItem
{
  public abstract IDfId getChangeSetId()
    throws DfException;

  public abstract String getChangeSetName()
    throws DfException;
}
