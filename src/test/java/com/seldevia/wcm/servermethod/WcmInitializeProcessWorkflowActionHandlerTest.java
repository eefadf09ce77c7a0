/*
 * Runs the workflow-initialization handler's main for one work item's package id. It then checks
 * three results: a wcm_process_workflow relation whose parent is the packaged content, the
 * content's a_special_app value, and the work item's runtime state.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The workflow activity that associates the content of a work item's packages with the workflow.
 */
public class WcmInitializeProcessWorkflowActionHandlerTest
{
    @Test
    public void associatesTheContentWithTheWorkflowAndCompletesTheTask() throws Exception
    {
        String docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        WcmInitializeProcessWorkflowActionHandler.main(new String[] {"-docbase_name", docbase, "-user",
            TestDocbase.OWNER, "-packageId", "4a00000000000001"});

        IWcmAppContext ctx = WcmServerMethodAppContext.getAppContext(docbase, TestDocbase.OWNER, "");
        IDfSession session = ctx.getSessionManager().getSession(docbase);
        // The content is the relation's parent, and its child must be the expected id.
        assertEquals("4d00000000000001", session.getObjectByQualification("dm_relation where relation_name="
            + "'wcm_process_workflow' and parent_id='0900000000000108'").getString("child_id"));
        assertEquals("100", session.getObject(new DfId("0900000000000108")).getString("a_special_app"));
        assertEquals(2, session.getObject(new DfId("4a00000000000001")).getInt("r_runtime_state"));
    }
}
