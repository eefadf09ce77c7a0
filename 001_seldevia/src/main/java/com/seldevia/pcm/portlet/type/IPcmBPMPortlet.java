package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a pcm_bpm_portlet document.
 */
public interface IPcmBPMPortlet extends IPcmPortlet
{
    /**
     * Returns the <code>workflow_caller_workflow_id</code> attribute.
     */
    IDfId getJob() throws DfException;

    /**
     * Sets the <code>workflow_caller_workflow_id</code> attribute.
     */
    void setJob(IDfId value) throws DfException;

    /**
     * Returns the <code>workflow_caller_template_id</code> attribute.
     */
    IDfId getWorkflowTemplate() throws DfException;

    /**
     * Sets the <code>workflow_caller_template_id</code> attribute.
     */
    void setWorkflowTemplate(IDfId value) throws DfException;
        
    /**
     * Sets a workflow (task) options document which may be specific for a portlet.
     * @param value The workflow options document.
     * @throws DfException
     */
    void setWorkflowConfigOptionsFile(IDfDocument value) throws DfException;

    /**
     * Gets a workflow (task) options document which may be specific for a portlet.
     * @return The id of the workflow options file.
     * @throws DfException
     */
    IDfId getWorkflowConfigOptionsFile() throws DfException;
}
