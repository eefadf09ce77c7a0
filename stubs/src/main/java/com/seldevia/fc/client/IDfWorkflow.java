/*
 * Stand-in for the repository client library (see stubs/ in the README): a running workflow (dm_workflow).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfWorkflow extends IDfPersistentObject
{
    int DF_WF_STATE_DORMANT = 0;
    int DF_WF_STATE_RUNNING = 1;
    int DF_WF_STATE_FINISHED = 2;
    int DF_WF_STATE_TERMINATED = 4;

    String getSupervisorName() throws DfException;

    void setSupervisorName(String name) throws DfException;

    int getRuntimeState() throws DfException;

    /** Starts a dormant workflow: queues the work items of its start activities. */
    void execute() throws DfException;

    /** Terminates a running workflow: its open work items are finished unfinished. */
    void abort() throws DfException;
}
