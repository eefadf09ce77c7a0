/*
 * Extends a WCM task and a workflow task with access to the task's change set and its translation
 * settings. Callers can read the current activity and the change set's id, description and
 * effective date. They can also add, remove and list change set files and supporting files.
 * Translation methods test whether an activity is a translation or automatic translation activity,
 * list target file information, and get or set the base translation locales.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.services.workflow.inbox.IWorkflowTask;

public abstract interface IWcmWorkflowTask extends IWcmTask, IWorkflowTask
{
  /**
   * Named int context values; getSupportingFiles is the only method here that takes an int
   * context.
   */
  public static final int WPCONTEXT = 0;
  public static final int NONWPCONTEXT = 1;

  public abstract IDfId getCurrentActivityId()
    throws DfException;

  public abstract String getCurrentActivityName()
    throws DfException;

  public abstract IDfTime getChangeSetEffectiveDate()
    throws DfException;

  public abstract void addSupportingFile(IDfId fileId)
    throws DfException;

  public abstract void removeSupportingFile(IDfId fileId)
    throws DfException;

  public abstract String getChangeSetDescription()
    throws DfException;

  public abstract void addChangeSetFile(IDfId fileId)
    throws DfException;

  public abstract void removeChangeSetFile(IDfId fileId)
    throws DfException;

  public abstract IDfList getChangeSetFiles()
    throws DfException;

  public abstract IDfList getSupportingFiles(int context)
    throws DfException;

  public abstract IDfId getChangeSetId()
    throws DfException;

  public abstract boolean isSelectTranslationRequired()
    throws DfException;

  public abstract boolean isTranslationActivity(IDfId activityId)
    throws DfException;

  public abstract boolean isAutoTranslationActivity(IDfId activityId)
    throws DfException;

  public abstract IDfList getTranslationTargetFilesInfo()
    throws DfException;

  public abstract void setBaseTranslationLocales(IDfList locales)
    throws DfException;

  public abstract IDfList getBaseTranslationLocales()
    throws DfException;
}
