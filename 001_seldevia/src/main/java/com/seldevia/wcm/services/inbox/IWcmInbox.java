/*
 * Extends IInbox with lookups keyed by IDfId: fetching a task as IWcmTask with a refresh flag, and
 * yes-or-no checks on a task id or a workflow id.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.IInbox;

public abstract interface IWcmInbox
  extends IInbox
{
  public static final int DF_WP_WORKFLOWTASK = 16;
  
  public abstract IWcmTask getWcmTask(IDfId taskId, boolean refresh)
    throws DfException;
  
  public abstract boolean isWcmTask(IDfId taskId)
    throws DfException;
  
  public abstract boolean isWcmWorkflow(IDfId workflowId)
    throws DfException;
}
