/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): an object queued to the user (a queue item with an item but no router).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class QueuedTask extends Task
{
    protected QueuedTask(IDfId queueItemId, IDfSessionManager sessionManager, String docbase) throws DfException
    {
        super(queueItemId, sessionManager, docbase);
    }

    protected QueuedTask(Task task)
    {
        super(task);
    }
}
