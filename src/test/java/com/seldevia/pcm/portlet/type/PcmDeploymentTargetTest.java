/*
 * Tests portal synchronization on the deploy example docbase. Each synchronize call writes the web
 * application files of the portal's portlets into the target folder and packs them into a war
 * document. The tests read these back through the content and entries helpers and count documents
 * with a DQL count query. They cover a first build, a rebuild, a full rebuild that removes a file
 * the build did not write, a portlet dropping out once its Active label is removed, and the static
 * choice of deployment handler.
 */
package com.seldevia.pcm.portlet.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.env.BeaDeploymentHandler;
import com.seldevia.pcm.portlet.env.JSRDeploymentHandler;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * Synchronizing a portal to its deployment target (IPcmPortalFolder.synchronize, PcmDeploymentTarget and the
 * deployment handlers) on the example portal of example/pcm-deploy.dql, a new docbase for each test.
 */
public class PcmDeploymentTargetTest
{
    /**
     * Fixed ids of the portal folder, its deployment target and the News portlet as the deploy
     * script creates them.
     */
    private static final IDfId PORTAL = new DfId("0b00000d00000001");
    private static final IDfId TARGET = new DfId("0b00000d00000003");
    private static final IDfId NEWS = new DfId("0900000d00000041");
    /**
     * Folder the target's generated files are written into; every path check below starts from it.
     */
    private static final String TARGET_PATH = "/Portal Manager/Portals/Demo Portal/JSR Target";

    private IWcmAppContext m_ctx;
    private IDfSession m_session;
    private IPcmPortalFolder m_portal;

    @Before
    public void openDocbase() throws Exception
    {
        m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm-deploy.dql");
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        m_portal = (IPcmPortalFolder) m_ctx.getObject(PORTAL, IPcmPortalFolder.class.getName(), m_session);
    }

    @Test
    public void synchronizeBuildsTheWebApplicationOfThePortletsInThePublishState() throws Exception
    {
        // false is the non-full run; true, used in the next test, empties the target first.
        m_portal.synchronize(false);

        String portletXml = content(TARGET_PATH + "/WEB-INF/portlet.xml");
        assertTrue(portletXml, portletXml.contains("<portlet-name>News</portlet-name>"));
        // Portlets outside the publish state are left out, so the text Draft must not appear in
        // portlet.xml.
        assertFalse(portletXml, portletXml.contains("Draft"));
        // Properties files escape colons with backslashes, hence \: in the expected URL.
        assertTrue(content(TARGET_PATH + "/WEB-INF/classes/com/seldevia/pcm/runtime/RuntimeConfig.properties")
            .contains("portlet.resource_root=http\\://localhost\\:8080/pcm-content"));
        assertTrue(content(TARGET_PATH + "/WEB-INF/classes/com/seldevia/pcm/resources/News.properties")
            .contains("javax.portlet.title=News"));
        // web.xml carries the content directory as a parameter value.
        assertTrue(content(TARGET_PATH + "/WEB-INF/web.xml").contains("<param-value>/tmp/pcm-deploy/content</param-value>"));
        assertTrue(content(TARGET_PATH + "/portlets/News.portlet").contains("portletName=\"News\""));
        assertNotNull(m_session.getObjectByPath(TARGET_PATH + "/jsp/view.jsp"));
        // The war is named from the portal name and the server name: Demo Portal-JSR.war.
        IDfSysObject war = (IDfSysObject) m_session.getObjectByPath(TARGET_PATH + "/war/Demo Portal-JSR.war");
        // entries opens the content again on each call, so each assertion reads the archive from
        // its start.
        assertTrue(entries(war).contains("WEB-INF/portlet.xml"));
        assertTrue(entries(war).contains("jsp/view.jsp"));
        IPcmDeploymentTarget target = (IPcmDeploymentTarget) m_ctx.getObject(TARGET, IPcmDeploymentTarget.class.getName(), m_session);
        // After a successful synchronize the target is no longer marked out of sync.
        assertFalse(target.isOutOfSync());
        // The target's web cache configuration publishes from the folder that holds the war.
        assertEquals(war.getFolderId(0).getId(),
            m_session.getObject(target.getPortletDeploymentWebCacheConfigId()).getString("source_folder_id"));
    }

    @Test
    public void resynchronizingReplacesTheFilesAndAFullOneEmptiesTheTargetFirst() throws Exception
    {
        m_portal.synchronize(false);
        // A second run must replace the files rather than add copies, so exactly one web.xml
        // remains in WEB-INF.
        m_portal.synchronize(false);
        assertEquals(1, count("dm_document WHERE FOLDER('" + TARGET_PATH + "/WEB-INF') AND object_name='web.xml'"));
        assertNotNull(m_session.getObjectByPath(TARGET_PATH + "/war/Demo Portal-JSR.war"));

        // A document the synchronization did not write, to check that a full run removes it.
        IDfSysObject stray = (IDfSysObject) m_session.newObject("dm_document");
        stray.setObjectName("stray.txt");
        stray.link(TARGET_PATH + "/WEB-INF");
        stray.save();
        // The full run empties the target first, so the stray file disappears while the generated
        // files are written again.
        m_portal.synchronize(true);

        assertNull(m_session.getObjectByPath(TARGET_PATH + "/WEB-INF/stray.txt"));
        assertTrue(content(TARGET_PATH + "/WEB-INF/portlet.xml").contains("<portlet-name>News</portlet-name>"));
        assertNotNull(m_session.getObjectByPath(TARGET_PATH + "/jsp/view.jsp"));
        // Emptying the target leaves the template's own war folder untouched.
        assertNotNull(m_session.getObjectByPath("/Portal Manager/Configurations/Templates/Deploy Demo/war/jsp/view.jsp"));
    }

    @Test
    public void aPortletLeavingThePublishStateLeavesTheTarget() throws Exception
    {
        m_portal.synchronize(false);
        IDfSysObject news = (IDfSysObject) m_session.getObject(NEWS);
        // Removing the Active label takes News out of the publish state, so the next run drops its
        // .portlet file and its portlet.xml entry.
        news.unmark("Active");
        news.save();
        m_portal.synchronize(false);

        assertNull(m_session.getObjectByPath(TARGET_PATH + "/portlets/News.portlet"));
        assertFalse(content(TARGET_PATH + "/WEB-INF/portlet.xml").contains("News"));
    }

    @Test
    public void theHandlerIsChosenByPortalServerAndVersion() throws Exception
    {
        // A static lookup by server name and version; an unknown server name returns null rather
        // than throwing.
        assertTrue(PcmDeploymentTarget.getDeploymentHandler("JSR", "1.0") instanceof JSRDeploymentHandler);
        assertTrue(PcmDeploymentTarget.getDeploymentHandler("BEA", null) instanceof BeaDeploymentHandler);
        assertNull(PcmDeploymentTarget.getDeploymentHandler("Other", null));
    }

    /**
     * Counts the rows matched by a FROM/WHERE text. The collection is closed in finally even when
     * reading fails.
     */
    private int count(String qualification) throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT count(*) AS n FROM " + qualification);
        IDfCollection col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
        try
        {
            // count(*) yields exactly one row, so a single next() is enough.
            col.next();
            return col.getInt("n");
        }
        finally
        {
            col.close();
        }
    }

    /**
     * Collects entry names in archive order, reading until getNextEntry returns null.
     */
    private static List<String> entries(IDfSysObject zip) throws Exception
    {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(zip.getContent());
        for (ZipEntry e; (e = in.getNextEntry()) != null;)
        {
            names.add(e.getName());
        }
        return names;
    }

    /**
     * Reads a document's whole content as UTF-8. A missing path fails with the path as message
     * rather than with a NullPointerException.
     */
    private String content(String path) throws Exception
    {
        IDfSysObject doc = (IDfSysObject) m_session.getObjectByPath(path);
        assertNotNull(path, doc);
        return new String(doc.getContent().readAllBytes(), "UTF-8");
    }
}
