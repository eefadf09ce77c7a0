/*
 * Drives content through the WcmLifecycle lifecycle with promote and demote, and reads back
 * version labels and acl_name through a session opened once and shared. Each test works on its own
 * object ids. Promotions add labels in order; demoting a newer version gives the Staging label
 * back to the older Active version and renders its dynamic page again.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.IWcmContent;

/**
 * The lifecycle module, run by the repository on the promote and demote of content under the schema's
 * lifecycle 'WcmLifecycle': version labels and the ACLs of the JMS_ACL alias set.
 */
public class WcmLifecycleActionHandlerTest
{
    private static IWcmAppContext s_ctx;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/servermethods-lifecycle.dql");
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    /**
     * Fetched through the app context as IWcmContent so that its promote and demote are available.
     */
    private static IWcmContent content(String id) throws DfException
    {
        return (IWcmContent) s_ctx.getObject(new DfId(id), IWcmContent.class.getName(), s_session);
    }

    private static String labels(String id) throws DfException
    {
        // Labels are joined in their stored order, so the assertions check order as well as
        // presence.
        return ((IDfSysObject) s_session.getObject(new DfId(id))).getAllRepeatingStrings("r_version_label", ",");
    }

    private static String acl(String id) throws DfException
    {
        return ((IDfSysObject) s_session.getObject(new DfId(id))).getString("acl_name");
    }

    @Test
    public void promotingFromWipToApprovedSetsLabelsAndAclsAndMakesItActive() throws Exception
    {
        IWcmContent doc = content("0900000000000101");
        doc.promote();
        assertEquals("1.0,CURRENT,WIP,Staging", labels("0900000000000101"));
        assertEquals("wcm_staging_acl", acl("0900000000000101"));

        // The object is fetched again before the second promote, so it works on the state the
        // first promote saved.
        content("0900000000000101").promote();
        assertEquals("1.0,CURRENT,WIP,Staging,Approved,Active", labels("0900000000000101"));
        assertEquals("wcm_active_acl", acl("0900000000000101"));
        IDfSysObject approved = (IDfSysObject) s_session.getObject(new DfId("0900000000000101"));
        // Reaching Active is expected to leave exactly one effective date, and that date must not
        // be null.
        assertEquals(1, approved.getValueCount("a_effective_date"));
        assertFalse(approved.getRepeatingTime("a_effective_date", 0).isNullDate());
    }

    @Test
    public void approvedContentEffectiveLaterStaysApprovedWithTheApprovedAcl() throws Exception
    {
        IWcmContent doc = content("0900000000000104");
        // A far-future effective date is expected to keep approved content from going Active, so
        // the second promote stops at Approved with the approved ACL.
        doc.setTime("a_effective_date", new DfTime("01/01/2099", "mm/dd/yyyy"));
        doc.save();
        doc.promote();
        content("0900000000000104").promote();
        assertEquals("1.0,CURRENT,WIP,Staging,Approved", labels("0900000000000104"));
        assertEquals("wcm_approved_acl", acl("0900000000000104"));
    }

    @Test
    public void demotingActiveContentStraightToWipTakesBothApprovedAndActiveOff() throws Exception
    {
        ((IDfSysObject) s_session.getObject(new DfId("090000000000010a"))).demote("WIP", false);
        // A demotion straight from the Active state to WIP is expected to remove both Approved and
        // Active, leaving only the base labels.
        assertEquals("1.0,CURRENT,WIP", labels("090000000000010a"));
    }

    @Test
    public void demotingToWipGivesTheStagingLabelBackToTheActiveVersionAndRendersItsDynamicPageAgain() throws Exception
    {
        content("0900000000000112").demote();
        assertEquals("1.1,CURRENT,WIP", labels("0900000000000112"));
        assertEquals("wcm_wip_acl", acl("0900000000000112"));
        // The check is on the other, older object rather than the one demoted: its labels must end
        // with Active,Staging, and its html content must be rendered again.
        assertTrue(labels("0900000000000111").endsWith("Active,Staging"));
        IDfSysObject active = (IDfSysObject) s_session.getObject(new DfId("0900000000000111"));
        String html = new String(active.getContentEx("html", 0).readAllBytes(), "UTF-8").replaceAll("\\s", "");
        assertEquals("<html><body><ul><li>Quarterlyresultspublished</li><li>Newofficeopened</li></ul></body></html>", html);
    }
}
