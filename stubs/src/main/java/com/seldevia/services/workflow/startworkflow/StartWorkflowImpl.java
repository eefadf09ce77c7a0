/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): starting one
 * workflow of a process (act_name, act_def_id, links r_link_src_act -> r_link_dest_act by activity
 * name), through the session's workflow builder. The configuration has an attachment per input
 * port package of the start activities (no link leads to them); the workflow is created (initWorkflow),
 * started, and gets the attachments that hold documents as its packages.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.startworkflow;

import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.WorkflowTaskAttachment;

public class StartWorkflowImpl
{
    private final IDfId m_processId;
    private final IDfSession m_session;
    private final IDfSessionManager m_sessionManager;
    private IDfWorkflowBuilder m_builder;

    public StartWorkflowImpl(IDfId processId, IDfSession session, IDfSessionManager sessionManager) throws DfException
    {
        m_processId = processId;
        m_session = session;
        m_sessionManager = sessionManager;
    }

    /** A new configuration for the process, filled from it. */
    public StartWorkflowConfig getConfig() throws DfException
    {
        StartWorkflowConfig config = createStartWorkflowConfig();
        IDfPersistentObject process = m_session.getObject(m_processId);
        for (int i = 0; i < process.getValueCount("act_name"); i++)
        {
            // the start activities: those no link of the process leads to
            if (process.findString("r_link_dest_act", process.getRepeatingString("act_name", i)) >= 0)
            {
                continue;
            }
            IDfActivity activity = (IDfActivity) m_session.getObject(process.getRepeatingId("act_def_id", i));
            for (int p = 0; p < activity.getPackageCount(); p++)
            {
                if ("INPUT".equals(activity.getPortType(p)))
                {
                    config.addAttachment(new WorkflowTaskAttachment(activity.getObjectName(),
                            activity.getPortName(p), activity.getPackageName(p), activity.getPackageType(p)));
                }
            }
        }
        IDfId aliasSetId = process.getId("r_perf_alias_set_id");
        config.init(m_session.getDocbaseName(), m_processId, process.getString("object_name"),
                aliasSetId != null && !aliasSetId.isNull());
        return config;
    }

    protected StartWorkflowConfig createStartWorkflowConfig() throws DfException
    {
        return new StartWorkflowConfig();
    }

    /** Starts the workflow of the configuration; answers its id. */
    public IDfId runWorkflow(IStartWorkflowConfig config) throws DfException
    {
        IDfWorkflow workflow = initWorkflow(config);
        if (config.isAliasAssignmentRequired())
        {
            commitAliasInfo(config, workflow);
        }
        workflow.execute();
        commitAttachmentInfo(config, workflow);
        return workflow.getObjectId();
    }

    /** Creates the workflow of the process, dormant, named as the configuration says. */
    protected IDfWorkflow initWorkflow(IStartWorkflowConfig config) throws DfException
    {
        m_builder = m_session.newWorkflowBuilder(config.getProcessId());
        IDfWorkflow workflow = m_builder.getWorkflow();
        if (config instanceof StartWorkflowConfig && ((StartWorkflowConfig) config).getWorkflowName() != null)
        {
            workflow.setString("object_name", ((StartWorkflowConfig) config).getWorkflowName());
        }
        m_builder.initWorkflow();
        return m_builder.getWorkflow();
    }

    /** The workflow resolves its performer aliases with the process's alias set. */
    protected void commitAliasInfo(IStartWorkflowConfig config, IDfWorkflow workflow) throws DfException
    {
        workflow.setId("r_alias_set_id", m_session.getObject(config.getProcessId()).getId("r_perf_alias_set_id"));
        workflow.save();
    }

    /**
     * Nothing is left to the starter: an activity that names no performer goes to the workflow's
     * supervisor, so no configuration asks for this.
     */
    protected void commitDynamicPerfInfo(IStartWorkflowConfig config, IDfWorkflow workflow) throws DfException
    {
    }

    /** Adds the attachments that hold documents to the workflow as its packages. */
    protected void commitAttachmentInfo(IStartWorkflowConfig config, IDfWorkflow workflow) throws DfException
    {
        IDfList attachments = config.getAttachments();
        for (int i = 0; i < attachments.getCount(); i++)
        {
            WorkflowTaskAttachment attachment = (WorkflowTaskAttachment) attachments.get(i);
            if (attachment.getDocumentCount() > 0)
            {
                m_builder.addPackage(attachment.getActivityName(), attachment.getPortName(),
                        attachment.getPackageName(), attachment.getPackageType(), "", false,
                        attachment.getDocumentIds());
            }
        }
    }

    protected IDfSession getDfSession()
    {
        return m_session;
    }

    protected String getCurrentUserName() throws DfException
    {
        return m_session.getLoginUserName();
    }
}
