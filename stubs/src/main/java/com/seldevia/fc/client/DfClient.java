/*
 * Stand-in for the repository client library (see stubs/ in the README): the client.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.client.impl.DfSession;
import com.seldevia.fc.client.impl.DfSessionManager;
import com.seldevia.fc.client.impl.Registry;
import com.seldevia.fc.client.impl.Repository;
import com.seldevia.fc.client.search.DfSearchService;
import com.seldevia.fc.client.search.IDfSearchService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * The client of the JVM: session managers, services from the registry, sessions by id.
 */
public class DfClient implements IDfClient
{
    private static final DfClient s_local = new DfClient();

    public static IDfClient getLocalClient()
    {
        return s_local;
    }

    public IDfSessionManager newSessionManager()
    {
        return new DfSessionManager();
    }

    /** The service registered for the interface name (a dbor.properties service line), bound to the session manager. */
    public IDfService newService(String interfaceName, IDfSessionManager sessionManager) throws DfException
    {
        String className = Registry.serviceClassName(interfaceName);
        if (className == null)
        {
            DfException e = new DfException("[DFC_BOF_SERVICE_NOT_FOUND] No service is registered for " + interfaceName);
            e.setMessageId("DFC_BOF_SERVICE_NOT_FOUND");
            throw e;
        }
        Object service = Registry.newInstance(className);
        if (service instanceof DfService)
        {
            ((DfService) service).setSessionManager(sessionManager);
        }
        return (IDfService) service;
    }

    /** The search service of the docbase. */
    public IDfSearchService newSearchService(IDfSessionManager sessionManager, String docbaseName) throws DfException
    {
        return new DfSearchService(sessionManager, docbaseName);
    }

    public IDfSession findSession(String sessionId)
    {
        return DfSession.find(sessionId);
    }

    /** The name of the docbase whose id is in the object id, or null. */
    public String getDocbaseNameFromId(IDfId id)
    {
        for (Repository repository : Repository.all())
        {
            if (Integer.toString(repository.getDocbaseId()).equals(id.getDocbaseId()))
            {
                return repository.getName();
            }
        }
        return null;
    }
}
