/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the service that
 * starts a workflow from a process (workflow template).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IStartWorkflow extends IDfService
{
    /** The configuration to start a workflow of a process with, its attachments empty. */
    IStartWorkflowConfig getConfig(IDfId processId, String docbase) throws DfException;

    /** Starts the workflow of a configuration; answers the workflow's id. */
    IDfId startWorkflow(IStartWorkflowConfig config) throws DfException;
}
