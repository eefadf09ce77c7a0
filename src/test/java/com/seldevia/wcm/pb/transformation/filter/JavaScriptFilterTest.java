package com.seldevia.wcm.pb.transformation.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The script filter of the page builder: with scripts disabled, script elements are commented out and mouse/focus
 * event handlers renamed; with scripts enabled, each script's code is wrapped so that an error is reported to the
 * page under the component's name.
 */
public class JavaScriptFilterTest
{
    @Test
    public void disabledScriptsAreRemovedAndHandlersRenamed()
    {
        // onClick is matched whatever its case. onload is no mouse or focus handler and stays.
        String html = "<p onClick=\"go()\" onload=\"init()\">a</p><SCRIPT type=\"text/javascript\">\nalert(1);\n</script >"
                + "<a href=\"x\"\nonmouseover = \"h()\">b</a>";

        String filtered = new JavaScriptFilter(true, "c1").filter(html);

        // The newline before onmouseover becomes a space, and the space before "=" goes.
        assertEquals("<p disabledEventHandler=\"go()\" onload=\"init()\">a</p><!-- script disabled here -->"
                + "<a href=\"x\" disabledEventHandler= \"h()\">b</a>", filtered);
    }

    @Test
    public void enabledScriptsAreWrappedWithTheComponentName()
    {
        String html = "<script>a($1);</script><p onclick=\"x()\">t</p><script src=\"s.js\"></script>";

        // With scripts enabled, event handlers are left alone, and "$1" must come through
        // literally.
        String filtered = new JavaScriptFilter(false, "news/list").filter(html);

        // A script with src gets the empty try block too. The name goes in as given, slash
        // included.
        assertEquals("<script>try {a($1);} catch (e) { parent.jsErrorHandler('news/list', e); }</script>"
                + "<p onclick=\"x()\">t</p>"
                + "<script src=\"s.js\">try {} catch (e) { parent.jsErrorHandler('news/list', e); }</script>", filtered);
    }
}
