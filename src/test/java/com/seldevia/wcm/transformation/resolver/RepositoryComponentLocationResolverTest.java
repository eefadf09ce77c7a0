package com.seldevia.wcm.transformation.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Components placed on a page builder page, read by their repository path the way a page is sent to the browser
 * (managed links turned into servlet URLs): page builder XML as it is, with its managed links converted; other
 * content filtered as HTML and wrapped as unstructured content.
 */
public class RepositoryComponentLocationResolverTest
{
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

    @Test
    public void componentsByTheirKind() throws Exception
    {
        UriResolverPrefixMap resolvers = new UriResolverPrefixMap();
        // The resolver is registered under its own prefix. Only URIs beginning with that prefix
        // reach it, and they arrive with the prefix removed. The third argument is the URL prefix
        // that managed links are rewritten to.
        resolvers.addPriorityResolver(RepositoryComponentLocationResolver.getPrefix(),
                new RepositoryComponentLocationResolver(s_session, s_context, "/wcm/object-download-by-path-prefix"));

        String xml = resolvers.resolve("repository-component-location/Library Examples/teaser.xml", null).toString();
        // In page builder XML the path after the prefix is URL-encoded: "/" becomes %2F and a
        // space becomes +.
        assertTrue(xml, xml.contains("<link href=\"/wcm/object-download-by-path-prefix%2FLibrary+Examples%2Fpage.htm\">Home</link>"));

        String html = resolvers.resolve("repository-component-location/Library Examples/teaser.htm", null).toString();
        assertTrue(html, html.startsWith("<unstruct-content><![CDATA[") && html.endsWith("]]></unstruct-content>"));
        // The head section is replaced by a marker comment, so the title is dropped.
        assertTrue(html, html.contains("<!-- head section disabled here -->") && !html.contains("<title>"));
        // In filtered HTML the link path is not encoded: slashes and spaces stay as they are.
        assertTrue(html, html.contains("<img src=\"/wcm/object-download-by-path-prefix/Library Examples/images/logo.gif\">"));

        // The double slash gives a path that starts with "/". A missing object yields an error
        // document, not an exception.
        assertEquals("<error>Cannot load the repository object /Library Examples/none.htm.</error>",
                resolvers.resolve("repository-component-location//Library Examples/none.htm", null).toString());
    }
}
