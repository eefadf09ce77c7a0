/*
 * Runs the dynamic-content job's main on a fresh repository and reads back one page's "html"
 * content, compared with all whitespace removed so the template's formatting does not matter. The
 * second test first rewrites the layout-template relation's description to a format plus locale
 * code and expects the same rendering.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.TestDocbase;

/**
 * The job that renders the Active dynamic content again through its layout templates.
 */
public class WcmDynamicContentJobActionHandlerTest
{
    @Test
    public void rendersTheActiveDynamicContentThroughItsLayoutTemplate() throws Exception
    {
        // Each test creates its own repository, so the relation change made in the other test
        // cannot reach this one.
        String docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        WcmDynamicContentJobActionHandler.main(new String[] {"-docbase_name", docbase, "-user_name", TestDocbase.OWNER});

        IDfSession session = WcmServerMethodAppContext.getAppContext(docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(docbase);
        IDfSysObject page = (IDfSysObject) session.getObject(new DfId("0900000000000120"));
        // The pattern strips every whitespace character, including those inside text, which is why
        // the expected items read "Quarterlyresultspublished".
        String html = new String(page.getContentEx("html", 0).readAllBytes(), "UTF-8").replaceAll("\\s", "");
        assertEquals("<html><body><ul><li>Quarterlyresultspublished</li><li>Newofficeopened</li></ul></body></html>", html);
    }

    @Test
    public void rendersThroughALayoutTemplateGivenWithALocaleAndNoDescription() throws Exception
    {
        String docbase = TestDocbase.create("example/servermethods-lifecycle.dql");
        IDfSession session = WcmServerMethodAppContext.getAppContext(docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(docbase);
        IDfPersistentObject relation = session.getObjectByQualification(
            "dm_relation where relation_name='wcm_layout_template' and parent_id='0900000000000120'");
        // The description now holds the format followed by ".LCODE:" and a locale code; the job is
        // expected to still find the html template from it.
        relation.setString("description", "html.LCODE:en_US");
        relation.save();
        WcmDynamicContentJobActionHandler.main(new String[] {"-docbase_name", docbase, "-user_name", TestDocbase.OWNER});

        IDfSysObject page = (IDfSysObject) session.getObject(new DfId("0900000000000120"));
        String html = new String(page.getContentEx("html", 0).readAllBytes(), "UTF-8").replaceAll("\\s", "");
        assertEquals("<html><body><ul><li>Quarterlyresultspublished</li><li>Newofficeopened</li></ul></body></html>", html);
    }
}
