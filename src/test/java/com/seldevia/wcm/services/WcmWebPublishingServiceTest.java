/*
 * Runs the web publishing service against the workflow test repository. Each test first calls
 * webroot, which points the target object's root directory at that test's temporary folder and
 * saves it. The test then publishes, refreshes or asks for web view URLs and checks the files
 * written there or the values returned. The session, service and the id of winter.htm are static
 * and shared by all tests, while the temporary folder is new for each test.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The web publishing service: content published through the web cache config of its channel, which
 * the stand-in's WebCache writes to the target's directory (a temporary one here).
 */
public class WcmWebPublishingServiceTest
{
    /**
     * A non-static rule, so JUnit makes a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public final TemporaryFolder m_webroot = new TemporaryFolder();

    private static final IDfId CHANNEL = new DfId("0c00000000000a01");
    private static final IDfId WEBCACHE = new DfId("0800000000000a01");
    private static final IDfId TARGET = new DfId("0800000000000a02");
    private static final IDfId TAXONOMY = new DfId("0b00000000000a03");

    private static IWcmWebPublishingService s_service;
    private static IDfSession s_session;
    /**
     * Looked up once by path; the tests publish and view this document.
     */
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
        // Must run before anything is published, or the target still names a folder from an
        // earlier test or the script's value.
        IDfPersistentObject target = s_session.getObject(TARGET);
        target.setString("target_root_dir", m_webroot.getRoot().getPath());
        target.save();
        return m_webroot.getRoot();
    }

    @Test
    public void publishesContentThroughItsChannelsWebCache() throws Exception
    {
        File root = webroot();
        // True because a web cache of the channel matches both status "Staging" and format "html".
        assertTrue(s_service.publish(s_winter, CHANNEL, "Staging", "html", false, false));

        // The file lands under news, mirroring its folder below the site, and is the only file
        // there.
        assertArrayEquals(new String[] {"winter.htm"}, new File(root, "news").list());
        // Published bytes must equal the source file the script loaded, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("example/services-workflow/winter.htm").toPath()),
            Files.readAllBytes(new File(root, "news/winter.htm").toPath()));
        assertEquals("http://localhost:8080/workflow-site/news/winter.htm",
            s_service.getWebViewURL(s_winter, CHANNEL, "Staging", "html", "", "", WEBCACHE));
        // Passing null instead of the web cache id gives the same URL, so the service finds the
        // web cache from the channel, status and format.
        assertEquals("http://localhost:8080/workflow-site/news/winter.htm",
            s_service.getWebViewURL(s_winter, CHANNEL, "Staging", "html", "", "", null));
    }

    @Test
    public void viewsContentWithNoWebRenditionUnderItsOwnFormat() throws Exception
    {
        webroot();
        // A new document in text format, with no html rendition, labelled WIP; with a null format
        // its URL keeps its own name, notes.txt.
        IDfSysObject notes = (IDfSysObject) s_session.newObject("dm_document");
        notes.setObjectName("notes.txt");
        notes.setString("a_controlling_app", "dm_wcm");
        notes.setContentType("crtext");
        notes.setFile("example/services-workflow/winter.htm");
        notes.link("/Workflow Site/news");
        notes.mark("WIP");
        notes.save();
        assertEquals("http://localhost:8080/workflow-site/news/notes.txt",
            s_service.getWebViewURL(notes.getObjectId(), CHANNEL, "WIP", null, "", "", WEBCACHE));
    }

    @Test
    public void refreshesTheWholeWebCacheWithItsStagingContent() throws Exception
    {
        File root = webroot();
        // A full refresh writes the web cache's Staging content, which here is winter.htm alone.
        s_service.fullRefresh(WEBCACHE, false);
        assertArrayEquals(new String[] {"winter.htm"}, new File(root, "news").list());
    }

    @Test
    public void findsNoWebCacheForAStatusOrFormatItDoesNotPublish() throws Exception
    {
        File root = webroot();
        // No web cache of the channel takes Approved content or pdf, so both calls return false
        // and write nothing.
        assertFalse(s_service.publish(s_winter, CHANNEL, "Approved", "html", true, false));
        assertFalse(s_service.publish(s_winter, CHANNEL, "Staging", "pdf", true, false));
        assertEquals(0, root.list().length);
        // With no matching web cache the prefix is an empty string, not null.
        assertEquals("", s_service.getWebViewURLPrefix(s_winter, CHANNEL, "pdf", null));
    }

    @Test
    public void viewsApprovedContentInItsStagingVersionOnly() throws Exception
    {
        webroot();
        // winter.htm is Staging; after it is also labelled Approved it still reports Staging,
        // because a Staging version exists.
        assertEquals("Staging", s_service.getWebViewableVersionStatus(s_winter));
        IDfSysObject winter = (IDfSysObject) s_session.getObject(s_winter);
        winter.mark("Approved");
        winter.save();
        assertEquals("Staging", s_service.getWebViewableVersionStatus(s_winter));

        IDfSysObject spring = (IDfSysObject) s_session.getObjectByPath("/Workflow Site/news/spring.htm");
        spring.mark("Approved");
        spring.save();
        try
        {
            // spring.htm is Approved with no Staging version, so the service throws instead of
            // returning a status.
            s_service.getWebViewableVersionStatus(spring.getObjectId());
            fail();
        }
        catch (DfException e)
        {
            assertEquals("Unable to publish the approved object: it has no Staging version.", e.getMessage());
        }
    }

    @Test
    public void publishesAnOnlineTaxonomyAsXmlIntoTheChannelsTaxonomyFolder() throws Exception
    {
        webroot();
        // Generating the structure creates the taxonomy folder with its ACL and a first version of
        // the XML file in the channel's Taxonomy folder.
        s_service.generateTaxonomyStructure(TAXONOMY);
        assertEquals("WebPublisher User Default ACL",
            s_session.getObjectByPath("/System/Applications/CI/XMLTaxonomies").getString("acl_name"));
        IDfSysObject xml = (IDfSysObject) s_session.getObjectByPath("/Workflow Site/Taxonomy/Topics.xml");
        assertEquals("1.0", xml.getRepeatingString("r_version_label", 0));
        assertEquals("xml", xml.getRepeatingString("a_publish_formats", 0));
        assertEquals(1, xml.getInt("r_current_state")); // promoted to WIP in the document lifecycle
        // The content is decoded as UTF-8 and must carry the category as a name attribute.
        assertTrue(new String(xml.getContent().readAllBytes(), "UTF-8").contains("name=\"Sports\""));

        // published again with a new category: a new version of the same file
        IDfSysObject category = (IDfSysObject) s_session.newObject("dm_category");
        category.setObjectName("Music");
        category.link("/System/Applications/CI/Topics");
        category.save();
        // A second generation versions the same document, 1.0 to 1.1, instead of creating a new
        // one.
        s_service.generateTaxonomyStructure(TAXONOMY);
        xml = (IDfSysObject) s_session.getObjectByPath("/Workflow Site/Taxonomy/Topics.xml");
        assertEquals("1.1", xml.getRepeatingString("r_version_label", 0));
        assertTrue(new String(xml.getContent().readAllBytes(), "UTF-8").contains("name=\"Music\""));

        IDfPersistentObject taxonomy = s_session.getObject(TAXONOMY);
        // Once a_status is offline, generation refuses with a message naming the taxonomy.
        taxonomy.setString("a_status", "offline");
        taxonomy.save();
        try
        {
            s_service.generateTaxonomyStructure(TAXONOMY);
            fail();
        }
        catch (DfException e)
        {
            assertEquals("The taxonomy Topics is not online.", e.getMessage());
        }
    }

    @Test
    public void publishesAListOfContentThroughAGivenWebCache() throws Exception
    {
        File root = webroot();
        IDfList ids = new DfList();
        ids.appendId(s_winter);
        // Publishing the list through the given web cache returns an empty result, and the file is
        // written.
        assertEquals(0, s_service.publish(ids, WEBCACHE, true, false).size());
        assertArrayEquals(new String[] {"winter.htm"}, new File(root, "news").list());
    }
}
