/*
 * Covers the privileged edits of the wcm_utils handler by calling main with a numbered -action as
 * the install owner, and by calling its static helpers setACL, setSpecialApp and isCategoryExist
 * with contexts for the ordinary users jdoe and jroe. One docbase, created once in openDocbase, is
 * shared by every test. Each test therefore makes its own pages with newPage under a name no other
 * test uses, and measures error logs as a count before and after instead of an absolute number.
 * Checks read objects back through the shared owner session, so they see the state the handler
 * left.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.WcmException;

/**
 * The privileged edits of the wcm_utils server method: its main with -action 1..19 (as DO_METHOD runs it,
 * as the install owner), and a user who is no superuser asking for one through the static helper, which
 * runs DO_METHOD wcm_utils and reads the error log back.
 */
public class WcmServerSideUtilActionHandlerTest
{
    private static final String PAGE = "0900000000000914";
    /**
     * Folder id passed as -folder_id or -object_id; folders prints its object name as Jobs Site.
     */
    private static final String SITE = "0c00000000000913";

    /**
     * Static, and filled once by openDocbase, so every test works in the same docbase and sees the
     * objects earlier tests left.
     */
    private static String s_docbase;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_docbase = TestDocbase.create("example/servermethods-jobs.dql");
        s_session = WcmServerMethodAppContext.getAppContext(s_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(s_docbase);
    }

    /**
     * Puts the docbase and user in front of the given pairs, so run("-action", "5") hands main a
     * six-element array. The user flag here is -user.
     */
    private static void run(String... args)
    {
        String[] argv = new String[args.length + 4];
        argv[0] = "-docbase_name";
        argv[1] = s_docbase;
        argv[2] = "-user";
        argv[3] = TestDocbase.OWNER;
        System.arraycopy(args, 0, argv, 4, args.length);
        WcmServerSideUtilActionHandler.main(argv);
    }

    private static IDfSysObject object(String id) throws DfException
    {
        return (IDfSysObject) s_session.getObject(new DfId(id));
    }

    private static String id(String qualification) throws DfException
    {
        return s_session.getIdByQualification(qualification).getId();
    }

    /**
     * Each page starts in /Jobs Site/news with a_controlling_app dm_wcm. The name goes into the
     * DQL unescaped, so it must not contain a quote. CREATE returns one row, and its
     * object_created column holds the new id.
     */
    private static String newPage(String name) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("CREATE dm_document OBJECT SET object_name='" + name + "', SET a_controlling_app='dm_wcm', "
            + "LINK '/Jobs Site/news'");
        IDfCollection created = query.execute(s_session, IDfQuery.DF_QUERY);
        created.next();
        String id = created.getString("object_created");
        created.close();
        return id;
    }

    private static void dql(String dql) throws DfException
    {
        new DfQuery(dql).execute(s_session, IDfQuery.DF_QUERY).close();
    }

    /**
     * Lists the names of the object's folders in i_folder_id order, separated by spaces. For
     * example, "news Jobs Site" means the page is still in news and has also been linked to SITE.
     */
    private static String folders(String id) throws DfException
    {
        IDfSysObject o = object(id);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < o.getFolderIdCount(); i++)
        {
            b.append(((IDfSysObject) s_session.getObject(o.getFolderId(i))).getObjectName()).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Counts the documents in the Error Logs folder. The tests take this count before a call and
     * compare it afterwards.
     */
    private static int errorLogs() throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT count(*) AS cnt FROM dm_document WHERE FOLDER('/WebPublisher Configuration/Error Logs')");
        IDfCollection rows = query.execute(s_session, IDfQuery.DF_READ_QUERY);
        rows.next();
        int count = rows.getInt("cnt");
        rows.close();
        return count;
    }

    @Test
    public void editsOfOneObject() throws Exception
    {
        String page = newPage("acl.htm");
        String acl = id("dm_acl where object_name='wcm_active_acl'");
        // Each action edits only the one page named by -object_id, and all four results are
        // checked together afterwards.
        run("-action", "1", "-object_id", page, "-acl_id", acl);
        run("-action", "5", "-object_id", page, "-version_label", "Staging");
        // Action 9 changes both the owner and r_creator_name, as the two jsmith assertions show.
        run("-action", "9", "-object_id", page, "-creator", "jsmith");
        // Action 4 attaches the lifecycle and moves the page into its WIP state in a single call.
        run("-action", "4", "-object_id", page, "-policy_id", "4600000000000001", "-policy_state", "WIP");
        IDfSysObject o = object(page);
        assertEquals("wcm_active_acl", o.getString("acl_name"));
        assertTrue(o.getAllRepeatingStrings("r_version_label", ",").contains("Staging"));
        assertEquals("jsmith", o.getOwnerName());
        assertEquals("jsmith", o.getString("r_creator_name"));
        assertEquals("4600000000000001", o.getPolicyId().getId());
        assertEquals("WIP", o.getCurrentStateName());
    }

    @Test
    public void listsOfObjectsAreLinkedUnlinkedAndMarked() throws Exception
    {
        String a = newPage("a.htm");
        String b = newPage("b.htm");
        // Colon-separated ids are handled one by one: action 2 links each of them to the folder
        // and action 3 unlinks each of them.
        run("-action", "2", "-object_ids", a + ":" + b, "-folder_id", SITE);
        assertEquals("news Jobs Site", folders(a));
        assertEquals("news Jobs Site", folders(b));
        run("-action", "3", "-object_ids", a + ":" + b, "-folder_id", SITE);
        assertEquals("news", folders(b));
        // Values are paired with ids by position, so a gets one and b gets two.
        run("-action", "6", "-object_ids", a + ":" + b, "-specialapp_values", "one:two");
        assertEquals("one", object(a).getString("a_special_app"));
        assertEquals("two", object(b).getString("a_special_app"));
        run("-action", "7", "-object_id", SITE, "-object_ids", a + ":" + b, "-specialapp_values", "three:four");
        assertEquals("four", object(b).getString("a_special_app"));
        // After action 3 both pages are only in news; with link:keep, a is linked to SITE again
        // while b is left as it is, and both still take their values by position.
        run("-action", "8", "-object_id", SITE, "-object_ids", a + ":" + b, "-specialapp_values", "five:six",
            "-link_flag", "link:keep");
        assertEquals("news Jobs Site", folders(a));
        assertEquals("news", folders(b));
        assertEquals("six", object(b).getString("a_special_app"));
    }

    @Test
    public void aFileIsAddedToAndRemovedFromAChangeSet() throws Exception
    {
        String page = newPage("cs.htm");
        // Action 10 links the page to the folder and sets a_special_app from -specialapp; action
        // 11 unlinks it and passes an empty value.
        run("-action", "10", "-object_id", page, "-specialapp", "cs1", "-folder_id", SITE);
        assertEquals("news Jobs Site", folders(page));
        assertEquals("cs1", object(page).getString("a_special_app"));
        run("-action", "11", "-object_id", page, "-specialapp", "", "-folder_id", SITE);
        assertEquals("news", folders(page));
    }

    @Test
    public void allVersionsAreMoved() throws Exception
    {
        String page = newPage("move.htm");
        IDfSysObject o = object(page);
        o.checkout();
        // The check-in makes a second version of the same page, so the chain now holds two
        // versions.
        String second = o.checkin(false, "").getId();
        // Only the later version is listed, yet both assertions expect every version to leave news
        // for SITE.
        run("-action", "14", "-object_ids", second, "-folder_id", id("dm_folder where object_name='news'"),
            "-folder_id2", SITE);
        assertEquals("Jobs Site", folders(page));
        assertEquals("Jobs Site", folders(second));
    }

    @Test
    public void theEditionsWebCacheIsPointedAtItsExport() throws Exception
    {
        // The object read back afterwards is a different id from the config id passed here, and it
        // must carry the three target values given.
        run("-action", "15", "-edition_cache_config_id", "0800000000000912", "-object_id", SITE,
            "-target_host", "export.example", "-target_root_dir", "/tmp/export", "-target_virtual_dir", "/site");
        IDfPersistentObject target = s_session.getObject(new DfId("0800000000000911"));
        assertEquals("export.example", target.getString("target_host"));
        assertEquals("/tmp/export", target.getString("target_root_dir"));
        assertEquals("/site", target.getString("target_virtual_dir"));
    }

    @Test
    public void aVersionIsDeletedThroughTheDeleteService() throws Exception
    {
        String page = newPage("versions.htm");
        IDfSysObject o = object(page);
        o.checkout();
        String second = o.checkin(false, "").getId();
        run("-action", "17", "-object_id", page);
        // The (all) qualifier also finds non-current versions, so a null result means the first
        // version is gone and not merely superseded.
        assertNull(s_session.getObjectByQualification("dm_document (all) where r_object_id='" + page + "'"));
        assertNotNull(s_session.getObjectByQualification("dm_document where r_object_id='" + second + "'"));
    }

    @Test
    public void thePostCheckinAndTheCategoryCheckRunWithoutTheErrorReportAFailureQueues() throws Exception
    {
        String page = newPage("checkin.htm");
        int logs = errorLogs();
        // Neither action 16 nor action 19 may add an error log, which the unchanged count checks
        // after both have run.
        run("-action", "16", "-object_id", page);
        String templates = id("dm_folder where object_name='Content Templates'");
        run("-action", "19", "-object_name", "Interviews", "-object_id", templates);
        assertEquals(logs, errorLogs());
        try
        {
            // isCategoryExist reports an existing category by throwing WcmException with the
            // category name, not by returning a value.
            WcmServerSideUtilActionHandler.isCategoryExist(
                WcmServerMethodAppContext.getAppContext(s_docbase, "jdoe", ""), "Press", templates);
            fail("the existing category Press is not reported");
        }
        catch (WcmException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Press"));
        }
        // This acl id makes action 1 fail, and the failure must add exactly one error log.
        run("-action", "1", "-object_id", page, "-acl_id", "4500000000000999");
        assertEquals(logs + 1, errorLogs());
    }

    @Test
    public void aLayoutTemplateIsAppliedToThePagesPublishableVersions() throws Exception
    {
        run("-action", "12", "-object_id", "0900000000000941", "-object_ids", "0900000000000940");
        String html = new String(object("0900000000000940").getContentEx("html", 0).readAllBytes(), "UTF-8");
        assertEquals("<html><body><ol><li>One</li><li>Two</li></ol></body></html>", html.replaceAll("\\s", ""));
    }

    @Test
    public void aJobIsCopied() throws Exception
    {
        run("-action", "18", "-object_name", "CopiedJob", "-object_id", "0800000000000901", "-folder_id",
            id("dm_folder where object_name='WebPublisher'"));
        IDfSysObject copy = (IDfSysObject) s_session.getObjectByQualification("dm_job where object_name='CopiedJob'");
        assertEquals("WcmPostReplicationJob", copy.getString("method_name"));
    }

    /** CHANGE_PERMIT from a group's ACL entry lets the user set the ACL himself; without it DO_METHOD does. */
    @Test
    public void aUserHoldingChangePermitInTheAclSetsItHimself() throws Exception
    {
        String granted = newPage("granted.htm");
        String denied = newPage("denied.htm");
        // Builds a group containing jroe and an ACL that grants the same permit to dm_world and to
        // that group, differing only in r_accessor_xpermit, and puts both new pages under it.
        dql("CREATE dm_group OBJECT SET group_name='acl_editors', APPEND users_names='jroe'");
        dql("CREATE dm_acl OBJECT SET object_name='editors_acl', SET owner_name='dmadmin', APPEND r_accessor_name='dm_world', "
            + "APPEND r_accessor_permit=6, APPEND r_accessor_xpermit=0, APPEND r_accessor_name='acl_editors', "
            + "APPEND r_accessor_permit=6, APPEND r_accessor_xpermit=1");
        dql("UPDATE dm_document OBJECTS SET acl_name='editors_acl', SET acl_domain='dmadmin' WHERE r_object_id IN ('"
            + granted + "', '" + denied + "')");
        IWcmAppContext user = WcmServerMethodAppContext.getAppContext(s_docbase, "jroe", "");
        String acl = id("dm_acl where object_name='wcm_active_acl'");
        WcmServerSideUtilActionHandler.setACL(user, new DfId(granted), new DfId(acl));
        // r_modifier shows whose session saved the change: jroe here because he held the extended
        // permit.
        assertEquals("jroe", object(granted).getString("r_modifier"));
        // Once jroe has left the group, the second call has to go through DO_METHOD.
        dql("UPDATE dm_group OBJECTS REMOVE users_names='jroe' WHERE group_name='acl_editors'");
        WcmServerSideUtilActionHandler.setACL(user, new DfId(denied), new DfId(acl));
        // The install owner saved the change, so the server method did the edit, and the ACL is
        // still applied.
        assertEquals(TestDocbase.OWNER, object(denied).getString("r_modifier"));
        assertEquals("wcm_active_acl", object(denied).getString("acl_name"));
    }

    @Test
    public void aUserWhoIsNoSuperuserEditsThroughDoMethodAndGetsItsErrors() throws Exception
    {
        String page = newPage("user.htm");
        IWcmAppContext user = WcmServerMethodAppContext.getAppContext(s_docbase, "jdoe", "");
        // jdoe gets the edit done through the server method, and the result is checked through the
        // owner's session.
        WcmServerSideUtilActionHandler.setSpecialApp(user, page, "byServer");
        assertEquals("byServer", object(page).getString("a_special_app"));
        int logs = errorLogs();
        try
        {
            // The failure comes back as a WcmException that names the id, and the helper leaves
            // the error log count unchanged.
            WcmServerSideUtilActionHandler.setSpecialApp(user, "0900000000000999", "x");
            fail("no error from the server method");
        }
        catch (WcmException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("0900000000000999"));
        }
        assertEquals(logs, errorLogs());
    }
}
