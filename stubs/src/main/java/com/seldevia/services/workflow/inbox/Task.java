/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a task of the
 * inbox, read from its queue item (dmi_queue_item). Its type comes from the queue item's ids:
 * router_id a dm_workflow (id tag 4d): workflow task; another router: router task; no router but an
 * item (item_id): queued task; neither: notification.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class Task implements ITask
{
    private final IDfSessionManager m_sessionManager;
    private final String m_docbase;
    private final IDfPersistentObject m_queueItem;

    protected Task(IDfId queueItemId, IDfSessionManager sessionManager, String docbase) throws DfException
    {
        m_sessionManager = sessionManager;
        m_docbase = docbase;
        IDfSession session = sessionManager.getSession(docbase);
        try
        {
            m_queueItem = session.getObject(queueItemId);
        }
        finally
        {
            sessionManager.release(session);
        }
    }

    protected Task(Task task)
    {
        m_sessionManager = task.m_sessionManager;
        m_docbase = task.m_docbase;
        m_queueItem = task.m_queueItem;
    }

    public int getType() throws DfException
    {
        return getType(m_queueItem.getString("item_id"), m_queueItem.getString("router_id"));
    }

    public IDfId getId(String attrName) throws DfException
    {
        return m_queueItem.getId(attrName);
    }

    protected IDfPersistentObject getQueueItem()
    {
        return m_queueItem;
    }

    protected IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    protected String getDocbase()
    {
        return m_docbase;
    }

    /** The ITask type of a queue item with these item and router ids. */
    static int getType(String itemId, String routerId)
    {
        if (!isNullId(routerId))
        {
            return routerId.startsWith("4d") ? DF_WORKFLOWTASK : DF_ROUTERTASK;
        }
        return isNullId(itemId) ? DF_NOTIFICATION : DF_QUEUEDTASK;
    }

    static boolean isNullId(String id)
    {
        return id == null || id.length() == 0 || id.equals("0000000000000000");
    }
}
