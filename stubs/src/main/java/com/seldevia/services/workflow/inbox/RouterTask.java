/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a task of a
 * router that is no workflow. With fetchType, its queue item must still be in the inbox.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class RouterTask extends Task
{
    protected RouterTask(IDfId queueItemId, IDfSessionManager sessionManager, String docbase, boolean fetchType)
        throws DfException
    {
        super(queueItemId, sessionManager, docbase);
        init(fetchType);
    }

    protected RouterTask(Task task, boolean fetchType) throws DfException
    {
        super(task);
        init(fetchType);
    }

    private void init(boolean fetchType) throws DfException
    {
        if (fetchType && getQueueItem().getBoolean("delete_flag"))
        {
            throw new DfException("The task " + getQueueItem().getObjectId().getId() + " is no longer in the inbox");
        }
    }
}
