/*
 * Stand-in for the repository client library (see stubs/ in the README): the base class of the services the
 * registry names. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A service: it works with the sessions of its session manager (given by the client when it creates the
 * service).
 */
public class DfService implements IDfService
{
    private IDfSessionManager m_sessionManager;

    public IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    public void setSessionManager(IDfSessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    public IDfSession getSession(String docbaseName) throws DfException
    {
        return m_sessionManager.getSession(docbaseName);
    }

    public void releaseSession(IDfSession session)
    {
        if (m_sessionManager != null && session != null)
        {
            m_sessionManager.release(session);
        }
    }
}
