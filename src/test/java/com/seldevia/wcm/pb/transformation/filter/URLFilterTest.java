/*
 * Covers two things: URLFilter's main, whose printed output is captured by swapping System.out,
 * and the external-content rewriting of links against a site root and a component path.
 */
package com.seldevia.wcm.pb.transformation.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * URLFilter's main (the timing self-test of the external content URL rewriting) and the rewriting rule it
 * times.
 */
public class URLFilterTest
{
    @Test
    public void mainPrintsTheFilteredSampleAndFourTimings() throws Exception
    {
        // System.out is saved so the finally block can restore it even when main throws; otherwise
        // every later test would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            URLFilter.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        assertTrue(printed.startsWith("<script language=javascript>"));
        // Splitting on the "Duration: N" marker gives one more piece than there are markers, so
        // subtracting one counts them; four are expected.
        assertEquals(4, printed.split("Duration: \\d+").length - 1);
    }

    @Test
    public void relativeLinksAreMadeAbsoluteOnTheComponentsSite()
    {
        // Plain relative paths resolve against the component's folder, /templates/master/,
        // root-relative ones against the site, a bare query string against the component itself,
        // and absolute URLs are left as they are.
        URLFilter filter = new URLFilterExternalContent("http://www.company.example", "/templates/master/head.asp");
        assertEquals("<a href=\"http://www.company.example/templates/master/page.htm\">"
            + "<img src=\"http://www.company.example/img/a.gif\">"
            + "<a href=\"http://www.company.example/templates/master/head.asp?x=1\">"
            + "<a href=\"http://other.example/b.htm\">"
            + "<div style=\"background: url('http://www.company.example/templates/master/bg.png')\">",
            filter.filter("<a href=\"page.htm\"><img src=\"/img/a.gif\"><a href=\"?x=1\">"
                + "<a href=\"http://other.example/b.htm\"><div style=\"background: url('bg.png')\">"));
    }
}
