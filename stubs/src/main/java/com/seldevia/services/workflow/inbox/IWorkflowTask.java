/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a task of a
 * running workflow (its work item, dmi_workitem).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.common.DfException;

public interface IWorkflowTask extends ITask
{

    void acquire() throws DfException;

    void completeTask() throws DfException;
}
