package com.seldevia.wcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.common.DfList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The formats of imported files and renditions: the format of a file extension (the WCM configuration's
 * format_ext_list first, else the one dm_format with that DOS extension, else binary), the web safe formats of the
 * configuration, and the DOS extension of a format.
 */
public class WcmFormatUtilTest
{
    private static IWcmAppContext s_context;

    @BeforeClass
    public static void openDocbase()
    {
        // All tests of the class share one docbase opened once, so none of them may change formats
        // or the configuration.
        s_context = TestDocbase.open();
    }

    /** As content creation and change sets ask for the format of an imported file. */
    @Test
    public void formatOfAnImportedFile() throws Exception
    {
        // htm is the extension of html and pub_html: the configuration says html
        assertEquals("html", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/a.htm", "htm"));
        // xml is the extension of xml and pb_xml: the configuration says xml
        assertEquals("xml", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/rules.xml", "xml"));
        // one dm_format has the extension, in whatever case it comes
        assertEquals("pdf", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/b.PDF", "PDF"));
        // more than one (zip_html, zip_pub_html) or none: binary
        assertEquals("binary", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/c.zip", "zip"));
        // An extension no dm_format has falls back to binary.
        assertEquals("binary", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/d.xyz", "xyz"));
        // no extension given: the file's own name is recognized
        assertEquals("crtext", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/e.txt", ""));
        // of more than one, the format named like the extension
        assertEquals("xml", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/rules.xml", null));
        // With no extension given and none in the name, the result is binary.
        assertEquals("binary", WcmFormatUtil.getLocalFileFormat(s_context, "/tmp/noext", null));
    }

    @Test
    public void webSafeFormatsAndExtensions() throws Exception
    {
        // A list counts as web safe only when every format in it is. A single binary entry makes
        // it fail.
        assertTrue(WcmFormatUtil.areFormatsWebSafe(s_context, new DfList(new Object[] {"crtext", "pdf"})));
        assertFalse(WcmFormatUtil.areFormatsWebSafe(s_context, new DfList(new Object[] {"crtext", "binary"})));
        // pub_html shares htm with html, and its own DOS extension is returned.
        assertEquals("htm", WcmFormatUtil.getFormatDosExt(s_context, "pub_html"));
        // An unknown format gives null.
        assertNull(WcmFormatUtil.getFormatDosExt(s_context, "no_such_format"));
    }
}
