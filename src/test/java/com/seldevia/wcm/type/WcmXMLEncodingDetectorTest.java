package com.seldevia.wcm.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.Test;

/**
 * Encoding detection of XML content: WcmContent reads the first 1000 bytes of a page (zeros after a shorter file)
 * and re-encodes the content by what is detected, dropping a UTF-8 byte order mark.
 */
public class WcmXMLEncodingDetectorTest
{
    private static WcmEncodingInfo detect(byte[] start)
    {
        // WcmContent reads 1000 bytes, and content shorter than that leaves zeros, so this buffer
        // has the same shape. A start longer than 1000 bytes makes System.arraycopy throw.
        byte[] first1000 = new byte[1000];
        System.arraycopy(start, 0, first1000, 0, start.length);
        return WcmXMLEncodingDetector.determineEncoding(first1000);
    }

    private static String describe(WcmEncodingInfo info)
    {
        // A null bomEncodingName prints as "null" through string concatenation.
        return info.mimeEncoding + " " + info.had_bom + " " + info.bomEncodingName;
    }

    /** What an XML file checked in from the regular editor becomes: the same text, without a UTF-8 mark. */
    @Test
    public void contentIsStrippedByTheDetectedEncoding() throws Exception
    {
        IWcmAppContext context = TestDocbase.open("example/libraries.dql");
        IDfSession session = context.getSessionManager().getSession(context.getDocbase());
        try
        {
            IDfSysObject utf8 = (IDfSysObject) session.getObjectByPath("/Library Examples/note-bom.xml");
            IWcmContent content = (IWcmContent) context.getObject(utf8.getObjectId(), IWcmContent.class.getName(), session);
            WcmEncodingInfo info = content.getEncodingInfo(0);
            assertEquals("UTF-8 true UTF-8", describe(info));
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<note>caf\u00e9</note>\n";
            // The stripped bytes are the same text, without the UTF-8 mark.
            assertArrayEquals(xml.getBytes("UTF-8"), content.getStrippedContent(0, info).toByteArray());

            IDfSysObject utf16 = (IDfSysObject) session.getObjectByPath("/Library Examples/note-utf16.xml");
            content = (IWcmContent) context.getObject(utf16.getObjectId(), IWcmContent.class.getName(), session);
            info = content.getEncodingInfo(0);
            // mimeEncoding is the declared "UTF-16", while bomEncodingName gives the byte order
            // taken from the mark.
            assertEquals("UTF-16 true UTF-16LE", describe(info));
            // Java's "UTF-16" decoder consumes a leading mark if one is present, so the text
            // compared here contains no mark character.
            String text = new String(content.getStrippedContent(0, info).toByteArray(), Charset.forName("UTF-16"));
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<note>caf\u00e9</note>\n", text);
        }
        finally
        {
            context.getSessionManager().release(session);
        }
    }

    /** A byte order mark tells the encoding family (4 byte marks before the 2 byte ones); the declaration names it. */
    @Test
    public void byteOrderMarks() throws Exception
    {
        // The UTF-32LE mark starts with the same bytes as the UTF-16LE mark. Only checking the
        // 4-byte marks first tells them apart.
        assertEquals("UTF-32LE true UTF-32LE", describe(detect("\uFEFF<?xml version='1.0'?><a/>".getBytes("UTF-32LE"))));
        // With a mark and no declaration, the mark's name becomes the mimeEncoding.
        assertEquals("UTF-16LE true UTF-16LE", describe(detect("\uFEFF<a/>".getBytes("UTF-16LE"))));
        assertEquals("UTF-16 true UTF-16BE", describe(detect("\uFEFF<?xml version='1.0' encoding='UTF-16'?><a/>".getBytes("UTF-16BE"))));
        assertEquals("UTF-32BE true UTF-32BE", describe(detect("\uFEFF<a/>".getBytes("UTF-32BE"))));
    }

    /**
     * Without a mark the bytes of "<?xm" tell the family: a one byte family takes the declared encoding, a multi
     * byte one keeps the byte order it was seen in; no declaration or no encoding in it means UTF-8.
     */
    @Test
    public void declarationsWithoutMark() throws Exception
    {
        // Spaces around "=" in the declaration are accepted.
        assertEquals("ISO-8859-1 false null", describe(detect("<?xml version=\"1.0\" encoding = \"ISO-8859-1\"?><a>\u00e9</a>".getBytes("ISO-8859-1"))));
        // A multi-byte family keeps the byte order it was seen in, even though the declaration
        // says only "UTF-16".
        assertEquals("UTF-16BE false null", describe(detect("<?xml version='1.0' encoding='UTF-16'?><a/>".getBytes("UTF-16BE"))));
        assertEquals("UTF-16LE false null", describe(detect("<?xml version='1.0' encoding='UTF-16'?><a/>".getBytes("UTF-16LE"))));
        // An encoding attribute outside the XML declaration is ignored, so the default UTF-8
        // applies.
        assertEquals("UTF-8 false null", describe(detect("<?xml version='1.0'?><a encoding='ISO-8859-1'/>".getBytes("UTF-8"))));
        assertEquals("UTF-8 false null", describe(detect("<a/>".getBytes("UTF-8"))));
    }
}
