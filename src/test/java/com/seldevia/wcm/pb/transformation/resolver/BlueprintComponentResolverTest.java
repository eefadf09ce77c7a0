package com.seldevia.wcm.pb.transformation.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import javax.xml.transform.TransformerException;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.pb.AspectProcess;
import com.seldevia.wcm.pb.managedlink.DefaultLocationConvertor;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.resolver.UriResolverPrefixMap;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerStep;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Blueprint components as stylesheets of a page builder transformation: "blueprint-component/NAME?BLUEPRINT"
 * through the resolvers the page builder sets up, the component found by the blueprint's descriptor (a path
 * relative to the blueprint's folder) and, when localizable, read through the localization filters.
 */
public class BlueprintComponentResolverTest
{
    /**
     * Id of the blueprint whose descriptor and folder the components are looked up in.
     */
    private static final String BLUEPRINT = "0900000000001c01";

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

    /**
     * Runs after every test, so nothing cached by one test is served to the next.
     */
    @After
    public void clearCaches()
    {
        // components and compiled stylesheets are cached JVM-wide
        BlueprintCache.clearCache(s_context);
        TransformerStep.clearCache();
    }

    /**
     * Builds the resolvers the way the page builder does, so a component's includes of other
     * components resolve too.
     */
    private TransformerStep component(String name, TransformerParamGroup params) throws Exception
    {
        UriResolverPrefixMap resolvers = AspectProcess.createResolvers(s_session, BLUEPRINT, new HashMap(), s_context,
                new DefaultLocationConvertor(), "/wcm", null, null);
        // The stylesheet URI has the form "blueprint-component/NAME?BLUEPRINT".
        return new TransformerStep(BlueprintComponentResolver.getPrefix() + name + "?" + BLUEPRINT, params, resolvers);
    }

    /** The publishing stylesheet of the blueprint, which includes a localizable component of the same blueprint. */
    @Test
    public void transformsWithTheBlueprintsComponents() throws Exception
    {
        TransformerParamGroup params = new TransformerParamGroup();
        params.addParam("title", "Home");
        BufferedStreamResult result = new BufferedStreamResult();

        // The title parameter reaches the stylesheet through the parameter group.
        component("publishXSL", params).transform(new BufferedStreamSource("<content><text>Hello</text></content>"), result);

        assertEquals("<page title=\"Home\">Unable to get the content of the blueprint component.|Hello</page>", result.toString().trim());
    }

    /** A batch of the descriptor's component-batches section is its components' contents, here the publishing stylesheet. */
    @Test
    public void transformsWithABatchOfComponents() throws Exception
    {
        BufferedStreamResult result = new BufferedStreamResult();

        component("publishBatch", null).transform(new BufferedStreamSource("<content><text>Hi</text></content>"), result);

        // With no parameter group, the title comes out as "none".
        assertEquals("<page title=\"none\">Unable to get the content of the blueprint component.|Hi</page>", result.toString().trim());
    }

    @Test
    public void componentMissingFromTheRepositoryIsAnError() throws Exception
    {
        try
        {
            // Building the step and transforming are both inside the try. The error is accepted
            // from either, as long as it is a TransformerException.
            component("brokenXSL", null).transform(new BufferedStreamSource("<content/>"), new BufferedStreamResult());
            fail("a component that is not there was used");
        }
        catch (TransformerException e)
        {
            // The message names the component by name and blueprint id, without the resolver
            // prefix.
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot load the repository object brokenXSL?" + BLUEPRINT));
        }
    }
}
