/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the DQL of an
 * inbox. The items are the queue items (dmi_queue_item) not dequeued (delete_flag) whose name is the
 * session's user or one of the user's groups; the filter keeps the kinds of task asked for, told
 * apart by their ids as Task.getType does (router_id a dm_workflow: workflow task; another router:
 * router task; no router but an item: queued task; neither: notification).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

public class InboxQuery implements IInboxQuery
{
    private static final String NO_ROUTER = "(router_id IS NULL OR router_id='0000000000000000')";
    private static final String NO_ITEM = "(item_id IS NULL OR item_id='0000000000000000')";

    private final IDfSessionManager m_sessionManager;
    private final String m_docbase;
    private int m_filter = ITask.DF_NOTIFICATION | ITask.DF_QUEUEDTASK | ITask.DF_WORKFLOWTASK | ITask.DF_ROUTERTASK;

    public InboxQuery(IDfSessionManager sessionManager, String docbase)
    {
        m_sessionManager = sessionManager;
        m_docbase = docbase;
    }

    public int getFilter()
    {
        return m_filter;
    }

    public void setFilter(int filter)
    {
        m_filter = filter;
    }

    public String getQuery() throws DfException
    {
        IDfSession session = m_sessionManager.getSession(m_docbase);
        String user;
        try
        {
            user = "'" + session.getLoginUserName().replace("'", "''") + "'";
        }
        finally
        {
            m_sessionManager.release(session);
        }
        return "SELECT r_object_id, name, item_id, item_name, item_type, router_id, task_name, task_number,"
            + " task_state, task_subject, event, message, sent_by, date_sent, due_date, priority, source_docbase,"
            + " a_content_type FROM dmi_queue_item WHERE (name=" + user
            + " OR name IN (SELECT group_name FROM dm_group WHERE ANY users_names=" + user + "))"
            + " AND delete_flag=0 AND " + getFilterClause() + " ORDER BY date_sent DESC";
    }

    /** The condition on the kinds of task of the filter (all kinds when it names none). */
    protected String getFilterClause()
    {
        int filter = m_filter & (ITask.DF_NOTIFICATION | ITask.DF_QUEUEDTASK | ITask.DF_WORKFLOWTASK | ITask.DF_ROUTERTASK);
        if (filter == 0)
        {
            filter = ITask.DF_NOTIFICATION | ITask.DF_QUEUEDTASK | ITask.DF_WORKFLOWTASK | ITask.DF_ROUTERTASK;
        }
        StringBuilder clause = new StringBuilder("(");
        if ((filter & ITask.DF_NOTIFICATION) != 0)
        {
            or(clause).append("(" + NO_ROUTER + " AND " + NO_ITEM + ")");
        }
        if ((filter & ITask.DF_QUEUEDTASK) != 0)
        {
            or(clause).append("(" + NO_ROUTER + " AND NOT " + NO_ITEM + ")");
        }
        if ((filter & ITask.DF_WORKFLOWTASK) != 0)
        {
            or(clause).append("router_id LIKE '4d%'");
        }
        if ((filter & ITask.DF_ROUTERTASK) != 0)
        {
            or(clause).append("(NOT " + NO_ROUTER + " AND NOT router_id LIKE '4d%')");
        }
        return clause.append(')').toString();
    }

    private static StringBuilder or(StringBuilder clause)
    {
        if (clause.length() > 1)
        {
            clause.append(" OR ");
        }
        return clause;
    }
}
