/*
 * Runs the terminating activity's main on a fresh lifecycle docbase for one work item. It then
 * opens a separate owner session to check three things: the wcm_process_workflow relation to the
 * workflow is gone, the content and the change set have the a_special_app values expected after
 * release, and the work item has reached state 2.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The workflow activity that releases the content and change sets of a work item's packages from the
 * workflow.
 */
public class WcmTerminateProcessWorkflowActionHandlerTest
{
    @Test
    public void releasesContentAndChangeSetFromTheWorkflowAndCompletesTheTask() throws Exception
    {
        String docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        WcmTerminateProcessWorkflowActionHandler.main(new String[] {"-docbase_name", docbase, "-user",
            TestDocbase.OWNER, "-packageId", "4a00000000000002"});

        IWcmAppContext ctx = WcmServerMethodAppContext.getAppContext(docbase, TestDocbase.OWNER, "");
        // A separate session is opened here because main works through its own context.
        IDfSession session = ctx.getSessionManager().getSession(docbase);
        // No wcm_process_workflow relation may still have this child id.
        assertNull(session.getObjectByQualification("dm_relation where relation_name='wcm_process_workflow' and "
            + "child_id='4d00000000000002'"));
        assertEquals("000", session.getObject(new DfId("0900000000000109")).getString("a_special_app"));
        assertEquals("0", session.getObject(new DfId("0b00000000000001")).getString("a_special_app"));
        assertEquals(2, session.getObject(new DfId("4a00000000000002")).getInt("r_runtime_state"));
    }
}
