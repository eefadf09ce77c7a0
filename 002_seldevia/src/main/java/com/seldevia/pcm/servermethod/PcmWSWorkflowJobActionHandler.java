/*
 * Starts workflows for a portlet job: given a job object id, it finds the portlet related to that
 * job and reads the publish states from the portlet's lifecycle policy. For each state, it looks
 * up the portlet version carrying that version label. It then starts a workflow from that
 * version's job workflow template, with the workflow config file and the portlet version attached
 * as packages. After each start, it skips any following states the same version already carries,
 * so one version gets one workflow. executeAction wraps the whole pass in a session that is
 * released in every case, and turns the result into an exit code.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.services.workflow.common.IWorkflowTaskAttachment;
import com.seldevia.services.workflow.startworkflow.IStartWorkflow;
import com.seldevia.services.workflow.startworkflow.IStartWorkflowConfig;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethod;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PcmWSWorkflowJobActionHandler extends WcmServerMethod.ActionHandler
{
    /**
     * Runs the handler outside the method server by handing it to a WcmServerMethod in stand-alone
     * mode.
     */
    public static void main(String[] args)
    {
        PcmWSWorkflowJobActionHandler actionHandler = new PcmWSWorkflowJobActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

    /**
     * Returns 0 when launchProcess succeeds and 10 otherwise. A false result (no portlet found)
     * and a DfException both give 10, and only the exception queues an error report.
     */
    @Override
    public int executeAction(Map parameters, OutputStream output)
    {
        IDfSession session = null;
        boolean bSuccess = true;
        IWcmAppContext m_appContext = null;
        try
        {
            String jobid = (String)parameters.get(JOB_ID_PARAM);
            if (Trace.PCMWORKFLOWJOB)
            {
                Trace.println(theClass, "Job Id " + jobid);
            }
            m_appContext = getWcmAppContext();
            String m_docbase = m_appContext.getDocbase();
            // The session comes from the app context's session manager for its docbase, and the
            // finally block hands it back to that same manager.
            session = m_appContext.getSessionManager().getSession(m_docbase);
            bSuccess = launchProcess(m_appContext, session, jobid);
        }
        catch (DfException e)
        {
            if (Trace.PCMWORKFLOWJOB)
            {
                Trace.println(theClass, "executeAction: Error=" + e);
            }
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
                    getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
                    e.getMessage());
            bSuccess = false;
        }
        finally
        {
            if (session != null)
            {
                getWcmAppContext().getSessionManager().release(session);
            }
        }
        if (bSuccess)
            return 0;
        return 10;
    }
    
    /**
     * Returns false only when the job has no related portlet. Skipped states and a policy with no
     * publish states still return true.
     */
    protected static boolean launchProcess(IWcmAppContext appContext, IDfSession session, String strJobId)
            throws DfException
    {
        // Find what publishing states defined for the portlet in this JOB
        IDfSysObject jobObj = (IDfSysObject) session.getObject(new DfId(strJobId));
        // The portlet is reached through the PORTLET_JOB relation, with the job object as the
        // supporting file.
        IDfId portletId = PcmRelationUtil
                .getPortletFromSupportingFile(PcmRelation.PORTLET_JOB, jobObj);
        if (portletId == null)
        {
            if (Trace.PCMWORKFLOWJOB)
            {
                Trace.println(theClass, "Fail to find the portlet ID");
            }
            return false;
        }
        IDfSysObject portlet = (IDfSysObject) session.getObject(portletId);
        IDfId policyId = portlet.getPolicyId();
        if (Trace.PCMWORKFLOWJOB)
        {
            Trace.println(theClass, "Get publish states for policy: " + policyId.getId());
        }
        // A null array means there is nothing to publish, which counts as success.
        String[] publishStates = BPMActivity.getPublishStates(policyId, session);
        if (publishStates == null)
        {
            return true;
        }

        // Find portlet versions in the defined states
        IDfId portletChronicleId = portlet.getChronicleId();

        // The date is formatted once, so every workflow started in this pass shares the same day
        // suffix.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = dateFormat.format(new Date());
        IStartWorkflow startWorkflowService = (IStartWorkflow) appContext.getService(IStartWorkflow.class
                .getName());
        // The index is advanced inside the body, not in the header, because after a workflow
        // starts it may jump over several states at once.
        for (int i = 0; i < publishStates.length;)
        {
            if (Trace.PCMWORKFLOWJOB)
            {
                Trace.println(theClass, "Search content for state " + publishStates[i]);
            }
            // The (all) qualifier searches every version in the chronicle, not just the current
            // one. For a state named Approved, the query matches the version labelled Approved.
            StringBuffer buf = new StringBuffer(
                    "pcm_portlet (all) where i_chronicle_id='").append(
                    portletChronicleId.getId()).append("' and any r_version_label='").append(
                    publishStates[i]).append('\'');
            IDfSysObject bpmPortlet = (IDfSysObject) session.getObjectByQualification(buf
                    .toString());
            if (bpmPortlet != null)
            {
                IDfId wfTemplateId = PcmRelationUtil.getPortletJobWorkflowId(bpmPortlet);
                if (wfTemplateId == null)
                {
                    if (Trace.PCMWORKFLOWJOB)
                    {
                        Trace.println(theClass, "Fail to find the workflow template ID for portlet " + bpmPortlet.getObjectName());
                    }
                    // A missing template skips only this state; the loop moves on to the next
                    // state.
                    ++i;
                    continue;
                }
                IStartWorkflowConfig sWconfig = startWorkflowService.getConfig(wfTemplateId,
                        appContext.getDocbase());
                // For a portlet named news and the state Approved, this gives "news_Approved_"
                // followed by the formatted date.
                String strWfName = bpmPortlet.getObjectName() + '_' + publishStates[i] + '_'
                        + strDate;
                sWconfig.setWorkflowName(strWfName);
                if (Trace.PCMWORKFLOWJOB)
                {
                    Trace.println(theClass, "Prepare workflow: " + strWfName);
                }

                IDfId wfConfigOptionId = PcmRelationUtil.getPortletWorkflowConfigFileId(bpmPortlet);
                if (wfConfigOptionId == null)
                {
                    if (Trace.PCMWORKFLOWJOB)
                    {
                        Trace.println(theClass, "Fail to find the workflow config option file ID for portlet " + bpmPortlet.getObjectName());
                    }
                    ++i;
                    continue;
                }

                // Both the Configurations and portlet packages must exist in the template. If the
                // portlet package is missing, the config file is already attached, but this config
                // is abandoned and no workflow starts for the state.
                IWorkflowTaskAttachment attachment = sWconfig
                        .getAttachment(PACKAGE_CONFIG);
                if (attachment == null)
                {
                    if (Trace.PCMWORKFLOWJOB)
                    {
                        Trace.println(theClass, "Fail to find package '" + PACKAGE_CONFIG + "'.");
                    }
                    ++i;
                    continue;
                }
                IDfList docList = new DfList();
                docList.append(wfConfigOptionId);
                attachment.addDocuments(docList);

                attachment = sWconfig.getAttachment(PACKAGE_PORTLET);
                if (attachment == null)
                {
                    if (Trace.PCMWORKFLOWJOB)
                    {
                        Trace.println(theClass, "Fail to find package '" + PACKAGE_PORTLET + "'.");
                    }
                    ++i;
                    continue;
                }
                docList = new DfList();
                docList.append(bpmPortlet.getObjectId());
                attachment.addDocuments(docList);

                if (Trace.PCMWORKFLOWJOB)
                {
                    Trace.println(theClass, "Starting workflow");
                }
                IDfId workflowId = startWorkflowService.startWorkflow(sWconfig);
                if (Trace.PCMWORKFLOWJOB)
                {
                    Trace.println(theClass, "Runtime workflow instance id= " + workflowId.getId());
                }

                // Find next published state not contained in labels for current portlet
                String strVersionLabels = bpmPortlet.getAllRepeatingStrings("r_version_label", ",");
                if (Trace.PCMWORKFLOWJOB)
                {
                    Trace.println(theClass, "Portlet version labels: " + strVersionLabels);
                }
                // The pre-increment always moves past the current state, then keeps skipping
                // states found in the version's labels. For example, with states A, B, C and
                // labels "1.0,A,B", it stops at C. indexOf is a substring test on the comma-joined
                // labels.
                for (; ++i < publishStates.length;)
                {
                    if (strVersionLabels.indexOf(publishStates[i]) < 0)
                    {
                        break;
                    }
                }
            }
            else
            {
                ++i;
            }
        }
        return true;
    }

    public static final Class theClass = PcmWSWorkflowJobActionHandler.class;
    /**
     * Key under which the job object id arrives in the parameter map.
     */
    public static final String JOB_ID_PARAM = "job_id";
    /**
     * Package names looked up in the workflow template. They must match the names defined there.
     */
    public static final String PACKAGE_PORTLET = "portlet";
    public static final String PACKAGE_CONFIG = "Configurations";
}
