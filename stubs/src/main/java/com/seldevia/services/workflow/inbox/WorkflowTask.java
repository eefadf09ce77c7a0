/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a task of a
 * running workflow. The queue item's item_id is the work item (dmi_workitem), whose r_act_def_id is
 * its activity (dm_activity) and r_workflow_id its workflow (dm_workflow, of the process process_id).
 * The activities that follow come from the process's links (r_link_src_act / r_link_dest_act, by
 * activity name as in act_name, with r_link_type 1 for a reject link, else forward, and
 * r_link_src_port the output port); a manual transition (activity transition_type 1) follows the output ports the work
 * item chose (r_output_port). With fDetails, the task must still be open.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.WorkflowTaskAttachment;

import java.util.ArrayList;
import java.util.List;

public class WorkflowTask extends Task implements IWorkflowTask
{
    private static final int LINK_FORWARD = 0;
    private static final int LINK_REJECT = 1;
    private static final int TRANSITION_MANUAL = 1;

    /** The activities of the task's process. */
    protected PerformerImpl m_perfImpl;

    public WorkflowTask(IDfId queueItemId, IDfSessionManager sessionManager, String docbase, boolean fDetails)
        throws DfException
    {
        super(queueItemId, sessionManager, docbase);
        init(fDetails);
    }

    public WorkflowTask(Task task, boolean fDetails) throws DfException
    {
        super(task);
        init(fDetails);
    }

    private void init(boolean fDetails) throws DfException
    {
        m_perfImpl = new PerformerImpl();
        if (fDetails && (getQueueItem().getBoolean("delete_flag")
                || getWorkitem().getInt("r_runtime_state") == IDfWorkitem.DF_WI_STATE_FINISHED))
        {
            throw new DfException("The task " + getQueueItem().getObjectId().getId() + " is no longer open");
        }
    }

    public IDfList getAttachments() throws DfException
    {
        IDfList attachments = new DfList();
        IDfSession session = getSessionManager().getSession(getDocbase());
        try
        {
            IDfWorkitem workitem = (IDfWorkitem) session.getObject(getId("item_id"));
            String activityName = workitem.getActivity().getObjectName();
            IDfCollection packages = workitem.getPackages("");
            try
            {
                while (packages.next())
                {
                    WorkflowTaskAttachment attachment = new WorkflowTaskAttachment(activityName, "",
                            packages.getString("r_package_name"), packages.getString("r_package_type"));
                    IDfList ids = new DfList();
                    for (int i = 0; i < packages.getValueCount("r_component_id"); i++)
                    {
                        ids.append(packages.getRepeatingId("r_component_id", i));
                    }
                    attachment.addDocuments(ids);
                    attachments.append(attachment);
                }
            }
            finally
            {
                packages.close();
            }
        }
        finally
        {
            getSessionManager().release(session);
        }
        return attachments;
    }

    /** The work item's activity (dm_activity). */
    public IDfTypedObject getActivity() throws DfException
    {
        return m_perfImpl.getActById(getWorkitem().getString("r_act_def_id"));
    }

    /** The activities the forward links of the task's activity lead to. */
    public List getForwardActivities() throws DfException
    {
        return m_perfImpl.getNextActivities(LINK_FORWARD, null);
    }

    /** The activities the reject links of the task's activity lead to. */
    public List getRejectActivities() throws DfException
    {
        return m_perfImpl.getNextActivities(LINK_REJECT, null);
    }

    /** The ids of the activities the output ports the work item chose lead to (manual transition). */
    public List getNextActivities() throws DfException
    {
        IDfPersistentObject workitem = getWorkitem();
        int count = workitem.getValueCount("r_output_port");
        if (count == 0)
        {
            return null;
        }
        List ports = new ArrayList(count);
        for (int i = 0; i < count; i++)
        {
            ports.add(workitem.getRepeatingString("r_output_port", i));
        }
        List ids = new ArrayList();
        List activities = m_perfImpl.getNextActivities(-1, ports);
        for (int i = 0; i < activities.size(); i++)
        {
            ids.add(((IDfTypedObject) activities.get(i)).getString("r_object_id"));
        }
        return ids;
    }

    public boolean isManualTransition() throws DfException
    {
        return getActivity().getInt("transition_type") == TRANSITION_MANUAL;
    }

    public boolean isSignOffRequired() throws DfException
    {
        return getActivity().getBoolean("sign_off_required");
    }

    public void acquire() throws DfException
    {
        IDfSession session = getSessionManager().getSession(getDocbase());
        try
        {
            ((IDfWorkitem) session.getObject(getId("item_id"))).acquire();
        }
        finally
        {
            getSessionManager().release(session);
        }
    }

    public void completeTask() throws DfException
    {
        IDfSession session = getSessionManager().getSession(getDocbase());
        try
        {
            if (isSignOffRequired())
            {
                commitSignOffPassword(session);
            }
            ((IDfWorkitem) session.getObject(getId("item_id"))).complete();
        }
        finally
        {
            getSessionManager().release(session);
        }
    }

    /** Signs the task off; the stand-in keeps no passwords, so the sign-off is accepted as is. */
    protected void commitSignOffPassword(IDfSession session) throws DfException
    {
    }

    private IDfPersistentObject getWorkitem() throws DfException
    {
        IDfSession session = getSessionManager().getSession(getDocbase());
        try
        {
            return session.getObject(getId("item_id"));
        }
        finally
        {
            getSessionManager().release(session);
        }
    }

    /** The activities of the process of the task's workflow. */
    public class PerformerImpl
    {
        /** The activity object (dm_activity) of an id. */
        public IDfTypedObject getActById(String activityId) throws DfException
        {
            IDfSession session = getSessionManager().getSession(getDocbase());
            try
            {
                return session.getObject(new DfId(activityId));
            }
            finally
            {
                getSessionManager().release(session);
            }
        }

        /** The name of an activity in the process (act_name), else its object name. */
        public String getActNameById(String activityId) throws DfException
        {
            IDfPersistentObject process = getProcess();
            for (int i = 0; i < process.getValueCount("act_def_id"); i++)
            {
                if (process.getRepeatingId("act_def_id", i).getId().equals(activityId))
                {
                    return process.getRepeatingString("act_name", i);
                }
            }
            return getActById(activityId).getString("object_name");
        }

        /** The destination activities of the links from the task's activity of a type (-1: any) or from ports. */
        List getNextActivities(int linkType, List ports) throws DfException
        {
            IDfPersistentObject process = getProcess();
            String current = getActNameById(getWorkitem().getString("r_act_def_id"));
            List activities = new ArrayList();
            for (int i = 0; i < process.getValueCount("r_link_src_act"); i++)
            {
                if (!process.getRepeatingString("r_link_src_act", i).equals(current)
                        || (linkType >= 0 && linkType != getLinkType(process, i))
                        || (ports != null && !ports.contains(process.getRepeatingString("r_link_src_port", i))))
                {
                    continue;
                }
                String destination = process.getRepeatingString("r_link_dest_act", i);
                for (int a = 0; a < process.getValueCount("act_name"); a++)
                {
                    if (process.getRepeatingString("act_name", a).equals(destination))
                    {
                        activities.add(getActById(process.getRepeatingId("act_def_id", a).getId()));
                    }
                }
            }
            return activities;
        }

        /** The type of a link (r_link_type), forward when it has none. */
        private int getLinkType(IDfPersistentObject process, int index) throws DfException
        {
            return index < process.getValueCount("r_link_type")
                    ? Integer.parseInt(process.getRepeatingString("r_link_type", index)) : LINK_FORWARD;
        }

        private IDfPersistentObject getProcess() throws DfException
        {
            IDfSession session = getSessionManager().getSession(getDocbase());
            try
            {
                IDfPersistentObject workflow = session.getObject(getWorkitem().getId("r_workflow_id"));
                return session.getObject(workflow.getId("process_id"));
            }
            finally
            {
                getSessionManager().release(session);
            }
        }
    }
}
