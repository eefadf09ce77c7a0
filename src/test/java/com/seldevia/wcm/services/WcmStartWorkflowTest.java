/*
 * Runs the workflow-start service against a test repository loaded from a script, sharing one
 * context, service and session across every test. Each test asks the service for a config of one
 * process, fills in change-set fields and files, and starts the workflow. It then checks the
 * result by reading back the workflow, its package change set, a content attribute and queue items
 * found by query. The refusal and abandon tests also count workflows, queue items and change sets
 * before or after a failed start to show that nothing was left behind.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.IWcmChangeSet;

/**
 * The start workflow service: a workflow of a WCM process started on content, its change set the
 * workflow's package.
 */
public class WcmStartWorkflowTest
{
    /**
     * Process started by every test here; the template test makes this same process unavailable
     * and then available again.
     */
    private static final IDfId PROCESS = new DfId("4b00000000000a01");
    private static final String NEWS = "/Workflow Site/news/";

    /**
     * Set once before any test and shared, so each test sees the repository changes made by the
     * tests that ran before it.
     */
    private static IWcmAppContext s_ctx;
    private static IWcmStartWorkflow s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-workflow.dql");
        s_service = (IWcmStartWorkflow) s_ctx.getService(IWcmStartWorkflow.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    private static IDfSysObject content(String name) throws Exception
    {
        // NEWS already ends in a slash, so callers pass a bare file name: "spring.htm" resolves to
        // "/Workflow Site/news/spring.htm".
        return (IDfSysObject) s_session.getObjectByPath(NEWS + name);
    }

    private static IWcmChangeSet packageOf(IDfWorkflow wf) throws Exception
    {
        // Only index 0 of r_component_id is read, so the change set is taken to be the workflow's
        // first package component.
        return (IWcmChangeSet) s_ctx.getObject(wf.getRepeatingId("r_component_id", 0), s_session);
    }

    private static int count(String dql) throws Exception
    {
        // The rows are counted by walking the collection, which is closed afterwards; an empty
        // result gives 0.
        IDfCollection c = new DfQuery(dql).execute(s_session, IDfQuery.DF_READ_QUERY);
        int n = 0;
        while (c.next())
        {
            n++;
        }
        c.close();
        return n;
    }

    @Test
    public void startsAWorkflowOnContentWithANewChangeSet() throws Exception
    {
        IDfSysObject spring = content("spring.htm");
        // A null change-set id asks for a config that will create a new change set, unlike the
        // existing id passed in the next test.
        IWcmStartWorkflowConfig config = s_service.getConfig(PROCESS, null, s_ctx.getDocbase());
        config.setChangeSetName("Spring");
        config.setChangeSetDescription("Spring news");
        // Priority is passed as a string and read back as the same string from the change set.
        config.setChangeSetPriority("5");
        config.addChangeSetFile(spring.getObjectId());
        // startWorkflow returns only the workflow's id, so the object is loaded through the
        // session to inspect its state and package.
        IDfWorkflow wf = (IDfWorkflow) s_session.getObject(s_service.startWorkflow(config));

        assertEquals(IDfWorkflow.DF_WF_STATE_RUNNING, wf.getRuntimeState());
        IWcmChangeSet cs = packageOf(wf);
        // The name set on the config becomes the last segment of the change set's folder path.
        assertEquals("/WebPublisher Configuration/User Preferences/dmadmin/Change Sets/Spring", cs.getFolderPath(0));
        assertEquals("Spring news", cs.getTitle());
        assertEquals("5", cs.getPriority());
        assertEquals(wf.getObjectId(), cs.getProcessWorkflowId());
        assertTrue(cs.isContainedFile(spring.getObjectId()));
        spring.fetch(null);
        assertEquals("112", spring.getString("a_special_app")); // in a workflow, in a change set, web view ready
        // Exactly one dormant Review item for jsmith on this workflow: the first task is queued
        // but not yet acquired.
        assertEquals(1, count("SELECT r_object_id FROM dmi_queue_item WHERE name='jsmith' AND task_name='Review'"
            + " AND task_state='dormant' AND router_id='" + wf.getObjectId() + "'"));
    }

    @Test
    public void startsAWorkflowOnAnExistingChangeSetWithTheFilesAddedToIt() throws Exception
    {
        IWcmChangeSetService csService = (IWcmChangeSetService) s_ctx.getService(IWcmChangeSetService.class.getName());
        // The change set is made and filled before the config is requested, so getConfig must
        // report the file it already holds.
        IDfId csId = csService.createChangeSet("Summer", false);
        ((IWcmChangeSet) s_ctx.getObject(csId, s_session)).addFile(content("summer.htm").getObjectId());

        // Passing the existing id makes the config preload that change set's files, as the next
        // three lines check.
        IWcmStartWorkflowConfig config = s_service.getConfig(PROCESS, csId, s_ctx.getDocbase());
        IDfList files = config.getChangeSetFiles();
        assertEquals(1, files.getCount());
        assertEquals(content("summer.htm").getObjectId(), files.getId(0));
        config.setChangeSetDescription("Summer news");
        config.addChangeSetFile(content("autumn.htm").getObjectId());
        IDfWorkflow wf = (IDfWorkflow) s_session.getObject(s_service.startWorkflow(config));

        IWcmChangeSet cs = packageOf(wf);
        // The package is the existing change set itself, not a copy; the description set on the
        // config has replaced its title.
        assertEquals(csId, cs.getObjectId());
        assertEquals("Summer news", cs.getTitle());
        assertEquals(wf.getObjectId(), cs.getProcessWorkflowId());
        assertTrue(cs.isContainedFile(content("autumn.htm").getObjectId()));
    }

    @Test
    public void refusesContentNotReadyForAWorkflowAndStartsNothing() throws Exception
    {
        IDfSysObject winter = content("winter.htm");
        winter.checkout();
        assertEquals(1, s_service.getDocumentWorkflowReadyStatus(winter)); // locked
        // Taken before the attempt, so the later comparison shows that the refused start left no
        // workflow behind.
        int workflows = count("SELECT r_object_id FROM dm_workflow");

        IWcmStartWorkflowConfig config = s_service.getConfig(PROCESS, null, s_ctx.getDocbase());
        config.setChangeSetName("Winter");
        config.addChangeSetFile(winter.getObjectId());
        try
        {
            s_service.startWorkflow(config);
            fail();
        }
        catch (RuntimeException e)
        {
            // The message embeds the id of the content that failed the ready check.
            assertEquals("Object '" + winter.getObjectId() + "' is not workflow ready", e.getMessage());
        }
        assertEquals(workflows, count("SELECT r_object_id FROM dm_workflow"));
        // No change set named Winter exists either, so the refusal happens before any change set
        // is created.
        assertEquals(0, count("SELECT r_object_id FROM wcm_change_set WHERE object_name='Winter'"));
    }

    @Test
    public void abandonsTheWorkflowWhenItsChangeSetCannotBeMade() throws Exception
    {
        IWcmChangeSetService csService = (IWcmChangeSetService) s_ctx.getService(IWcmChangeSetService.class.getName());
        // Creating a change set named Events first makes the config's new change set clash on its
        // name.
        csService.createChangeSet("Events", false);
        IDfSysObject events = content("events.htm");
        IWcmStartWorkflowConfig config = s_service.getConfig(PROCESS, null, s_ctx.getDocbase());
        config.setChangeSetName("Events");
        config.addChangeSetFile(events.getObjectId());
        try
        {
            s_service.startWorkflow(config);
            fail();
        }
        catch (DfException e)
        {
            assertEquals("A change set named Events already exists.", e.getMessage());
        }
        // Counts workflows not tied to any change set by the wcm_process_workflow relation; a
        // workflow left over from the failed start would be one of them.
        assertEquals(0, count("SELECT r_object_id FROM dm_workflow WHERE r_object_id NOT IN"
            + " (SELECT child_id FROM dm_relation WHERE relation_name='wcm_process_workflow')"));
        // Likewise, no undeleted queue item may belong to such an untied workflow.
        assertEquals(0, count("SELECT r_object_id FROM dmi_queue_item WHERE delete_flag=0 AND router_id NOT IN"
            + " (SELECT child_id FROM dm_relation WHERE relation_name='wcm_process_workflow')"));
        events.fetch(null);
        // The attribute stays at "002", unlike the "112" a successful start sets on its content.
        assertEquals("002", events.getString("a_special_app"));
    }

    @Test
    public void offersTheProcessesOfTheWebPublisherFolder() throws Exception
    {
        // With a null argument, the first offered template is the Content Review process.
        assertEquals("Content Review", ((IDfTypedObject) s_service.getWorkflowTemplates(null).get(0)).getString("object_name"));
        s_service.makeWorkflowTemplateUnavailable(PROCESS);
        assertEquals(0, s_service.getWorkflowTemplates(null).getCount());
        s_service.makeWorkflowTemplateAvailable(PROCESS);
        // After the process is made available again, the call with "r_definition_state" returns
        // exactly one template.
        assertEquals(1, s_service.getWorkflowTemplates("r_definition_state").getCount());
    }
}
