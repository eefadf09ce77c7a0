/*
 * Runs the post replication job's main against a freshly built example docbase and judges the
 * result by a one-line summary of its DM_TRANSLATION_OF and wcm_category relations. Each test
 * calls open first to get its own docbase and session. It may then rewrite the dm_job's
 * method_arguments with DQL, runs the job, and compares the summary. The job receives only the
 * docbase, user and job id on the command line and reads the rest of its arguments from the
 * dm_job.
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
 * The post replication job (main -job_id, the dm_job holding -dest_folder, -object_type, -log_mismatch):
 * re-creates the lost DM_TRANSLATION_OF relations in the folder and drops wcm_category relations replicated
 * from another repository.
 */
public class WcmPostReplicationJobActionHandlerTest
{
    /**
     * Id of the dm_job in the example docbase, passed as -job_id and used in the DQL that edits
     * that job's method_arguments.
     */
    private static final String JOB = "0800000000000901";

    private String m_docbase;
    private IDfSession m_session;

    /**
     * A new docbase is created for every test, so one test's edits to the job's arguments never
     * reach another. It must run before dql, runJob or relations, which all use m_docbase and
     * m_session.
     */
    private void open() throws Exception
    {
        m_docbase = TestDocbase.create("example/servermethods-jobs.dql");
        m_session = WcmServerMethodAppContext.getAppContext(m_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(m_docbase);
    }

    /**
     * Runs a statement for its effect only; the returned collection is closed at once and its rows
     * are ignored.
     */
    private void dql(String statement) throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL(statement);
        query.execute(m_session, IDfQuery.DF_QUERY).close();
    }

    private void runJob()
    {
        WcmPostReplicationJobActionHandler.main(new String[] {"-docbase_name", m_docbase, "-user_name", TestDocbase.OWNER,
            "-job_id", JOB});
    }

    /** relation_name:parent language:child language of the relations, in order. */
    private String relations() throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT relation_name, parent_id, child_id FROM dm_relation WHERE relation_name IN "
            + "('DM_TRANSLATION_OF','wcm_category') ORDER BY relation_name");
        // Rows come out sorted by relation_name, so the joined string does not depend on storage
        // order when both relation kinds are present.
        IDfCollection rows = query.execute(m_session, IDfQuery.DF_READ_QUERY);
        StringBuilder b = new StringBuilder();
        while (rows.next())
        {
            b.append(rows.getString("relation_name")).append(':').append(language(rows.getString("parent_id")))
                .append(':').append(language(rows.getString("child_id"))).append(' ');
        }
        rows.close();
        // Each entry ends in a space, so trim removes only the last one; with no matching rows the
        // result is the empty string.
        return b.toString().trim();
    }

    /**
     * Falls back to the raw id when no sysobject matches, which is why the expected wcm_category
     * entry shows both ids instead of language codes.
     */
    private String language(String id) throws Exception
    {
        IDfSysObject o = (IDfSysObject) m_session.getObjectByQualification("dm_sysobject where r_object_id='" + id + "'");
        return o == null ? id : o.getString("language_code");
    }

    @Test
    public void restoresTheTranslationRelationAndDropsForeignCategoryRelations() throws Exception
    {
        open();
        runJob();
        // The wcm_category row is gone, and the single remaining relation links an en_US parent to
        // a fr_FR child.
        assertEquals("DM_TRANSLATION_OF:en_US:fr_FR", relations());
    }

    @Test
    public void anUnknownTypeIsReportedAndNothingChanges() throws Exception
    {
        open();
        // DQL repeating indexes start at 0, so this replaces the job's second argument with a type
        // name the job cannot handle.
        dql("UPDATE dm_job OBJECTS SET method_arguments[1]='-object_type wcm_nothing' WHERE r_object_id='" + JOB + "'");
        runJob();
        // The relations are exactly as the example created them, because the job stopped before
        // changing anything.
        assertEquals("wcm_category:0b0000ff00000001:090000ff00000002", relations());
        // The fresh docbase holds a single error log, so the first document in that folder is the
        // one this run wrote.
        IDfSysObject log = (IDfSysObject) m_session.getObjectByQualification(
            "dm_document where FOLDER('/WebPublisher Configuration/Error Logs')");
        assertTrue(new String(log.getContent().readAllBytes()).contains("wcm_nothing"));
    }

    @Test
    public void aJobWithoutItsThreeArgumentsDoesNothing() throws Exception
    {
        open();
        // Removes the value at index 2 and every value after it, leaving the job with fewer than
        // the three arguments it needs.
        dql("UPDATE dm_job OBJECTS TRUNCATE method_arguments[2] WHERE r_object_id='" + JOB + "'");
        runJob();
        assertEquals("wcm_category:0b0000ff00000001:090000ff00000002", relations());
    }
}
