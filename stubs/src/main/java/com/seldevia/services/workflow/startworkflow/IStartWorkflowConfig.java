/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): what a workflow
 * is started with: its process, name and attachments (one per input package of its start
 * activities). Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;

public interface IStartWorkflowConfig
{
    String getDocbase() throws DfException;

    IDfId getProcessId() throws DfException;

    void setWorkflowName(String name) throws DfException;

    /** The IWorkflowTaskAttachment of every input package. */
    IDfList getAttachments() throws DfException;

    /** The attachment of a package, or null. */
    IWorkflowTaskAttachment getAttachment(String packageName) throws DfException;

    boolean isAliasAssignmentRequired() throws DfException;
}
