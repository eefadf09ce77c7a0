/*
 * Declares change set handling keyed by IDfId. createChangeSet returns the new set's id, and the
 * delete, restart and add methods take that id as their first argument. importSupportingFile
 * returns an id of the same type as the docId that addSupportingFileToChangeSet takes.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that creates, restarts and deletes change sets and adds files to them.
 */
public abstract interface IWcmChangeSetService
  extends IDfService
{
  public abstract IDfId createChangeSet(String name, boolean isTemp)
    throws DfException;
  
  public abstract void deleteChangeSet(IDfId csId)
    throws DfException;
  
  public abstract void restartChangeSet(IDfId csId)
    throws DfException;
  
  public abstract void addFileToChangeSet(IDfId ChangeSetId, IDfId docId)
    throws DfException;
  
  public abstract void addSupportingFileToChangeSet(IDfId ChangeSetId, IDfId docId)
    throws DfException;
  
  public abstract IDfId importSupportingFile(String filePath, String objectName, String fileExtension, int type)
    throws DfException;
}
