/*
 * Runs the three activity methods of the BPM example in turn on one BPM portlet. The test first
 * starts the portlet's workflow through PcmWSWorkflowJobActionHandler.main. It then calls each
 * method through run, which looks up the work item in runtime state 0 and passes its id with the
 * other arguments. Because run looks that item up anew each time, the order of the three calls
 * must match the workflow's order. The final checks read the portlet content and assert that no
 * work item in state 0 and no search results folder remain.
 */
package com.seldevia.pcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.mthdservlet.IDmMethod;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/**
 * The BPM activity methods of the example workflow 'Portlet Feed', run on its work items the way the workflow
 * engine runs automatic activities (docbase_name, user, ticket, workitemId): UploadConfigFileToPackage puts the
 * portlet's feed into a package, MultiStepTransformer replaces it by its transformation, TransformAndLinkContent
 * makes that the portlet's content, labelled with the portlet's publish state.
 */
public class BPMActivityTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    @Test
    public void workflowMakesThePortletContentFromItsFeed() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IDfId id = ((IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("BPM"))).createPortlet("Feed",
            "pcm_portlet", "dm_document", session.getObjectByPath("/Portal Manager/Configurations/Templates/BPM/BPM.xml").getObjectId(),
            session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");
        IPcmBPMPortlet portlet = (IPcmBPMPortlet) m_ctx.getObject(id, IPcmBPMPortlet.class.getName(), session);
        // Starting the job creates the workflow whose work items the three methods then process.
        PcmWSWorkflowJobActionHandler.main(new String[] {"-docbase_name", m_ctx.getDocbase(), "-user", "dmadmin",
            "-job_id", portlet.getJob().getId()});

        run(new UploadConfigFileToPackage(), session);
        run(new MultiStepTransformer(), session);
        run(new TransformAndLinkContent(), session);

        IDfSysObject content = (IDfSysObject) session.getObjectByPath("/Portal Content/Portals/Demo Portal/Feed/content.xml");
        // getAllRepeatingStrings joins every version label with commas, so contains finds WIP
        // among them.
        assertTrue(content.getAllRepeatingStrings("r_version_label", ",").contains("WIP"));
        String text = new Scanner(content.getContent(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(text, text.contains("<title>Feed item</title>"));
        // The content is linked into exactly one folder.
        assertEquals(1, content.getFolderIdCount());
        // No temporary search results folder is left behind by the activities.
        assertNull(session.getObjectByPath("/Temp/SearchResults"));
        assertNull(session.getObjectByQualification("dmi_workitem where r_runtime_state=0"));
    }

    /** Runs the activity method on the open work item. */
    private void run(IDmMethod method, IDfSession session) throws Exception
    {
        // The work item in runtime state 0 is the one handed to the method as workitemId.
        IDfId workitem = session.getIdByQualification("dmi_workitem where r_runtime_state=0");
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("docbase_name", new String[] {m_ctx.getDocbase()});
        params.put("user", new String[] {"dmadmin"});
        params.put("ticket", new String[] {""});
        params.put("workitemId", new String[] {workitem.getId()});
        // The method's output is collected in a buffer and not checked.
        method.execute(params, new ByteArrayOutputStream());
    }
}
