/*
 * Stand-in for the repository client library (see stubs/ in the README): builds and starts a workflow from a process.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IDfWorkflowBuilder
{
    /** The workflow being built (not saved before initWorkflow). */
    IDfWorkflow getWorkflow() throws DfException;

    /** Saves the workflow, dormant. */
    IDfId initWorkflow() throws DfException;

    /** Starts the workflow (saving it first if needed). */
    IDfId runWorkflow() throws DfException;

    /** The ids of the activities the workflow starts with. */
    IDfList getStartActivityIds() throws DfException;

    /** Adds a package of components to the workflow, at an activity's port. */
    void addPackage(String activityName, String portName, String packageName, String packageType,
        String noteText, boolean persistent, IDfList componentIds) throws DfException;
}
