/*
 * Links a portlet to a job, a workflow template and a workflow configuration options file, each
 * stored as a relation through PcmRelationUtil. Setters that take an id first load the object
 * through the portlet's own session, and getters read the linked id back.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmRelationUtil;

public class PcmBPMPortlet extends PcmPortlet implements IPcmBPMPortlet
{

    public IDfId getJob() throws DfException
    {
        return PcmRelationUtil.getPortletJobId(this);
    }

    public void setJob(IDfId jobId) throws DfException
    {
        // The id must resolve in this session to an object that can be cast to IDfSysObject.
        IDfSysObject job = (IDfSysObject) getSession().getObject(jobId);
        PcmRelationUtil.setPortletJobRelation(job, this);
        
    }

    public IDfId getWorkflowTemplate() throws DfException
    {
        return PcmRelationUtil.getPortletJobWorkflowId(this);
    }

    public void setWorkflowTemplate(IDfId bpmWorkflowTemplateId)
            throws DfException
    {
        IDfSysObject bpmWorkflowTemplate = (IDfSysObject) getSession().getObject(bpmWorkflowTemplateId);
        PcmRelationUtil.setPortletWorkflowRelation(bpmWorkflowTemplate, this);
    }

    public void setWorkflowConfigOptionsFile(IDfDocument optionsFile)
            throws DfException
    {
        // Unlike the other setters, this one takes the document itself, so no session lookup
        // happens.
        PcmRelationUtil.setPortletWorkflowConfigFileRelation(optionsFile, this);
    }

    public IDfId getWorkflowConfigOptionsFile() throws DfException
    {
        return PcmRelationUtil.getPortletWorkflowConfigFileId(this);
    }
}
