/*
 * Stand-in for the repository client library (see stubs/ in the README): a DQL query.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.client.impl.DfSession;
import com.seldevia.fc.common.DfException;

/**
 * A DQL statement run by the repository stand-in's interpreter in a session (every mode runs it the same).
 */
public class DfQuery implements IDfQuery
{
    private String m_dql;

    public DfQuery()
    {
    }

    public DfQuery(String dql)
    {
        m_dql = dql;
    }

    public void setDQL(String dql)
    {
        m_dql = dql;
    }

    public IDfCollection execute(IDfSession session, int mode) throws DfException
    {
        if (m_dql == null || m_dql.trim().length() == 0)
        {
            throw new DfException("[DM_QUERY_E_SYNTAX] No DQL statement was given");
        }
        return ((DfSession) session).runDql(m_dql);
    }
}
