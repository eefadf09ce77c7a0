/*
 * Extends the generic start-workflow config with change set settings. It has getters and setters
 * for the name, priority and description, plus read-only getters for the effective date and the
 * promote-links flag. Add and remove methods for supporting files and change set files each return
 * a boolean.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.workflow.startworkflow.IStartWorkflowConfig;

/**
 * Configuration of a WCM workflow to start: the workflow, its change set and supporting files.
 */
public abstract interface IWcmStartWorkflowConfig
  extends IStartWorkflowConfig
{
  public abstract IDfTime getChangeSetEffectiveDate()
    throws DfException;
  
  public abstract String getChangeSetName()
    throws DfException;
  
  /**
   * The priority is held as a String, not as a number.
   */
  public abstract String getChangeSetPriority()
    throws DfException;
  
  public abstract String getChangeSetDescription()
    throws DfException;
  
  public abstract boolean getChangeSetPromoteLinks()
    throws DfException;
  
  public abstract void setChangeSetDescription(String desc)
    throws DfException;
  
  public abstract void setChangeSetName(String name)
    throws DfException;
  
  public abstract void setChangeSetPriority(String priority)
    throws DfException;
  
  public abstract boolean addSupportingFile(IDfId docId)
    throws DfException;
  
  public abstract boolean removeSupportingFile(IDfId docId)
    throws DfException;
  
  public abstract boolean addChangeSetFile(IDfId docId)
    throws DfException;
  
  public abstract boolean removeChangeSetFile(IDfId docId)
    throws DfException;
  
  /**
   * getChangeSetId and getSkipWorkflowReadyCheckFlag are the only methods in this interface that
   * declare no DfException.
   */
  public abstract IDfId getChangeSetId();
  
  public abstract IDfList getChangeSetFiles()
    throws DfException;
  
  public abstract boolean getSkipWorkflowReadyCheckFlag();
}
