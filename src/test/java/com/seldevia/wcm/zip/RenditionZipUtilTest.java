/*
 * Zips a temporary directory with header fields set through the IRenditionZip setters, then unzips
 * the archive with a fresh RenditionZipUtil and checks that both the header values and the file
 * list come back. Each test gets its own temporary directory, created before it runs and deleted
 * afterwards. The second test writes an archive by hand with java.util.zip, holding one entry
 * inside the destination and one that climbs out with "..". It turns header handling off because
 * that archive has no header.
 */
package com.seldevia.wcm.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The zip renditions of web content (zip_html, zip_pub_html): the directory of the primary rendition zipped with a
 * header entry describing the object, and unzipped with the header read back, the way WcmZipUtil builds a
 * publishing rendition from a zip rendition.
 */
public class RenditionZipUtilTest
{
    /**
     * Every file and archive a test writes lives under this directory, so deleteDir removes them
     * all.
     */
    private File m_dir;

    @Before
    public void makeDir() throws Exception
    {
        m_dir = Files.createTempDirectory("renditionzip").toFile();
    }

    @After
    public void deleteDir() throws Exception
    {
        // Reverse ordering puts each path's children before the path itself, so a directory is
        // already empty when File.delete reaches it.
        try (Stream<java.nio.file.Path> paths = Files.walk(m_dir.toPath()))
        {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private File write(String path, String text) throws Exception
    {
        File file = new File(m_dir, path);
        // Parent directories are created because paths such as site/images/logo.gif include
        // subdirectories.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void zipThenUnzipGivesTheFilesAndTheHeader() throws Exception
    {
        File page = write("site/index.htm", "<html><body>index</body></html>");
        write("site/images/logo.gif", "GIF89a");
        write("site/css/site.css", "body{}");
        // The archive sits outside the zipped site directory, so it cannot end up inside itself.
        File archive = new File(m_dir, "out/rendition.zip");

        IRenditionZip zip = new RenditionZipUtil();
        zip.setPrimaryFileName("index.doc");
        zip.setPrimaryRenditionFileName(page.getPath());
        zip.setObjectID("0900000000000001");
        zip.setObjectName("index");
        zip.setVersionNumber("1.0");
        zip.setRenditionFormat("zip_html");
        zip.zip(new File(m_dir, "site").getPath(), archive.getPath());

        // A separate instance, so the header values read back must come from the archive rather
        // than from the setters above.
        RenditionZipUtil unzip = new RenditionZipUtil();
        File extract = new File(m_dir, "extract");
        unzip.unzip(extract.getPath(), archive.getPath());

        assertEquals("index.doc|" + page.getPath() + "|0900000000000001|index|1.0|zip_html",
                unzip.getPrimaryFileName() + "|" + unzip.getPrimaryRenditionFileName() + "|" + unzip.getObjectID() + "|"
                + unzip.getObjectName() + "|" + unzip.getVersionNumber() + "|" + unzip.getRenditionFormat());
        TreeSet<String> files = new TreeSet<String>();
        // The TreeSet sorts the entries, so the order of the archive does not matter; the root
        // file has an empty parent, and "|index.htm" sorts last because '|' comes after lowercase
        // letters.
        for (int i = 0; i < unzip.getTotal(); i++)
        {
            StringBuffer parent = new StringBuffer();
            StringBuffer name = new StringBuffer();
            unzip.getFileInfo(i, parent, name);
            files.add(parent + "|" + name);
        }
        // Only the three site files are counted; the header entry is not among them.
        assertEquals("[css|site.css, images|logo.gif, |index.htm]", files.toString());
        assertEquals("<html><body>index</body></html>", new String(Files.readAllBytes(new File(extract, "index.htm").toPath()), "UTF-8"));
        // the header is not left among the files
        assertFalse(new File(extract, "header.dctm").exists());
    }

    /** Entries that would be written outside the destination directory are skipped. */
    @Test
    public void entriesOutsideTheDestinationAreSkipped() throws Exception
    {
        // With extraction into m_dir/extract, the entry "/../escaped.htm" would land at
        // m_dir/escaped.htm, which is what the final assertion looks for.
        File archive = new File(m_dir, "evil.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archive)))
        {
            out.putNextEntry(new java.util.zip.ZipEntry("/ok.htm"));
            out.write("ok".getBytes("UTF-8"));
            out.putNextEntry(new java.util.zip.ZipEntry("/../escaped.htm"));
            out.write("bad".getBytes("UTF-8"));
        }
        RenditionZipUtil unzip = new RenditionZipUtil();
        // This hand-built archive has no header entry, so header handling is switched off.
        unzip.setHandleHeaderFile(false);
        unzip.unzip(new File(m_dir, "extract").getPath(), archive.getPath());

        // Only /ok.htm is counted, which shows the escaping entry was dropped rather than written
        // elsewhere.
        assertEquals(1, unzip.getTotal());
        assertFalse(new File(m_dir, "escaped.htm").exists());
    }
}
