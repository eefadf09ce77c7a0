/*
 * Expires content in two ways: through the handler's main with colon-separated ids in -object_ids,
 * and through expireNow called with the context of another user. Each expired object is expected
 * to carry the Expired version label and the wcm_expired_acl ACL. An id that is not content is
 * expected in an error log, while the other ids are still expired.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * Expiring content now: the server method's main with -object_ids, and the client's expireNow, which a
 * user who is no superuser runs through DO_METHOD wcmExpireNow (the schema's dm_method).
 */
public class WcmExpireNowActionHandlerTest
{
    /**
     * Created once for the class; each test works on different object ids so their results do not
     * mix.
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

    private static IDfSysObject object(String id) throws DfException
    {
        return (IDfSysObject) s_session.getObject(new DfId(id));
    }

    @Test
    public void expiresTheGivenContentWithTheExpiredAcl() throws Exception
    {
        // Two ids are joined by a colon, the form the test passes in -object_ids; both must end up
        // expired.
        WcmExpireNowActionHandler.main(new String[] {"-docbase_name", s_docbase, "-user", TestDocbase.OWNER,
            "-object_ids", "090000000000010a:090000000000010b"});
        for (String id : new String[] {"090000000000010a", "090000000000010b"})
        {
            assertEquals("1.0,CURRENT,Expired", object(id).getAllRepeatingStrings("r_version_label", ","));
            assertEquals("wcm_expired_acl", object(id).getString("acl_name"));
        }
    }

    @Test
    public void aUserWhoIsNoSuperuserExpiresThroughTheServerMethod() throws Exception
    {
        // The context is opened as jdoe rather than the owner, and expireNow is expected to expire
        // the object all the same.
        IWcmAppContext user = WcmServerMethodAppContext.getAppContext(s_docbase, "jdoe", "");
        WcmExpireNowActionHandler.expireNow(user, "0900000000000101");
        assertEquals("1.0,CURRENT,Expired", object("0900000000000101").getAllRepeatingStrings("r_version_label", ","));
        assertEquals("wcm_expired_acl", object("0900000000000101").getString("acl_name"));
    }

    @Test
    public void anIdThatIsNoContentIsReportedAndTheOthersAreExpired() throws Exception
    {
        WcmExpireNowActionHandler.main(new String[] {"-docbase_name", s_docbase, "-user", TestDocbase.OWNER,
            "-object_ids", "0900000000000999:0900000000000102"});
        assertEquals("1.0,CURRENT,Expired", object("0900000000000102").getAllRepeatingStrings("r_version_label", ","));
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id FROM dm_document WHERE FOLDER('/WebPublisher Configuration/Error Logs')");
        IDfCollection logs = query.execute(s_session, IDfQuery.DF_READ_QUERY);
        // Only the first document in the Error Logs folder is read, and its content must mention
        // the id that failed.
        logs.next();
        String log = new String(object(logs.getString("r_object_id")).getContent().readAllBytes());
        logs.close();
        assertTrue(log.contains("0900000000000999"));
    }
}
