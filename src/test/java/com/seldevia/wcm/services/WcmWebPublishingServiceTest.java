package com.seldevia.wcm.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The web publishing service: content published through the web cache config of its channel, which
 * the stand-in's WebCache writes to the target's directory (a temporary one here).
 */
public class WcmWebPublishingServiceTest
{
    @Rule
    public final TemporaryFolder m_webroot = new TemporaryFolder();

    private static final IDfId CHANNEL = new DfId("0c00000000000101");
    private static final IDfId WEBCACHE = new DfId("0800000000000101");
    private static final IDfId TARGET = new DfId("0800000000000102");

    private static IWcmWebPublishingService s_service;
    private static IDfSession s_session;
    private static IDfId s_winter;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        IWcmAppContext ctx = TestDocbase.open("example/services-workflow.dql");
        s_session = ctx.getSessionManager().getSession(ctx.getDocbase());
        s_service = (IWcmWebPublishingService) ctx.getService(IWcmWebPublishingService.class.getName());
        s_winter = s_session.getObjectByPath("/Workflow Site/news/winter.htm").getObjectId();
    }

    /** The target writes to this test's temporary directory. */
    private File webroot() throws Exception
    {
        IDfPersistentObject target = s_session.getObject(TARGET);
        target.setString("target_root_dir", m_webroot.getRoot().getPath());
        target.save();
        return m_webroot.getRoot();
    }

    @Test
    public void publishesContentThroughItsChannelsWebCache() throws Exception
    {
        File root = webroot();
        assertTrue(s_service.publish(s_winter, CHANNEL, "Staging", "html", false, false));

        assertArrayEquals(new String[] {"winter.htm"}, new File(root, "news").list());
        assertArrayEquals(Files.readAllBytes(new File("example/services-workflow/winter.htm").toPath()),
            Files.readAllBytes(new File(root, "news/winter.htm").toPath()));
        assertEquals("http://localhost:8080/workflow-site/news/winter.htm",
            s_service.getWebViewURL(s_winter, CHANNEL, "Staging", "html", "", "", WEBCACHE));
    }

    @Test
    public void refreshesTheWholeWebCacheWithItsStagingContent() throws Exception
    {
        File root = webroot();
        s_service.fullRefresh(WEBCACHE, false);
        assertArrayEquals(new String[] {"winter.htm"}, new File(root, "news").list());
    }

    @Test
    public void findsNoWebCacheForAStatusOrFormatItDoesNotPublish() throws Exception
    {
        File root = webroot();
        assertFalse(s_service.publish(s_winter, CHANNEL, "Approved", "html", true, false));
        assertFalse(s_service.publish(s_winter, CHANNEL, "Staging", "pdf", true, false));
        assertEquals(0, root.list().length);
        assertEquals("", s_service.getWebViewURLPrefix(s_winter, CHANNEL, "pdf", null));
    }
}
