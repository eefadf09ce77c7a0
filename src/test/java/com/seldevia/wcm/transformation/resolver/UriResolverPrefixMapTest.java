package com.seldevia.wcm.transformation.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * The resolver map the page builder's transformations resolve their URIs through: registered resolvers chosen by
 * the first path segment of the URI, else resolver classes named in a bundle, the prefix stripped before resolving.
 */
public class UriResolverPrefixMapTest
{
    /**
     * This is the base name of the properties bundle that maps URI prefixes to resolver class
     * names.
     */
    private static final String BUNDLE = "com.seldevia.wcm.transformation.resolver.PrefixMapTestProp";

    /** Resolver recording what it was asked. */
    private static URIResolver recorder(final List<String> calls, final String name)
    {
        // A non-null Source is returned, so a null from the map can only mean no resolver was
        // chosen.
        return (href, base) ->
        {
            // This records the href after the map has stripped the prefix, together with the base
            // as passed.
            calls.add(name + ":" + href + "|" + base);
            return new StreamSource(href);
        };
    }

    @Test
    public void registeredResolverIsChosenByTheFirstPathSegment() throws Exception
    {
        List<String> calls = new ArrayList<String>();
        UriResolverPrefixMap map = new UriResolverPrefixMap();
        map.addPriorityResolver("repository-object/", recorder(calls, "object"));
        map.addPriorityResolver("blueprint-component/", recorder(calls, "blueprint"));

        // The prefix is removed from the href, but the base is handed on unchanged. A null base
        // stays null.
        map.resolve("blueprint-component/siteviewXSL?0900000000000001", "base");
        map.resolve("repository-object/0900000000000002/page", null);
        // a registered prefix further on in the URI, and a URI no resolver is known for, are not resolved
        assertNull(map.resolve("x/repository-object/0900000000000003", null));
        assertNull(map.resolve("nothing-here", null));

        assertEquals("[blueprint:siteviewXSL?0900000000000001|base, object:0900000000000002/page|null]", calls.toString());
    }

    /** A prefix of the bundle makes an instance of the class it names: FileResolver finds a file beside the base. */
    @Test
    public void bundleResolverIsMadeFromItsClassName() throws Exception
    {
        File dir = Files.createTempDirectory("prefixmap").toFile();
        File xsl = new File(dir, "b.xsl");
        Files.write(xsl.toPath(), "<b/>".getBytes("UTF-8"));
        try
        {
            UriResolverPrefixMap map = new UriResolverPrefixMap(BUNDLE);
            // The base is a file URL, so "b.xsl" is looked up in the same directory as a.xsl.
            Source source = map.resolve("file/b.xsl", "file:///" + new File(dir, "a.xsl").getPath());
            assertEquals(xsl.toURI().toString(), source.getSystemId());
            try
            {
                // A file that cannot be found is an exception here, not a null result.
                map.resolve("file/missing.xsl", "file:///" + new File(dir, "a.xsl").getPath());
                fail("a missing file was resolved");
            }
            catch (TransformerException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot find the file missing.xsl"));
            }
        }
        finally
        {
            xsl.delete();
            dir.delete();
        }
    }

    @Test
    public void blankUriAndUnknownResolverClassAreErrors()
    {
        UriResolverPrefixMap map = new UriResolverPrefixMap(BUNDLE);
        try
        {
            // An empty URI is rejected before any prefix lookup.
            map.resolve("", null);
            fail("a blank URI was resolved");
        }
        catch (TransformerException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The URI to resolve cannot be null or blank"));
        }
        try
        {
            // The class the bundle names for this prefix cannot be loaded. The message gives the
            // prefix with its trailing slash.
            map.resolve("nowhere/x.xsl", null);
            fail("a URI was resolved through a class that does not exist");
        }
        catch (TransformerException e)
        {
            assertEquals("The resolver class for prefix nowhere/ does not exist.", e.getMessage());
        }
    }
}
