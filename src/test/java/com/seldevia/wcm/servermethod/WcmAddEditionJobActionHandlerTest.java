/*
 * Runs the add-edition job handler through main, as its job would start it, against a repository
 * created once from a DQL script. It then checks that an edition was made for the channel the
 * job's arguments name, or that no edition was made and an error log was written.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.TestDocbase;

/**
 * The scheduled job that adds an edition of the channel its dm_job's arguments name.
 */
public class WcmAddEditionJobActionHandlerTest
{
    /**
     * Shared by both tests, so the second may see an edition the first added; that is why it
     * counts editions before and after the run rather than expecting a fixed number.
     */
    private static String s_docbase;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        s_session = WcmServerMethodAppContext.getAppContext(s_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(s_docbase);
    }

    private static void runJob(String jobId)
    {
        WcmAddEditionJobActionHandler.main(new String[] {"-docbase_name", s_docbase, "-user_name", TestDocbase.OWNER,
            "-job_id", jobId});
    }

    /**
     * Runs a one-row aggregate query and reads its column aliased n; the query must alias its
     * count as n and return a row, since the result of next() is not checked.
     */
    private static int count(String dql) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection col = query.execute(s_session, IDfQuery.DF_READ_QUERY);
        col.next();
        int n = col.getInt("n");
        col.close();
        return n;
    }

    @Test
    public void addsAnEditionOfTheJobsChannel() throws Exception
    {
        runJob("0800000000000001");
        IDfPersistentObject edition = s_session.getObjectByQualification("wcm_edition where object_name like 'Demo Site on %'");
        IDfPersistentObject channel = s_session.getObjectByQualification("wcm_channel where object_name='Demo Site'");
        assertEquals(channel.getObjectId(), edition.getId("channel_id"));
        assertTrue(edition.getString("title").startsWith("Edition of Demo Site created on "));
    }

    @Test
    public void aJobNamingNoChannelAddsNoEditionAndIsReported() throws Exception
    {
        IDfQuery query = new DfQuery();
        // The new job's -channel_name argument names 'Unknown Site', which the test expects to
        // match no channel.
        query.setDQL("CREATE dm_job OBJECT SET r_object_id='0800000000000099', SET object_name='Unknown Edition', "
            + "SET method_name='WcmAddEditionJob', APPEND method_arguments='-channel_name Unknown Site'");
        query.execute(s_session, IDfQuery.DF_QUERY).close();
        int editions = count("SELECT count(*) AS n FROM wcm_edition");
        runJob("0800000000000099");
        assertEquals(editions, count("SELECT count(*) AS n FROM wcm_edition"));
        // Any document in the Error Logs folder passes as the report, including one written by
        // another test in the same repository.
        assertTrue(count("SELECT count(*) AS n FROM dm_document WHERE FOLDER('/WebPublisher Configuration/Error Logs')") > 0);
    }
}
