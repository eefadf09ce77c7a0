/*
 * Tests the cancel checkout service on one docbase opened in openDocbase, with content made by the
 * helpers of WcmContentCreationServiceTest. The cancel helper follows the service's full sequence:
 * validate, cancelCheckout, then performPostCancelCheckout. Its return value is the id that
 * remains after the cancel: the same id for checked-in content, null when new content is deleted,
 * and the approved version when a version forked from it is dropped. The last test checks the
 * error codes validate gives for unlocked content and for a lock held by someone else.
 */
package com.seldevia.wcm.services;

import static com.seldevia.wcm.services.WcmContentCreationServiceTest.codeOf;
import static com.seldevia.wcm.services.WcmContentCreationServiceTest.createContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 * The cancel checkout service: a checkout of checked in content undone, new content (never checked in)
 * deleted, a version forked from an approved one dropped, and the lock rules (not locked; locked by another
 * user: only a superuser may cancel).
 */
public class WcmCancelCheckoutServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmCancelCheckoutService s_service;
    private static IWcmCheckoutService s_checkout;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmCancelCheckoutService) s_ctx.getService(IWcmCancelCheckoutService.class.getName());
        s_checkout = (IWcmCheckoutService) s_ctx.getService(IWcmCheckoutService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    /**
     * validate comes first because it rejects unlocked content and other users' locks before
     * anything is changed.
     */
    private static IDfId cancel(IDfId id) throws Exception
    {
        s_service.validate(id);
        s_service.cancelCheckout(id);
        return s_service.performPostCancelCheckout(id);
    }

    @Test
    public void cancelsCheckoutOfCheckedInContent() throws Exception
    {
        IWcmCheckinService checkin = (IWcmCheckinService) s_ctx.getService(IWcmCheckinService.class.getName());
        // The first check-in makes version 1.1, which is then checked out again so there is a
        // checkout to undo.
        IDfId id = checkin.checkin(s_checkout.checkout(createContent(s_ctx, s_session, "story.htm")), false, "");
        s_checkout.checkout(id);

        assertEquals(id, cancel(id));
        IDfSysObject doc = (IDfSysObject) s_session.getObject(id);
        assertFalse(doc.isCheckedOut());
        // Undoing the checkout leaves the checked-in version's labels exactly as they were.
        assertEquals("1.1,CURRENT", doc.getAllRepeatingStrings("r_version_label", ","));
    }

    @Test
    public void cancelOfNewContentDeletesIt() throws Exception
    {
        IDfId id = s_checkout.checkout(createContent(s_ctx, s_session, "draft.htm"));

        assertNull(cancel(id));
        // The (all) qualifier searches every version, so a null id means nothing named draft.htm
        // is left.
        assertTrue(s_session.getIdByQualification("dm_document (all) where object_name='draft.htm'").isNull());
    }

    @Test
    public void cancelOfVersionForkedFromApprovedOneRestoresIt() throws Exception
    {
        // Two promotions take welcome.htm to Approved before it is checked out.
        IDfId approved = s_session.getIdByQualification("dm_document where object_name='welcome.htm'");
        ((IDfSysObject) s_session.getObject(approved)).promote("Staging", false, false);
        ((IDfSysObject) s_session.getObject(approved)).promote("Approved", false, false);
        // performPreCheckout on approved content returns a new major version, 2.0, which is the
        // one checked out.
        IDfId fork = s_checkout.checkout(s_checkout.performPreCheckout(approved));
        assertEquals("2.0", ((IDfSysObject) s_session.getObject(fork)).getVersionLabel(0));

        // Cancelling the fork returns the approved id, deletes the fork, and puts CURRENT back on
        // the approved version.
        assertEquals(approved, cancel(fork));
        IDfSysObject doc = (IDfSysObject) s_session.getObject(approved);
        assertEquals("Approved", doc.getCurrentStateName());
        assertTrue(doc.getAllRepeatingStrings("r_version_label", ",").contains("CURRENT"));
        assertTrue(s_session.getIdByQualification("dm_document (all) where r_object_id='" + fork + "'").isNull());
    }

    @Test
    public void cancelIsForTheLockOwnerOrASuperuser() throws Exception
    {
        IDfId id = createContent(s_ctx, s_session, "locked.htm");
        // Code 10030 is expected for content that is not checked out at all.
        assertEquals(10030, codeOf(() -> s_service.validate(id)));

        IWcmAppContext jdoe = WcmServerMethodAppContext.getAppContext(s_ctx.getDocbase(), "jdoe", "");
        ((IWcmCheckoutService) jdoe.getService(IWcmCheckoutService.class.getName())).checkout(id);
        IWcmAppContext other = WcmServerMethodAppContext.getAppContext(s_ctx.getDocbase(), "jsmith", "");
        IWcmCancelCheckoutService otherService = (IWcmCancelCheckoutService) other.getService(
            IWcmCancelCheckoutService.class.getName());
        // Code 10031 is expected when jsmith cancels a lock held by jdoe.
        assertEquals(10031, codeOf(() -> otherService.validate(id)));
        // The context that opened the docbase passes validation even though jdoe holds the lock.
        s_service.validate(id);
    }
}
