/*
 * Tests IPcmPublishService against the portal and deployment target of example/pcm-deploy.dql.
 * Before each test, both web-cache targets are pointed at fresh temporary directories, so
 * assertions can look at the published files. One test publishes the war, one publishes content by
 * target and by portal, and one removes the target's relations and expects refusals with nothing
 * written.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * Publishing a deployment target and portal content (IPcmPublishService) through the web-cache configs of the
 * example target of example/pcm-deploy.dql, into temporary directories.
 */
public class PcmPublishServiceTest
{
    /**
     * Fixed ids of objects created by example/pcm-deploy.dql, used as given.
     */
    private static final IDfId PORTAL = new DfId("0b00000d00000001");
    private static final IDfId TARGET = new DfId("0b00000d00000003");

    /**
     * TemporaryFolder creates new directories for each test and deletes them afterwards.
     */
    @Rule
    public final TemporaryFolder m_dirs = new TemporaryFolder();

    private IWcmAppContext m_ctx;
    private IDfSession m_session;
    private IPcmPublishService m_service;
    private File m_deployDir;
    private File m_contentDir;

    @Before
    public void openDocbase() throws Exception
    {
        m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm-deploy.dql");
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        m_deployDir = m_dirs.newFolder("deploy");
        m_contentDir = m_dirs.newFolder("content");
        // Sets target_root_dir on each web-cache target and saves it, so published files land in
        // the temporary directories.
        setRootDir("0800000d00000011", m_deployDir);
        setRootDir("0800000d00000012", m_contentDir);
        m_service = (IPcmPublishService) m_ctx.getService(IPcmPublishService.class.getName());
    }

    @Test
    public void publishTargetSendsTheSynchronizedWebApplication() throws Exception
    {
        ((IPcmPortalFolder) m_ctx.getObject(PORTAL, IPcmPortalFolder.class.getName(), m_session)).synchronize(false);

        // The portal is synchronized first. Publishing the target then must write Demo
        // Portal-JSR.war into the deploy directory.
        m_service.publishTarget(TARGET, true, false);

        assertTrue(new File(m_deployDir, "Demo Portal-JSR.war").isFile());
    }

    @Test
    public void publishingContentSendsTheVersionsInThePublishState() throws Exception
    {
        // Publishing target content writes the News content file into the content directory.
        m_service.publishTargetContent(TARGET, true, false);
        assertTrue(new File(m_contentDir, "News/content.xml").isFile());

        // The file is deleted first, so finding it again proves that publishPortal also sends it.
        assertTrue(new File(m_contentDir, "News/content.xml").delete());
        m_service.publishPortal(PORTAL, true, false);
        assertTrue(new File(m_contentDir, "News/content.xml").isFile());
    }

    @Test
    public void aTargetWithoutPublishingConfigsIsRefused() throws Exception
    {
        IDfQuery query = new DfQuery();
        // Deletes every relation with the target as parent, including its links to the web-cache
        // configs.
        query.setDQL("DELETE dm_relation OBJECTS WHERE parent_id='" + TARGET.getId() + "'");
        query.execute(m_session, IDfQuery.DF_QUERY).close();
        try
        {
            m_service.publishTarget(TARGET, true, false);
            fail();
        }
        catch (PcmException e)
        {
            // The refusal message must name the target, "JSR Target".
            assertTrue(e.getMessage(), e.getMessage().contains("JSR Target"));
        }
        try
        {
            m_service.publishTargetContent(TARGET, true, false);
            fail();
        }
        catch (PcmException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("JSR Target"));
        }
        // Both refusals happen before anything is written, so both directories stay empty.
        assertEquals(0, m_deployDir.list().length + m_contentDir.list().length);
        assertFalse(new File(m_contentDir, "News").exists());
    }

    private void setRootDir(String webcTargetId, File dir) throws Exception
    {
        IDfPersistentObject target = m_session.getObject(new DfId(webcTargetId));
        target.setString("target_root_dir", dir.getPath());
        target.save();
    }
}
