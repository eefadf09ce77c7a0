/*
 * Checks WcmZipUtil.createPublishingRendition against a fresh docbase built from the library
 * example script. Each test opens its own docbase, so a rendition added in one test is never seen
 * by another. Three cases are covered: a plain html content merged into its template, a zip_html
 * archive merged page by page and repacked as zip_pub_html, and a template without a bodytext tag
 * that is rejected. In every case the session is released in a finally block.
 */
package com.seldevia.wcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.zip.RenditionZipUtil;

import org.junit.Test;

/**
 * The publishing rendition of web content (what prepareRenditions makes before publishing): the content's title and
 * body merged into its first applicable publishing template, added as a rendition.
 */
public class WcmZipUtilTest
{
    /**
     * One read of available() bytes is enough here because a ByteArrayInputStream reports all
     * remaining bytes as available and fills the whole array; the bytes are then decoded as UTF-8.
     */
    private static String text(ByteArrayInputStream in)
    {
        byte[] bytes = new byte[in.available()];
        in.read(bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The parent directories are created first so nested paths such as site/more/page.html can be
     * written; the file is returned so the caller can use its path.
     */
    private static File write(File dir, String path, String text) throws Exception
    {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** From an html content file: the template with the content's title and body, added as pub_html. */
    @Test
    public void htmlContentIsMergedIntoItsPublishingTemplate() throws Exception
    {
        IWcmAppContext context = TestDocbase.open("example/libraries.dql");
        IDfSession session = context.getSessionManager().getSession(context.getDocbase());
        try
        {
            // The content is loaded by id through the application context, which hands back the
            // WCM content type so the rendition methods are available.
            IWcmContent story = (IWcmContent) context.getObject(new DfId("0900000000001b02"), IWcmContent.class.getName(), session);

            // The format argument names the content's own rendition to merge from; true means a
            // publishing rendition was added.
            assertTrue(WcmZipUtil.createPublishingRendition(story, "html"));

            // The expected page is the template's layout, with the content's title in the head and
            // its paragraph placed between the template's header and footer divs.
            assertEquals("<html>\n<head>\n<title>Story</title>\n</head>\n<body>\n<div class=\"header\">Site header</div>\n"
                    + "<p>The story text.</p>\n<div class=\"footer\">Site footer</div>\n</body>\n</html>\n",
                    text(story.getContentEx("pub_html", 0)));
        }
        finally
        {
            context.getSessionManager().release(session);
        }
    }

    /** From a zip rendition, every HTML page of the archive is merged, and the archive is added as zip_pub_html. */
    @Test
    public void zipContentIsMergedPageByPage() throws Exception
    {
        IWcmAppContext context = TestDocbase.open("example/libraries.dql");
        IDfSession session = context.getSessionManager().getSession(context.getDocbase());
        // The temporary directory holds the source pages, both archives and the extracted result;
        // it is deleted in the finally block before the session is released.
        File dir = Files.createTempDirectory("wcmziputil").toFile();
        try
        {
            IWcmContent story = (IWcmContent) context.getObject(new DfId("0900000000001b02"), IWcmContent.class.getName(), session);
            File index = write(dir, "site/index.htm", "<html><head><title>Index</title></head><body>Index text</body></html>\n");
            write(dir, "site/more/page.html", "<html><body>Page text</body></html>\n");
            write(dir, "site/logo.gif", "GIF89a");
            // The archive records story.doc as its primary file name and index.htm as its primary
            // rendition; the unzip further down reads the name back to show it survived the merge.
            RenditionZipUtil zip = new RenditionZipUtil();
            zip.setPrimaryFileName("story.doc");
            zip.setPrimaryRenditionFileName(index.getPath());
            zip.zip(new File(dir, "site").getPath(), new File(dir, "story.zip").getPath());
            story.addRenditionEx(new File(dir, "story.zip").getPath(), "zip_html", 0, "", false);

            assertTrue(WcmZipUtil.createPublishingRendition(story, "zip_html"));

            File published = new File(dir, "published.zip");
            // The published rendition is written to a file and unpacked into its own directory, so
            // each page can be read as it was stored.
            story.getFileEx(published.getPath(), "zip_pub_html", 0, false);
            RenditionZipUtil unzip = new RenditionZipUtil();
            File extract = new File(dir, "extract");
            unzip.unzip(extract.getPath(), published.getPath());
            assertEquals("story.doc", unzip.getPrimaryFileName());
            assertEquals("<html>\n<head>\n<title>Index</title>\n</head>\n<body>\n<div class=\"header\">Site header</div>\n"
                    + "Index text<div class=\"footer\">Site footer</div>\n</body>\n</html>\n",
                    new String(Files.readAllBytes(new File(extract, "index.htm").toPath()), StandardCharsets.UTF_8));
            String page = new String(Files.readAllBytes(new File(extract, "more/page.html").toPath()), StandardCharsets.UTF_8);
            // Only the title and the text placement are checked on this page; the page text is
            // passed as the assertion message so a failure shows the whole merged result.
            assertTrue(page, page.contains("<title>Frame title</title>") && page.contains("</div>\nPage text<div"));
            // The image is not an HTML page, so it must come out of the archive byte for byte as
            // it went in.
            assertEquals("GIF89a", new String(Files.readAllBytes(new File(extract, "logo.gif").toPath()), StandardCharsets.UTF_8));
        }
        finally
        {
            WcmUtil.deleteDirectoryTree(dir.getPath());
            context.getSessionManager().release(session);
        }
    }

    /** A publishing template without a bodytext tag cannot take the content: error 9027, no rendition added. */
    @Test
    public void templateWithoutBodytextIsAnError() throws Exception
    {
        IWcmAppContext context = TestDocbase.open("example/libraries.dql");
        IDfSession session = context.getSessionManager().getSession(context.getDocbase());
        try
        {
            IWcmContent plain = (IWcmContent) context.getObject(new DfId("0900000000001b04"), IWcmContent.class.getName(), session);
            // fail() runs only if no WcmException is thrown, so reaching it means the template was
            // wrongly applied.
            try
            {
                WcmZipUtil.createPublishingRendition(plain, "html");
                fail("content was merged into a template without bodytext");
            }
            catch (WcmException e)
            {
                assertEquals(9027, e.getErrorCode());
                assertEquals("No body tag was found in plain.htm, so the publishing template bare.htm was not applied to it.", e.getMessage());
            }
            // After the failure the content must still have only its html rendition; the trailing
            // space in the expected text comes from the append after each format.
            IDfCollection renditions = plain.getRenditions("full_format");
            StringBuilder formats = new StringBuilder();
            while (renditions.next())
            {
                formats.append(renditions.getString("full_format")).append(' ');
            }
            renditions.close();
            assertEquals("html ", formats.toString());
        }
        finally
        {
            context.getSessionManager().release(session);
        }
    }
}
