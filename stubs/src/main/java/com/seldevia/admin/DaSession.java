/*
 * Stand-in for the administration library of the same maker (see stubs/ in the README): the
 * administration session over a repository session. Administration objects (such as dm_webc_config,
 * IDfWebCacheConfig) are repository objects of their own types, so it hands on to the session.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.admin;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class DaSession implements IDaSession
{
    private final IDfSession m_session;

    private DaSession(IDfSession session)
    {
        m_session = session;
    }

    public static IDaSession getDaSession(IDfSession session)
    {
        return new DaSession(session);
    }

    public IDfPersistentObject newObject(String typeName) throws DfException
    {
        return m_session.newObject(typeName);
    }

    public IDfPersistentObject getObject(IDfId objectId) throws DfException
    {
        return m_session.getObject(objectId);
    }
}
