import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.services.IPcmFolderCreationService;
import com.seldevia.pcm.portlet.services.IPcmLifecycleService;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.pcm.portlet.services.IPortletTemplateDesignerService;
import com.seldevia.pcm.portlet.services.IPortletTranslationService;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.pcm.servermethod.PcmWSWorkflowJobActionHandler;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;

/**
 **************************************************************************************************
 * The host's part of the PCM design jobs: opens an application context, gets the PCM services by
 * their interface names (the portlet designers by template class, PcmUtil.getServiceName) and
 * creates a portal with a deployment target, a portlet template inheriting from 'Topic', a Topic
 * portlet and a BPM portlet in the portal 'Demo Portal', translates the Topic portlet to de_DE and
 * promotes it (data: example/pcm.dql), then runs the BPM portlet's job: the server method
 * PcmWSWorkflowJobActionHandler with the job's id, which starts the portlet's workflow. Prints what
 * each job made.
 * Run: java -cp ... example/PcmDesignExample.java &lt;docbase&gt;
 **************************************************************************************************
 */
public class PcmDesignExample
{
    public static void main(String[] args) throws Exception
    {
        IWcmAppContext appContext = WcmServerMethodAppContext.getAppContext(args[0], "dmadmin", "");
        IDfSession session = appContext.getSessionManager().getSession(args[0]);
        IDfId policyId = session.getIdByQualification("dm_policy where object_name='Portlet Default Lifecycle'");

        IPcmFolderCreationService folders = (IPcmFolderCreationService) appContext.getService(
            IPcmFolderCreationService.class.getName());
        IDfId portalId = folders.createPortal("Intranet", null, session.getObjectByPath("/Portal Manager/Portals").getObjectId(), policyId);
        print("portal", session, portalId);
        print("deployment target", session, folders.createDeploymentTarget("Live", portalId, "JSR", "1.0", "Active"));

        IPortletTemplateDesignerService templates = (IPortletTemplateDesignerService) appContext.getService(
            IPortletTemplateDesignerService.class.getName());
        IDfId topicId = session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId();
        IDfId newsId = templates.createTemplate("News", null, session.getObjectByPath("/Portal Manager/Configurations/Templates").getObjectId(), topicId);
        print("template (inherits from Topic)", session, newsId);

        IDfId demoPortal = session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId();
        IPortletDesignerService topic = (IPortletDesignerService) appContext.getService(PcmUtil.getServiceName("Topic"));
        IDfId portletId = topic.createPortlet("Headlines", "pcm_portlet", "dm_document", topicId, demoPortal, null, "en_US");
        print("Topic portlet", session, portletId);

        IPortletTranslationService translations = (IPortletTranslationService) appContext.getService(
            IPortletTranslationService.class.getName());
        print("translation", session, translations.addTranslation(portletId, "de_DE"));

        IPcmLifecycleService lifecycle = (IPcmLifecycleService) appContext.getService(IPcmLifecycleService.class.getName());
        DfList ids = new DfList();
        ids.appendId(portletId);
        System.out.println("promote errors: " + lifecycle.promote(ids).size());
        print("promoted", session, portletId);

        IPortletDesignerService bpm = (IPortletDesignerService) appContext.getService(PcmUtil.getServiceName("BPM"));
        IDfId bpmId = bpm.createPortlet("Feed", "pcm_portlet", "dm_document",
            session.getObjectByPath("/Portal Manager/Configurations/Templates/BPM/BPM.xml").getObjectId(), demoPortal, null, "en_US");
        print("BPM portlet", session, bpmId);
        IDfId jobId = ((IPcmBPMPortlet) appContext.getObject(bpmId, IPcmBPMPortlet.class.getName(), session)).getJob();
        print("its job", session, jobId);

        // the job's server method, as the job runs it: starts the portlet's workflow
        PcmWSWorkflowJobActionHandler.main(new String[] {"-docbase_name", args[0], "-user", "dmadmin", "-job_id", jobId.getId()});
        IDfPersistentObject workflow = session.getObjectByQualification("dm_workflow where process_id='"
            + ((IPcmBPMPortlet) appContext.getObject(bpmId, IPcmBPMPortlet.class.getName(), session)).getWorkflowTemplate().getId() + "'");
        System.out.println("workflow started: " + workflow.getString("object_name") + " (" + workflow.getObjectId() + "), packages "
            + workflow.getAllRepeatingStrings("r_package_name", ","));
        appContext.getSessionManager().release(session);
    }

    private static void print(String what, IDfSession session, IDfId id) throws Exception
    {
        IDfSysObject obj = (IDfSysObject) session.getObject(id);
        System.out.println(what + ": " + obj.getObjectName() + " (" + id + ", " + obj.getTypeName() + ") in "
            + ((IDfFolder) session.getObject(obj.getFolderId(0))).getFolderPath(0) + ", labels "
            + obj.getAllRepeatingStrings("r_version_label", ",") + ", state " + obj.getCurrentStateName());
    }
}
