/*
 * Stand-in for the repository client library (see stubs/ in the README): a session manager.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

public interface IDfSessionManager
{
    IDfSession getSession(String docbaseName) throws DfException;

    void release(IDfSession session);

    void setIdentity(String docbaseName, IDfLoginInfo loginInfo) throws DfException;

    IDfLoginInfo getIdentity(String docbaseName);

    void clearIdentities();

    String getPrincipalName();

    void setPrincipalName(String name);

    void setLocale(String locale);

    void setListener(IDfSessionManagerEventListener listener);

    void beginTransaction() throws DfException;

    void commitTransaction() throws DfException;

    void abortTransaction() throws DfException;

    boolean isTransactionActive();

    void beginClientControl();

    void endClientControl() throws DfException;
}
