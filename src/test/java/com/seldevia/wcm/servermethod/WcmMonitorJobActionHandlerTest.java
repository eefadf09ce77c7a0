/*
 * Runs the monitor job's main against a freshly created jobs repository and checks its effects by
 * object name. approved.htm goes Active with one effective date, outdated.htm gets Expired, and
 * expiring.htm is flagged "sent" with a Pending Expiration Notice queued for its author. A second
 * run must queue no duplicate. The second test links a containing page so its authors are told
 * too, then turns notices off in the system configuration.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.wcm.TestDocbase;

/**
 * The monitor job (main, as its dm_job starts it): Approved content becomes Active, Active content past its
 * expiration date is expired, the authors of content expiring soon are sent a notice, once.
 */
public class WcmMonitorJobActionHandlerTest
{
    /**
     * Set by open, which creates a new repository on each call; runJob uses whichever repository
     * was opened last.
     */
    private String m_docbase;

    private IDfSession open() throws Exception
    {
        m_docbase = TestDocbase.create("example/servermethods-jobs.dql");
        return WcmServerMethodAppContext.getAppContext(m_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(m_docbase);
    }

    private static void dql(IDfSession session, String statement) throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL(statement);
        query.execute(session, IDfQuery.DF_QUERY).close();
    }

    private void runJob()
    {
        WcmMonitorJobActionHandler.main(new String[] {"-docbase_name", m_docbase, "-user_name", TestDocbase.OWNER});
    }

    private static IDfSysObject page(IDfSession session, String name) throws Exception
    {
        return (IDfSysObject) session.getObjectByQualification("dm_document where object_name='" + name + "'");
    }

    private static String notices(IDfSession session) throws Exception
    {
        IDfQuery query = new DfQuery();
        // Ordered by recipient, so the "name:item" pairs joined with spaces can be compared as one
        // string; no rows gives "".
        query.setDQL("SELECT name, item_name FROM dmi_queue_item WHERE event='Pending Expiration Notice' ORDER BY name");
        IDfCollection rows = query.execute(session, IDfQuery.DF_READ_QUERY);
        StringBuilder b = new StringBuilder();
        while (rows.next())
        {
            b.append(rows.getString("name")).append(':').append(rows.getString("item_name")).append(' ');
        }
        rows.close();
        return b.toString().trim();
    }

    @Test
    public void promotesExpiresAndSendsNotices() throws Exception
    {
        IDfSession session = open();
        runJob();
        IDfSysObject approved = page(session, "approved.htm");
        assertTrue(approved.getAllRepeatingStrings("r_version_label", ",").endsWith("Approved,Active"));
        assertEquals(1, approved.getValueCount("a_effective_date"));
        assertTrue(page(session, "outdated.htm").getAllRepeatingStrings("r_version_label", ",").endsWith("Expired"));
        assertEquals("sent", page(session, "expiring.htm").getString("a_effective_flag"));
        assertEquals("jsmith:expiring.htm", notices(session));
        // A second run must queue nothing new for content already flagged "sent".
        runJob();
        assertEquals("jsmith:expiring.htm", notices(session));
    }

    @Test
    public void authorsOfTheContainingPageAreToldOnceAndNoticesCanBeTurnedOff() throws Exception
    {
        IDfSession session = open();
        dql(session, "CREATE dm_document OBJECT SET r_object_id='0900000000000931', SET object_name='front.htm', LINK '/Jobs Site'");
        dql(session, "UPDATE dm_document OBJECTS APPEND authors='mjones', APPEND authors='jsmith' WHERE object_name='front.htm'");
        // Makes front.htm the parent of expiring.htm, so that the authors of the page containing
        // it are reached; jsmith is an author of both pages yet must be told only once.
        dql(session, "CREATE dm_relation OBJECT SET relation_name='wcm_editor_link', SET parent_id='0900000000000931', "
            + "SET child_id='" + page(session, "expiring.htm").getObjectId().getId() + "'");
        runJob();
        assertEquals("jsmith:expiring.htm mjones:expiring.htm", notices(session));

        // A fresh repository, so that the notices queued in the first half are gone.
        session = open();
        dql(session, "UPDATE wcm_config OBJECTS SET review_notif=0 WHERE object_name='System Configuration'");
        runJob();
        assertEquals("", notices(session));
        // With notices turned off, the content must not be flagged either.
        assertEquals("", page(session, "expiring.htm").getString("a_effective_flag"));
    }
}
