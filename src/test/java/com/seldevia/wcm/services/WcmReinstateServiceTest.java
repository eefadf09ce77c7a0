/*
 * Tests of the reinstate service, which makes an old version of a document current again. Each
 * test first checks in a newer version with newVersion and then reinstates the first version with
 * a list of attribute names to take back. The result is a new current version in the same
 * chronicle that has the old content and the named attributes. validate refuses the current
 * version itself, and a version that is checked out by another user.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 * The reinstate service: an old version's content and chosen attributes made the current version again.
 */
public class WcmReinstateServiceTest
{
    /**
     * Shared by all tests; filled once from the example DQL script before any test runs.
     */
    private static IWcmAppContext s_ctx;
    private static IWcmReinstateService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmReinstateService) s_ctx.getService(IWcmReinstateService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    private static String contentOf(IDfSysObject obj) throws Exception
    {
        // Reads the file path that getFile returns and decodes its bytes as UTF-8, so that the
        // content of two versions can be compared as strings.
        return new String(Files.readAllBytes(new File(obj.getFile(null)).toPath()), "UTF-8");
    }

    /** Checks in a new version of the document with another title and content; answers the new version. */
    private static IDfSysObject newVersion(String path, String title) throws Exception
    {
        IDfSysObject doc = (IDfSysObject) s_session.getObjectByPath(path);
        File file = File.createTempFile("reinstate", ".htm");
        Files.write(file.toPath(), ("<html><body>" + title + "</body></html>").getBytes("UTF-8"));
        // The document must be checked out before it is changed. checkin(false, "") returns the id
        // of the new version, which is then fetched so that it can be returned.
        doc.checkout();
        doc.setString("title", title);
        doc.setFile(file.getPath());
        return (IDfSysObject) s_session.getObject(doc.checkin(false, ""));
    }

    @Test
    public void makesAnOldVersionCurrentAgain() throws Exception
    {
        IDfSysObject first = (IDfSysObject) s_session.getObjectByPath("/Admin Site/press/release.htm");
        String firstContent = contentOf(first);
        IDfSysObject second = newVersion("/Admin Site/press/release.htm", "Second");

        // Only title and keywords are taken back from the old version, along with its content.
        IDfId reinstated = s_service.reinstate(first.getObjectId(), new String[] { "title", "keywords" });

        IDfSysObject current = (IDfSysObject) s_session.getObjectByPath("/Admin Site/press/release.htm");
        assertEquals(reinstated, current.getObjectId());
        // The reinstated version is a new object, different from both the version it copies and
        // the version it replaces.
        assertTrue(!reinstated.equals(second.getObjectId()) && !reinstated.equals(first.getObjectId()));
        assertEquals(first.getChronicleId(), current.getChronicleId());
        // The first version's title is empty in the example, so the empty title shows that
        // "Second" was overwritten.
        assertEquals("", current.getString("title"));
        assertEquals(firstContent, contentOf(current));
    }

    @Test
    public void makesAnOldVersionOfAPlainDocumentCurrentAgain() throws Exception
    {
        IDfSysObject memo = (IDfSysObject) s_session.newObject("dm_document");
        memo.setObjectName("memo.htm");
        // A plain document with no WCM attributes, linked into /Temp, shows that reinstating is
        // not limited to WCM content.
        memo.link("/Temp");
        memo.save();
        newVersion("/Temp/memo.htm", "Second");

        IDfId reinstated = s_service.reinstate(memo.getObjectId(), new String[] { "title" });

        assertEquals(reinstated, s_session.getObjectByPath("/Temp/memo.htm").getObjectId());
        assertEquals("", ((IDfSysObject) s_session.getObject(reinstated)).getString("title"));
    }

    @Test
    public void refusesToReinstateTheCurrentVersionOrOneLockedByAnother() throws Exception
    {
        IDfSysObject product = (IDfSysObject) s_session.getObjectByPath("/Admin Site/press/product.htm");
        // 10007: the version to reinstate is already the current one.
        assertRefused(10007, product.getObjectId(), product.getObjectId());
        IDfSysObject first = product;
        IDfSysObject second = newVersion("/Admin Site/press/product.htm", "Second");
        // A second context, logged in as another user, checks out the current version so that it
        // is locked by someone else.
        IWcmAppContext jdoe = WcmServerMethodAppContext.getAppContext(s_ctx.getDocbase(), "jdoe", "");
        ((IDfSysObject) jdoe.getSessionManager().getSession(s_ctx.getDocbase()).getObject(second.getObjectId())).checkout();
        // 10000: the current version is checked out by another user.
        assertRefused(10000, first.getObjectId(), second.getObjectId());
    }

    private static void assertRefused(int code, IDfId old, IDfId current)
    {
        try
        {
            // validate receives the old id and the current id and reports a refusal by throwing a
            // DfException with the matching error code.
            s_service.validate(old, current);
            fail("validated");
        }
        catch (DfException e)
        {
            assertEquals(code, e.getErrorCode());
        }
    }
}
