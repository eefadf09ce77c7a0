/*
 * Tests of the edition service, run against a docbase that is built once per class from a DQL
 * example script and shared by all three tests. The static context, service, session and channel
 * id are filled in before any test runs. One test adds an edition of the channel, publishes it to
 * a temporary directory and deletes it again. The others check which locale's content an edition
 * takes and that publishing fails when the configured edition cache is unknown. Each test uses its
 * own edition name so that the tests need no fixed order.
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
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmEdition;
import com.seldevia.wcm.type.WcmEdition;

/**
 * The edition service: a snapshot of a channel's Active content in an edition folder tree, published to a
 * directory through the edition's WebCache configuration, and deleted.
 */
public class WcmEditionServiceTest
{
    /**
     * Set once by openDocbase and then read by every test, so a test that changes docbase state
     * must undo the change for the tests that follow.
     */
    private static IWcmAppContext s_ctx;
    private static IWcmEditionService s_service;
    private static IDfSession s_session;
    private static IDfId s_site;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmEditionService) s_ctx.getService(IWcmEditionService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
        // The channel that each edition is built from.
        s_site = s_session.getObjectByPath("/Admin Site").getObjectId();
    }

    /**
     * A path counts as present when the session lookup returns a non-null object.
     */
    private static boolean exists(String path) throws DfException
    {
        return s_session.getObjectByPath(path) != null;
    }

    @Test
    public void addsPublishesAndDeletesAnEditionOfTheActiveContent() throws Exception
    {
        String oldProduct = "/Admin Site/press/archive/old-product.htm";
        // The number of folders the document is linked into is saved here, so the test can check
        // later that deleting the edition puts it back.
        int links = ((IDfSysObject) s_session.getObjectByPath(oldProduct)).getFolderIdCount();
        // The last argument is the edition's locale; with null, both product.htm and produkt.htm
        // are taken, while the fr_CA call below leaves produkt.htm out.
        IDfId id = s_service.addEdition(s_site, "Spring", "Spring edition", null);
        WcmEdition edition = (WcmEdition) s_ctx.getObject(id, IWcmEdition.class.getName(), s_session);
        assertEquals(s_site, edition.getId("channel_id"));
        assertEquals("/Spring", edition.getFolderPath(0));
        // The same object id at both paths shows that the edition links the channel's object into
        // its own tree instead of copying it.
        assertEquals(s_session.getObjectByPath("/Admin Site/press/product.htm").getObjectId(),
            s_session.getObjectByPath("/Spring/press/product.htm").getObjectId());
        assertTrue(exists("/Spring/press/produkt.htm") && exists("/Spring/press/archive/old-product.htm"));
        // release.htm is left out of the edition, while the empty folder is still created.
        assertTrue(!exists("/Spring/press/release.htm") && exists("/Spring/empty"));

        File root = Files.createTempDirectory("edition").toFile();
        s_service.publishEdition(id, "localhost", "/spring", root.getPath());
        // the publishing runs as an asynchronous task, two seconds later
        File published = new File(root, "press/archive/old-product.htm");
        File press = new File(root, "press");
        // Polls for at most 50 × 100 ms = 5 s and stops early once the file exists and press holds
        // four entries. The isFile check comes first, so press.list() is only called once the
        // press directory exists.
        for (int i = 0; i < 50 && !(published.isFile() && press.list().length - 1 == 3); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(published.isFile());
        assertEquals(3, press.list().length - 1);

        s_service.deleteEdition(id);
        assertTrue(!exists("/Spring") && !exists("/Spring/press"));
        // Deleting the edition removes its extra folder links from the document and does not
        // destroy the document.
        assertEquals(links, ((IDfSysObject) s_session.getObjectByPath(oldProduct)).getFolderIdCount());
    }

    @Test
    public void takesTheContentOfTheEditionsLocaleOrOfItsFallbacks() throws Exception
    {
        s_service.addEdition(s_site, "Printemps", "", "fr_CA");
        assertTrue(exists("/Printemps/press/produit.htm") && exists("/Printemps/press/product.htm"));
        assertTrue(!exists("/Printemps/press/produkt.htm"));
    }

    @Test
    public void refusesToPublishWithoutAnActiveEditionCacheConfiguration() throws Exception
    {
        IDfId id = s_service.addEdition(s_site, "Winter", "", null);
        IWcmConfig config = s_ctx.getConfig(s_session);
        String cache = config.getString("edition_cache");
        // The edition cache name is changed to one that matches no cache, and the change is saved
        // so that the service reads it.
        config.setString("edition_cache", "No Such Cache");
        config.save();
        try
        {
            s_service.publishEdition(id, "localhost", "/winter", "target/webcache/winter");
            fail("published");
        }
        catch (DfException e)
        {
            // 10091 is the error code expected when the edition has no usable cache configuration.
            assertEquals(10091, e.getErrorCode());
        }
        finally
        {
            // Puts the saved cache name back, even when the assertion fails, so the shared
            // configuration stays intact for the other tests.
            config.setString("edition_cache", cache);
            config.save();
        }
    }
}
