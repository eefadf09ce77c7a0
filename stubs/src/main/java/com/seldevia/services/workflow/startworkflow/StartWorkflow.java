/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the service that
 * starts workflows; one StartWorkflowImpl per configuration or start.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class StartWorkflow extends DfService implements IStartWorkflow
{
    public IStartWorkflowConfig getConfig(IDfId processId, String docbase) throws DfException
    {
        IDfSession session = getSession(docbase);
        try
        {
            return createStartWorkflowImpl(processId, session).getConfig();
        }
        finally
        {
            releaseSession(session);
        }
    }

    public IDfId startWorkflow(IStartWorkflowConfig config) throws DfException
    {
        IDfSession session = getSession(config.getDocbase());
        try
        {
            return createStartWorkflowImpl(config.getProcessId(), session).runWorkflow(config);
        }
        finally
        {
            releaseSession(session);
        }
    }

    protected StartWorkflowImpl createStartWorkflowImpl(IDfId processId, IDfSession session) throws DfException
    {
        return new StartWorkflowImpl(processId, session, getSessionManager());
    }
}
