/*
 * Stand-in for the repository client library (see stubs/ in the README): a session manager.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSessionManagerEventListener;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * Hands out one session per docbase, logged in as the identity set for the docbase (or for "*"), else as the
 * principal, else as the docbase owner; any password is accepted. A transaction keeps a copy of the
 * repositories it touched: abortTransaction puts them back.
 */
public class DfSessionManager implements IDfSessionManager
{
    private final Map<String, IDfLoginInfo> m_identities = new HashMap<String, IDfLoginInfo>();
    private final Map<String, DfSession> m_sessions = new HashMap<String, DfSession>();
    private final Map<Repository, Object> m_snapshots = new HashMap<Repository, Object>();
    private String m_principal;
    private String m_locale;
    private IDfSessionManagerEventListener m_listener;
    private boolean m_transaction;
    private boolean m_clientControl;

    private String userFor(String docbase)
    {
        IDfLoginInfo info = m_identities.get(docbase);
        if (info == null)
        {
            info = m_identities.get("*");
        }
        if (info != null && info.getUser() != null && info.getUser().length() > 0)
        {
            return info.getUser();
        }
        return m_principal != null && m_principal.length() > 0 ? m_principal : Repository.OWNER;
    }

    public synchronized IDfSession getSession(String docbaseName) throws DfException
    {
        if (docbaseName == null || docbaseName.length() == 0)
        {
            throw new DfException("[DM_SESSION_E_NO_DOCBASE] No docbase name given");
        }
        DfSession session = m_sessions.get(docbaseName);
        String user = userFor(docbaseName);
        if (session == null || !session.isConnected() || !session.getUserName().equals(user))
        {
            session = new DfSession(docbaseName, user, this);
            m_sessions.put(docbaseName, session);
        }
        if (m_transaction && !m_snapshots.containsKey(session.getRepository()))
        {
            m_snapshots.put(session.getRepository(), session.getRepository().snapshot());
        }
        return session;
    }

    /** Sessions stay open for the manager's next getSession. */
    public void release(IDfSession session)
    {
    }

    public synchronized void setIdentity(String docbaseName, IDfLoginInfo loginInfo)
    {
        m_identities.put(docbaseName, loginInfo);
    }

    public synchronized IDfLoginInfo getIdentity(String docbaseName)
    {
        return m_identities.get(docbaseName);
    }

    public synchronized void clearIdentities()
    {
        m_identities.clear();
    }

    public String getPrincipalName()
    {
        return m_principal;
    }

    public void setPrincipalName(String name)
    {
        m_principal = name;
    }

    public void setLocale(String locale)
    {
        m_locale = locale;
    }

    public void setListener(IDfSessionManagerEventListener listener)
    {
        m_listener = listener;
    }

    public synchronized void beginTransaction() throws DfException
    {
        if (m_transaction)
        {
            throw new DfException("[DFC_SESSION_TRANSACTION_ACTIVE] A transaction is already active");
        }
        m_transaction = true;
        m_snapshots.clear();
        for (DfSession session : m_sessions.values())
        {
            m_snapshots.put(session.getRepository(), session.getRepository().snapshot());
        }
    }

    public synchronized void commitTransaction() throws DfException
    {
        if (!m_transaction)
        {
            throw new DfException("[DFC_SESSION_NO_TRANSACTION] No transaction is active");
        }
        m_transaction = false;
        m_snapshots.clear();
    }

    public synchronized void abortTransaction() throws DfException
    {
        if (!m_transaction)
        {
            throw new DfException("[DFC_SESSION_NO_TRANSACTION] No transaction is active");
        }
        m_transaction = false;
        for (Map.Entry<Repository, Object> e : m_snapshots.entrySet())
        {
            e.getKey().restore(e.getValue());
        }
        m_snapshots.clear();
        for (DfSession session : m_sessions.values())
        {
            session.forgetAll();
        }
    }

    public synchronized boolean isTransactionActive()
    {
        return m_transaction;
    }

    public void beginClientControl()
    {
        m_clientControl = true;
    }

    public void endClientControl()
    {
        m_clientControl = false;
    }
}
