/*
 * Tests the WCM inbox as user jsmith. The setup starts, as the owner, one WCM workflow on
 * spring.htm and one plain workflow of the same process, then opens a second context for jsmith
 * and keeps its inbox. Tests find queue items by workflow id and task name through the owner's
 * session, open them as tasks through an inbox, act on them, and check queue item states,
 * change-set content and translation copies by query. The owner context, session and inbox are
 * static and shared, and several tests start more workflows, so the inbox holds more items as the
 * run goes on.
 */
package com.seldevia.wcm.services.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.inbox.IInboxCollection;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;
import com.seldevia.wcm.services.IWcmStartWorkflow;
import com.seldevia.wcm.services.IWcmStartWorkflowConfig;

/**
 * The WCM inbox: the tasks of WCM workflows in their performer's inbox, opened, acquired and completed; the
 * translations selected in a task before translation activities, committed when it is completed.
 */
public class WcmInboxTest
{
    /**
     * The same process as in the start workflow test: a Review task for jsmith, then Approve for
     * dmadmin.
     */
    private static final IDfId PROCESS = new DfId("4b00000000000a01");
    /** 'Write' (jsmith), then 'Translate' (trans_internal, fr_FR) and 'Auto Translate' (trans_launch_wf, de_DE). */
    private static final IDfId TRANSLATION_PROCESS = new DfId("4b00000000000b01");

    /**
     * The owner context starts the workflows and reads objects back; the inbox under test belongs
     * to the separate jsmith context.
     */
    private static IWcmAppContext s_owner;
    private static IDfSession s_session;
    private static IDfId s_wcmWorkflowId;
    private static IDfId s_plainWorkflowId;
    private static IWcmInbox s_inbox;

    /**
     * A WCM workflow on spring.htm and a plain one of the same process: both give jsmith a Review task.
     * (services-translation.dql: the translation process and the content its tests use.)
     */
    @BeforeClass
    public static void startWorkflows() throws Exception
    {
        // Both scripts are loaded so that the translation process and its content exist next to
        // the workflow content.
        s_owner = TestDocbase.open("example/services-workflow.dql", "example/services-translation.dql");
        s_session = s_owner.getSessionManager().getSession(s_owner.getDocbase());
        s_wcmWorkflowId = startWcmWorkflow("spring.htm");
        // Built straight from the process without the start service, so the workflow has no change
        // set and its task is not a WCM one.
        IDfWorkflowBuilder builder = s_session.newWorkflowBuilder(PROCESS);
        builder.initWorkflow();
        s_plainWorkflowId = builder.runWorkflow();

        IWcmAppContext reviewer = WcmServerMethodAppContext.getAppContext(s_owner.getDocbase(), "jsmith", "");
        s_inbox = (IWcmInbox) reviewer.getService(IWcmInbox.class.getName());
    }

    private static IDfId startWcmWorkflow(String content) throws Exception
    {
        return startWcmWorkflow(PROCESS, "/Workflow Site/news/" + content);
    }

    private static IDfId startWcmWorkflow(IDfId process, String path) throws Exception
    {
        IWcmStartWorkflow start = (IWcmStartWorkflow) s_owner.getService(IWcmStartWorkflow.class.getName());
        IWcmStartWorkflowConfig config = start.getConfig(process, null, s_owner.getDocbase());
        // The change set is named after the last path segment: "/Workflow Site/news/spring.htm"
        // gives "spring.htm".
        config.setChangeSetName(path.substring(path.lastIndexOf('/') + 1));
        config.addChangeSetFile(s_session.getObjectByPath(path).getObjectId());
        return start.startWorkflow(config);
    }

    /** The router ids of the inbox's items, a '*' and the first document of the change set after those of WCM tasks. */
    private static List<String> items() throws Exception
    {
        // Each entry is a router id, e.g. "<id>*summer.htm" for a WCM task, or the bare id
        // otherwise.
        List<String> routers = new ArrayList<String>();
        IInboxCollection items = s_inbox.getItems();
        while (items.next())
        {
            // The collection itself is cast, since it stands for its current row.
            boolean wcm = ((IWcmInboxItem) items).isWcmTask();
            routers.add(items.getString("router_id") + (wcm ? "*" + items.getDocumentObjectName(0) : ""));
        }
        items.close();
        return routers;
    }

    private static IDfPersistentObject queueItem(IDfId workflowId, String taskName) throws Exception
    {
        // Built by concatenation and expected to match one queue item per workflow and task name.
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
        // The task's change set is the workflow's first package component.
        assertEquals(workflow.getRepeatingId("r_component_id", 0), task.getChangeSetId());
        assertEquals(s_session.getObjectByPath("/Workflow Site/news/spring.htm").getObjectId(), task.getChangeSetFiles().getId(0));

        // The task is acquired before a file is added and before completion; the queue item shows
        // it at once.
        task.acquire();
        assertEquals("acquired", s_session.getObject(queueItemId).getString("task_state"));
        IDfSysObject autumn = (IDfSysObject) s_session.getObjectByPath("/Workflow Site/news/autumn.htm");
        // A file added through the task joins the change set, bringing the count to two.
        task.addChangeSetFile(autumn.getObjectId());
        assertEquals(2, task.getChangeSetFiles().getCount());
        autumn.fetch(null);
        assertEquals("112", autumn.getString("a_special_app")); // in the workflow and its change set
        // Completion finishes Review and queues the dormant Approve task for dmadmin.
        task.completeTask();
        assertEquals("finished", s_session.getObject(queueItemId).getString("task_state"));
        IDfPersistentObject next = queueItem(s_wcmWorkflowId, "Approve");
        assertEquals("dmadmin", next.getString("name"));
        assertEquals("dormant", next.getString("task_state"));
    }

    @Test
    public void opensATaskOfAnotherDocbase() throws Exception
    {
        // A second repository is built from the same scripts; jsmith's inbox, opened on the first,
        // must still open its Review item by id.
        IWcmAppContext other = TestDocbase.open("example/services-workflow.dql", "example/services-translation.dql");
        IDfSession otherSession = other.getSessionManager().getSession(other.getDocbase());
        IDfWorkflowBuilder builder = otherSession.newWorkflowBuilder(PROCESS);
        builder.initWorkflow();
        IDfId review = otherSession.getObjectByQualification("dmi_queue_item WHERE router_id='" + builder.runWorkflow()
            + "' AND task_name='Review'").getObjectId();
        assertEquals("Review", ((IWcmWorkflowTask) s_inbox.getWcmTask(review, true)).getCurrentActivityName());
    }

    @Test
    public void tellsWcmTasksFromOthersAndListsOnlyThemWithTheWcmFilter() throws Exception
    {
        IDfId wcmWorkflowId = startWcmWorkflow("summer.htm");
        IDfId plainReview = queueItem(s_plainWorkflowId, "Review").getObjectId();
        // A plain queued item, not from any workflow, gives a third kind of inbox entry next to
        // the WCM and plain workflow tasks.
        IDfId queued = ((IDfSysObject) s_session.getObjectByPath("/Workflow Site/news/winter.htm")).queue("jsmith",
            "review", 1, false, null, "Please have a look");

        assertFalse(s_inbox.isWcmTask(plainReview));
        // A plain workflow item still opens as a WcmWorkflowTask but reports false, while the
        // queued one opens as a WcmQueuedTask.
        assertTrue(s_inbox.getWcmTask(plainReview, true) instanceof WcmWorkflowTask);
        assertFalse(s_inbox.getWcmTask(plainReview, true).isWcmTask());
        assertTrue(s_inbox.getWcmTask(queued, true) instanceof WcmQueuedTask);
        assertFalse(s_inbox.getWcmTask(queued, true).isWcmTask());

        List<String> allItems = items();
        assertTrue(allItems.contains(s_plainWorkflowId.toString()));
        assertTrue(allItems.contains(wcmWorkflowId + "*summer.htm"));
        // The filter is reset to 0 straight after, since the shared inbox is used by the other
        // tests.
        s_inbox.setFilter(IWcmInbox.DF_WP_WORKFLOWTASK);
        List<String> wcmItems = items();
        s_inbox.setFilter(0);
        assertTrue(wcmItems.contains(wcmWorkflowId + "*summer.htm"));
        for (String item : wcmItems)
        {
            assertTrue(item, item.contains("*"));
        }
        // At least the plain Review and the queued item are dropped by the filter, hence more than
        // one fewer.
        assertTrue(allItems.size() > wcmItems.size() + 1);
    }

    /** A selection of base locales (file name, base locale, ...), as the web tier makes it for a task. */
    private static IDfList selection(String... fileAndBaseLocale) throws Exception
    {
        IDfList selection = new DfList();
        // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < fileAndBaseLocale.length; i += 2)
        {
            WcmTranslationTargetFile file = new WcmTranslationTargetFile(fileAndBaseLocale[i]);
            file.setBaseLocale(fileAndBaseLocale[i + 1]);
            selection.append(file);
        }
        return selection;
    }

    private static IDfSysObject offer(String locale) throws Exception
    {
        // language_code picks one translation copy of offer.htm.
        return (IDfSysObject) s_session.getObjectByQualification("dm_document WHERE object_name='offer.htm' AND language_code='"
            + locale + "'");
    }

    @Test
    public void commitsTheSelectedTranslationsAndHandsEachTranslatorItsFiles() throws Exception
    {
        IDfId workflowId = startWcmWorkflow(TRANSLATION_PROCESS, "/Translation Site/offers/offer.htm");
        IWcmWorkflowTask write = (IWcmWorkflowTask) s_inbox.getWcmTask(queueItem(workflowId, "Write").getObjectId(), true);
        // Write comes before translation activities, so the task requires a selection of base
        // locales.
        assertTrue(write.isSelectTranslationRequired());
        IWcmTranslationTargetFileInfo info = (IWcmTranslationTargetFileInfo) write.getTranslationTargetFilesInfo().get(0);
        // Only en_US is available as a base locale for offer.htm.
        assertEquals("offer.htm [en_US]", info.getFileName() + " " + info.getAvailableLocales());
        // The selection is set before acquiring and is committed only when the task is completed.
        write.setBaseTranslationLocales(selection("offer.htm", "en_US"));
        write.acquire();
        write.completeTask();

        // the French translation (trans_internal) joins the change set, the German one (trans_launch_wf) a hidden one of its own
        IDfSysObject changeSet = (IDfSysObject) s_session.getObject(write.getChangeSetId());
        // Only the French chronicle is committed to the main change set; the German one goes to a
        // hidden change set, found here by its subject value.
        assertEquals(1, changeSet.getValueCount("translation_ids"));
        assertEquals(offer("fr_FR").getChronicleId(), changeSet.getRepeatingId("translation_ids", 0));
        IDfSysObject german = (IDfSysObject) s_session.getObjectByQualification("wcm_change_set WHERE subject='4c00000000000b03'");
        assertTrue(german.getBoolean("a_is_hidden"));
        // The hidden change set's second folder is the main change set, which files it under that
        // change set.
        assertEquals(changeSet.getObjectId(), german.getFolderId(1));
        assertEquals(offer("de_DE").getChronicleId(), german.getRepeatingId("translation_ids", 0));

        // the French translator's task holds the French file only; acquiring it checks in the translations waiting
        IDfSysObject french = offer("fr_FR");
        // The Translate task is opened through the owner's context rather than jsmith's.
        IWcmInbox translatorInbox = (IWcmInbox) s_owner.getService(IWcmInbox.class.getName());
        IWcmWorkflowTask translate = (IWcmWorkflowTask) translatorInbox.getWcmTask(
            queueItem(workflowId, "Translate").getObjectId(), true);
        assertEquals(1, translate.getChangeSetFiles().getCount());
        assertEquals(french.getObjectId(), translate.getChangeSetFiles().getId(0));
        List<IDfId> listed = new ArrayList<IDfId>();
        IInboxCollection items = translatorInbox.getItems();
        while (items.next())
        {
            // Documents are collected only from Translate items, one id per attached document.
            for (int i = 0; items.getString("task_name").equals("Translate") && i < items.getDocumentCount(); i++)
            {
                listed.add(items.getDocumentObjectId(i));
            }
        }
        items.close();
        assertEquals(Collections.singletonList(french.getObjectId()), listed);
        // French is made to look like a translation waiting to be checked in: listed in
        // post_translation_ids and labelled _NOTCKIN_.
        changeSet.appendId("post_translation_ids", french.getObjectId());
        changeSet.save();
        french.mark("_NOTCKIN_");
        french.save();
        translate.acquire();
        // Re-read because acquiring changed the change set after it was loaded; the list must be
        // empty and the label gone, so findString gives -1.
        changeSet.fetch(null);
        assertEquals(0, changeSet.getValueCount("post_translation_ids"));
        assertEquals(-1, offer("fr_FR").findString("r_version_label", "_NOTCKIN_"));
    }

    @Test
    public void eachAutomaticTranslationActivitysChangeSetHoldsOnlyItsOwnTranslations() throws Exception
    {
        // A second translation process with two automatic translation activities, each given its
        // own hidden change set.
        IDfId workflowId = startWcmWorkflow(new DfId("4b00000000000b02"), "/Translation Site/offers/flyer.htm");
        IWcmWorkflowTask write = (IWcmWorkflowTask) s_inbox.getWcmTask(queueItem(workflowId, "Write").getObjectId(), true);
        write.setBaseTranslationLocales(selection("flyer.htm", "en_US"));
        write.acquire();
        write.completeTask();
        // Each pair is a hidden change set's subject value and the locale of the single
        // translation it must hold.
        for (String[] act : new String[][] {{"4c00000000000b04", "de_DE"}, {"4c00000000000b05", "fr_FR"}})
        {
            IDfSysObject hidden = (IDfSysObject) s_session.getObjectByQualification("wcm_change_set WHERE subject='"
                + act[0] + "'");
            IDfSysObject flyer = (IDfSysObject) s_session.getObjectByQualification(
                "dm_document WHERE object_name='flyer.htm' AND language_code='" + act[1] + "'");
            assertEquals(1, hidden.getValueCount("translation_ids"));
            assertEquals(flyer.getChronicleId(), hidden.getRepeatingId("translation_ids", 0));
        }
    }

    @Test
    public void undoesAFailedCommitAndAsksForNoTranslationsBeforeOtherActivities() throws Exception
    {
        IWcmStartWorkflow start = (IWcmStartWorkflow) s_owner.getService(IWcmStartWorkflow.class.getName());
        IWcmStartWorkflowConfig config = start.getConfig(TRANSLATION_PROCESS, null, s_owner.getDocbase());
        config.setChangeSetName("Terms and prices");
        config.addChangeSetFile(s_session.getObjectByPath("/Translation Site/offers/prices.htm").getObjectId());
        config.addChangeSetFile(s_session.getObjectByPath("/Translation Site/offers/terms.htm").getObjectId());
        // Two files are added; per the comment below, the German terms.htm copy is checked out, so
        // completion fails partway through.
        IDfId queueItemId = queueItem(start.startWorkflow(config), "Write").getObjectId();
        IWcmWorkflowTask write = (IWcmWorkflowTask) s_inbox.getWcmTask(queueItemId, true);
        write.setBaseTranslationLocales(selection("prices.htm", "en_US", "terms.htm", "en_US"));
        write.acquire();
        try
        {
            write.completeTask();
            fail();
        }
        catch (DfException expected)
        {
            // the German terms.htm is checked out: the translations made before it, the German change set undone
        }
        // Matches anything the commit would have made: French copies of both files, the German
        // prices.htm, and change sets named "Terms and prices - ..."; null shows all of it was
        // undone.
        String made = "dm_sysobject WHERE (object_name IN ('prices.htm','terms.htm') AND language_code='fr_FR')"
            + " OR (object_name='prices.htm' AND language_code='de_DE') OR object_name LIKE 'Terms and prices - %'";
        assertNull(s_session.getObjectByQualification(made));
        assertEquals(0, s_session.getObject(write.getChangeSetId()).getValueCount("translation_ids"));
        // After the failure the task is still acquired, not finished, and the main change set has
        // no translations.
        assertEquals("acquired", s_session.getObject(queueItemId).getString("task_state"));

        // The Review task of the plain process leads to no translation activity, so no selection
        // is required and setting one throws.
        IDfId reviewId = queueItem(startWcmWorkflow("events.htm"), "Review").getObjectId();
        IWcmWorkflowTask review = (IWcmWorkflowTask) s_inbox.getWcmTask(reviewId, true);
        assertFalse(review.isSelectTranslationRequired());
        try
        {
            review.setBaseTranslationLocales(selection("events.htm", "en_US"));
            fail();
        }
        catch (RuntimeException expected)
        {
            // the Review task leads to no translation activity
        }
    }
}
