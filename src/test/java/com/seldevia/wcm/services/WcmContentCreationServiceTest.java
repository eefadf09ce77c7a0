/*
 * Tests the content creation service and holds the helpers that the other service tests import:
 * FILE as the example template file, createContent to make content the way the program does, and
 * codeOf to read the error code a call throws. Most tests share one context, service and session
 * set in openDocbase, along with the article template and news channel ids; the folder map test
 * opens a context of its own. Content made by createContent lands in news under the WIP state,
 * labelled _NEW_.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;

/**
 * The content creation service: content from a template into a channel, content of a type under the default
 * lifecycle, templates imported into a category, and the name rules of an import.
 */
public class WcmContentCreationServiceTest
{
    /**
     * Relative path of the template's file; the import tests read it, and the checkout test
     * compares exported content with it byte for byte.
     */
    static final String FILE = "example/services/article.htm";

    private static IWcmAppContext s_ctx;
    private static IWcmContentCreationService s_service;
    private static IDfSession s_session;
    private static IDfId s_template;
    private static IDfId s_news;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services.dql");
        s_service = (IWcmContentCreationService) s_ctx.getService(IWcmContentCreationService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
        s_template = s_session.getIdByQualification("dm_document where object_name='article.htm'");
        s_news = s_session.getObjectByPath("/Demo Site/news").getObjectId();
    }

    /** Creates content from the example template in /Demo Site/news the way the program joins the calls. */
    static IDfId createContent(IWcmAppContext ctx, IDfSession session, String name) throws Exception
    {
        // The service is looked up from the context passed in rather than from s_service, so tests
        // with their own context and session can use this helper.
        IWcmContentCreationService service = (IWcmContentCreationService) ctx.getService(
            IWcmContentCreationService.class.getName());
        IDfId template = session.getIdByQualification("dm_document where object_name='article.htm'");
        IDfId id = service.createContent(template, name);
        IDfSysObject content = (IDfSysObject) session.getObject(id);
        // The name is set and saved on the new object before performPostCreateContent runs on it
        // with the template and the news channel.
        content.setObjectName(name);
        content.save();
        service.performPostCreateContent(id, template, session.getObjectByPath("/Demo Site/news").getObjectId(),
            null, null, Boolean.TRUE);
        return id;
    }

    @Test
    public void createsContentFromTemplateInChannel() throws Exception
    {
        IDfId id = createContent(s_ctx, s_session, "story.htm");
        IWcmContent content = (IWcmContent) s_ctx.getObject(id, IWcmContent.class.getName(), s_session);
        assertEquals(s_template, content.getDocTemplateId());
        // Content made from a template is not itself flagged as a template; it starts in the WIP
        // state and carries the _NEW_ version label.
        assertFalse(content.getBoolean("a_is_template"));
        assertEquals(1, content.getFolderIdCount());
        assertEquals(s_news, content.getFolderId(0));
        assertEquals("WIP", content.getCurrentStateName());
        assertTrue(content.hasVersionLabel("_NEW_"));
    }

    @Test
    public void createsAndImportsContentUnderDefaultLifecycle() throws Exception
    {
        // The type-based createContent takes a type, a null lifecycle, a name and a format; the
        // content goes under the default lifecycle into the user's temp folder.
        IDfSysObject created = (IDfSysObject) s_session.getObject(
            s_service.createContent("dm_document", null, "plain.htm", "html"));
        IDfSysObject imported = (IDfSysObject) s_session.getObject(
            s_service.importContent("dm_document", null, "file.htm", FILE, "htm", null));
        // Folder ids are compared as strings in the loop below.
        String temp = s_ctx.getUserTempFolder(s_session).getObjectId().getId();
        for (IDfSysObject content : new IDfSysObject[] {created, imported})
        {
            assertTrue(content instanceof IWcmContent);
            assertEquals("WIP", content.getCurrentStateName());
            assertEquals(temp, content.getFolderId(0).getId());
        }
        assertEquals("html", created.getContentType());
        assertEquals("html", imported.getContentType());
        // The import stores the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(FILE)), imported.getContent().readAllBytes());
    }

    @Test
    public void mirrorsContentThroughAnIncludedFolderMapOfTheSameModifyDate() throws Exception
    {
        // A separate context and session for this test, passed below to createContent in place of
        // the shared ones.
        IWcmAppContext ctx = TestDocbase.open("example/services.dql");
        IDfSession session = ctx.getSessionManager().getSession(ctx.getDocbase());
        // FolderMap includes NewsMap by its path, and NewsMap's single rule lists the archive
        // folder; both are created with the same modify date.
        String[][] maps = {{"FolderMap", "<include>/WebPublisher Configuration/Common/NewsMap</include>"},
            {"NewsMap", "<path>/Demo Site/archive</path>"}};
        for (String[] map : maps)
        {
            Path file = Files.createTempFile(map[0], ".xml");
            // Each map is written to a temp file as a folder_map with one rule and its path list,
            // then stored as xml content by the DQL SETFILE clause.
            Files.write(file, ("<folder_map><rule><path_list>" + map[1] + "</path_list></rule></folder_map>").getBytes("UTF-8"));
            IDfQuery query = new DfQuery();
            query.setDQL("CREATE dm_document OBJECT SET object_name='" + map[0] + "', SET r_modify_date=DATE('01/01/2026'),"
                + " LINK '/WebPublisher Configuration/Common', SETFILE '" + file + "' WITH CONTENT_FORMAT='xml'");
            query.execute(session, IDfQuery.DF_QUERY).close();
        }

        IDfSysObject content = (IDfSysObject) session.getObject(createContent(ctx, session, "mirrored.htm"));
        // The content gets archive as its second folder, so the path in the included map was
        // followed even though both maps share a modify date.
        assertEquals(session.getObjectByPath("/Demo Site/archive").getObjectId(), content.getFolderId(1));
    }

    @Test
    public void importsTemplateIntoCategory() throws Exception
    {
        IDfId category = s_session.getObjectByPath("/WebPublisher Configuration/Content Templates/Articles")
            .getObjectId();
        IDfId policy = s_session.getIdByQualification("dm_policy where object_name='WcmLifecycle'");
        // validateImportTemplate passes before the import and fails with 10041 after it, once
        // brief.htm is in the category.
        s_service.validateImportTemplate("brief.htm", category);
        // The imported template is a content template flagged a_is_template; it carries the given
        // lifecycle and its first link is the category.
        IDfId id = s_service.importTemplate("dm_document", policy, category, "brief.htm", FILE, "htm");

        IDfSysObject template = (IDfSysObject) s_session.getObject(id);
        assertTrue(template instanceof IWcmContentTemplate);
        assertTrue(template.getBoolean("a_is_template"));
        assertEquals(policy, template.getPolicyId());
        assertEquals(category, template.getFolderId(0));
        assertEquals(10041, codeOf(() -> s_service.validateImportTemplate("brief.htm", category)));
    }

    @Test
    public void refusesImportNamesTakenOrUnsafe() throws Exception
    {
        // fresh.htm passes, welcome.htm is refused with 10041 because it is already in news, and a
        // name with a space is refused with 10039.
        s_service.validateImportContent("fresh.htm", s_news, null);
        assertEquals(10041, codeOf(() -> s_service.validateImportContent("welcome.htm", s_news, null)));
        assertEquals(10039, codeOf(() -> s_service.validateImportContent("my story.htm", s_news, null)));
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so service calls can be passed as
     * lambdas.
     */
    interface Call
    {
        void run() throws Exception;
    }

    /** The error code of the DfException the call throws. */
    static int codeOf(Call call) throws Exception
    {
        // Only a DfException is caught; any other exception from the call propagates and fails the
        // test.
        try
        {
            call.run();
        }
        catch (DfException e)
        {
            return e.getErrorCode();
        }
        // A call that throws nothing fails the test; fail throws, so the return below only
        // satisfies the compiler.
        fail("no error");
        return 0;
    }
}
