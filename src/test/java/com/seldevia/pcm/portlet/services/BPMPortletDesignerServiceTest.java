/*
 * Creates a BPM portlet "Feed" in Demo Portal through the BPM designer service and reads it back
 * as IPcmBPMPortlet. It checks the workflow options file, its content and payload paths, the job
 * and the workflow template, then copies the portlet into the Demo portlets folder and checks that
 * the copy's options and job sit in the copy's own folder.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import java.util.Scanner;

import org.junit.Test;

/**
 * Designing a BPM portlet through the designer service of the template class BPM: besides the portlet, its
 * workflow options (content destination, payload file), its job (a copy of the Commons job, made by the WCM server
 * side utility method) and its workflow template; a copy gets its own options and job.
 */
public class BPMPortletDesignerServiceTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    @Test
    public void createsPortletWithOptionsJobAndWorkflow() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IPortletDesignerService service = (IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("BPM"));

        // The sixth argument is null here, while the handler test passes a fixed id.
        IDfId id = service.createPortlet("Feed", "pcm_portlet", "dm_document",
            session.getObjectByPath("/Portal Manager/Configurations/Templates/BPM/BPM.xml").getObjectId(),
            session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");

        IPcmBPMPortlet portlet = (IPcmBPMPortlet) m_ctx.getObject(id, IPcmBPMPortlet.class.getName(), session);
        IDfSysObject options = (IDfSysObject) session.getObject(portlet.getWorkflowConfigOptionsFile());
        assertEquals(session.getObjectByPath("/Portal Manager/Portals/Demo Portal/Feed/workflowconfig_options.xml").getObjectId(),
            options.getObjectId());
        // With \A as the delimiter, Scanner returns the whole stream as one token.
        String text = new Scanner(options.getContent(), "UTF-8").useDelimiter("\\A").next();
        // The options name both the content destination and the payload file under the portal's
        // content folder, and the payload file must exist there.
        assertTrue(text, text.contains("<value>/Portal Content/Portals/Demo Portal/Feed/content.xml</value>"));
        assertTrue(text, text.contains("<value>/Portal Content/Portals/Demo Portal/Feed/feed.xml</value>"));
        assertNotNull(session.getObjectByPath("/Portal Content/Portals/Demo Portal/Feed/feed.xml"));
        IDfSysObject job = (IDfSysObject) session.getObject(portlet.getJob());
        // The job name is joined from the portlet name, the options file's object id and "_Job":
        // an options id X gives "Feed_X_Job".
        assertEquals("Feed_" + options.getObjectId().getId() + "_Job", job.getObjectName());
        assertEquals("pcm_workflow_launch", job.getString("method_name"));
        assertEquals(portlet.getPortletFolder().getObjectId(), job.getFolderId(0));
        // The expected workflow template id comes from the example script and is compared as
        // given.
        assertEquals("4b00000000000c01", portlet.getWorkflowTemplate().getId());

        IPcmBPMPortlet copy = (IPcmBPMPortlet) m_ctx.getObject(service.copyPortlet(id,
            session.getObjectByPath("/Portal Manager/Portlets/Demo").getObjectId()), IPcmBPMPortlet.class.getName(), session);
        // The job and the options file of the copy must both be filed in the copy's portlet
        // folder.
        assertEquals(copy.getPortletFolder().getObjectId(), ((IDfSysObject) session.getObject(copy.getJob())).getFolderId(0));
        assertEquals(copy.getPortletFolder().getObjectId(), ((IDfSysObject) session.getObject(copy.getWorkflowConfigOptionsFile())).getFolderId(0));
        // The copy's folder holds nothing under the original job's name, so the copy's job is a
        // separate object with its own name.
        assertNull(session.getObjectByPath("/Portal Manager/Portlets/Demo/Feed/" + job.getObjectName()));
    }
}
