/*
 * Builds the page builder's resolver map once, against a docbase loaded from
 * example/libraries.dql, and checks the text that each URI prefix resolves to. The session taken
 * in openDocbase is shared by both tests and handed back to the session manager after them. The
 * second test builds three resolvers straight from the session, without the prefix map. It passes
 * them paths with no prefix.
 */
package com.seldevia.wcm.transformation.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.pb.AspectProcess;
import com.seldevia.wcm.pb.managedlink.DefaultLocationConvertor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Repository documents read from a page builder stylesheet (document(...)) through the resolvers the page builder
 * sets up: by path (repository-object-location/) or by id (repository-object/); a path where nothing is, or a
 * component reference without its parts, gives an error document, which the stylesheet can show.
 */
public class RepositoryLocationResolverTest
{
    /**
     * Context, session and resolver map are set in openDocbase, and the session is released in
     * release once every test has run.
     */
    private static IWcmAppContext s_context;
    private static IDfSession s_session;
    private static UriResolverPrefixMap s_resolvers;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_context = TestDocbase.open("example/libraries.dql");
        s_session = s_context.getSessionManager().getSession(s_context.getDocbase());
        // The returned map picks a resolver by the URI's leading prefix, such as
        // repository-object-location/ or xml-component/; an empty HashMap and two nulls are passed
        // for the remaining arguments.
        s_resolvers = AspectProcess.createResolvers(s_session, "0900000000001c01", new HashMap(), s_context,
                new DefaultLocationConvertor(), "/wcm", null, null);
    }

    @AfterClass
    public static void release()
    {
        s_context.getSessionManager().release(s_session);
    }

    @Test
    public void documentsByPathAndById() throws Exception
    {
        String byPath = s_resolvers.resolve("repository-object-location/Library Examples/common.xsl", null).toString();
        assertTrue(byPath, byPath.contains("<xsl:template match=\"item\">"));

        IDfSysObject common = (IDfSysObject) s_session.getObjectByPath("/Library Examples/common.xsl");
        // Loading by object id must give exactly the same text as loading the same document by
        // path.
        assertEquals(byPath, s_resolvers.resolve("repository-object/" + common.getObjectId().getId(), null).toString());

        assertEquals("<error>Cannot load the repository object /Library Examples/none.xml.</error>",
                s_resolvers.resolve("repository-object-location//Library Examples/none.xml", null).toString());
        // An xml-component reference is two paths joined by 3###3; with only one path the resolver
        // returns an error document instead of throwing.
        assertEquals("<error>Files not supplied: XML and or XSL files are not specified</error>",
                s_resolvers.resolve("xml-component//Library Examples/none.xml", null).toString());
        // The error text ends with the data it was given, css, appended directly.
        assertEquals("<error>Data error: Data not specified in proper format.css</error>",
                s_resolvers.resolve("autoimport-component/css", null).toString());
        String pair = s_resolvers.resolve("xml-component//context-placeholder/managed-link/home3###3/Library Examples/wrap.xsl",
                null).toString();
        assertTrue(pair, pair.startsWith("<unstruct-content>"));
        // The & in the reference comes back escaped as &amp; in the returned document.
        String dynamic = s_resolvers.resolve("dynamic-component-location/component=/test/teaser&publishitemid=1", null).toString();
        assertTrue(dynamic, dynamic.contains("teaser&amp;publishitemid=1"));
    }

    @Test
    public void resolversWithOnlyASessionReadByPathToo() throws Exception
    {
        String byPath = new RepositoryLocationResolver(s_session).resolve("Library Examples/common.xsl", null).toString();
        assertTrue(byPath, byPath.contains("<xsl:template match=\"item\">"));
        // An HTML file comes back wrapped in unstruct-content as CDATA rather than parsed.
        String html = new RepositoryComponentLocationResolver(s_session, "/wcm").resolve("Library Examples/teaser.htm", null).toString();
        assertTrue(html, html.startsWith("<unstruct-content><![CDATA["));
        String pair = new XMLComponentResolver(s_session).resolve("/Library Examples/teaser.xml3###3/Library Examples/wrap.xsl", null).toString();
        assertTrue(pair, pair.startsWith("<unstruct-content>"));
    }
}
