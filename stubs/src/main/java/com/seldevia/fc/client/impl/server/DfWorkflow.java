/*
 * Stand-in for the repository client library (see stubs/ in the README): the object class of dm_workflow (see Workflows).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;

public class DfWorkflow extends DfPersistentObject implements IDfWorkflow
{
    public String getSupervisorName() throws DfException
    {
        return getString("supervisor_name");
    }

    public void setSupervisorName(String name) throws DfException
    {
        setString("supervisor_name", name);
    }

    public int getRuntimeState() throws DfException
    {
        return getInt("r_runtime_state");
    }

    public void execute() throws DfException
    {
        Workflows.start(this);
    }

    public void abort() throws DfException
    {
        Workflows.abort(this);
    }
}
