/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the inbox service
 * of a user: the queue items (dmi_queue_item) addressed to the user or the user's groups.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IInbox extends IDfService
{
    IInboxCollection getItems() throws DfException;

    /** The task of a queue item: a NotificationTask, QueuedTask, WorkflowTask or RouterTask. */
    ITask getTask(IDfId queueItemId, boolean enforceValidState) throws DfException;

    void setFilter(int filter);

    void setDocbase(String docbase) throws DfException;
}
