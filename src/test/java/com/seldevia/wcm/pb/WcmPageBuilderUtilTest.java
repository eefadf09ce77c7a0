/*
 * Runs the page builder self-test with standard output captured and restores the real stream
 * afterwards. It then checks the two printed lines: first the sample with its link disabled, then
 * the same link restored.
 */
package com.seldevia.wcm.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * WcmPageBuilderUtil's main: the self-test printing its sample with the hyperlinks disabled, then restored.
 */
public class WcmPageBuilderUtilTest
{
    @Test
    public void mainDisablesThenRestoresTheSamplesLinks() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            WcmPageBuilderUtil.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        // Splitting on an optional carriage return lets the check pass with either line ending.
        String[] lines = buffer.toString("UTF-8").split("\\r?\\n");
        assertEquals(2, lines.length);
        // While disabled, the link's href is replaced by a script placeholder and the real target
        // is kept in dm:ref.
        assertTrue(lines[0].contains("<a title=\"title\" href='javascript://:' dm:ref='abc'>My Link</a>"));
        assertTrue(lines[0].contains("<a onmouseover='open()'>"));
        // Once restored, the target is back in href and no dm:ref remains.
        assertTrue(lines[1].contains("<a title=\"title\" href='abc'>My Link</a>"));
        assertTrue(!lines[1].contains("dm:ref"));
    }
}
