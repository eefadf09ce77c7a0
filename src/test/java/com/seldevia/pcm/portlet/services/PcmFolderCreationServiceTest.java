/*
 * Tests that IPcmFolderCreationService builds a portal with its content folder, and a deployment
 * target with two web-cache configs linked by relations. A second test checks that a portal whose
 * parent has lost its content folder is refused and leaves no folder behind. Each test fetches the
 * service from a context opened for its own instance.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.Test;

/**
 * Creating portals and deployment targets through the IPcmFolderCreationService.
 */
public class PcmFolderCreationServiceTest
{
    /**
     * Passed to every createPortal call and compared with the portal's portlet_policy_id.
     */
    private static final IDfId POLICY = new DfId("4600000000000c01");

    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    /**
     * The service is looked up by its interface name on each call.
     */
    private IPcmFolderCreationService service() throws DfException
    {
        return (IPcmFolderCreationService) m_ctx.getService(IPcmFolderCreationService.class.getName());
    }

    @Test
    public void createsPortalWithContentFolderAndTargetWithPublishingConfigs() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        // The arguments are name, a null second argument, parent folder and policy. The returned
        // id must match the folder found at the new path.
        IDfId portalId = service().createPortal("Intranet", null, session.getObjectByPath("/Portal Manager/Portals").getObjectId(), POLICY);

        IDfSysObject portal = (IDfSysObject) session.getObjectByPath("/Portal Manager/Portals/Intranet");
        assertEquals(portalId, portal.getObjectId());
        assertEquals("pcm_portal_folder", portal.getTypeName());
        assertEquals(POLICY.getId(), portal.getId("portlet_policy_id").getId());
        // The portal gets a content folder of the same name under /Portal Content/Portals, of type
        // wcm_channel_fld.
        assertEquals("wcm_channel_fld", ((IDfSysObject) session.getObjectByPath("/Portal Content/Portals/Intranet")).getTypeName());

        // The arguments are name, portal, portal server, a version string and publish state.
        // portal_server and publish_state are read back below.
        IDfId targetId = service().createDeploymentTarget("Live", portalId, "JSR", "1.0", "Active");
        IDfSysObject target = (IDfSysObject) session.getObjectByPath("/Portal Manager/Portals/Intranet/Live");
        assertEquals(targetId, target.getObjectId());
        assertEquals("JSR", target.getString("portal_server"));
        assertEquals("Active", target.getString("publish_state"));
        // The deploy config is named "<portal>-<target> (Deploy)". Its source folder is the target
        // itself, and a pcm_target_deploy_webcache relation links the target to it.
        IDfSysObject deploy = (IDfSysObject) session.getObjectByQualification("dm_webc_config where object_name='Intranet-Live (Deploy)'");
        assertEquals(targetId.getId(), deploy.getId("source_folder_id").getId());
        assertNotNull(session.getObjectByQualification("dm_relation where relation_name='pcm_target_deploy_webcache' and parent_id='"
            + targetId.getId() + "' and child_id='" + deploy.getObjectId().getId() + "'"));
        // The content config publishes from the portal's content folder and is linked by a
        // pcm_target_content_webcache relation.
        IDfSysObject content = (IDfSysObject) session.getObjectByQualification("dm_webc_config where object_name='Intranet-Live (Content)'");
        assertEquals(session.getObjectByPath("/Portal Content/Portals/Intranet").getObjectId().getId(), content.getId("source_folder_id").getId());
        assertNotNull(session.getObjectByQualification("dm_relation where relation_name='pcm_target_content_webcache' and parent_id='"
            + targetId.getId() + "' and child_id='" + content.getObjectId().getId() + "'"));
    }

    @Test
    public void portalWithoutContentFolderIsRemovedAgain() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IDfId team = service().createPortal("Team", null, session.getObjectByPath("/Portal Manager/Portals").getObjectId(), POLICY);
        // Destroying Team's content folder makes the next createPortal under Team fail.
        session.getObjectByPath("/Portal Content/Portals/Team").destroy();
        try
        {
            service().createPortal("Sub", null, team, POLICY);
            fail("a portal without its content folder was created");
        }
        catch (DfException e)
        {
            // Besides the error code, no Sub folder may remain, so a failed creation cleans up
            // after itself.
            assertEquals(40020, e.getErrorCode());
            assertNull(session.getObjectByPath("/Portal Manager/Portals/Team/Sub"));
        }
    }
}
