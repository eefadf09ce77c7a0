/*
 * Creates a BPM portlet through the designer service of the BPM template class. It then runs the
 * portlet's job through PcmWSWorkflowJobActionHandler.main, using the job id read from the
 * portlet. The assertions find the started workflow by name and check its process, its two
 * packages in order, and that a work item exists for it.
 */
package com.seldevia.pcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The job of a BPM portlet (server method PcmWSWorkflowJobActionHandler, argument -job_id): for the publish state
 * the portlet is in, it starts the portlet's workflow with the portlet and its workflow options as packages.
 */
public class PcmWSWorkflowJobActionHandlerTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    @Test
    public void startsThePortletWorkflow() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IDfId id = ((IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("BPM"))).createPortlet("Feed",
            "pcm_portlet", "dm_document", session.getObjectByPath("/Portal Manager/Configurations/Templates/BPM/BPM.xml").getObjectId(),
            session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");
        IPcmBPMPortlet portlet = (IPcmBPMPortlet) m_ctx.getObject(id, IPcmBPMPortlet.class.getName(), session);

        PcmWSWorkflowJobActionHandler.main(new String[] {"-docbase_name", m_ctx.getDocbase(), "-user", "dmadmin",
            "-job_id", portlet.getJob().getId()});

        // The name is the portlet name, the label WIP and the current day formatted as yyyy-MM-dd,
        // joined by underscores.
        IDfPersistentObject workflow = session.getObjectByQualification("dm_workflow where object_name='Feed_WIP_"
            + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "'");
        assertNotNull(workflow);
        assertEquals("4b00000000000c01", workflow.getId("process_id").getId());
        // Package 0 is named Configurations and holds the workflow options file; package 1 is
        // named portlet and holds the portlet itself.
        assertEquals("Configurations", workflow.getRepeatingString("r_package_name", 0));
        assertEquals(portlet.getWorkflowConfigOptionsFile(), workflow.getRepeatingId("r_component_id", 0));
        assertEquals("portlet", workflow.getRepeatingString("r_package_name", 1));
        assertEquals(id, workflow.getRepeatingId("r_component_id", 1));
        // A work item for this workflow shows that it was started, not only created.
        assertNotNull(session.getObjectByQualification("dmi_workitem where r_workflow_id='" + workflow.getObjectId().getId() + "'"));
    }
}
