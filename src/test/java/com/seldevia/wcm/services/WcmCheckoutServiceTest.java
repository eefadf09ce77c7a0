/*
 * Tests the checkout service: validate, performPreCheckout and checkout in the order the program
 * joins them, then the editing app and both ways of exporting the content. A second user's app
 * context supplies a foreign lock, and a direct checkout and checkin through the session makes the
 * tested id an older version.
 */
package com.seldevia.wcm.services;

import static com.seldevia.wcm.services.WcmContentCreationServiceTest.codeOf;
import static com.seldevia.wcm.services.WcmContentCreationServiceTest.createContent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 * The checkout service: content checked out for its editing app and exported; checkout refused to another
 * user's lock and to an old version.
 */
public class WcmCheckoutServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmCheckoutService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmCheckoutService) s_ctx.getService(IWcmCheckoutService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void checksOutContentAndExportsIt() throws Exception
    {
        IDfId id = createContent(s_ctx, s_session, "story.htm");
        s_service.validate(id);
        // performPreCheckout answers the id to check out, and checkout answers the id of the
        // locked object; id is reassigned because the later calls need that one.
        id = s_service.checkout(s_service.performPreCheckout(id));

        assertEquals(TestDocbase.OWNER, ((IDfSysObject) s_session.getObject(id)).getLockOwner());
        assertEquals(WcmEditingApp.REGULAR_EDITOR, s_service.getEditingApp(id));
        File out = File.createTempFile("story", ".htm");
        out.deleteOnExit();
        // Both forms of getContent, to a file path and as a stream, must give the exact bytes of
        // the template file the content came from.
        s_service.getContent(id, out.getPath());
        byte[] expected = Files.readAllBytes(Paths.get(WcmContentCreationServiceTest.FILE));
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
        assertArrayEquals(expected, s_service.getContent(id).readAllBytes());
    }

    @Test
    public void refusesLockOfAnotherUserAndOldVersion() throws Exception
    {
        IDfId id = createContent(s_ctx, s_session, "locked.htm");
        IWcmAppContext other = WcmServerMethodAppContext.getAppContext(s_ctx.getDocbase(), "jdoe", "");
        IWcmCheckoutService otherService = (IWcmCheckoutService) other.getService(IWcmCheckoutService.class.getName());
        otherService.validate(id);
        otherService.checkout(id);
        // The second user holds the lock, so validate refuses the test user with 10023.
        assertEquals(10023, codeOf(() -> s_service.validate(id)));

        IDfSysObject doc = (IDfSysObject) s_session.getObject(id);
        // The foreign lock is dropped and a new version is checked in directly, so id now names an
        // older version, which validate refuses with 10094.
        doc.cancelCheckout();
        doc.checkout();
        doc.checkin(false, "");
        assertEquals(10094, codeOf(() -> s_service.validate(id)));
    }
}
