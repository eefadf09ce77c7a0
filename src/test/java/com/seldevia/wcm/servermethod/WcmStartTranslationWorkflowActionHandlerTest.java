/*
 * Runs the translation-launching activity's main for one work item on a lifecycle docbase rebuilt
 * before every test, then inspects the result through the owner's session. The first test checks
 * the started workflow's process, supervisor and package, and that the French change set is
 * visible, out of the master change set and related to the workflow. It also checks that the work
 * item reaches state 2. The second test rewrites the activity's subject to a locale that has no
 * translation workflow and expects no workflow and the work item still at state 1.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.TestDocbase;

/**
 * The workflow activity that starts the translation workflow of its locale (named in the activity's
 * subject) on the change set made for it, hidden in the master change set.
 */
public class WcmStartTranslationWorkflowActionHandlerTest
{
    private String m_docbase;
    private IDfSession m_session;

    /**
     * Runs before each test, so the subject rewritten by one test cannot affect the other.
     */
    @Before
    public void openDocbase() throws Exception
    {
        m_docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        m_session = WcmServerMethodAppContext.getAppContext(m_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(m_docbase);
    }

    private void runActivity()
    {
        // -packageId carries the work item's id, not a package id.
        WcmStartTranslationWorkflowActionHandler.main(new String[] {"-docbase_name", m_docbase, "-user",
            TestDocbase.OWNER, "-packageId", "4a00000000000009"});
    }

    @Test
    public void startsTheLocalesTranslationWorkflowOnTheFrenchChangeSet() throws Exception
    {
        runActivity();
        IDfPersistentObject workflow = m_session.getObjectByQualification("dm_workflow where process_id='4b00000000000002'");
        assertEquals(1, workflow.getInt("r_runtime_state"));
        assertEquals("wcmeditor", workflow.getString("supervisor_name"));
        assertEquals("Translations", workflow.getRepeatingString("r_package_name", 0));
        assertEquals("0b00000000000003", workflow.getRepeatingString("r_component_id", 0));

        IDfSysObject french = (IDfSysObject) m_session.getObject(new DfId("0b00000000000003"));
        // Before the run the change set was hidden inside the master change set.
        assertFalse(french.getBoolean("a_is_hidden"));
        // findId returns -1 when the id is not among the values, so the French change set is no
        // longer linked into 0b00000000000002.
        assertEquals(-1, french.findId("i_folder_id", new DfId("0b00000000000002")));
        assertEquals(workflow.getObjectId().getId(), m_session.getObjectByQualification("dm_relation where "
            + "relation_name='wcm_process_workflow' and parent_id='0b00000000000003'").getString("child_id"));
        // State 2 is the completed task; the second test expects 1 for a task that is left open.
        assertEquals(2, m_session.getObject(new DfId("4a00000000000009")).getInt("r_runtime_state"));
    }

    @Test
    public void aLocaleWithoutTranslationWorkflowStartsNothingAndLeavesTheTaskOpen() throws Exception
    {
        IDfQuery query = new DfQuery();
        // The locale is read from the text in parentheses at the end of the subject, so this
        // points the activity at de_DE.
        query.setDQL("UPDATE dm_activity OBJECTS SET subject='trans_launch_wf: German translation (de_DE)' "
            + "WHERE r_object_id='4c00000000000009'");
        query.execute(m_session, IDfQuery.DF_QUERY).close();
        runActivity();
        assertEquals(null, m_session.getObjectByQualification("dm_workflow where process_id='4b00000000000002'"));
        assertEquals(1, m_session.getObject(new DfId("4a00000000000009")).getInt("r_runtime_state"));
    }
}
