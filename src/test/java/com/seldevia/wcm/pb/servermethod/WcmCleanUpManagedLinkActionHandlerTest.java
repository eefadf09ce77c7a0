package com.seldevia.wcm.pb.servermethod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 * The managed link clean up job (main, as its dm_job starts it): managed links untouched for more than 10
 * days are deleted when their location is gone or no page links to them.
 */
public class WcmCleanUpManagedLinkActionHandlerTest
{
    @Test
    public void deletesOldLinksWhoseLocationIsGoneOrThatNothingUses() throws Exception
    {
        String docbase = TestDocbase.create("example/servermethods-jobs.dql");
        IDfSession session = WcmServerMethodAppContext.getAppContext(docbase, TestDocbase.OWNER, "")
            .getSessionManager().getSession(docbase);
        // Runs the job the way its dm_job starts it. The query below sees the result because main
        // returns only after the job has finished.
        WcmCleanUpManagedLinkActionHandler.main(new String[] {"-docbase_name", docbase, "-user_name", TestDocbase.OWNER});
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT object_name FROM wcm_managed_link WHERE FOLDER('/WebPublisher Configuration/Managed Links') "
            + "ORDER BY object_name");
        IDfCollection rows = query.execute(session, IDfQuery.DF_READ_QUERY);
        StringBuilder left = new StringBuilder();
        while (rows.next())
        {
            // Names are joined with single spaces in object_name order, so the expected string
            // depends on the ORDER BY above.
            left.append(rows.getString("object_name")).append(' ');
        }
        rows.close();
        // Only the links the job kept remain.
        assertEquals("new-link used-link", left.toString().trim());
    }
}
