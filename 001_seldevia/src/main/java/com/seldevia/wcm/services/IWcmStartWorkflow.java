/*
 * Extends IWcmService and the generic start-workflow interface with WCM checks. Two methods list
 * the documents or change set contents that are incompatible with a workflow. Others make workflow
 * templates available or unavailable, or list them. getConfig builds an IWcmStartWorkflowConfig
 * from a process id, a change set id and a docbase string.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.startworkflow.IStartWorkflow;

/**
 * Service that starts WCM workflows, with their change sets.
 */
public abstract interface IWcmStartWorkflow
  extends IWcmService, IStartWorkflow
{
  public abstract IDfList getWorkflowIncompatibleChangeSetContents(IDfId changesetId)
    throws DfException;
  
  public abstract IDfList getWorkflowIncompatibleDocuments(IDfList ids)
    throws DfException;
  
  public abstract void makeWorkflowTemplateAvailable(IDfId wfId)
    throws DfException;
  
  public abstract void makeWorkflowTemplateUnavailable(IDfId wfId)
    throws DfException;
  
  public abstract IDfList getWorkflowTemplates(String addlAttr)
    throws DfException;
  
  public abstract IWcmStartWorkflowConfig getConfig(IDfId processId, IDfId changeSetId, String docbase)
    throws DfException;
  
  /**
   * Takes any IDfTypedObject rather than an id, and returns the status as an int.
   */
  public abstract int getDocumentWorkflowReadyStatus(IDfTypedObject document)
    throws DfException;
}
