/*
 * Tests the clipboard service against the folders of a demo site, calling each operation's
 * validate method first, as the program does, and reading the resulting folder links back from the
 * docbase. The news and archive folder ids are looked up once and shared, with the session and
 * service, through static fields. Content made by createContent starts linked only to the news
 * channel, so the folder indexes asserted in each test count from that link.
 */
package com.seldevia.wcm.services;

import static com.seldevia.wcm.services.WcmContentCreationServiceTest.codeOf;
import static com.seldevia.wcm.services.WcmContentCreationServiceTest.createContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.IWcmContent;

/**
 * The clipboard service: content moved, copied and linked between channel folders (and linked into a change
 * set), a channel folder copied with its content, a document of another client taken into WCM by copy-as and move-as, and the rules of a move and a
 * copy-as.
 */
public class WcmClipboardServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmClipboardService s_service;
    private static IDfSession s_session;
    private static IDfId s_news;
    private static IDfId s_archive;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmClipboardService) s_ctx.getService(IWcmClipboardService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
        s_news = s_session.getObjectByPath("/Demo Site/news").getObjectId();
        s_archive = s_session.getObjectByPath("/Demo Site/archive").getObjectId();
    }

    /**
     * Fetches the object by id from the shared session and casts it to a sysobject, so the asserts
     * can read its folders and attributes.
     */
    private static IDfSysObject get(IDfId id) throws Exception
    {
        return (IDfSysObject) s_session.getObject(id);
    }

    @Test
    public void movesCopiesAndLinksContent() throws Exception
    {
        IDfId welcome = s_session.getIdByQualification("dm_document where object_name='welcome.htm'");
        s_service.validateMove(welcome, s_news, s_archive);
        // moveObject takes the source folder as well as the target, so the link to news is
        // replaced: one folder remains, the archive.
        s_service.moveObject(welcome, s_news, s_archive);
        assertEquals(1, get(welcome).getFolderIdCount());
        assertEquals(s_archive, get(welcome).getFolderId(0));

        IDfId story = createContent(s_ctx, s_session, "story.htm");
        s_service.validateCopy(story, s_archive);
        // copyObject makes a new object of the same name in the archive and leaves the original
        // linked to news.
        s_service.copyObject(story, s_archive);
        IDfSysObject copy = (IDfSysObject) s_session.getObjectByPath("/Demo Site/archive/story.htm");
        assertTrue(copy instanceof IWcmContent);
        assertTrue(!copy.getObjectId().equals(story) && get(story).getFolderId(0).equals(s_news));

        IDfId changeSet = ((IWcmChangeSetService) s_ctx.getService(IWcmChangeSetService.class.getName()))
            .createChangeSet("Spring", false);
        IDfId linked = createContent(s_ctx, s_session, "linked.htm");
        // Linking adds a folder without removing any, so after the archive and the change set the
        // content has three links, in the order made: news at 0, archive at 1 and the change set
        // at 2.
        for (IDfId folder : new IDfId[] {s_archive, changeSet})
        {
            s_service.validateLink(linked, folder);
            s_service.linkObject(linked, folder);
        }
        assertEquals(3, get(linked).getFolderIdCount());
        assertEquals(changeSet, get(linked).getFolderId(2));
    }

    @Test
    public void copiesChannelFolderWithItsContent() throws Exception
    {
        // A channel folder is built directly through the session, named, given an ACL and linked
        // before save, then filled by copying new content into it.
        IDfSysObject events = (IDfSysObject) s_session.newObject("wcm_channel_fld");
        events.setObjectName("events");
        events.setString("acl_name", "WebPublisher User Default ACL");
        events.link("/Demo Site");
        events.save();
        s_service.copyObject(createContent(s_ctx, s_session, "party.htm"), events.getObjectId());

        s_service.validateCopy(events.getObjectId(), s_archive);
        // Copying the folder brings its content along: both the folder and party.htm appear under
        // archive.
        s_service.copyObject(events.getObjectId(), s_archive);
        assertEquals("wcm_channel_fld", s_session.getObjectByPath("/Demo Site/archive/events").getTypeName());
        assertTrue(s_session.getObjectByPath("/Demo Site/archive/events/party.htm") instanceof IWcmContent);
    }

    @Test
    public void validatesMoveAndLinkOfAPlainFolderIntoAnother() throws Exception
    {
        // Two plain dm_folder objects are made under /Temp; moving or linking one into the other
        // must pass validation, and the test passes if neither call throws.
        IDfSysObject[] folders = new IDfSysObject[2];
        for (int i = 0; i < 2; i++)
        {
            folders[i] = (IDfSysObject) s_session.newObject("dm_folder");
            folders[i].setObjectName("plain" + i);
            folders[i].link("/Temp");
            folders[i].save();
        }
        IDfId temp = s_session.getObjectByPath("/Temp").getObjectId();

        s_service.validateMove(folders[0].getObjectId(), temp, folders[1].getObjectId());
        s_service.validateLink(folders[0].getObjectId(), folders[1].getObjectId());
    }

    @Test
    public void takesDocumentOfAnotherClientIntoWcm() throws Exception
    {
        IDfId logo = s_session.getIdByQualification("dm_document where object_name='logo.htm'");
        IDfId policy = s_session.getIdByQualification("dm_policy where object_name='WcmLifecycle'");
        IDfId category = s_session.getObjectByPath("/WebPublisher Configuration/Content Templates/Articles")
            .getObjectId();

        // copyObjectAs takes a target folder, a new name, a lifecycle and a category, and the copy
        // becomes WCM content in the WIP state.
        s_service.copyObjectAs(logo, s_news, "logo-copy.htm", policy, category);
        IDfSysObject copy = (IDfSysObject) s_session.getObjectByPath("/Demo Site/news/logo-copy.htm");
        s_service.validateMove(logo, s_news, s_archive);
        // moveObjectAs moves logo from news to archive under the same name and brings it under
        // WCM, as it does for the copy.
        s_service.moveObjectAs(logo, s_news, s_archive, "logo.htm", policy, category);
        IDfSysObject plain = (IDfSysObject) s_session.newObject("dm_document");
        plain.setObjectName("brief.htm");
        plain.link(s_news.getId());
        plain.save();
        // The target of this move is the category folder itself, and the asserts after the revert
        // show the moved document flagged a_is_template with dm_wcm as its controlling app.
        s_service.validateMove(plain.getObjectId(), s_news, category);
        s_service.moveObjectAs(plain.getObjectId(), s_news, category, "brief.htm", policy, category);
        // read back what the moves saved
        get(logo).revert();
        // plain is a local object made before the move, so revert reloads it to read what the
        // service saved.
        plain.revert();
        assertTrue(plain.getBoolean("a_is_template"));
        assertEquals("dm_wcm", plain.getString("a_controlling_app"));

        // The copy and the moved original must both be WCM content, with dm_wcm as their
        // controlling app and WIP as their state.
        for (IDfSysObject doc : new IDfSysObject[] {copy, get(logo)})
        {
            assertTrue(doc instanceof IWcmContent);
            assertEquals("dm_wcm", doc.getString("a_controlling_app"));
            assertEquals("WIP", doc.getCurrentStateName());
        }
        assertEquals(1, get(logo).getFolderIdCount());
        assertEquals(s_archive, get(logo).getFolderId(0));
    }

    @Test
    public void refusesMoveOfNameTakenOrCheckedOutAndAdoptionWithoutLifecycle() throws Exception
    {
        IDfId first = createContent(s_ctx, s_session, "twin.htm");
        // Copying twin.htm into archive puts an object of the same name there, so moving the
        // original there is refused with 10058.
        s_service.copyObject(first, s_archive);
        assertEquals(10058, codeOf(() -> s_service.validateMove(first, s_news, s_archive)));

        IDfId other = createContent(s_ctx, s_session, "out.htm");
        ((IWcmCheckoutService) s_ctx.getService(IWcmCheckoutService.class.getName())).checkout(other);
        // Content checked out by the test user cannot be moved: validateMove is refused with
        // 10059.
        assertEquals(10059, codeOf(() -> s_service.validateMove(other, s_news, s_archive)));

        IDfSysObject plain = (IDfSysObject) s_session.newObject("dm_document");
        plain.setObjectName("plain.htm");
        plain.link(s_news.getId());
        plain.save();
        IDfId plainId = plain.getObjectId();
        // copyObjectAs with a null lifecycle is refused with 10067; the news channel is passed as
        // the category here.
        assertEquals(10067, codeOf(() -> s_service.copyObjectAs(plainId, s_archive, "plain.htm", null, s_news)));
    }
}
