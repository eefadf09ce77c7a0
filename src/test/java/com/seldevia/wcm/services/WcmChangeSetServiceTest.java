/*
 * Tests the change set service against a docbase opened once from a DQL script, reading back the
 * repository objects each call leaves behind. One app context, service and session are shared by
 * all tests through static fields, and the content creation and error-code helpers come from the
 * content creation test. Each test uses change set names of its own, because a second change set
 * under a name already taken is refused.
 */
package com.seldevia.wcm.services;

import static com.seldevia.wcm.services.WcmContentCreationServiceTest.codeOf;
import static com.seldevia.wcm.services.WcmContentCreationServiceTest.createContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmFolder;

/**
 * The change set service: change sets made in the user's Change Sets folder with their supporting folder,
 * content and supporting files added, change sets deleted, and the rules (unique names, one change set per
 * content, restart only of approved change sets).
 */
public class WcmChangeSetServiceTest
{
    /**
     * Set once by openDocbase before any test runs; the tests only read these fields and never
     * reassign them.
     */
    private static IWcmAppContext s_ctx;
    private static IWcmChangeSetService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmChangeSetService) s_ctx.getService(IWcmChangeSetService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void createsChangeSetWithSupportingFolder() throws Exception
    {
        // createChangeSet answers an id, and getObject resolves it to the stored change set; the
        // boolean's effect is read from auto_ind below.
        IDfSysObject changeSet = (IDfSysObject) s_session.getObject(s_service.createChangeSet("Spring", false));
        IDfSysObject temp = (IDfSysObject) s_session.getObject(s_service.createChangeSet("Spring temp", true));

        assertTrue(changeSet instanceof IWcmChangeSet);
        assertEquals("WIP", changeSet.getStatus());
        // With false, auto_ind is 0, and with true it is 2, as the next two asserts pin down.
        assertEquals(0, changeSet.getInt("auto_ind"));
        assertEquals(2, temp.getInt("auto_ind"));
        // The change set's first folder link, at index 0, is the user's Change Sets folder taken
        // from the app context.
        assertEquals(s_ctx.getUserChangeSetFolder(s_session).getObjectId(), changeSet.getFolderId(0));
        // The Supporting Doc subfolder is found under the change set's own path, so the change set
        // is itself a folder; the subfolder has the wcm_supporting_doc type.
        IDfFolder supporting = (IDfFolder) s_session.getObjectByPath(((IDfFolder) changeSet).getFolderPath(0)
            + "/Supporting Doc");
        assertTrue(supporting instanceof IWcmFolder);
        assertEquals("wcm_supporting_doc", supporting.getTypeName());
    }

    @Test
    public void addsContentAndSupportingFilesThenDeletes() throws Exception
    {
        IDfId csId = s_service.createChangeSet("Summer", false);
        IDfId content = createContent(s_ctx, s_session, "story.htm");
        // Adding content to the change set gives it a second folder link, so the change set is at
        // index 1, while index 0 stays the news channel where createContent put it.
        s_service.addFileToChangeSet(csId, content);
        // The imported file comes in with the html content type from the htm argument and is
        // linked first into the user's Supporting Doc folder; adding it to the set links it second
        // into the set's Supporting Doc subfolder.
        IDfId file = s_service.importSupportingFile(WcmContentCreationServiceTest.FILE, "logo.htm", "htm", 1);
        s_service.addSupportingFileToChangeSet(csId, file);

        IDfFolder changeSet = (IDfFolder) s_session.getObject(csId);
        assertEquals(csId, ((IDfSysObject) s_session.getObject(content)).getFolderId(1));
        // The change set keeps the lifecycle states it accepts as a repeating attribute, joined
        // here with commas so one comparison covers all of them.
        assertEquals("Start,WIP,Staging,Approved", changeSet.getAllRepeatingStrings("lifecycle_states", ","));
        IDfSysObject supporting = (IDfSysObject) s_session.getObject(file);
        assertEquals("html", supporting.getContentType());
        assertEquals(s_ctx.getUserSupportingDocFolder(s_session).getObjectId(), supporting.getFolderId(0));
        assertEquals(changeSet.getFolderPath(0) + "/Supporting Doc",
            ((IDfFolder) s_session.getObject(supporting.getFolderId(1))).getFolderPath(0));

        // Deleting the change set removes it from the docbase but keeps the content, which drops
        // back to its single channel link.
        s_service.deleteChangeSet(csId);
        assertTrue(s_session.getIdByQualification("wcm_change_set where object_name='Summer'").isNull());
        assertEquals(1, ((IDfSysObject) s_session.getObject(content)).getFolderIdCount());
    }

    @Test
    public void refusesTakenNameContentOfAnotherSetAndRestartBeforeApproval() throws Exception
    {
        IDfId csId = s_service.createChangeSet("Autumn", false);
        IDfId content = createContent(s_ctx, s_session, "autumn.htm");
        s_service.addFileToChangeSet(csId, content);

        // A second change set named Autumn is refused with 10053 while the first one exists.
        assertEquals(10053, codeOf(() -> s_service.createChangeSet("Autumn", false)));
        IDfId other = s_service.createChangeSet("Winter", false);
        // The content already belongs to Autumn, so adding it to Winter is refused with 9048.
        assertEquals(9048, codeOf(() -> s_service.addFileToChangeSet(other, content)));
        // Autumn is still in WIP, so restarting it is refused with 9102.
        assertEquals(9102, codeOf(() -> s_service.restartChangeSet(csId)));
    }

    @Test
    public void takesContentWhoseLifecycleHoldsTheSetsStatesInOrder() throws Exception
    {
        // Creates through DQL a lifecycle named Short with the three states Start, WIP and
        // Approved; the collection returned by execute is closed at once.
        IDfQuery query = new DfQuery();
        query.setDQL("CREATE dm_policy OBJECT SET object_name='Short', SET r_definition_state=2,"
            + " APPEND state_name='Start', APPEND state_name='WIP', APPEND state_name='Approved'");
        query.execute(s_session, IDfQuery.DF_QUERY).close();
        IDfId csId = s_service.createChangeSet("Harvest", false);
        IDfId first = createContent(s_ctx, s_session, "harvest.htm");
        ((IDfSysObject) s_session.getObject(first)).attachPolicy(
            s_session.getIdByQualification("dm_policy where object_name='Short'"), "WIP", null);
        // Short's states Start, WIP and Approved all appear, in the same order, among the set's
        // Start, WIP, Staging and Approved, so the add is accepted.
        s_service.addFileToChangeSet(csId, first);

        // A second content under the lifecycle that createContent gives also joins, and the set's
        // state list is left as it was, as the assert shows.
        s_service.addFileToChangeSet(csId, createContent(s_ctx, s_session, "harvest2.htm"));
        assertEquals("Start,WIP,Staging,Approved",
            ((IDfSysObject) s_session.getObject(csId)).getAllRepeatingStrings("lifecycle_states", ","));
    }
}
