/*
 * Tests the checkin service on content checked out through the checkout service, reading back
 * version labels, locks, lifecycle states and relations from the docbase. One context, both
 * services and a session are opened once and shared by all tests through static fields. The calls
 * run in the order the program uses: checkout, then validate, then checkin, then
 * performPostCheckin on the id that checkin answers.
 */
package com.seldevia.wcm.services;

import static com.seldevia.wcm.services.WcmContentCreationServiceTest.codeOf;
import static com.seldevia.wcm.services.WcmContentCreationServiceTest.createContent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;
import com.seldevia.wcm.type.IWcmContent;

/**
 * The checkin service: checked out content checked in as a new version in its lifecycle state, a file saved
 * as a new version kept checked out, supporting templates checked in, and checkin refused to objects not
 * locked by the user.
 */
public class WcmCheckinServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmCheckinService s_service;
    private static IWcmCheckoutService s_checkout;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmCheckinService) s_ctx.getService(IWcmCheckinService.class.getName());
        s_checkout = (IWcmCheckoutService) s_ctx.getService(IWcmCheckoutService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void checksInNewVersion() throws Exception
    {
        // checkout answers the id of the locked object, and every later call in this test uses
        // that id.
        IDfId id = s_checkout.checkout(createContent(s_ctx, s_session, "story.htm"));
        s_service.validate(id);
        // checkin answers a new id: the new version carries 1.1, CURRENT and WIP, and the old
        // object keeps its own id but loses the CURRENT label.
        IDfId newId = s_service.checkin(id, false, "");
        // performPostCheckin is given the new id that checkin answered, not the checked-out one.
        s_service.performPostCheckin(newId);

        assertNotEquals(id, newId);
        IDfSysObject doc = (IDfSysObject) s_session.getObject(newId);
        // startsWith rather than equals leaves room for any labels that follow WIP.
        assertTrue(doc.getAllRepeatingStrings("r_version_label", ",").startsWith("1.1,CURRENT,WIP"));
        assertFalse(doc.isCheckedOut());
        assertEquals("WIP", doc.getCurrentStateName());
        assertFalse(((IDfSysObject) s_session.getObject(id)).getAllRepeatingStrings("r_version_label", ",")
            .contains("CURRENT"));
        // the template and category relations follow the new version
        IWcmContent content = (IWcmContent) s_ctx.getObject(newId, IWcmContent.class.getName(), s_session);
        assertEquals(s_session.getIdByQualification("dm_document where object_name='article.htm'"),
            content.getDocTemplateId());
        assertEquals(s_session.getObjectByPath("/WebPublisher Configuration/Content Templates/Articles")
            .getObjectId(), content.getWcmCategoryIds().getId(0));
    }

    @Test
    public void savesFileAsNewVersionKeptCheckedOut() throws Exception
    {
        IDfId id = s_checkout.checkout(createContent(s_ctx, s_session, "saved.htm"));
        // The file is written as UTF-8 bytes so the stored content can be compared byte for byte
        // below.
        Path file = Files.createTempFile("saved", ".htm");
        Files.write(file, "<html><body>changed</body></html>".getBytes("UTF-8"));
        // saveContent stores the file as a new version, as checkin does, but the new version stays
        // locked by the test user, as getLockOwner shows.
        IDfId newId = s_service.saveContent(id, file.toString(), false, "");
        // The temp file is deleted straight after the save; the asserts read the stored content,
        // not the file.
        Files.delete(file);

        IDfSysObject doc = (IDfSysObject) s_session.getObject(newId);
        assertTrue(doc.getAllRepeatingStrings("r_version_label", ",").startsWith("1.1,CURRENT,WIP"));
        assertEquals(TestDocbase.OWNER, doc.getLockOwner());
        assertArrayEquals("<html><body>changed</body></html>".getBytes("UTF-8"), doc.getContent().readAllBytes());
    }

    @Test
    public void checksInSupportingTemplates() throws Exception
    {
        // Each supporting template is checked out by name, checked in and post-processed the same
        // way; only 1.1 and CURRENT are asserted, with no lifecycle label.
        for (String name : new String[] {"article-rules.xml", "article-instructions.xml"})
        {
            IDfId id = s_checkout.checkout(
                s_session.getIdByQualification("dm_document where object_name='" + name + "'"));
            IDfId newId = s_service.checkin(id, false, "");
            s_service.performPostCheckin(newId);

            IDfSysObject doc = (IDfSysObject) s_session.getObject(newId);
            assertTrue(doc.getAllRepeatingStrings("r_version_label", ",").startsWith("1.1,CURRENT"));
            assertFalse(doc.isCheckedOut());
        }
    }

    @Test
    public void refusesObjectNotLockedByUser() throws Exception
    {
        // The fresh content is not checked out, so validate refuses it with 10021.
        IDfId id = createContent(s_ctx, s_session, "free.htm");
        assertEquals(10021, codeOf(() -> s_service.validate(id)));
        // A second user's app context checks the content out, after which validate for the test
        // user is refused with 10022 instead.
        IWcmAppContext other = WcmServerMethodAppContext.getAppContext(s_ctx.getDocbase(), "jdoe", "");
        ((IWcmCheckoutService) other.getService(IWcmCheckoutService.class.getName())).checkout(id);
        assertEquals(10022, codeOf(() -> s_service.validate(id)));
    }
}
