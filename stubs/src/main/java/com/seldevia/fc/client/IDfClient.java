/*
 * Stand-in for the repository client library (see stubs/ in the README): the client.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.client.search.IDfSearchService;

public interface IDfClient
{
    IDfSessionManager newSessionManager() throws DfException;

    /** The service registered for the interface name, bound to the session manager. */
    IDfService newService(String interfaceName, IDfSessionManager sessionManager) throws DfException;

    IDfSearchService newSearchService(IDfSessionManager sessionManager, String docbaseName) throws DfException;

    /** An open session by its id, or null. */
    IDfSession findSession(String sessionId) throws DfException;

    String getDocbaseNameFromId(IDfId id) throws DfException;
}
