package com.seldevia.wcm.services.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.IInboxCollection;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;
import com.seldevia.wcm.services.IWcmStartWorkflow;
import com.seldevia.wcm.services.IWcmStartWorkflowConfig;

/**
 * The WCM inbox: the tasks of WCM workflows in their performer's inbox, opened, acquired and completed.
 */
public class WcmInboxTest
{
    private static final IDfId PROCESS = new DfId("4b00000000000a01");

    private static IWcmAppContext s_owner;
    private static IDfSession s_session;
    private static IDfId s_wcmWorkflowId;
    private static IDfId s_plainWorkflowId;
    private static IWcmInbox s_inbox;

    /** A WCM workflow on spring.htm and a plain one of the same process: both give jsmith a Review task. */
    @BeforeClass
    public static void startWorkflows() throws Exception
    {
        s_owner = TestDocbase.open("example/services-workflow.dql");
        s_session = s_owner.getSessionManager().getSession(s_owner.getDocbase());
        s_wcmWorkflowId = startWcmWorkflow("spring.htm");
        IDfWorkflowBuilder builder = s_session.newWorkflowBuilder(PROCESS);
        builder.initWorkflow();
        s_plainWorkflowId = builder.runWorkflow();

        IWcmAppContext reviewer = WcmServerMethodAppContext.getAppContext(s_owner.getDocbase(), "jsmith", "");
        s_inbox = (IWcmInbox) reviewer.getService(IWcmInbox.class.getName());
    }

    private static IDfId startWcmWorkflow(String content) throws Exception
    {
        IWcmStartWorkflow start = (IWcmStartWorkflow) s_owner.getService(IWcmStartWorkflow.class.getName());
        IWcmStartWorkflowConfig config = start.getConfig(PROCESS, null, s_owner.getDocbase());
        config.setChangeSetName(content);
        config.addChangeSetFile(s_session.getObjectByPath("/Workflow Site/news/" + content).getObjectId());
        return start.startWorkflow(config);
    }

    /** The router ids of the inbox's items, a '*' and the first document of the change set after those of WCM tasks. */
    private static List<String> items() throws Exception
    {
        List<String> routers = new ArrayList<String>();
        IInboxCollection items = s_inbox.getItems();
        while (items.next())
        {
            boolean wcm = ((IWcmInboxItem) items).isWcmTask();
            routers.add(items.getString("router_id") + (wcm ? "*" + items.getDocumentObjectName(0) : ""));
        }
        items.close();
        return routers;
    }

    private static IDfPersistentObject queueItem(IDfId workflowId, String taskName) throws Exception
    {
        return s_session.getObjectByQualification("dmi_queue_item WHERE router_id='" + workflowId + "' AND task_name='"
            + taskName + "'");
    }

    @Test
    public void opensAcquiresAndCompletesAWcmWorkflowTask() throws Exception
    {
        IDfId queueItemId = queueItem(s_wcmWorkflowId, "Review").getObjectId();
        IWcmWorkflowTask task = (IWcmWorkflowTask) s_inbox.getWcmTask(queueItemId, true);
        assertTrue(task.isWcmTask());
        assertEquals("Review", task.getCurrentActivityName());
        IDfPersistentObject workflow = s_session.getObject(s_wcmWorkflowId);
        assertEquals(workflow.getRepeatingId("r_component_id", 0), task.getChangeSetId());
        assertEquals(s_session.getObjectByPath("/Workflow Site/news/spring.htm").getObjectId(), task.getChangeSetFiles().getId(0));

        task.acquire();
        assertEquals("acquired", s_session.getObject(queueItemId).getString("task_state"));
        IDfSysObject autumn = (IDfSysObject) s_session.getObjectByPath("/Workflow Site/news/autumn.htm");
        task.addChangeSetFile(autumn.getObjectId());
        assertEquals(2, task.getChangeSetFiles().getCount());
        autumn.fetch(null);
        assertEquals("112", autumn.getString("a_special_app")); // in the workflow and its change set
        task.completeTask();
        assertEquals("finished", s_session.getObject(queueItemId).getString("task_state"));
        IDfPersistentObject next = queueItem(s_wcmWorkflowId, "Approve");
        assertEquals("dmadmin", next.getString("name"));
        assertEquals("dormant", next.getString("task_state"));
    }

    @Test
    public void tellsWcmTasksFromOthersAndListsOnlyThemWithTheWcmFilter() throws Exception
    {
        IDfId wcmWorkflowId = startWcmWorkflow("summer.htm");
        IDfId plainReview = queueItem(s_plainWorkflowId, "Review").getObjectId();
        IDfId queued = ((IDfSysObject) s_session.getObjectByPath("/Workflow Site/news/winter.htm")).queue("jsmith",
            "review", 1, false, null, "Please have a look");

        assertFalse(s_inbox.isWcmTask(plainReview));
        assertTrue(s_inbox.getWcmTask(plainReview, true) instanceof WcmWorkflowTask);
        assertFalse(s_inbox.getWcmTask(plainReview, true).isWcmTask());
        assertTrue(s_inbox.getWcmTask(queued, true) instanceof WcmQueuedTask);
        assertFalse(s_inbox.getWcmTask(queued, true).isWcmTask());

        List<String> allItems = items();
        assertTrue(allItems.contains(s_plainWorkflowId.toString()));
        assertTrue(allItems.contains(wcmWorkflowId + "*summer.htm"));
        s_inbox.setFilter(IWcmInbox.DF_WP_WORKFLOWTASK);
        List<String> wcmItems = items();
        s_inbox.setFilter(0);
        assertTrue(wcmItems.contains(wcmWorkflowId + "*summer.htm"));
        for (String item : wcmItems)
        {
            assertTrue(item, item.contains("*"));
        }
        assertTrue(allItems.size() > wcmItems.size() + 1);
    }
}
