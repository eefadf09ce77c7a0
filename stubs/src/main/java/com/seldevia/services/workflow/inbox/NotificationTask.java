/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a notification (a queue item about no object).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class NotificationTask extends Task
{
    protected NotificationTask(IDfId queueItemId, IDfSessionManager sessionManager, String docbase) throws DfException
    {
        super(queueItemId, sessionManager, docbase);
    }

    protected NotificationTask(Task task)
    {
        super(task);
    }
}
