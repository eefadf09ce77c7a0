/*
 * Stand-in for the repository client library (see stubs/ in the README): a task of a running workflow (dmi_workitem).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IDfWorkitem extends IDfPersistentObject
{
    int DF_WI_STATE_DORMANT = 0;
    int DF_WI_STATE_ACQUIRED = 1;
    int DF_WI_STATE_FINISHED = 2;

    int getRuntimeState() throws DfException;

    IDfId getWorkflowId() throws DfException;

    IDfActivity getActivity() throws DfException;

    void acquire() throws DfException;

    /** Finishes the work item and queues the work items of the activities that follow. */
    void complete() throws DfException;

    /** The workflow's packages: r_package_name, r_package_type, r_component_id (repeating). */
    IDfCollection getPackages(String attrNames) throws DfException;

    IDfCollection getAllPackages(String attrNames) throws DfException;

    /** The packages of the activity's output ports the workflow does not carry yet. */
    IDfCollection getMissingOutputPackages() throws DfException;

    void addPackage(String packageName, String packageType, IDfList componentIds) throws DfException;

    void removePackage(String packageName) throws DfException;
}
