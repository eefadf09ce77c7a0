/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): query and list
 * helpers. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.common;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;

import java.util.Collection;
import java.util.Iterator;

public class WfUtil
{
    /**
     * Runs a read query in the docbase of the scope (the inbox's docbase when the scope is empty).
     * The collection holds the session: closeCollection releases it.
     */
    public static IDfCollection runQuery(IDfSessionManager sessionManager, String docbase, String scope, String dql)
        throws DfException
    {
        String target = scope == null || scope.length() == 0 ? docbase : scope;
        IDfSession session = sessionManager.getSession(target);
        try
        {
            IDfQuery query = new DfQuery();
            query.setDQL(dql);
            return query.execute(session, IDfQuery.DF_READ_QUERY);
        }
        catch (DfException e)
        {
            sessionManager.release(session);
            throw e;
        }
    }

    /** Closes a collection of runQuery and releases its session; a null collection is left alone. */
    public static void closeCollection(IDfCollection coll)
    {
        if (coll == null)
        {
            return;
        }
        IDfSession session = coll.getSession();
        try
        {
            coll.close();
        }
        catch (DfException ignore)
        {
            // already closed
        }
        if (session != null)
        {
            session.getSessionManager().release(session);
        }
    }

    /** The elements of a collection as a list. */
    public static IDfList dfList(Collection values)
    {
        IDfList list = new DfList();
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            list.append(it.next());
        }
        return list;
    }
}
