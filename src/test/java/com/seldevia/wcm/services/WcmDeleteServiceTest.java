/*
 * Tests the delete service on an admin site docbase: validateDelete or validateDeleteVersion picks
 * a DeleteOption, and deleteObject, deleteVersion or deleteAlert carries it out, after which DQL
 * counts and path lookups confirm what is gone. Helpers look objects up by path, count query rows
 * and check in a new version, so a test can build several versions of one document. One context,
 * service and session are opened once from the admin script and shared through static fields.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.services.IWcmDeleteService.DeleteOption;

/**
 * The delete service: content (all its versions, or its link to one folder when mirrored), single versions,
 * folders and alerts.
 */
public class WcmDeleteServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmDeleteService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        // Opened from the admin script, unlike the other service tests, which provides the Admin
        // Site and its press documents.
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmDeleteService) s_ctx.getService(IWcmDeleteService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    private static IDfSysObject byPath(String path) throws DfException
    {
        // The tests rely on this answering null for a path with nothing at it, which is how a
        // deletion is confirmed.
        return (IDfSysObject) s_session.getObjectByPath(path);
    }

    private static int count(String dql) throws DfException
    {
        // Counts rows by stepping through the read query's collection, which is closed after the
        // last row; a query with no rows gives 0.
        IDfCollection rows = new DfQuery(dql).execute(s_session, IDfQuery.DF_READ_QUERY);
        int count = 0;
        while (rows.next())
        {
            count++;
        }
        rows.close();
        return count;
    }

    /** Checks in a new version of the document; answers the new version. */
    private static IDfSysObject newVersion(String path) throws Exception
    {
        IDfSysObject doc = byPath(path);
        // The next version's content is written to a temp file.
        File file = File.createTempFile("delete", ".htm");
        Files.write(file.toPath(), "<html><body>next</body></html>".getBytes("UTF-8"));
        // checkout, setFile and checkin must run in this order; checkin answers the new version's
        // id, which is then fetched.
        doc.checkout();
        doc.setFile(file.getPath());
        return (IDfSysObject) s_session.getObject(doc.checkin(false, ""));
    }

    @Test
    public void deletesAContentWithAllItsVersions() throws Exception
    {
        IDfSysObject first = byPath("/Admin Site/press/notice.htm");
        // After the second version the path resolves to the current one, while first still holds
        // the original; both share one chronicle id.
        newVersion("/Admin Site/press/notice.htm");
        IDfId current = byPath("/Admin Site/press/notice.htm").getObjectId();
        assertEquals(DeleteOption.DELETE_OBJECT, s_service.validateDelete(current));

        // With DELETE_OBJECT every version goes: a count over the chronicle with (all) finds none.
        s_service.deleteObject(current, first.getFolderId(0), DeleteOption.DELETE_OBJECT, true, false);
        assertEquals(0, count("select r_object_id from dm_document (all) where i_chronicle_id='" + first.getChronicleId().getId() + "'"));
    }

    @Test
    public void deletesAContentWithItsTranslations() throws Exception
    {
        IWcmContent release = (IWcmContent) s_ctx.getObject(byPath("/Admin Site/press/release.htm").getObjectId(),
            IWcmContent.class.getName(), s_session);
        // Adding a fr_CA translation makes validateDelete choose DELETE_TRANSLATIONS instead of
        // DELETE_OBJECT.
        IDfId translation = release.addTranslation("fr_CA", (String) null);
        // Counts the release and its translation by id, giving 2 before the delete and 0 after it.
        String both = "select r_object_id from dm_document where r_object_id in ('" + release.getObjectId().getId()
            + "', '" + translation.getId() + "')";
        assertEquals(2, count(both));
        assertEquals(DeleteOption.DELETE_TRANSLATIONS, s_service.validateDelete(release.getObjectId()));

        s_service.deleteObject(release.getObjectId(), release.getFolderId(0), DeleteOption.DELETE_TRANSLATIONS, true, true);
        assertEquals(0, count(both));
    }

    @Test
    public void deletesAnUnusedTemplateAndANonWcmDocument() throws Exception
    {
        IDfSysObject template = byPath("/WebPublisher Configuration/Content Templates/Press/press-template.htm");
        // An expired document, labelled Expired and related to the template as a child relative
        // under wcm_doc_template, still leaves the template deletable with DELETE_OBJECT.
        IDfSysObject expired = (IDfSysObject) s_session.newObject("dm_document");
        expired.setObjectName("expired.htm");
        expired.link("/Temp");
        expired.mark("Expired");
        expired.addChildRelative("wcm_doc_template", template.getObjectId(), "", true, "");
        expired.save();
        assertEquals(DeleteOption.DELETE_OBJECT, s_service.validateDelete(template.getObjectId()));
        s_service.deleteObject(template.getObjectId(), template.getFolderId(0), DeleteOption.DELETE_OBJECT, true, false);
        assertEquals(null, byPath("/WebPublisher Configuration/Content Templates/Press/press-template.htm"));

        // A plain dm_document in /Temp is also given DELETE_OBJECT and is deleted.
        IDfSysObject memo = (IDfSysObject) s_session.newObject("dm_document");
        memo.setObjectName("memo.txt");
        memo.link("/Temp");
        memo.save();
        assertEquals(DeleteOption.DELETE_OBJECT, s_service.validateDelete(memo.getObjectId()));
        s_service.deleteObject(memo.getObjectId(), memo.getFolderId(0), DeleteOption.DELETE_OBJECT, true, false);
        assertEquals(null, byPath("/Temp/memo.txt"));
    }

    @Test
    public void unlinksAMirroredContentFromOneFolder() throws Exception
    {
        IDfSysObject product = byPath("/Admin Site/press/produkt.htm");
        IDfFolder empty = (IDfFolder) byPath("/Admin Site/empty");
        // Linking produkt into empty gives it a second folder, so validateDelete chooses
        // DELETE_MIRRORED.
        product.link(empty.getObjectId().getId());
        product.save();
        assertEquals(DeleteOption.DELETE_MIRRORED, s_service.validateDelete(product.getObjectId()));

        // With DELETE_MIRRORED and the empty folder as the target, only that link goes; the object
        // stays under press with the same id.
        s_service.deleteObject(product.getObjectId(), empty.getObjectId(), DeleteOption.DELETE_MIRRORED, false, false);
        assertEquals(null, byPath("/Admin Site/empty/produkt.htm"));
        assertEquals(product.getObjectId(), byPath("/Admin Site/press/produkt.htm").getObjectId());
    }

    @Test
    public void unlinksAContentOfAnEditionFromAllItsOtherFolders() throws Exception
    {
        // An edition folder in /Temp; produit is linked to it and to empty as well as to press,
        // giving three folders.
        IDfFolder edition = (IDfFolder) s_session.newObject("wcm_edition");
        edition.setObjectName("Spring Edition");
        edition.link("/Temp");
        edition.save();
        IDfSysObject produit = byPath("/Admin Site/press/produit.htm");
        IDfId press = produit.getFolderId(0);
        produit.link("/Admin Site/empty");
        produit.link(edition.getObjectId().getId());
        produit.save();

        // Unlike the previous unlink, the fourth argument is true, and produit loses both press
        // and empty, keeping only the edition.
        s_service.deleteObject(produit.getObjectId(), press, DeleteOption.DELETE_MIRRORED, true, false);
        // revert reloads produit, whose local copy still holds the three links saved above.
        produit.revert();
        assertEquals(1, produit.getFolderIdCount());
        assertEquals(edition.getObjectId(), produit.getFolderId(0));
    }

    @Test
    public void deletesOneVersionButNeitherAnActiveNorTheOnlyOne() throws Exception
    {
        IDfSysObject active = byPath("/Admin Site/press/archive/old-product.htm");
        IDfSysObject next = newVersion("/Admin Site/press/archive/old-product.htm");
        // While a newer version exists, the original is refused with 10032, and the newer one is
        // given DELETE_VERSION.
        assertRefused(10032, active.getObjectId());
        assertEquals(DeleteOption.DELETE_VERSION, s_service.validateDeleteVersion(next.getObjectId()));

        // Deleting the newer version leaves one version in the chronicle, and the path resolves
        // again to the original.
        s_service.deleteVersion(next.getObjectId());
        assertEquals(1, count("select r_object_id from dm_document (all) where i_chronicle_id='" + active.getChronicleId().getId() + "'"));
        assertEquals(active.getObjectId(), byPath("/Admin Site/press/archive/old-product.htm").getObjectId());
        // The original is now the only version, so it is refused with 10077.
        assertRefused(10077, active.getObjectId());
    }

    /**
     * Passes only when validateDeleteVersion throws a DfException with the given code; a call that
     * throws nothing fails the test.
     */
    private static void assertRefused(int code, IDfId version)
    {
        try
        {
            s_service.validateDeleteVersion(version);
            fail("may be deleted");
        }
        catch (DfException e)
        {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void deletesAnEmptyFolderButNotOneWithContent() throws Exception
    {
        IDfFolder site = (IDfFolder) byPath("/Admin Site");
        IDfFolder archive = (IDfFolder) byPath("/Admin Site/press/archive");
        try
        {
            // The archive folder holds content, so validateDelete is refused with 10056.
            s_service.validateDelete(archive.getObjectId());
            fail("a folder with content may be deleted");
        }
        catch (DfException e)
        {
            assertEquals(10056, e.getErrorCode());
        }
        // A new empty channel folder under the site is given DELETE_OBJECT and removed.
        IDfFolder folder = (IDfFolder) s_session.newObject("wcm_channel_fld");
        folder.setObjectName("old");
        folder.link(site.getObjectId().getId());
        folder.save();
        assertEquals(DeleteOption.DELETE_OBJECT, s_service.validateDelete(folder.getObjectId()));
        s_service.deleteObject(folder.getObjectId(), site.getObjectId(), DeleteOption.DELETE_OBJECT, true, false);
        assertEquals(null, byPath("/Admin Site/old"));
    }

    @Test
    public void deletesAnAlertAndTheReportItPointsTo() throws Exception
    {
        // Queues an error report; it shows up as an undeleted queue item for dm_dbo whose item_id
        // points to the report document.
        WcmServerMethodUtil.queueErrorReport(s_ctx, "Nightly publish", "target unreachable");
        IDfCollection rows = new DfQuery("select r_object_id, item_id from dmi_queue_item where name='dm_dbo' and delete_flag=0").execute(s_session, IDfQuery.DF_READ_QUERY);
        // Takes the first undeleted dm_dbo item; the zero count after deleteAlert holds only if it
        // is the only one.
        assertTrue(rows.next());
        IDfId alert = rows.getId("r_object_id");
        IDfId report = rows.getId("item_id");
        rows.close();

        // deleteAlert removes the queue item and also the report document it points to.
        s_service.deleteAlert(alert);
        assertEquals(0, count("select r_object_id from dmi_queue_item where name='dm_dbo' and delete_flag=0"));
        assertEquals(0, count("select r_object_id from dm_document where r_object_id='" + report.getId() + "'"));
    }
}
