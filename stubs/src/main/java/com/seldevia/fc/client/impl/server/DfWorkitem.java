/*
 * Stand-in for the repository client library (see stubs/ in the README): the object class of dmi_workitem (see Workflows).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public class DfWorkitem extends DfPersistentObject implements IDfWorkitem
{
    public int getRuntimeState() throws DfException
    {
        return getInt("r_runtime_state");
    }

    public IDfId getWorkflowId() throws DfException
    {
        return getId("r_workflow_id");
    }

    public IDfActivity getActivity() throws DfException
    {
        return (IDfActivity) getSession().getObject(getId("r_act_def_id"));
    }

    public void acquire() throws DfException
    {
        Workflows.acquire(this);
    }

    public void complete() throws DfException
    {
        Workflows.complete(this);
    }

    /**
     * The attribute names are ignored here, unlike the client library, which returns them as extra
     * columns of each package row.
     */
    public IDfCollection getPackages(String attrNames) throws DfException
    {
        return Workflows.packages(this);
    }

    public IDfCollection getAllPackages(String attrNames) throws DfException
    {
        return Workflows.packages(this);
    }

    public IDfCollection getMissingOutputPackages() throws DfException
    {
        return Workflows.missingOutputPackages(this);
    }

    public void addPackage(String packageName, String packageType, IDfList componentIds) throws DfException
    {
        Workflows.addPackage(getSession().getObject(getWorkflowId()), packageName, packageType, componentIds);
    }

    public void removePackage(String packageName) throws DfException
    {
        Workflows.removePackage(getSession().getObject(getWorkflowId()), packageName);
    }
}
