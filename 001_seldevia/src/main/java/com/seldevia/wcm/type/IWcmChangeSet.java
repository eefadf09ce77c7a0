/*
 * Declares a change set as a folder type, extending IDfFolder, that tracks files and supporting
 * files by IDfId. It also carries effective and expiration dates, a priority, an auto indicator,
 * lifecycle states and a process workflow id. Lifecycle steps come in plain forms and in forms
 * that take a WcmLifecycleUtil.InvocationContext, alongside powerPromote and restart. Integer
 * constants and the nested PriorityLevel class give callers shared values.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmLifecycleUtil;

import java.util.Date;
import java.util.List;

public abstract interface IWcmChangeSet
  extends IDfFolder
{
  public static final String PROPERTIES_LIFECYLCE_STATES = "lifecycle_states";
  /**
   * The supporting-document kinds run from 0 to 2, and the creation kinds below reuse 0 to 2, so a
   * value of 1 means PRIVATE_SUPPORTING_DOC or AUTO_CREATED only according to which group it is
   * compared with.
   */
  public static final int PUBLIC_SUPPORTING_DOC = 0;
  public static final int PRIVATE_SUPPORTING_DOC = 1;
  public static final int PRIVATE_CHANGESET_SUPPORTING_DOC = 2;
  public static final int MANUAL_CREATED = 0;
  public static final int AUTO_CREATED = 1;
  public static final int TEMP_CREATED = 2;
  /**
   * The numeric priority scale is high 10, medium 5 and low 1, so high is ten times low; these are
   * ints, while getPriority returns a String and getPriorityLevel returns a PriorityLevel.
   */
  public static final int PRIORITY_VALUE_HIGH = 10;
  public static final int PRIORITY_VALUE_MEDIUM = 5;
  public static final int PRIORITY_VALUE_LOW = 1;
  
  /**
   * A fixed set of priority markers: both constructors are private, so code outside the class can
   * only use the three static instances, and toString returns the name each one was built with, so
   * HIGH_PRIORITY prints as HIGH_PRIORITY.
   */
  public static class PriorityLevel
  {
    private String m_priority;
    
    private PriorityLevel() {}
    
    private PriorityLevel(String str)
    {
      this.m_priority = str;
    }
    
    public String toString()
    {
      return this.m_priority;
    }
    
    public static PriorityLevel LOW_PRIORITY = new PriorityLevel("LOW_PRIORITY");
    public static PriorityLevel NORMAL_PRIORITY = new PriorityLevel("NORMAL_PRIORITY");
    public static PriorityLevel HIGH_PRIORITY = new PriorityLevel("HIGH_PRIORITY");
  }
  
  public abstract void setDefaultACL()
    throws DfException;
  
  public abstract Date getEffectiveDate()
    throws DfException;
  
  public abstract void setEffectiveDate(Date effectiveDate)
    throws DfException;
  
  public abstract Date getExpirationDate()
    throws DfException;
  
  public abstract void setExpirationDate(Date expirationDate)
    throws DfException;
  
  public abstract String getPriority()
    throws DfException;
  
  public abstract PriorityLevel getPriorityLevel()
    throws DfException;
  
  public abstract void setPriority(String priority)
    throws DfException;
  
  public abstract boolean getPromoteLinks()
    throws DfException;
  
  public abstract void setPromoteLinks(boolean promoteLinks)
    throws DfException;
  
  public abstract int getAutoIndicator()
    throws DfException;
  
  public abstract void setAutoIndicator(int autoIndicator)
    throws DfException;
  
  public abstract IDfFolder getSupportingDocFolderObject()
    throws DfException;
  
  public abstract void addFile(IDfId fileId)
    throws DfException;
  
  public abstract void removeFile(IDfId fileId)
    throws DfException;
  
  public abstract void addSupportingFile(IDfId fileId)
    throws DfException;
  
  public abstract void removeSupportingFile(IDfId fileId)
    throws DfException;
  
  public abstract boolean isAnyContentCheckedOut()
    throws DfException;
  
  public abstract void destroy()
    throws DfException;
  
  public abstract boolean hasAnyFile()
    throws DfException;
  
  public abstract boolean isContainedFile(IDfId fileId)
    throws DfException;
  
  public abstract void demote()
    throws DfException;
  
  public abstract void demoteWithin(WcmLifecycleUtil.InvocationContext context)
    throws DfException;
  
  public abstract void promote()
    throws DfException;
  
  public abstract void promoteWithin(WcmLifecycleUtil.InvocationContext context)
    throws DfException;
  
  public abstract void powerPromote()
    throws DfException;
  
  public abstract void restart()
    throws DfException;
  
  public abstract boolean isStateBefore(String state)
    throws DfException;
  
  public abstract String getLifecycleState(int index)
    throws DfException;
  
  public abstract String[] getAllLifecycleStates()
    throws DfException;
  
  public abstract int getLifecycleStatesCount()
    throws DfException;
  
  public abstract boolean isApproved()
    throws DfException;
  
  public abstract IDfId getProcessWorkflowId()
    throws DfException;
  
  public abstract void setProcessWorkflowId(IDfId workflowId)
    throws DfException;
  
  public abstract void removeProcessWorkflowId(IDfId workflowId)
    throws DfException;
  
  public abstract void setWorkflowFlag(boolean flag)
    throws DfException;
  
  /**
   * This is the only method in this interface that declares no DfException.
   */
  public abstract boolean isAddOrRemoveAllowed();
  
  /**
   * Both info methods return a raw java.util.List, so the signature does not fix the element type.
   */
  public abstract List getFilesInfo()
    throws DfException;
  
  public abstract List getSupportingFilesInfo()
    throws DfException;
}
