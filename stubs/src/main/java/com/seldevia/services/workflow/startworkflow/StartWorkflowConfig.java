/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the
 * configuration StartWorkflowImpl fills from the process. Alias assignment is required when the
 * process has a performer alias set (r_perf_alias_set_id); performer assignment never is, as an
 * activity that names no performer goes to the workflow's supervisor.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;
import com.seldevia.services.workflow.common.WorkflowTaskAttachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StartWorkflowConfig implements IStartWorkflowConfig, Serializable
{
    private String m_docbase;
    private IDfId m_processId;
    private String m_workflowName;
    private boolean m_aliasAssignmentRequired;
    private final List<WorkflowTaskAttachment> m_attachments = new ArrayList<WorkflowTaskAttachment>();

    public String getDocbase()
    {
        return m_docbase;
    }

    public IDfId getProcessId()
    {
        return m_processId;
    }

    public String getWorkflowName()
    {
        return m_workflowName;
    }

    public void setWorkflowName(String name)
    {
        m_workflowName = name;
    }

    public IDfList getAttachments()
    {
        return new DfList(m_attachments.toArray());
    }

    public IWorkflowTaskAttachment getAttachment(String packageName)
    {
        for (WorkflowTaskAttachment attachment : m_attachments)
        {
            if (attachment.getPackageName().equals(packageName))
            {
                return attachment;
            }
        }
        return null;
    }

    public boolean isAliasAssignmentRequired()
    {
        return m_aliasAssignmentRequired;
    }

    public boolean isPerformerAssignmentRequired()
    {
        return false;
    }

    void init(String docbase, IDfId processId, String workflowName, boolean aliasRequired)
    {
        m_docbase = docbase;
        m_processId = processId;
        m_workflowName = workflowName;
        m_aliasAssignmentRequired = aliasRequired;
    }

    void addAttachment(WorkflowTaskAttachment attachment)
    {
        m_attachments.add(attachment);
    }
}
