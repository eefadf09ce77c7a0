/*
 * Converts managed link placeholders into physical locations using a docbase built from the
 * library example script. A single context and session are opened once for the class and released
 * once all tests have run. Covered cases include a custom result prefix, a globalized publish that
 * adds a language directory, and broken links that turn into '#' with their errors collected as
 * text.
 */
package com.seldevia.wcm.pb.managedlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Managed links in page builder content (/context-placeholder/managed-link/NAME[#anchor|?params]) turned into the
 * physical location their wcm_managed_link object names, the way page content is sent and published.
 */
public class ManagedLinkToPhysicalLocationConvertorTest
{
    /**
     * The location /Library Examples/page.htm as it appears in the output, form-encoded: each
     * slash becomes %2F and the space becomes a plus.
     */
    private static final String PAGE = "%2FLibrary+Examples%2Fpage.htm";

    /**
     * Shared by every test and never changed by them, so opening the docbase once is enough.
     */
    private static IWcmAppContext s_context;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_context = TestDocbase.open("example/libraries.dql");
        s_session = s_context.getSessionManager().getSession(s_context.getDocbase());
    }

    @AfterClass
    public static void release()
    {
        s_context.getSessionManager().release(s_session);
    }

    /** Each link becomes the result prefix and its location; an anchor or parameters after the name are kept. */
    @Test
    public void convertsLinksToLocations() throws Exception
    {
        // The map gathers information about each link the convertor resolves, which lets the test
        // read a link's stored location afterwards.
        ManagedLinkMapByLinkName map = new ManagedLinkMapByLinkName();
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(s_context, s_session, map);
        convertor.setResultPrefix("/wcm/object-download-by-path-prefix");

        // Three forms are covered: a double-quoted href with an anchor, a single-quoted src with
        // parameters, and an unquoted CSS url().
        String html = convertor.convert("<a href=\"/context-placeholder/managed-link/home#top\">a</a>"
                + "<img src='/context-placeholder/managed-link/home-fr?x=1'/><div style=\"background:url(/context-placeholder/managed-link/home)\"/>");

        assertEquals("<a href=\"/wcm/object-download-by-path-prefix" + PAGE + "#top\">a</a>"
                + "<img src='/wcm/object-download-by-path-prefix" + PAGE + "?x=1'/>"
                + "<div style=\"background:url(/wcm/object-download-by-path-prefix" + PAGE + ")\"/>", html);
        assertNull(convertor.getManagedLinkErrorMessage());
        // The stored location of home-fr carries a language_code parameter, yet the converted src
        // kept only the link's own ?x=1.
        assertEquals("/Library Examples/page.htm?language_code=fr_FR", map.getManagedLinkInfoByName("home-fr").getLocation());
    }

    /** A globalized publish puts the link's language before the location. */
    @Test
    public void globalizedPublishPrefixesTheLanguage() throws Exception
    {
        // A null map is allowed when no link information needs to be collected.
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(s_context, s_session, null);
        convertor.setGlobalizedPublish(true);
        convertor.setResultPrefix("");

        // With language=fr_FR and an empty prefix, /fr_FR is placed in front of the encoded path,
        // and the parameter stays after it.
        assertEquals("<a href=\"/fr_FR" + PAGE + "?language=fr_FR\">", 
                convertor.convert("<a href=\"/context-placeholder/managed-link/home?language=fr_FR\">"));
        // An anchor after the parameters is kept after them, so the order stays
        // ?language=fr_FR#top.
        assertEquals("<a href=\"/fr_FR" + PAGE + "?language=fr_FR#top\">",
                convertor.convert("<a href=\"/context-placeholder/managed-link/home?language=fr_FR#top\">"));
    }

    /** A link whose object or target does not exist becomes '#', and the errors are collected. */
    @Test
    public void brokenLinksBecomeAnchorsAndAreReported() throws Exception
    {
        // No result prefix is set here; the expected output shows the location placed after
        // /context-placeholder.
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(s_context, s_session, null);

        String html = convertor.convert("<a href=\"/context-placeholder/managed-link/nolink\"/><a href=\"/context-placeholder/managed-link/gone\"/>"
                + "<a href=\"/context-placeholder/managed-link/home\"/>");

        // Broken links become '#' while the good link is still converted, so one bad link does not
        // stop the rest.
        assertEquals("<a href=\"#\"/><a href=\"#\"/><a href=\"/context-placeholder" + PAGE + "\"/>", html);
        // Errors are joined in the order found, separated by a semicolon and two spaces. nolink
        // has no link object; gone has one, but nothing exists at its location.
        assertEquals("MANAGED_LINK_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = nolink);  "
                + "MANAGED_LINK_TARGET_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = gone; location = /Library Examples/gone.htm)",
                convertor.getManagedLinkErrorMessage());
    }
}
