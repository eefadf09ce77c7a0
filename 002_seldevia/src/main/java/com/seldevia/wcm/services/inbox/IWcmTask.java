/*
 * Extends the workflow task with a check for whether it is a WCM task.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.services.workflow.inbox.ITask;

public abstract interface IWcmTask extends ITask
{
  public abstract boolean isWcmTask()
    throws DfException;
}
