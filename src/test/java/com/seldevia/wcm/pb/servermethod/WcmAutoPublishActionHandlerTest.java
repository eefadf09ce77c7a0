/*
 * Runs the auto publish job through main against a fresh docbase built from the jobs example
 * script. The web cache target's root directory is pointed at a temporary folder so published
 * pages can be read from disk. After each run, the rule's next_invocation is read back to check
 * how it was rescheduled.
 */
package com.seldevia.wcm.pb.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 * The auto publish job (main, as its dm_job starts it): the pages whose wcm_auto_publish rule is due are
 * published to the rule's web cache and the rule is moved to its next time after now.
 */
public class WcmAutoPublishActionHandlerTest
{
    /**
     * One day in milliseconds, 86,400,000; the L makes the product a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * TemporaryFolder gives each test a new empty directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder m_web = new TemporaryFolder();

    private String m_docbase;
    private IDfSession m_session;

    /**
     * Each test calls this itself, so each gets its own docbase and a fresh rule.
     */
    private void open() throws Exception
    {
        m_docbase = TestDocbase.create("example/servermethods-jobs.dql");
        m_session = WcmServerMethodAppContext.getAppContext(m_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(m_docbase);
        // Without this update, the target would publish to its configured directory rather than
        // the test folder.
        dql("UPDATE dm_webc_target OBJECTS SET target_root_dir='" + m_web.getRoot().getPath()
            + "' WHERE r_object_id='0800000000000911'");
    }

    private void dql(String statement) throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL(statement);
        // The returned collection is closed at once, since only the update's side effect is
        // needed.
        query.execute(m_session, IDfQuery.DF_QUERY).close();
    }

    private void runJob()
    {
        WcmAutoPublishActionHandler.main(new String[] {"-docbase_name", m_docbase, "-user_name", TestDocbase.OWNER});
    }

    private Date nextInvocation() throws Exception
    {
        IDfPersistentObject rule = m_session.getObjectByQualification("wcm_auto_publish where child_id='0900000000000914'");
        return rule.getTime("next_invocation").getDate();
    }

    @Test
    public void publishesTheDuePageAndReschedulesItsRule() throws Exception
    {
        open();
        runJob();
        File page = new File(m_web.getRoot(), "news/weather.htm");
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("Sunny"));
        // The rescheduled time must be after now and no more than one day ahead.
        long next = nextInvocation().getTime() - System.currentTimeMillis();
        assertTrue(next > 0 && next <= DAY);
    }

    @Test
    public void aLongOverdueRuleIsMovedToItsFirstTimeAfterNowAndARuleNotDueIsLeft() throws Exception
    {
        open();
        // The rule is made due long ago with a new mode and interval; the assertion below allows a
        // next time at most five hours ahead.
        dql("UPDATE wcm_auto_publish OBJECTS SET run_mode=2, SET run_interval=5, SET next_invocation=DATE('01/01/2026 00:00:00') "
            + "WHERE child_id='0900000000000914'");
        runJob();
        long next = nextInvocation().getTime() - System.currentTimeMillis();
        assertTrue(next > 0 && next <= 5 * 60 * 60 * 1000L);

        // Right after the run the rule is no longer due, so a second run must leave
        // next_invocation unchanged and must not republish the deleted page.
        Date scheduled = nextInvocation();
        new File(m_web.getRoot(), "news/weather.htm").delete();
        runJob();
        assertEquals(scheduled, nextInvocation());
        assertTrue(!new File(m_web.getRoot(), "news/weather.htm").exists());
    }
}
