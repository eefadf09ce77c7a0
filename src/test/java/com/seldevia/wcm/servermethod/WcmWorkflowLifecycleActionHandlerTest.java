/*
 * Tests the six lifecycle activities, each a nested handler class whose main gets a work item id
 * through -packageId. A single docbase built in openDocbase is shared by all tests. Each test uses
 * its own work item and its own content page, so the order the tests run in does not matter.
 * Results are read as the comma-joined r_version_label values, the acl_name, r_current_state and
 * the work item's r_runtime_state, where 2 means the task was completed and 1 that it stays open.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The six workflow activities that move the content and change sets of a work item's packages through
 * the lifecycle, each started by its main with -packageId (the example's workflows, one per activity).
 */
public class WcmWorkflowLifecycleActionHandlerTest
{
    /**
     * Shared by every test and set once in openDocbase; the tests stay independent only because
     * none of them touch another test's work item or content.
     */
    private static String s_docbase;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        IWcmAppContext ctx = WcmServerMethodAppContext.getAppContext(s_docbase, TestDocbase.OWNER, "");
        s_session = ctx.getSessionManager().getSession(s_docbase);
    }

    /**
     * Every handler's main takes the same four arguments, and the value after -packageId is the
     * work item id.
     */
    private static String[] args(String workitemId)
    {
        return new String[] {"-docbase_name", s_docbase, "-user", TestDocbase.OWNER, "-packageId", workitemId};
    }

    private static IDfSysObject object(String id) throws DfException
    {
        return (IDfSysObject) s_session.getObject(new DfId(id));
    }

    private static String labels(String id) throws DfException
    {
        // Joins the labels in stored order, so an assertion like "1.0,CURRENT,WIP,Staging" also
        // checks that the new label was appended last.
        return object(id).getAllRepeatingStrings("r_version_label", ",");
    }

    private static int workitemState(String id) throws DfException
    {
        return s_session.getObject(new DfId(id)).getInt("r_runtime_state");
    }

    @Test
    public void promoteMovesContentAndChangeSetOneStateAndCompletesTheTask() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.Promote.main(args("4a00000000000003"));
        // Promote adds the Staging label and swaps the ACL to wcm_staging_acl.
        assertEquals("1.0,CURRENT,WIP,Staging", labels("0900000000000102"));
        assertEquals("wcm_staging_acl", object("0900000000000102").getString("acl_name"));
        // The change set moves along with the content, and summer.htm under /Temp/Summer campaign
        // gains the same label.
        assertEquals("Staging", object("0b00000000000004").getString("a_status"));
        IDfSysObject summer = (IDfSysObject) s_session.getObjectByPath("/Temp/Summer campaign/summer.htm");
        assertEquals("1.0,CURRENT,WIP,Staging", summer.getAllRepeatingStrings("r_version_label", ","));
        assertEquals(2, workitemState("4a00000000000003"));
    }

    @Test
    public void promoteToStagingStopsAtStaging() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.PromoteToStaging.main(args("4a00000000000004"));
        assertEquals("1.0,CURRENT,WIP,Staging", labels("0900000000000103"));
        // r_current_state 2 goes with the Staging label here, so PromoteToStaging did not go
        // further.
        assertEquals(2, object("0900000000000103").getInt("r_current_state"));
    }

    @Test
    public void promoteToApprovedPromotesTwiceAndTheContentBecomesActive() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.PromoteToApproved.main(args("4a00000000000005"));
        // Two promotions add Staging, then Approved, and also Active, leaving r_current_state at
        // 3.
        assertEquals("1.0,CURRENT,WIP,Staging,Approved,Active", labels("0900000000000104"));
        assertEquals(3, object("0900000000000104").getInt("r_current_state"));
    }

    @Test
    public void demoteMovesStagingContentBackToWip() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.Demote.main(args("4a00000000000006"));
        // Demote removes the Staging label, and the content returns to the WIP ACL.
        assertEquals("1.0,CURRENT,WIP", labels("0900000000000105"));
        assertEquals("wcm_wip_acl", object("0900000000000105").getString("acl_name"));
    }

    @Test
    public void demoteToWipDemotesApprovedContentTwice() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.DemoteToWIP.main(args("4a00000000000007"));
        // Two demotions from Approved leave only WIP, at state 1.
        assertEquals("1.0,CURRENT,WIP", labels("0900000000000106"));
        assertEquals(1, object("0900000000000106").getInt("r_current_state"));
    }

    @Test
    public void demoteToStagingStopsAtStaging() throws Exception
    {
        WcmWorkflowLifecycleActionHandler.DemoteToStaging.main(args("4a00000000000008"));
        assertEquals("1.0,CURRENT,WIP,Staging", labels("0900000000000107"));
        assertEquals(2, object("0900000000000107").getInt("r_current_state"));
    }

    @Test
    public void contentThatCannotBePromotedIsReportedAndTheTaskStaysOpen() throws Exception
    {
        // the Active expire-1.htm cannot be promoted past Approved
        run("CREATE dm_workflow OBJECT SET r_object_id='4d00000000000099', SET object_name='Promote expire-1.htm', "
            + "SET process_id='4b00000000000001', SET supervisor_name='dmadmin', SET r_runtime_state=1, "
            + "APPEND r_package_name='Content', APPEND r_package_type='dm_document', APPEND r_component_id='090000000000010a'");
        // A work item in runtime state 0 on the Promote activity definition, belonging to the
        // workflow created just above, whose only package is the Active page.
        run("CREATE dmi_workitem OBJECT SET r_object_id='4a00000000000099', SET r_workflow_id='4d00000000000099', "
            + "SET r_act_def_id='4c00000000000003', SET r_performer_name='dmadmin', SET r_runtime_state=0");
        int logs = errorLogs();
        // The page is already past Approved, so this promotion has to fail.
        WcmWorkflowLifecycleActionHandler.Promote.main(args("4a00000000000099"));
        // The labels are unchanged, the task stays open, and exactly one error log is added.
        assertEquals("1.0,CURRENT,WIP,Staging,Approved,Active", labels("090000000000010a"));
        assertEquals(1, workitemState("4a00000000000099"));
        assertEquals(logs + 1, errorLogs());
    }

    /**
     * Runs the statement for its effect and closes the collection without reading it.
     */
    private static void run(String dql) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        query.execute(s_session, IDfQuery.DF_QUERY).close();
    }

    /**
     * Counts the documents in the Error Logs folder; the test compares the value before and after
     * a failing run.
     */
    private static int errorLogs() throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT count(*) AS n FROM dm_document WHERE FOLDER('/WebPublisher Configuration/Error Logs')");
        IDfCollection col = query.execute(s_session, IDfQuery.DF_READ_QUERY);
        col.next();
        int n = col.getInt("n");
        col.close();
        return n;
    }
}
