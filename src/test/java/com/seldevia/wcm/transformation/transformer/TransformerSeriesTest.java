package com.seldevia.wcm.transformation.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.transformation.params.TransformerParamGroup;
import com.seldevia.wcm.transformation.params.TransformerParamGroupContainer;
import com.seldevia.wcm.transformation.resolver.RepositoryPathResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XSLT transformation series the way the portlet designer runs it: steps whose stylesheets are repository
 * documents read by path (RepositoryPathResolver), each step's output feeding the next.
 */
public class TransformerSeriesTest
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

    /**
     * Without clearing, a stylesheet compiled in another test under the same URI would be reused.
     */
    @Before
    public void clearTemplates()
    {
        // compiled stylesheets are cached JVM-wide by their URI
        TransformerStep.clearCache();
    }

    private TransformerStep step(String name, TransformerParamGroup params)
    {
        // The stylesheet, and anything it includes, is read from the repository by path through
        // this session.
        return new TransformerStep("/Library Examples/" + name, params, new RepositoryPathResolver(s_session));
    }

    /** Two steps: the second gets the first's output, its parameter, and a stylesheet it includes by repository path. */
    @Test
    public void chainsStepsWithParametersAndIncludes() throws Exception
    {
        TransformerParamGroup params = new TransformerParamGroup();
        params.addParam("title", "News");
        TransformerSeries series = new TransformerSeries();
        // Steps run in the order they are added: wrap.xsl first, then render.xsl on its output.
        series.addStep(step("wrap.xsl", null));
        series.addStep(step("render.xsl", params));

        BufferedStreamResult result = new BufferedStreamResult();
        series.transform(new BufferedStreamSource("<topics><topic name='a'/><topic name='b'/></topics>"), result);

        // All whitespace is removed so that output indentation does not affect the checks.
        String html = result.toString().replaceAll("\\s", "");
        assertTrue(html, html.contains("<h1>News</h1>"));
        assertTrue(html, html.contains("<li>a</li><li>b</li>"));
    }

    /**
     * With a container of parameter groups a step runs once per group, each pass on the previous pass's output;
     * a parameter the step itself has wins over the group's.
     */
    @Test
    public void runsAStepOncePerParameterGroup() throws Exception
    {
        TransformerParamGroup own = new TransformerParamGroup();
        own.addParam("mark", "!");
        TransformerParamGroup first = new TransformerParamGroup();
        first.addParam("suffix", "1");
        first.addParam("mark", "ignored");
        TransformerParamGroup second = new TransformerParamGroup();
        second.addParam("suffix", "2");
        TransformerParamGroupContainer container = new TransformerParamGroupContainer();
        container.addGroup(first);
        container.addGroup(second);
        TransformerSeries series = new TransformerSeries();
        // The step's own parameters take priority over those of any group.
        series.addStep(step("append.xsl", own));

        BufferedStreamResult result = new BufferedStreamResult();
        // The step runs once for each group, in the order added. The second pass works on the
        // first pass's output.
        series.transform(new BufferedStreamSource("<log>x</log>"), result, container);

        // Pass 1 appends "!" (the step's own mark beats "ignored") plus "1". Pass 2 appends "!"
        // plus "2". Result: "x!1!2".
        assertEquals("<log>x!1!2</log>", result.toString().trim());
    }
}
