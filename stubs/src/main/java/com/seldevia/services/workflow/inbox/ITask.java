/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a task of the inbox,
 * read from its queue item (dmi_queue_item).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface ITask
{
    int DF_NOTIFICATION = 1;
    int DF_QUEUEDTASK = 2;
    int DF_WORKFLOWTASK = 4;
    int DF_ROUTERTASK = 8;

    /** One of DF_NOTIFICATION, DF_QUEUEDTASK, DF_WORKFLOWTASK, DF_ROUTERTASK. */
    int getType() throws DfException;

    /** An id attribute of the queue item. */
    IDfId getId(String attrName) throws DfException;
}
