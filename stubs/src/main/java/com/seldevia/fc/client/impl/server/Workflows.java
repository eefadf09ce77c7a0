/*
 * Stand-in for the repository server (see stubs/ in the README): the workflow engine, plain and small.
 * A dm_process lists its activities (act_name, act_def_id) and the links between them by activity
 * name (r_link_src_act -> r_link_dest_act); its start activities are those no link leads to. A
 * dm_activity has its performer (performer_name: a user or group; none or "dm_wf_supervisor": the
 * workflow's supervisor), subject, and ports with their packages (port_name, port_type, package_name,
 * package_type). Starting a workflow queues a dmi_workitem per start activity and a dmi_queue_item to
 * its performer (name, item_id, router_id, task_name, task_number, task_state, event, message,
 * date_sent, delete_flag, source_docbase); completing a work item queues the activities its activity
 * links to, and the workflow finishes when no work item is open. The packages belong to the workflow:
 * r_package_name, r_package_type, r_component_id on dm_workflow, one entry per component.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Workflows
{
    private Workflows()
    {
    }

    public static IDfWorkflowBuilder newWorkflowBuilder(IDfSession session, IDfId processId) throws DfException
    {
        IDfPersistentObject process = session.getObject(processId);
        if (!"dm_process".equals(process.getTypeName()))
        {
            throw new DfException(processId.getId() + " is not a dm_process");
        }
        return new Builder(session, process);
    }

    private static final class Builder implements IDfWorkflowBuilder
    {
        Builder(IDfSession session, IDfPersistentObject process) throws DfException
        {
            m_process = process;
            m_workflow = (IDfWorkflow) session.newObject("dm_workflow");
            m_workflow.setId("process_id", process.getObjectId());
            m_workflow.setString("object_name", process.getString("object_name"));
            m_workflow.setString("supervisor_name", session.getLoginUserName());
            m_workflow.setString("r_creator_name", session.getLoginUserName());
            m_workflow.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_DORMANT);
        }

        public IDfWorkflow getWorkflow()
        {
            return m_workflow;
        }

        public IDfId initWorkflow() throws DfException
        {
            m_workflow.save();
            m_saved = true;
            return m_workflow.getObjectId();
        }

        public IDfId runWorkflow() throws DfException
        {
            if (!m_saved)
            {
                initWorkflow();
            }
            m_workflow.execute();
            return m_workflow.getObjectId();
        }

        public IDfList getStartActivityIds() throws DfException
        {
            IDfList ids = new DfList();
            for (int index : startActivities(m_process))
            {
                ids.appendId(m_process.getRepeatingId("act_def_id", index));
            }
            return ids;
        }

        /**
         * Unlike the client library, which attaches the package to that activity's input port with
         * its note, this stub ignores activityName, portName, noteText and persistent and appends
         * the package to the workflow.
         */
        public void addPackage(String activityName, String portName, String packageName, String packageType,
            String noteText, boolean persistent, IDfList componentIds) throws DfException
        {
            Workflows.addPackage(m_workflow, packageName, packageType, componentIds);
        }

        private final IDfPersistentObject m_process;
        private final IDfWorkflow m_workflow;
        private boolean m_saved;
    }

    /** Starts a dormant workflow. */
    static void start(IDfWorkflow workflow) throws DfException
    {
        if (workflow.getRuntimeState() != IDfWorkflow.DF_WF_STATE_DORMANT)
        {
            throw new DfException("The workflow " + workflow.getObjectId().getId() + " is not dormant");
        }
        IDfSession session = workflow.getSession();
        IDfPersistentObject process = session.getObject(workflow.getId("process_id"));
        workflow.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_RUNNING);
        workflow.setTime("r_start_date", new DfTime());
        workflow.save();
        for (int index : startActivities(process))
        {
            queue(workflow, process, index);
        }
    }

    /** Terminates a workflow: its open work items and their queue items are closed. */
    static void abort(IDfWorkflow workflow) throws DfException
    {
        IDfSession session = workflow.getSession();
        for (String id : openWorkitemIds(workflow))
        {
            IDfPersistentObject workitem = session.getObject(new DfId(id));
            workitem.setInt("r_runtime_state", IDfWorkitem.DF_WI_STATE_FINISHED);
            workitem.save();
            closeQueueItem(workitem, "terminated");
        }
        workflow.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_TERMINATED);
        workflow.save();
    }

    static void acquire(IDfWorkitem workitem) throws DfException
    {
        if (workitem.getRuntimeState() != IDfWorkitem.DF_WI_STATE_DORMANT)
        {
            throw new DfException("The work item " + workitem.getObjectId().getId() + " is not dormant");
        }
        workitem.setInt("r_runtime_state", IDfWorkitem.DF_WI_STATE_ACQUIRED);
        workitem.setString("r_performer_name", workitem.getSession().getLoginUserName());
        workitem.save();
        IDfId queueItemId = workitem.getId("r_queue_item_id");
        if (queueItemId != null && !queueItemId.isNull())
        {
            IDfPersistentObject queueItem = workitem.getSession().getObject(queueItemId);
            queueItem.setString("task_state", "acquired");
            queueItem.save();
        }
    }

    /** Finishes a work item, queues what its activity links to, and finishes the workflow when nothing is open. */
    static void complete(IDfWorkitem workitem) throws DfException
    {
        if (workitem.getRuntimeState() == IDfWorkitem.DF_WI_STATE_FINISHED)
        {
            throw new DfException("The work item " + workitem.getObjectId().getId() + " is finished already");
        }
        IDfSession session = workitem.getSession();
        workitem.setInt("r_runtime_state", IDfWorkitem.DF_WI_STATE_FINISHED);
        workitem.save();
        closeQueueItem(workitem, "finished");
        IDfWorkflow workflow = (IDfWorkflow) session.getObject(workitem.getWorkflowId());
        if (workflow.getRuntimeState() != IDfWorkflow.DF_WF_STATE_RUNNING)
        {
            return;
        }
        IDfPersistentObject process = session.getObject(workflow.getId("process_id"));
        String actName = activityName(process, workitem.getId("r_act_def_id"));
        // Each matching link queues its destination at once. The server instead waits until as
        // many incoming links have completed as the activity's trigger_threshold names.
        for (int i = 0; i < process.getValueCount("r_link_src_act"); i++)
        {
            if (process.getRepeatingString("r_link_src_act", i).equals(actName))
            {
                int next = process.findString("act_name", process.getRepeatingString("r_link_dest_act", i));
                if (next < 0)
                {
                    throw new DfException("The process " + process.getString("object_name") + " has no activity '"
                        + process.getRepeatingString("r_link_dest_act", i) + "'");
                }
                queue(workflow, process, next);
            }
        }
        workflow.fetch(null);
        if (openWorkitemIds(workflow).isEmpty() && workflow.getRuntimeState() == IDfWorkflow.DF_WF_STATE_RUNNING)
        {
            workflow.setInt("r_runtime_state", IDfWorkflow.DF_WF_STATE_FINISHED);
            workflow.save();
        }
    }

    /** Creates the work item of a process activity and queues it to the activity's performer. */
    private static void queue(IDfWorkflow workflow, IDfPersistentObject process, int actIndex) throws DfException
    {
        IDfSession session = workflow.getSession();
        IDfPersistentObject activity = session.getObject(process.getRepeatingId("act_def_id", actIndex));
        String actName = process.getRepeatingString("act_name", actIndex);
        // The stub does not read performer_type: only the first performer_name gets a work item,
        // and it gets exactly one. The server creates one work item per user for the performer
        // types that name several users.
        String performer = activity.getValueCount("performer_name") > 0 ? activity.getRepeatingString("performer_name", 0) : "";
        if (performer.length() == 0 || "dm_wf_supervisor".equals(performer))
        {
            performer = workflow.getSupervisorName();
        }
        int seqno = workflow.getValueCount("r_act_name");
        DfTime now = new DfTime();

        IDfPersistentObject workitem = session.newObject("dmi_workitem");
        workitem.setId("r_workflow_id", workflow.getObjectId());
        workitem.setId("r_act_def_id", activity.getObjectId());
        workitem.setInt("r_act_seqno", seqno);
        workitem.setString("r_performer_name", performer);
        workitem.setTime("r_creation_date", now);
        workitem.setInt("r_runtime_state", IDfWorkitem.DF_WI_STATE_DORMANT);
        workitem.save();

        IDfPersistentObject queueItem = session.newObject("dmi_queue_item");
        queueItem.setString("name", performer);
        queueItem.setId("item_id", workitem.getObjectId());
        queueItem.setString("item_type", "dmi_workitem");
        queueItem.setId("router_id", workflow.getObjectId());
        queueItem.setString("task_name", actName);
        queueItem.setString("task_number", String.valueOf(seqno));
        queueItem.setString("task_state", "dormant");
        queueItem.setString("task_subject", activity.getString("task_subject"));
        queueItem.setString("event", actName);
        queueItem.setString("message", activity.getString("subject"));
        queueItem.setString("sent_by", workflow.getSupervisorName());
        queueItem.setString("supervisor_name", workflow.getSupervisorName());
        queueItem.setTime("date_sent", now);
        queueItem.setBoolean("delete_flag", false);
        queueItem.setString("source_docbase", session.getDocbaseName());
        queueItem.save();

        workitem.setId("r_queue_item_id", queueItem.getObjectId());
        workitem.save();

        workflow.appendString("r_act_name", actName);
        workflow.appendId("r_act_def_id", activity.getObjectId());
        workflow.appendId("r_last_witem_id", workitem.getObjectId());
        workflow.appendString("r_last_performer", performer);
        workflow.save();
    }

    private static void closeQueueItem(IDfPersistentObject workitem, String taskState) throws DfException
    {
        IDfId queueItemId = workitem.getId("r_queue_item_id");
        if (queueItemId == null || queueItemId.isNull())
        {
            return;
        }
        IDfSession session = workitem.getSession();
        IDfPersistentObject queueItem = session.getObject(queueItemId);
        queueItem.setString("task_state", taskState);
        queueItem.setBoolean("delete_flag", true);
        queueItem.setString("dequeued_by", session.getLoginUserName());
        queueItem.setTime("dequeued_date", new DfTime());
        queueItem.save();
    }

    /** Indexes (in act_name) of the activities no link leads to. */
    private static List<Integer> startActivities(IDfPersistentObject process) throws DfException
    {
        List<Integer> start = new ArrayList<Integer>();
        for (int i = 0; i < process.getValueCount("act_name"); i++)
        {
            if (process.findString("r_link_dest_act", process.getRepeatingString("act_name", i)) < 0)
            {
                start.add(i);
            }
        }
        return start;
    }

    private static String activityName(IDfPersistentObject process, IDfId activityId) throws DfException
    {
        for (int i = 0; i < process.getValueCount("act_def_id"); i++)
        {
            if (process.getRepeatingId("act_def_id", i).getId().equals(activityId.getId()))
            {
                return process.getRepeatingString("act_name", i);
            }
        }
        throw new DfException("The process " + process.getString("object_name") + " has no activity " + activityId.getId());
    }

    private static List<String> openWorkitemIds(IDfWorkflow workflow) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id FROM dmi_workitem WHERE r_workflow_id='" + workflow.getObjectId().getId()
            + "' AND r_runtime_state<" + IDfWorkitem.DF_WI_STATE_FINISHED);
        IDfCollection col = query.execute(workflow.getSession(), IDfQuery.DF_READ_QUERY);
        try
        {
            while (col.next())
            {
                ids.add(col.getString("r_object_id"));
            }
        }
        finally
        {
            col.close();
        }
        return ids;
    }

    /** The workflow's packages: r_package_name, r_package_type, r_component_id (repeating). */
    @SuppressWarnings("unchecked")
    static IDfCollection packages(IDfWorkitem workitem) throws DfException
    {
        IDfSession session = workitem.getSession();
        IDfPersistentObject workflow = session.getObject(workitem.getWorkflowId());
        Map<String, Object[]> byName = new LinkedHashMap<String, Object[]>();
        for (int i = 0; i < workflow.getValueCount("r_package_name"); i++)
        {
            String name = workflow.getRepeatingString("r_package_name", i);
            Object[] row = byName.get(name);
            if (row == null)
            {
                row = new Object[] {workflow.getObjectId().getId(), name,
                    workflow.getRepeatingString("r_package_type", i), new ArrayList<Object>()};
                byName.put(name, row);
            }
            IDfId componentId = workflow.getRepeatingId("r_component_id", i);
            if (componentId != null && !componentId.isNull())
            {
                ((List<Object>) row[3]).add(componentId.getId());
            }
        }
        ServerCalls.Rows rows = new ServerCalls.Rows()
            .column("r_workflow_id", DqlStore.ID, false)
            .column("r_package_name", DqlStore.STRING, false)
            .column("r_package_type", DqlStore.STRING, false)
            .column("r_component_id", DqlStore.ID, true);
        for (Object[] row : byName.values())
        {
            rows.row(row);
        }
        return rows.collection(session);
    }

    /** The packages of the work item's activity's output ports the workflow does not carry. */
    static IDfCollection missingOutputPackages(IDfWorkitem workitem) throws DfException
    {
        IDfSession session = workitem.getSession();
        IDfPersistentObject workflow = session.getObject(workitem.getWorkflowId());
        IDfPersistentObject activity = session.getObject(workitem.getId("r_act_def_id"));
        ServerCalls.Rows rows = new ServerCalls.Rows()
            .column("r_package_name", DqlStore.STRING, false)
            .column("r_package_type", DqlStore.STRING, false)
            .column("r_port_name", DqlStore.STRING, false);
        for (int i = 0; i < activity.getValueCount("package_name"); i++)
        {
            String name = activity.getRepeatingString("package_name", i);
            if ("OUTPUT".equals(activity.getRepeatingString("port_type", i))
                && workflow.findString("r_package_name", name) < 0)
            {
                rows.row(name, activity.getRepeatingString("package_type", i), activity.getRepeatingString("port_name", i));
            }
        }
        return rows.collection(session);
    }

    static void addPackage(IDfPersistentObject workflow, String name, String type, IDfList componentIds)
        throws DfException
    {
        for (int i = 0; componentIds != null && i < componentIds.getCount(); i++)
        {
            Object id = componentIds.get(i);
            workflow.appendString("r_package_name", name);
            workflow.appendString("r_package_type", type);
            workflow.appendId("r_component_id", id instanceof IDfId ? (IDfId) id : new DfId(String.valueOf(id)));
        }
        workflow.save();
    }

    static void removePackage(IDfPersistentObject workflow, String name) throws DfException
    {
        for (int i = workflow.getValueCount("r_package_name") - 1; i >= 0; i--)
        {
            if (workflow.getRepeatingString("r_package_name", i).equals(name))
            {
                workflow.remove("r_package_name", i);
                workflow.remove("r_package_type", i);
                workflow.remove("r_component_id", i);
            }
        }
        workflow.save();
    }
}
