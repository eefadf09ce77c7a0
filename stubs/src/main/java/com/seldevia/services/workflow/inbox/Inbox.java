/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the inbox
 * service, for the user of its sessions in one docbase. The list of items is the subclass's.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public abstract class Inbox extends DfService implements IInbox
{
    private String m_docbase;
    private IInboxQuery m_inboxQuery;

    public void setDocbase(String docbase) throws DfException
    {
        m_docbase = docbase;
    }

    protected String getDocbase()
    {
        return m_docbase;
    }

    /** The user the inbox is of: the login user of the docbase's session. */
    public String getUserName() throws DfException
    {
        IDfSession session = getSession(getDocbase());
        try
        {
            return session.getLoginUserName();
        }
        finally
        {
            releaseSession(session);
        }
    }

    public int getFilter()
    {
        return getInternalInboxQuery().getFilter();
    }

    public void setFilter(int filter)
    {
        getInternalInboxQuery().setFilter(filter);
    }

    /** The DQL of the items. */
    public String getInboxQuery() throws DfException
    {
        return getInternalInboxQuery().getQuery();
    }

    /** Whether the items read the documents they are about. */
    public boolean isQueryDocInfo()
    {
        return true;
    }

    protected IInboxQuery getInternalInboxQuery()
    {
        if (m_inboxQuery == null)
        {
            m_inboxQuery = new InboxQuery(getSessionManager(), getDocbase());
        }
        return m_inboxQuery;
    }

    public ITask getTask(IDfId queueItemId, boolean enforceValidState) throws DfException
    {
        Task task = new Task(queueItemId, getSessionManager(), getDocbase());
        switch (task.getType())
        {
            case ITask.DF_NOTIFICATION:
                return new NotificationTask(task);
            case ITask.DF_QUEUEDTASK:
                return new QueuedTask(task);
            case ITask.DF_WORKFLOWTASK:
                return new WorkflowTask(task, enforceValidState);
            default:
                return new RouterTask(task, enforceValidState);
        }
    }
}
