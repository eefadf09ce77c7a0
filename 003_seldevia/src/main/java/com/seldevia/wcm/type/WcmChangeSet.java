/*
 * Groups web content documents into a change set: a folder whose members move through one
 * lifecycle together, with a "Supporting Doc" subfolder for files that travel alongside them.
 * Adding or removing a member checks the set's status, the member's lock and workflow state, links
 * or unlinks the member, and keeps the repeating lifecycle_states attribute in line with the
 * members' policies. Promotion validates the local members and batches them for one promote run,
 * then moves the set one index forward in lifecycle_states only when no error was collected.
 * Demotion moves back members that share the set's state before stepping the set back. Workflow
 * association lives in a relation plus an a_special_app flag on the set and on every member, and
 * switching it also toggles auto_ind between 1 and 2.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extends WcmFolder, so the change set is itself the folder its members are linked to, and its own
 * attributes are read and written through the inherited typed getters and setters; most methods
 * find members with a query on Folder(ID(...)) of this object's id.
 */
public class WcmChangeSet extends WcmFolder implements IWcmChangeSet 
{
  /**
   * Attribute names on the change set object; priority is stored as a string even though
   * getPriorityLevel parses it as an integer.
   */
  private static final String PROPERTIES_PRIORITY               = "priority";
  private static final String PROPERTIES_AUTO_IND               = "auto_ind";
  private static final String PROPERTIES_EFFECTIVE_DATE         = "a_effective_date";
  private static final String PROPERTIES_EXPIRATION_DATE        = "a_expiration_date";
  private static final String PROPERTIES_PROMOTE_LINKS          = "promote_links";

  /**
   * Object name of the supporting subfolder; getSupportingDocFolderObject finds the subfolder by
   * this name inside the change set.
   */
  private static final String SUPPORTING_DOC                    = "Supporting Doc";
  // 
  // to allow back-off from the demote capability in "power demote" scenario, 
  // this setting must be explicitly set to "false"
  //
  private static final String DEMOTE_CS_FILES                   = "wcmchangeset-demote.demotecsfiles";

  /**
   * Reads the workflow id from the relation and checks that it is still live; as a side effect a
   * dead link is removed and the workflow flag cleared, which saves this object and updates every
   * member, so even read-only callers may write.
   */
  public IDfId getProcessWorkflowId() throws DfException
  {
    IDfId processId = WcmRelationUtil.getProcessWorkflowId(this);
    // Folds a null-id into Java null so that callers only need to test for != null.
    if (processId != null && processId.isNull())
    {
      processId = null;
    }

    if (processId != null)
    {
      IDfSession session = getSession();

      IDfPersistentObject workflowObj = session.getObject(processId);
      // A workflow object that cannot be fetched, or whose r_runtime_state is 2 or 4, is treated
      // as gone, and the relation is dropped so later calls return null without asking the server
      // again.
      if (workflowObj == null ||
          workflowObj.getInt("r_runtime_state") == 2 ||
          workflowObj.getInt("r_runtime_state") == 4)
      {
        WcmRelationUtil.removeProcessWorkflowId(this);
        processId = null;

        // CS is not associated with workflow any more.
        setWorkflowFlag(false);
      }
    }

    return processId;
  }
  
  /**
   * Replaces the workflow link: the old relation is always removed first, so passing null or a
   * null id simply detaches the set.
   */
  public void setProcessWorkflowId(IDfId workflowId) throws DfException
  {
    WcmRelationUtil.removeProcessWorkflowId(this);
    
    if (workflowId != null && !workflowId.isNull())
    {
        WcmRelationUtil.setProcessWorkflowId(this, workflowId);
        // auto_ind goes from 2 to 1 on attach and from 1 to 2 on detach, and any other value is
        // left alone; it is set before setWorkflowFlag because that call saves the object, which
        // persists the new indicator.
        if (getAutoIndicator() == 2)
        { // change auto_ind from 2 to 1
          setAutoIndicator(1);
        }
        // CS is associated with workflow now.
        setWorkflowFlag(true);
        
        if (getAutoIndicator() == 2)
        {
            fetch("");
            setInt(PROPERTIES_AUTO_IND, 1);
        }
    }
    else 
    { // no workflow is associated with the CS any more.
      if (getAutoIndicator() == 1)
      { 
        // change auto_ind from 1 to 2
        setAutoIndicator(2);
      }
      // CS is not associated with workflow any more.
      setWorkflowFlag(false);        
    }
  }

  /**
   * Detaches only when the given id matches the live workflow id, compared as strings;
   * getProcessWorkflowId runs before the argument checks, so its cleanup side effects happen even
   * when the argument is null.
   */
  public void removeProcessWorkflowId(IDfId workflowId) throws DfException
  {
    IDfId origworkflowId = getProcessWorkflowId();
  
    if(workflowId == null || workflowId.isNull())
      return;

    if (origworkflowId == null || origworkflowId.isNull())
      return;

    // With auto_ind 1 or 2 the set belongs to the workflow and is destroyed with it, but nothing
    // is changed if any member or supporting file is checked out; with any other indicator the set
    // survives and is only detached.
    if (origworkflowId.toString().equals(workflowId.toString()))
    {
      // a change set with auto indicator 1 or 2 is destroyed together
      // with its workflow, unless some content is checked out
      if(getAutoIndicator() == 1 ||
              getAutoIndicator() == 2)					
      {
          if(isAnyContentCheckedOut() == false)
          {
            // Detaching must come first because destroy calls validateDestroy, which throws while
            // getProcessWorkflowId is still non-null.
            setProcessWorkflowId(null);
            destroy(); 
            return;
          }
          else
          {
              throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_STOP_WF_CS_CHECKED_OUT);
          } 
      }
      else
      {  
          setProcessWorkflowId(null);  
      }
    }
    
  }

  /**
   * Converts the stored a_effective_date to a java.util.Date; the setter below wraps the given
   * Date in a DfTime before storing it.
   */
  public Date getEffectiveDate() throws DfException
  {
    IDfTime dfTime = getTime(PROPERTIES_EFFECTIVE_DATE);
    Date effectiveDate = dfTime.getDate();
    return effectiveDate;
  }

  public void setEffectiveDate(Date effectiveDate) throws DfException
  {
    IDfTime dfTime = new DfTime(effectiveDate);
    setTime(PROPERTIES_EFFECTIVE_DATE, dfTime);
  }

  /**
   * Same conversion for a_expiration_date; promoteWithin copies both dates onto members when the
   * set reaches approval.
   */
  public Date getExpirationDate() throws DfException
  {
    IDfTime dfTime = getTime(PROPERTIES_EXPIRATION_DATE);
    Date expirationDate = dfTime.getDate();
    return expirationDate;
  }

  public void setExpirationDate(Date expirationDate) throws DfException
  {
    IDfTime dfTime = new DfTime(expirationDate);
    setTime(PROPERTIES_EXPIRATION_DATE, dfTime);
  }

  public String getPriority() throws DfException
  {
    return getString(PROPERTIES_PRIORITY);
  }
  
  /**
   * Maps the numeric priority string to three bands: 4 or less is low, 5 to 9 is normal, 10 or
   * more is high; for example "7" gives NORMAL_PRIORITY and "-1" gives LOW_PRIORITY, while a null
   * or non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  public PriorityLevel getPriorityLevel() throws DfException
  {
      String strPriority = getPriority();
      if(Integer.parseInt(strPriority) <= 4)
         return PriorityLevel.LOW_PRIORITY;
      else if (Integer.parseInt(strPriority) >= 5 && Integer.parseInt(strPriority) <= 9)
         return PriorityLevel.NORMAL_PRIORITY;
      else 
          return PriorityLevel.HIGH_PRIORITY;
  }

  public void setPriority(String priority) throws DfException
  {
    setString(PROPERTIES_PRIORITY, priority);
  }

  /**
   * auto_ind is switched between 1 and 2 by setProcessWorkflowId and decides in
   * removeProcessWorkflowId whether the set is destroyed along with its workflow.
   */
  public int getAutoIndicator() throws DfException
  {
    return getInt(PROPERTIES_AUTO_IND);
  }

  public void setAutoIndicator(int indicator) throws DfException
  {
    setInt(PROPERTIES_AUTO_IND, indicator);
  }

  /**
   * When true, promoteWithin also adds the documents linked from the members to the batch promote
   * table.
   */
  public boolean getPromoteLinks() throws DfException
  {
      return getBoolean(PROPERTIES_PROMOTE_LINKS);
  }

  public void setPromoteLinks(boolean promoteLinks) throws DfException
  {
      setBoolean(PROPERTIES_PROMOTE_LINKS,promoteLinks);      
  }

  /**
   * Finds the subfolder named SUPPORTING_DOC directly under this change set; addSupportingFile,
   * removeSuppFile and getSupportingFilesInfo dereference the result at once, so they assume the
   * subfolder exists.
   */
  public IDfFolder getSupportingDocFolderObject() throws DfException
  {
    IDfSession session = getSession();
    String myObjectId = this.getObjectId().toString();
    return (IDfFolder) session.getObjectByQualification("dm_folder where object_name = \'" + SUPPORTING_DOC + "\' and Folder(ID('" + myObjectId + "'))");
  }

  /**
   * Adds one document as a member after checks in this order: set not approved, document not in a
   * workflow, not already in a change set, not locked by another user, not a replica; then the
   * lifecycle states are merged, the document is linked, and a set outside any workflow goes back
   * to the WIP state.
   */
  public void addFile(IDfId docuId) throws DfException
  {
    if(Trace.WCMCHANGESET)
      Trace.println("WcmChangeSet.addFile: add " + docuId);

    IDfSession session = this.getSession();
    IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docuId, IWcmContent.class.getName(), session);

    // Both objects are refetched so that the status, lock and flag checks below see the values on
    // the server rather than stale cached ones.
    doc.fetch("");
    fetch("");   // Just to get the latest state
    String currentState = getStatus();

    // --- Validate ChangeSet
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
    // 9051 Unable to add/remove/demote a document from/to an approved changeset.
    if (currentState.equals(wcmConfig.getApprovedSymbol()))
    {
      throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_APPROVED);
    }

    String myObjectId = this.getObjectId().toString();

    String docId = doc.getString("r_object_id");

    // --- Validate document
    if(doc.getProcessWorkflowId() != null)
    {
      // 9049 document in workflow cannot be added to change set.
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_WORKFLOW_NO_ADD);
    }

    if (doc.isPartOfChangeSet())
    {
      // 9048 document in changeset cannot be added to another batch.
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_NO_ADD);
    }
    String currentUser = this.getSession().getLoginUserName();
    // A document checked out by the current user may still be added; it is then linked with
    // saveLock further down so the checkout is kept.
    if (doc.isCheckedOut() && !doc.getLockOwner().equals(currentUser))
    {
      // 9052 checked out by other user can not be added
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHECKOUT_NO_ADD);
    }
    if (doc.isReplica())
    {
      // 9121 replica cannot be added to change set
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_REPLICA_NO_ADD);
    }
    //
    // lifecycle handling
    // 1. if the CS has no files yet, set CS lifecycle_states from the document's policy
    // 2. otherwise compare the CS lifecycle_states with the document's policy states:
    //    - not compatible: throw exception
    //    - CS states are a subset of the document's: reset CS lifecycle_states
    //      to the document's states

    IDfId policyId = doc.getPolicyId();
    // The document's lifecycle policy supplies the ordered state names that are copied into or
    // compared with the set's lifecycle_states.
    IDfPersistentObject policyObject = session.getObject(policyId);

    int docStatescount = policyObject.getValueCount("state_name");
    boolean filesLinked = hasAnyFile();

    // The first member decides the set's states: each state_name of its policy is copied to the
    // same index of lifecycle_states and saved before any linking, so a failure later in the
    // method still leaves the states written.
    if (filesLinked == false)
    { // CS does not contain any files
      for (int indx = 0; indx < docStatescount; indx++)
      {
        String lifecycleState = policyObject.getRepeatingString("state_name", indx);
        this.setRepeatingString("lifecycle_states", indx, lifecycleState);        
        if(Trace.WCMCHANGESET)
          Trace.println("WcmChangeSet.addFile: set lifecycle_states[" + indx + "] to " + lifecycleState);
      }
      this.save();
      // With site protection setting 2 the set takes over the ACL of the document's channel,
      // looked up through the changesets.finddocchannel query; a query error is swallowed, so the
      // file is still added and the ACL is simply left unchanged.
      if (wcmConfig.getSiteProtectionSetting() == 2)
      {
        // get the channel ACL_name
        String channelACLName = null;
        String channelACLDomain = null;
        IDfCollection channelCollection = null;
        try
        {
          IDfQuery query = new DfQuery();
          String qryStr = WcmDQLUtil.getDQL("changesets.finddocchannel", new String[]
                                { doc.getObjectId().toString() });
          query.setDQL(qryStr);
          channelCollection = query.execute(session, IDfQuery.DF_READ_QUERY);
          // Only the first row is used if the query returns several channels.
          if (channelCollection.next())
          {
            channelACLName = channelCollection.getString("acl_name");
            channelACLDomain = channelCollection.getString("acl_domain");
          }
        } catch (DfException dfE) {
          // ignore error silently
        } finally {
          // release the collection ...
          if (channelCollection != null)
            channelCollection.close();
        }

        if (channelACLName != null && channelACLName.length() > 0)
        {
          // we got the channel acl, now get the acl object
          IDfACL theACL = (IDfACL) session.getObjectByQualification("dm_acl where object_name=\'" + channelACLName.replace("'", "''") + "\'");
          if (theACL != null)
          {
            // set the acl on the changeset
            WcmUtil.setACL(this.getWcmAppContext(), this.getObjectId(), theACL);
          }
        }
      }

    }// end of no files linked to changeset.
    else 
    {
        // now compare the document lifecycle with existing lifecycle
        //
        int myStatesCount = getLifecycleStatesCount();
        // For later members the set's current states (parent) are compared with the document's
        // policy states (child) by WcmLifecycleUtil.isLifecycleCompatible.
        List childPolicyNameList = new ArrayList();
        List parentPolicyNameList = new ArrayList();
        //
        // fill up the documents lifecycle
        //
        for (int k = 0; k < docStatescount; k++) 
        {
          childPolicyNameList.add(policyObject.getRepeatingString("state_name", k));
        }
        //
        // fill up the parent lifecycle
        //
        for (int indx = 0; indx < myStatesCount; indx++)
        {
          parentPolicyNameList.add(this.getRepeatingString("lifecycle_states", indx));
        }
        WcmLifecycleUtil.Compatibility compareResult = WcmLifecycleUtil.isLifecycleCompatible(
          (String[]) parentPolicyNameList.toArray(new String[0]),
          (String[]) childPolicyNameList.toArray(new String[0]));
        // An incompatible policy rejects the document before it is flagged or linked, so the set
        // and the document stay unchanged.
        if (compareResult == WcmLifecycleUtil.Compatibility.PARENT_IS_NOT_COMPATIBLE) 
        {
          // we need to throw exception
          WcmException e = new WcmException(this.getResourceBundle(), IWcmException.WCM_E_LIFECYCLE_NO_ADD);
          throw e;
        }
        else if (compareResult == WcmLifecycleUtil.Compatibility.PARENT_IS_SUBSET_OF_CHILD) 
        {
          // reset the parent life cycle
          this.setString("lifecycle_states", "");
          // When the set's states are a subset of the document's, the set takes the document's
          // longer list; for example a set with states A,B and a document with A,B,C ends up with
          // A,B,C.
          for (int indx = 0; indx < docStatescount; indx++)
          {
            String lifecycleState = policyObject.getRepeatingString("state_name", indx);
            this.setRepeatingString("lifecycle_states", indx, lifecycleState);
            if(Trace.WCMCHANGESET)
              Trace.println("WcmChangeSet.addFile: reset lifecycle_states[" + indx + "] to " + lifecycleState);
          }
        }
    }// end of files linked to change set
    // --- Add the file
    doc.setPartOfChangeSetFlag(true);
    // Evaluated after the part-of-change-set flag is set; a member added to a set that is in a
    // workflow is flagged as in a workflow too.
    boolean isChangeSetInWorkflow = (this.getProcessWorkflowId() != null);
    if (isChangeSetInWorkflow)
    {
      doc.setWorkflowFlag(true);
    }

    // Three linking paths: a checked-out document is linked and saved with saveLock to keep the
    // lock; one before the staging state is linked and saved directly; otherwise the server-side
    // handler links it, and the local copy is refetched to pick up the server's changes.
    if (doc.isCheckedOut())
    {
      doc.link(myObjectId);
      doc.saveLock();
    }
    else
    {
      if (doc.isStateBefore(wcmConfig.getStagingSymbol()))
      {
        doc.link(myObjectId);
        doc.save();
      }
      else
      {
          String specialApp = doc.getSpecialApp();
          WcmServerSideUtilActionHandler.addFileToCS(this.getWcmAppContext(),new DfId(docId), specialApp, new DfId(myObjectId)); 
          doc.fetch("");
      }
    }// end of checked out
    // Adding a file outside a workflow resets the set to WIP, so a set that had been promoted part
    // way has to be promoted again from the start.
    if (!isChangeSetInWorkflow)
    {
      setStatus(wcmConfig.getWipSymbol());
      save();
    }
  }

  /**
   * Mirror of addFile with fewer checks: only the approved state and another user's lock block
   * removal, and unlike addFile the set is not refetched before its status is read.
   */
  public void removeFile(IDfId docuId) throws DfException
  {
    IDfSession session = this.getSession();
    IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docuId, IWcmContent.class.getName(), session);

    String currentState = getStatus();

    // --- Validate ChangeSet
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
    // 9051 Unable to remove/add/demote a document from/to an approved changeset.
    if (currentState.equals(wcmConfig.getApprovedSymbol()))
    {
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_APPROVED);
    }

    // --- Validate document
    String currentUser = this.getSession().getLoginUserName();
    if (doc.isCheckedOut() && !doc.getLockOwner().equals(currentUser))
    {
      // 9053 checked out by other user can not be removed
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHECKOUT_NO_REMOVE);
    }

    String myObjectId = this.getObjectId().toString();

    // --- Remove the file
    if(this.getProcessWorkflowId() != null)   
        doc.setWorkflowFlag(false);

    // The same three paths as addFile (saveLock, direct save before staging, server handler
    // otherwise), with the part-of-change-set flag cleared in each case.
    if (doc.isCheckedOut())
    {
      doc.setPartOfChangeSetFlag(false);
      doc.unlink(myObjectId);
      doc.saveLock();
    }
    else
    {
      doc.setPartOfChangeSetFlag(false);
      if (doc.isStateBefore(wcmConfig.getStagingSymbol()))
      {
    	  doc.unlink(myObjectId);
    	  doc.save(); 
      }
      else
      {
          String specialApp = doc.getSpecialApp();
          String docId = doc.getString("r_object_id");

          WcmServerSideUtilActionHandler.removeFileFromCS(this.getWcmAppContext(),new DfId(docId), specialApp, new DfId(myObjectId)); 
          doc.fetch("");
      }
    }// end of checked out

    // Recomputes lifecycle_states from the remaining members, so removing the only member whose
    // policy had the most states can shorten the set's list.
    this.resetTheStates();
  }
  
  /**
   * Links a document into the Supporting Doc subfolder; unlike addFile there are no workflow,
   * replica or lifecycle checks, and the set's status is not changed.
   */
  public void addSupportingFile(IDfId docuId) throws DfException
  {
    IDfSession session = this.getSession();

    IWcmAppContext appContext = this.getWcmAppContext();

    // Loaded as a plain document, because supporting files need not be web content; the
    // content-specific check further down applies only to CONTENT objects.
    IDfDocument doc = (IDfDocument) session.getObject(docuId);

    String currentState = getStatus();
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    // 9051 Unable to add/remove/demote a document from/to an approved changeset.
    if (currentState.equals(wcmConfig.getApprovedSymbol()))
    {
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_APPROVED);
    }

    String currentUser = session.getLoginUserName();
    if (doc.isCheckedOut() && !doc.getLockOwner().equals(currentUser))
    {
      // 9052 checked out by other user can not be added
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHECKOUT_NO_ADD);
    }

    IDfFolder supportingDoc = getSupportingDocFolderObject();

    String folderId = supportingDoc.getObjectId().toString();

    // A checked-out document is linked and saved with saveLock; otherwise content before staging
    // is linked directly, content at or past staging goes through the server-side linkObject, and
    // documents of any other kind are linked directly.
    if (doc.isCheckedOut())
    {
      doc.link(folderId);
      doc.saveLock();
    }
    else
    {
      WcmObjectKind objKind = WcmUtil.getObjectKind(appContext, docuId);

      if (objKind == WcmObjectKind.CONTENT)
      {
        IWcmContent content = (IWcmContent) appContext.getObject(docuId, IWcmContent.class.getName(), session);
        if (content.isStateBefore(wcmConfig.getStagingSymbol()))
        {
          doc.link(folderId);
          doc.save(); 
        }
        else
        {
            WcmServerSideUtilActionHandler.linkObject(this.getWcmAppContext(),docuId.getId(), new DfId(folderId));
            doc.fetch("");
        }
      }
      else
      {
        doc.link(folderId);
        doc.save();
      }
      // Documents owned by the application's docbase user are also removed from that user's temp
      // folder; if unlink throws, the document is taken to be absent from the temp folder and is
      // not saved again.
      if (doc.getOwnerName().equals(appContext.getDocbaseUserName()))
      {
        boolean saveObj = true;
        IDfFolder tempFolder = appContext.getUserTempFolder(session);
        // link first, then unlink from the user temp folder
        try
        {
          doc.unlink(tempFolder.getObjectId().getId());
        }
        catch (DfException e)
        {
          // this file is not linked to the user temp folder.
          saveObj = false;
        }
        if (saveObj)
          doc.save();
      }
    }// end of checked out.
  }

  /**
   * Public removal applies the approved-state check; destroy calls removeSuppFile without it so
   * that an approved set can still be torn down.
   */
  public void removeSupportingFile(IDfId docuId) throws DfException
  {
      this.removeSuppFile(docuId, true);
  }
  
  /**
   * Returns true at the first checked-out document found, looking first at every supporting
   * folder's documents and then at every version of the members, and closes any open collections
   * before returning.
   */
  public boolean isAnyContentCheckedOut() throws DfException
  {
    IDfCollection webDocs = null;
    IDfCollection supportingFolder = null;

    IDfSession session = this.getSession();
    String myObjectId = this.getObjectId().toString();
    IDfQuery qry = new DfQuery();
    // Finds supporting folders by their type rather than by name, so every wcm_supporting_doc
    // folder inside the set is checked.
    qry.setDQL("select r_object_id from wcm_supporting_doc where Folder(ID(\'" + myObjectId + "\'))");
    supportingFolder = qry.execute(session, IDfQuery.DF_READ_QUERY);
    while (supportingFolder.next())
    {
      IDfId folderIdObj = supportingFolder.getId("r_object_id");

      IDfQuery qry2 = new DfQuery();
      qry2.setDQL("select r_object_id from dm_document where Folder(ID(\'" + folderIdObj.getId() + "\'))");
      IDfCollection supportingFiles = qry2.execute(session, IDfQuery.DF_READ_QUERY);
      while (supportingFiles.next())
      {
        IDfId docIdObj = supportingFiles.getId("r_object_id");

        IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docIdObj, IWcmContent.class.getName(), session);
        if (doc.isCheckedOut())
        {
          supportingFiles.close();
          supportingFolder.close();
          return true;
        }
      }
      supportingFiles.close();
    }
    supportingFolder.close();

    // (ALL) includes non-current versions, so a checkout held on any version of a member counts.
    qry.setDQL("select r_object_id from dm_document (ALL) where Folder(ID(\'" + myObjectId + "\'))");
    webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
    while (webDocs.next())
    {
      IDfId docIdObj = webDocs.getId("r_object_id");

      IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docIdObj, IWcmContent.class.getName(), session);
      if (doc.isCheckedOut())
      {
        webDocs.close();
        return true;
      }
    }
    webDocs.close();

    return false;
  }

  /**
   * Tears down the set in this order: validation, supporting files and their folders, members,
   * then the folder object itself through super.destroy().
   */
  @Override
  public void destroy() throws DfException
  {
    // Throws before anything is changed if any content is checked out or a live workflow is
    // attached.
    validateDestroy();
    IDfSession session = this.getSession();
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    String myObjectId = this.getObjectId().toString();

    IDfCollection supportingFolder = null;
    IDfCollection webDocs = null;

    IDfQuery qry = new DfQuery();
    qry.setDQL("select r_object_id from wcm_supporting_doc where Folder(ID(\'" + myObjectId + "\'))");
    supportingFolder = qry.execute(session, IDfQuery.DF_QUERY);
    while (supportingFolder.next())
    {
      IDfId folderIdObj = supportingFolder.getId("r_object_id");

      IDfFolder folder = (IDfFolder) session.getObject(folderIdObj);

      IDfCollection supportingFiles;

      IDfQuery qry2 = new DfQuery();
      qry2.setDQL("select r_object_id from dm_document where Folder(ID(\'" + folderIdObj.getId() + "\'))");
      supportingFiles = qry2.execute(session, IDfQuery.DF_READ_QUERY);
      while (supportingFiles.next())
      {
        IDfId docuId = supportingFiles.getId("r_object_id");
        // Passing false skips the approved-state check; supporting files only in this folder are
        // destroyed, and those also filed elsewhere are only unlinked.
        removeSuppFile(docuId, false);
      }
      supportingFiles.close();

      // The emptied supporting folder is unlinked from the set and destroyed before the members
      // are processed.
      folder.unlink(myObjectId);
      folder.destroy();
    }
    supportingFolder.close();

    qry.setDQL("select r_object_id from dm_document (ALL) where Folder(ID(\'" + myObjectId + "\'))");
    webDocs = qry.execute(session, IDfQuery.DF_QUERY);
    while (webDocs.next())
    {
      IDfId docIdObj = webDocs.getId("r_object_id");

      IWcmContent webDoc = (IWcmContent) getWcmAppContext().getObject(docIdObj, IWcmContent.class.getName(), session);
      webDoc.fetch("");
      int count = webDoc.getFolderIdCount();
      // A member also filed in another folder survives: its flag is cleared and it is unlinked
      // directly before staging or through the server handler otherwise; a version found only in
      // this folder is deleted with deleteThisVersion.
      if (count > 1)
      {
        webDoc.setPartOfChangeSetFlag(false);
        if (webDoc.isStateBefore(wcmConfig.getStagingSymbol()))
        {
          webDoc.unlink(myObjectId);
          webDoc.save();
        }
        else
        {
            String specialApp = webDoc.getSpecialApp();
            WcmServerSideUtilActionHandler.removeFileFromCS(this.getWcmAppContext(),docIdObj, specialApp,new DfId(myObjectId));
            webDoc.fetch("");
        }
      }
      else
      {
          webDoc.deleteThisVersion();
      }
    }
    webDocs.close();

    // The folder object is destroyed only after all supporting files and members have been moved
    // out or deleted.
    super.destroy();
  }
  
/**
 * check whether cs contains any document
 */
  public boolean hasAnyFile() throws DfException 
  {
    boolean filespresent = false;
    IDfSession session = this.getSession();
    IDfQuery qry = new DfQuery();
    String myObjectId = this.getObjectId().toString();
    // Reads at most one row, since only the existence of a current-version member matters; addFile
    // and promoteWithin depend on this to tell an empty set from a filled one.
    qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
    IDfCollection webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
    if (webDocs.next()) 
    {
      filespresent = true;
    }
    webDocs.close();
    if(Trace.WCMCHANGESET)
      Trace.println("WcmChangeSet.hasAnyFile: " + new Boolean(filespresent).toString() + 
    		  " query: " + "select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
    return filespresent;
  }
  /**
   * Same existence test restricted to one object id, so it is true only when that exact version is
   * filed in this set.
   */
  public boolean isContainedFile(IDfId docuId) throws DfException
  {
    boolean filepresent = false;
    IDfSession session = this.getSession();
    IDfQuery qry = new DfQuery();
    String myObjectId = this.getObjectId().toString();
    qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\'))" + "and r_object_id = '" + docuId + "'");
    IDfCollection webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
    if (webDocs.next())
    {
      filepresent = true;
    }
    webDocs.close();
    return filepresent;
  }

  /**
   * Starts a demotion with a fresh invocation context; demoteWithin is the form used when a caller
   * already holds a context.
   */
  public void demote() throws DfException
  {
    WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
    demoteWithin(invokeCtx);
  }

  /**
   * Moves the set one state back, first demoting the local members that share the set's current
   * state, unless member demotion is switched off by the setting.
   */
  public void demoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException
  {
    IDfSession session = this.getSession();
    String currentState = getStatus();

    // --- Validate ChangeSet
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
    // silent behavior if change set is in wip state
    if (currentState.equals(wcmConfig.getWipSymbol()))
    {
      // A set in WIP is left as it is without an error.
      return;
    }

    String myObjectId = getObjectId().toString();
    int currentStateIndx = findString("lifecycle_states", currentState);
    // Index 0 or 1, or any negative result from findString, ends without change; for example at
    // index 3 the set moves to the state at index 2.
    if (currentStateIndx <= 1)
    {
    	// Can't demote a CS already in the first state - just return
    	return;
    }

    // to allow back-off from the demote capability in "power demote" scenario, 
    // it can be explicitly disabled via this setting
    //
    String value = WcmApplicationConfig.getSetting(DEMOTE_CS_FILES);
    // Member demotion runs when the setting is missing, empty or "true" in any letter case; any
    // other value skips the members and only the set's status is stepped back.
    if (value == null || value.equals("") || value.toUpperCase().equals("TRUE"))
    {
      IDfQuery qry = new DfQuery();
      qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
      IDfCollection webDocs = qry.execute(session, IDfQuery.DF_QUERY);

      // A child context flagged as within a change set is passed to each member so that its
      // demotion is treated as part of the set's operation.
      WcmLifecycleUtil.InvocationContext csInvokeCtx = new WcmLifecycleUtil.InvocationContext(invokeCtx);
      csInvokeCtx.withinChangeSet(true);

      while (webDocs.next())
      {
          IDfId docId = webDocs.getId("r_object_id");

          if(WcmUtil.isObjectLocalEx(this.getWcmAppContext(), docId.getId()))
          {
              IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
              doc.fetch("");
              String docStateName = doc.getPublishState();
              // Members whose publish state differs from the set's state are skipped, so members
              // already behind the set are not pushed further back.
              if (!docStateName.equals(currentState))
              {
                // only demote objects that are in same lifecycle state as CS 
              continue;
              }    
              try
              {
                  doc.demoteWithin(csInvokeCtx);
              }
              catch (DfException e)
              {
                  // The first member failure closes the collection and rethrows, so the members
                  // demoted before it stay demoted while the set keeps its status.
                  webDocs.close();
                  throw e;
              }
          doc.fetch("");        
          }
          else
          {
              // Objects from another docbase are skipped and only traced.
              if(Trace.WCMCHANGESET)
                Trace.println("WcmChangeSet.demoteWithin: do not demote " + docId.getId() + ". It is not a local object");            
          }
      }
      webDocs.close();
    }

    // Index minus one in lifecycle_states, saved directly; reached also when member demotion is
    // disabled.
    setStatus(getLifecycleState(currentStateIndx - 1));
    save();
  }

  /**
   * Starts a promotion with a fresh invocation context.
   */
  public void promote() throws DfException
  {
    WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
    promoteWithin(invokeCtx);
  }

  /**
   * Promotes the set one state forward in two phases: local members are validated and collected
   * into a promote table, then WcmLifecycleUtil.performBatchPromote runs it; the set advances only
   * if neither phase produced an error.
   */
  public void promoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException
  {
    if(Trace.WCMCHANGESET)
      Trace.println("WcmChangeSet.promoteWithin: start.");  

    // allErrorList gathers member validation and batch errors and blocks the set's promotion;
    // allLinkedDocErrorList gathers errors for linked documents and is only traced.
    WcmExceptionInfo.List allErrorList            = new WcmExceptionInfo.List();
    WcmExceptionInfo.List allLinkedDocErrorList   = new WcmExceptionInfo.List();

    IDfSession session = this.getSession();
    String currentState = this.getStatus();

    // --- Validate ChangeSet
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    // CS Gatekeeper Check 1 - There must be at least one object linked to CS
    if (hasAnyFile() == false)
    {
      if(Trace.WCMCHANGESET)
        Trace.println("WcmChangeSet.promoteWithin: change set has no file.");
      // 9117 Unable to promote because change set is empty	
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_PROMOTE_EMPTY_CS, this.getObjectName(), null, null);
    }

    // CS Gatekeeper Check 2 - an already approved CS cannot be promoted
    // 9109 A changeset in approved state cannot be promoted.
    if (currentState.equals(wcmConfig.getApprovedSymbol()))
    {
      if(Trace.WCMCHANGESET)
        Trace.println("WcmChangeSet.promoteWithin: change set is in approved state.");
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_PROMOTE_APPROVED_CS, this.getObjectName(), null, null);
    }

    // The set's state index and dates are read once before the loop; the index is used for the
    // final +1 step.
    int currentStateIndx        = this.findString("lifecycle_states", currentState);
    Date effectiveDate          = this.getEffectiveDate();
    Date expirationDate         = this.getExpirationDate();

    String myObjectId           = this.getObjectId().toString();
    
    IDfQuery qry = new DfQuery();
    qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
    IDfCollection webDocs = qry.execute(session, IDfQuery.DF_QUERY);
 
    // This context is shared across all members, so the approval flags it reports reflect the
    // members seen so far.
    ChangeSetAsContainerContext promoteContext   = new ChangeSetAsContainerContext(this);
    List                        promoteTableList = new ArrayList();
    IDfList                     csFileIdsList    = new DfList(); 
    
    WcmLifecycleUtil.InvocationContext csInvokeCtx = new WcmLifecycleUtil.InvocationContext(invokeCtx);
    csInvokeCtx.withinChangeSet(true);
    
    // Collect all promotable objects first; errors are gathered and
    // reported together after the batch promotion.
    if(Trace.WCMCHANGESET)
      Trace.println("WcmChangeSet.promoteWithin: find out all files inside the change set. query:" + 
        "select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
    
    while (webDocs.next())
    {
    	// An exception for one member is recorded and the loop goes on, so every member is
    	// validated and a single failure does not hide the others.
    	try
    	{
    		IDfId objId = webDocs.getId("r_object_id");
    		IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(objId, IWcmContent.class.getName(), session);
      	
    		if(Trace.WCMCHANGESET)
    			Trace.println("WcmChangeSet.promoteWithin: file id - " + objId.getId());
    		//
    		// Do not promote remote (from another distributed docbase) objects
    		if(WcmUtil.isObjectLocalEx(this.getWcmAppContext(), objId.getId()))
    		{ 
    			//validate the object
    			doc.validatePromoteWithin(csInvokeCtx);

          if(Trace.WCMCHANGESET)
            Trace.println("WcmChangeSet.promoteWithin: promote validation passed.");
          // Only members that pass validation are listed, so links are gathered only from those
          // members.
          csFileIdsList.appendId(objId);

          int idCount;
           
          // Number of promote steps this object needs relative to the set's context, stored with
          // the object in its PromoteCandidate.
          idCount = WcmLifecycleUtil.getCountToPromote(this.getWcmAppContext(), promoteContext, objId);

          if(Trace.WCMCHANGESET)
            Trace.println("WcmChangeSet.promoteWithin: the object need to promote " + (new Integer(idCount)).toString() + " times");

          // Add the current object to the promote table
          promoteTableList.add(new WcmLifecycleUtil.PromoteCandidate(objId, idCount, csInvokeCtx, true));

          // check every doc for the promote to AP, and update dates if CS went to AP
          if (promoteContext.getIsChildPromotedToApproved())
          {
            // Once the context reports a member reaching approval, the set's non-null effective
            // and expiration dates are copied onto this member and saved unless it is checked out.
            setAndsaveDocDates (doc, effectiveDate, expirationDate);
          }
    		}// end of local object processing.
    		else 
    		{
    			if(Trace.WCMCHANGESET) 
    				Trace.println("WcmChangeSet.promoteWithin: do not promote " + objId.getId() + ". It is not a local object.");

    		}
      }// end of try block  
    	catch (Exception e)
    	{ // report it to user in the final collection
    		allErrorList.add(new WcmExceptionInfo(null, e));
    	}

    }// close for web Docs

    webDocs.close();
    
    //promote links if required
    if (getPromoteLinks()) {
        // A separate context for linked documents keeps their lookups apart from the members'
        // approval flags.
        ChangeSetAsContainerContext promoteContextForLinkedDocs   = new ChangeSetAsContainerContext(this);
        
        WcmLifecycleUtil.PromoteCandidate[] candidateList = 
            WcmLifecycleUtil.getLinkIdsToPromote(this.getWcmAppContext(), 
                csFileIdsList, promoteContextForLinkedDocs,allLinkedDocErrorList); 
        
        for (int ii = 0; ii < candidateList.length; ii++) 
        {
            promoteTableList.add(candidateList[ii]);
        }
        if(Trace.WCMCHANGESET && allLinkedDocErrorList.size() > 0)
            Trace.println("WcmChangeSet.promote: warning - can't promote linked object(s) due to error: " + allLinkedDocErrorList.asString(this.getWcmAppContext()));
    }

    WcmLifecycleUtil.PromoteCandidate[] promoteTable = (WcmLifecycleUtil.PromoteCandidate[]) promoteTableList.toArray(new WcmLifecycleUtil.PromoteCandidate[0]);
    // The batch runs even when validation errors were collected, so valid members may be promoted
    // while the set's own status stays where it was.
    WcmExceptionInfo.List errorList = WcmLifecycleUtil.performBatchPromote(this.getWcmAppContext(), promoteTable);
    //
    // end of lifecycle promotion
    //
    if (errorList.size() != 0)
      allErrorList.addAll(errorList);

    // processApprovedState runs before the status change so that members lose their
    // part-of-change-set flag while the set is still at its old state.
    if (allErrorList.size() == 0)
    {
      // this is the last place we can do the post promotion processing.
      if (promoteContext.getIsParentPromotedToApproved())
  	    processApprovedState();	   
      // Moves the set to the next index; for example from index 1 to the state at index 2.
      setStatus(getLifecycleState(currentStateIndx + 1));
      save();
    }
    else
    {
      // All errors are joined into one message, and the set's status is left unchanged.
      if(Trace.WCMCHANGESET) 
        Trace.println("WcmChangeSet.promote: failed - " + allErrorList.asString(this.getWcmAppContext()));
      // 9110 some or all of documents cannot be promoted. Error:{0}  	
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_PROMOTE_CS_REASON, this.getObjectName(), allErrorList.asString(this.getWcmAppContext()), null);
    }

  }

  /**
   * Repeats promote() until the status equals the approved symbol; each successful call advances
   * one state, and a failing call throws out of the loop, leaving the set at the last state it
   * reached.
   */
  public void powerPromote() throws DfException
  {
    IDfSession session = this.getSession();
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    String                 currentState = getStatus();

    // --- Validate ChangeSet
    // 9109 A changeset in approved state cannot be promoted.
    if (currentState.equals(wcmConfig.getApprovedSymbol()))
    {
        throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_PROMOTE_APPROVED_CS, this.getObjectName(), null, null);
    }

    String approvedSymbol = wcmConfig.getApprovedSymbol();

    while (!currentState.equals(approvedSymbol))
    {
      if(Trace.WCMCHANGESET)
        Trace.println("WcmChangeSet.powerPromote: before promote() currentState = " + currentState);
      promote();

      currentState = getStatus();
      if(Trace.WCMCHANGESET)
        Trace.println("WcmChangeSet.powerPromote: after promote() currentState = " + currentState);
    }
  }

  /**
   * Reopens an approved set: earlier members are re-attached through their current versions and
   * the set returns to WIP.
   */
  public void restart() throws DfException
  {
    this.fetch("");

    // Runs after the refetch so the approval and lock checks use the current server state.
    validateReStart();

    IDfSession session = this.getSession();
    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    StringBuffer postProcessObjIDs = null;
    StringBuffer postProcessObjSpecialAppValues = null;
    StringBuffer linkFlags = null;

    IDfQuery qry = new DfQuery();
    String myObjectId = this.getObjectId().toString();
    // Finds member versions of any kind that carry this set's object id as a version label.
    qry.setDQL("select r_object_id from dm_document (ALL) where Folder(ID(\'" + myObjectId + "\')) " +
                "and (ANY r_version_label =\'" + myObjectId + "\')");
    IDfCollection webDocs = qry.execute(session, IDfQuery.DF_QUERY);
    while (webDocs.next())
    {
      String object_id = webDocs.getString("r_object_id");
      IDfId curDocId = WcmUtil.getCurrentObjectId(this.getWcmAppContext(), new DfId(object_id));
      // True when the labelled version is already the current one, so it is already filed in the
      // set and needs no new link.
      boolean alreadyLinkedToChangeSet = curDocId.toString().equals(object_id);

      IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(curDocId, IWcmContent.class.getName(), session);
      doc.setPartOfChangeSetFlag(true);
      String specialApp = doc.getSpecialApp();

      // Checked-out and pre-staging documents are handled locally; the rest are queued for a
      // single server-side restartCS call.
      if (doc.isCheckedOut())
      {
        if (!alreadyLinkedToChangeSet)
          doc.link(myObjectId);
        doc.saveLock();
      }
      else
      {
        if (doc.isStateBefore(wcmConfig.getStagingSymbol()))
        {
          if (!alreadyLinkedToChangeSet)
            doc.link(myObjectId);
          doc.save();
        }
        else
        {
          // Three colon-separated lists kept aligned by position: ids, special-app values and link
          // flags; for example two documents give "id1:id2", "s1:s2" and "donotlink:link".
          if (postProcessObjIDs == null)
          {
              postProcessObjIDs = new StringBuffer().append(doc.getString("r_object_id"));
              postProcessObjSpecialAppValues = new StringBuffer().append(specialApp);
              linkFlags = new StringBuffer().append((alreadyLinkedToChangeSet) ? "donotlink"  : "link");
          }
          else
          {
            postProcessObjIDs.append(":" + doc.getString("r_object_id"));
            postProcessObjSpecialAppValues.append(":" + specialApp);
            linkFlags.append(":" + ((alreadyLinkedToChangeSet) ? "donotlink"  : "link"));
          }
        }
      }
    }
    webDocs.close();
    if(postProcessObjIDs != null)
    {
        WcmServerSideUtilActionHandler.restartCS(this.getWcmAppContext(), new DfId(myObjectId), postProcessObjIDs.toString(), 
                                                postProcessObjSpecialAppValues.toString(), linkFlags.toString());
        // After the server call, each queued document is refetched so that cached objects reflect
        // the server's changes.
        StringTokenizer strTokens = new StringTokenizer(postProcessObjIDs.toString(), ":");
        int count = strTokens.countTokens();
        for (int i = 0; i < count; i++)
        {
            IDfId docId = new DfId(strTokens.nextToken());
            IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
            doc.fetch("");
        }
    }

    // WIP is set even if no document needed server-side processing.
    setStatus(wcmConfig.getWipSymbol());
    save();
  }

  /**
   * Decides whether the set's status comes before the given state: active and expired are handled
   * specially, and other states are ordered by their position in lifecycle_states.
   */
  public boolean isStateBefore(String state) throws DfException
  {
    String currentState = getStatus();
    IDfSession session = this.getSession();
    String nextState = "";

    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    // An empty status or a status equal to the target is never before it.
    if (currentState.length() == 0)
    {
      return false;
    }
    if (currentState.equals(state))
    {
      return false;
    }
    // Every state except expired is before active; everything is before expired; and active or
    // expired is before no other state.
    if (state.equals(wcmConfig.getActiveSymbol()))
    {
      if (currentState.equals(wcmConfig.getExpiredSymbol()))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    if (state.equals(wcmConfig.getExpiredSymbol()))
      return true;

    if (currentState.equals(wcmConfig.getActiveSymbol())
        || currentState.equals(wcmConfig.getExpiredSymbol()))
      return false;

    // Scans the states in order and stops at whichever of target and current appears first; with
    // states A,B,C, current A and target B the answer is true, while current C and target B gives
    // false at B; if neither appears the result is true.
    String[] allStates = getAllLifecycleStates();
    if (allStates == null)
    {
      return true;
    }
    else
    {
      for (int i = 0; i <= allStates.length - 1; i++)
      {
        nextState = allStates[i];
        if (nextState.equals(state))
          return false;
        else if (nextState.equals(currentState))
          return true;
      }
    }
    return true;
  }

  /**
   * Raw access by index; callers compute the index with findString on lifecycle_states.
   */
  public String getLifecycleState(int index) throws DfException
  {
    return getRepeatingString("lifecycle_states", index);
  }

  public String[] getAllLifecycleStates() throws DfException
  {
    // Joins the repeating values with commas and splits them again, which drops empty values; a
    // state name that contains a comma is split into two entries.
    return convertToStringArray(getAllRepeatingStrings("lifecycle_states", ","), ",");
  }

  /**
   * Counts the non-empty values wherever they sit, so values A, "" and B give 2 even though the
   * attribute holds three entries.
   */
  public int getLifecycleStatesCount() throws DfException
  {
    int count = this.getValueCount("lifecycle_states");
    // count only the non-empty values
    int actualCount = 0;
    for (int indx = count - 1; indx >= 0; indx--)
    {
      if (this.getRepeatingString("lifecycle_states", indx).length() > 0)
        actualCount++;
    }
    return actualCount;
  }

  public boolean isApproved() throws DfException
  {
      IDfSession session = this.getSession();
      IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
      return (getStatus().equals(wcmConfig.getApprovedSymbol()));
  }

  /**
   * Writes "1" or "0" to the set's a_special_app and saves at once, which also persists any
   * pending changes on this object, then applies the same flag to every current member.
   */
  public void setWorkflowFlag(boolean associatedWithWorkflow) throws DfException
  {
      String newStateStr;
      if(associatedWithWorkflow)
          newStateStr = "1";
      else
          newStateStr = "0";
      setString("a_special_app", newStateStr);
      save();

      // when change set is approved, its documents are saved directly
      boolean callFromTerminateWorkflowServerMethod=false;
      // For an approved set members are saved directly rather than through the server-side
      // handler.
      if(isApproved())
      {
          callFromTerminateWorkflowServerMethod = true;
      }

      StringBuffer postProcessObjIDs = null;
      StringBuffer postProcessObjSpecialAppValues = null;
      IDfSession session = this.getSession();
      IDfQuery qry = new DfQuery();
      String myObjectId = this.getObjectId().toString();
      qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
      IDfCollection webDocs = qry.execute(session, IDfQuery.DF_QUERY);
      while(webDocs.next())
      {
          IDfId docId = webDocs.getId("r_object_id");
          IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
          doc.setWorkflowFlag(associatedWithWorkflow);

        // need to handle the checked out for the current user.
        String currentUser = this.getSession().getLoginUserName();
        // A member locked by the current user keeps its lock with saveLock; one locked by someone
        // else is refetched, which drops the local flag change; the rest are saved directly or
        // queued.
        if(doc.isCheckedOut() && doc.getLockOwner().equals(currentUser))
            doc.saveLock();
        else if(doc.isCheckedOut()) // checked out but does not have lock
            doc.fetch("");
        else if(callFromTerminateWorkflowServerMethod)
            doc.save();
        else
        {
            // Queued members are passed to setSpecialApp as aligned colon-separated id and value
            // lists and then refetched.
            if(postProcessObjIDs == null)
            {
                postProcessObjIDs = new StringBuffer().append(doc.getString("r_object_id"));
                postProcessObjSpecialAppValues = new StringBuffer().append(doc.getSpecialApp());
            }
            else
            {
                postProcessObjIDs.append(":" + doc.getString("r_object_id"));
                postProcessObjSpecialAppValues.append(":" + doc.getSpecialApp());
            }
        }
      }
      webDocs.close();
      if(postProcessObjIDs != null)
      {
          WcmServerSideUtilActionHandler.setSpecialApp(this.getWcmAppContext(), postProcessObjIDs.toString(), postProcessObjSpecialAppValues.toString());
          StringTokenizer strTokens = new StringTokenizer(postProcessObjIDs.toString(), ":");
          int count = strTokens.countTokens();
          for (int i = 0; i < count; i++)
          {
              IDfId docId = new DfId(strTokens.nextToken());
              IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
              doc.fetch("");
          }

      }
  }

  /**
   * Splits a string on the delimiter, skipping empty tokens; null input or no tokens gives the
   * shared empty array, and for example "A,,B" with "," gives ["A","B"].
   */
  private String[] convertToStringArray(String list, String delimiter)
  {
    if(list == null || delimiter == null)
      return EMPTY_STRING_ARRAY;
      
    StringTokenizer tokenizer = new StringTokenizer(list, delimiter, false);
    int tokenCount = tokenizer.countTokens();
    if(tokenCount <= 0)
      return EMPTY_STRING_ARRAY;

    int inx=0;
    String[] retArray = new String[tokenCount];

    while(tokenizer.hasMoreTokens())
    {
      retArray[inx] = tokenizer.nextToken();
      inx++;
    }
    return retArray;
  }

  /**
   * Removes one supporting file; checkAppState true applies the approved-state check for public
   * calls, and false is used by destroy.
   */
  private void removeSuppFile(IDfId docuId, boolean checkAppState) throws DfException
  {
    IDfSession session = this.getSession();
    IDfDocument doc = (IDfDocument) session.getObject(docuId);

    IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);

    String currentState = this.getStatus();
    // Do not remove supporting document from approved changeset.
    if (checkAppState && currentState.equals(wcmConfig.getApprovedSymbol()))
    {
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_APPROVED);
    }
    
    // The lock-owner check applies in both modes, so destroy also stops on a supporting file
    // locked by another user.
    String currentUser = this.getSession().getLoginUserName();
    if (doc.isCheckedOut() && !doc.getLockOwner().equals(currentUser))
    {
        // 9053 checked out by other user can not be removed
        throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHECKOUT_NO_REMOVE);
    }
    
    doc.fetch("");
    int count = doc.getFolderIdCount();
    // A document filed in more than one folder is only unlinked from the supporting folder, with
    // saveLock if checked out or through server-side unlinkObject otherwise; a document filed only
    // here is destroyed.
    if (count > 1)
    {
      IDfFolder supportingDoc = this.getSupportingDocFolderObject();
      String folderId = supportingDoc.getObjectId().toString();
      String docId = doc.getString("r_object_id");
      
      // -- remove the file
      if (doc.isCheckedOut())
      {
        doc.unlink(folderId);
        doc.saveLock();
      }
      else
      {
        WcmServerSideUtilActionHandler.unlinkObject(this.getWcmAppContext(),docId, new DfId(folderId));
        doc.fetch("");
      }
    }// end of multiple folders
    else
    {
      // During destroy, a file checked out by the current user has its checkout cancelled before
      // it is destroyed; in a public call a checked-out file goes straight to destroy.
      if (doc.isCheckedOut() && !checkAppState)
      { 
        doc.cancelCheckout();
        doc.save();
      }
      doc.destroy();
    }
  }

  /**
   * Rebuilds lifecycle_states from the current members: the states of the first member with the
   * largest number of policy states win; for example policies with 3, 5 and 5 states give the
   * second member's 5 states, and no members leave the list blank.
   */
  private void resetTheStates() throws DfException
  {
    IDfSession session = this.getSession();
    String myObjectId = this.getObjectId().toString();
    IDfList docList = new DfList();
    IDfQuery qry = new DfQuery();
    // All policies are collected before the set is modified, and on a query error the collection
    // is closed and the exception rethrown with the states untouched.
    qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + myObjectId + "\')) ");
    IDfCollection webDocs = null;
    try
    {
        webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
        while (webDocs.next()) 
        {
          IDfId docId = webDocs.getId("r_object_id");

          IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
          IDfId policyId = doc.getPolicyId();
          IDfPersistentObject policyObj = session.getObject(policyId);

          docList.append(policyObj);
        }
        webDocs.close(); 
        webDocs = null;
    }
    catch(DfException e)
    {
      if(webDocs != null)
        webDocs.close();
      throw e;  
    }

    this.clearLifeCycle();
    this.setString("lifecycle_states", "");

    int myStatesCount = 0;
    for(int docindx = 0; docindx < docList.getCount(); docindx++)
    {
        IDfPersistentObject policyObj = (IDfPersistentObject)docList.get(docindx);
        int docStatescount = policyObj.getValueCount("state_name");
        // A policy replaces the stored list only when it has more states than the longest seen so
        // far, so the first of equal-length policies is kept.
        if(myStatesCount < docStatescount)
        {
            this.clearLifeCycle();
            for (int indx = 0; indx < docStatescount; indx++)
            { 
                this.setRepeatingString("lifecycle_states", indx,policyObj.getRepeatingString("state_name", indx));
            }
            this.save();
            myStatesCount = docStatescount;
        }
    }
    this.save();
    docList = null;
    qry = null;
  }  

  /**
   * After approval, every member's special-app value is re-encoded with the part-of-change-set
   * flag cleared and handed on for server-side post-processing.
   */
  private void processApprovedState() throws DfException
  {
      IDfSession session = this.getSession();
      StringBuffer postProcessObjIDs = null;
      StringBuffer postProcessObjSpecialAppValues = null;

      //update the repeat attributes after approve.
      IDfQuery qry = new DfQuery();
      qry.setDQL("select r_object_id from dm_document where Folder(ID(\'" + this.getObjectId().getId() + "\')) ");
      IDfCollection webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
      while (webDocs.next())
      {
        IDfId docId = webDocs.getId("r_object_id");
        IWcmContent promoteDoc = (IWcmContent) getWcmAppContext().getObject(docId,IWcmContent.class.getName(), session);

        String specialApp = promoteDoc.getSpecialApp();
        specialApp = WcmUtil.encodePartOfChangeSetFlag(specialApp, false);

        if(postProcessObjIDs == null)
        {
            postProcessObjIDs = new StringBuffer().append(promoteDoc.getString("r_object_id"));
            postProcessObjSpecialAppValues = new StringBuffer().append(specialApp);
        }
        else
        {
            postProcessObjIDs.append(":" + promoteDoc.getString("r_object_id"));
            postProcessObjSpecialAppValues.append(":" + specialApp);
        }
      }
      webDocs.close();

      if(postProcessObjIDs != null)
        this.updateObjStatus(postProcessObjIDs.toString(), postProcessObjSpecialAppValues.toString());
  }
  
  /**
   * Runs postProcessApprovedCS with the aligned colon-separated id and special-app lists, then
   * refetches each listed document.
   */
  private void updateObjStatus(String postProcessobjIDs, String postProcessObjSpecialAppValues) throws DfException
  {
    IDfSession session = this.getSession();
    String csObjId = this.getObjectId().getId();

    try
    {
      if(Trace.WCMCHANGESET) 
          Trace.println("WcmServerSideUtilActionHandler.postProcessApprovedCS called");
      WcmServerSideUtilActionHandler.postProcessApprovedCS(this.getWcmAppContext(), new DfId(csObjId), postProcessobjIDs, postProcessObjSpecialAppValues);
      // refresh all those documents.
      StringTokenizer strTokens = new StringTokenizer(postProcessobjIDs, ":");
      int count = strTokens.countTokens();
      for (int i = 0; i < count; i++)
      {
          IDfId docId = new DfId(strTokens.nextToken());
          IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(docId, IWcmContent.class.getName(), session);
          doc.fetch("");
      }
    }
    catch(DfException e)
    {
        throw e;
    }
  }

  /**
   * Blanks values from the last counted index down to 0, where the count is the number of
   * non-empty values.
   */
  private void clearLifeCycle() throws DfException
  {
    int count = getLifecycleStatesCount();
    for (int indx = count - 1; indx >= 0; indx--)
      this.setRepeatingString("lifecycle_states",indx,"");
  }

  /**
   * Destroy is refused while any content, supporting file or older version is checked out, or
   * while a live workflow is attached; the workflow check may first drop a dead workflow link.
   */
  private void validateDestroy() throws DfException
  {
    // if change set has files checked out; throw exception
    if(isAnyContentCheckedOut()) 
    {
      // Throws before any supporting file or member has been changed.
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_FILE_LOCKED_CHANGE_SET_CANNOT_DELETE, this.getObjectName(), "", "");
    }

    // if change set is associated with running workflow; throw exception
    if(getProcessWorkflowId() != null)
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_IN_WORKFLOW, this.getObjectName(), "", "");
  }

  /**
   * A restart needs an approved set, and the current version of each labelled member must be free
   * of any change set and not locked by another user.
   */
  private void validateReStart() throws DfException
  {
    // if change set is not in approved; throw exception
    if(!isApproved())
      throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_NOT_APPROVED, this.getObjectName(), "", "");

    // if any content is checked out; throw exception
    IDfSession session = this.getSession();

    String myObjectId = this.getObjectId().toString();
    String currentUser = session.getLoginUserName();

    IDfQuery qry = new DfQuery();
    // Same query as restart, so both methods see the same documents.
    qry.setDQL("select r_object_id from dm_document  (ALL) where Folder(ID(\'" + myObjectId + "\')) " +
               "and (ANY r_version_label =\'" + myObjectId + "\')");
    IDfCollection webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
    try
    {
    while(webDocs.next())
    {
      String object_id = webDocs.getString("r_object_id");
      IDfId idObj = new DfId(object_id);
      // restrict the check to the current versions of the files
      IDfId curDocId = WcmUtil.getCurrentObjectId(this.getWcmAppContext(), idObj);

      // The check uses the current version because that is the one restart re-attaches.
      IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(curDocId, IWcmContent.class.getName(), session);
      if (doc.isPartOfChangeSet())
      {
        // file is linked to another changeset
        throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_CHANGE_SET_FILE_IN_ANOTHER_CHANGESET, this.getObjectName(), "", "");
      }
      
      // A lock held by the current user is allowed; restart then keeps it with saveLock.
      if(doc.isCheckedOut() && !doc.getLockOwner().equals(currentUser))
      {
        throw new WcmException(this.getResourceBundle(), IWcmException.WCM_E_FILE_LOCKED_CHANGE_SET_CANNOT_RESTART, this.getObjectName(), "", "");
      }
    }
    }
    catch(DfException e)
    {
      throw e;
    }
    finally
    {
        if(webDocs != null)
            webDocs.close();
    }
  }

  // utility function to set the dates on the process CS objects.
  private void setAndsaveDocDates(IWcmContent doc, Date effectiveDate, Date expirationDate) throws DfException 
  {
            // set the dates on the member doc
            boolean dateSet = false;
            // Null dates are skipped; the member is saved only when a date was set and it is not
            // checked out.
            if (effectiveDate != null && !effectiveDate.equals("")) 
            {
                doc.setEffectiveDate("",effectiveDate);
                dateSet = true;
            }
            if (expirationDate != null && !expirationDate.equals("")) 
            {
                doc.setExpirationDate("",expirationDate);
                dateSet = true;
            }
            // save the date on the member.
            if(dateSet && !doc.isCheckedOut())
                doc.save();
  }
  /**
   * True before staging, or before approval when no live workflow is attached; a DfException
   * yields false, and the workflow check may clean up a dead workflow link as a side effect.
   */
  public boolean isAddOrRemoveAllowed()
  {
      try
      {
        IWcmConfig config = getWcmAppContext().getConfig(this.getSession());
        if(this.isStateBefore(config.getStagingSymbol()) ||                 
                (this.isStateBefore(config.getApprovedSymbol()) && this.getProcessWorkflowId() == null))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch(DfException e) // not allowed on error
      {
      }

      return false;
  }


  /**
   * Lists the non-hidden, non-archived current-version members ordered by object_name, the first
   * selected column.
   */
  public List getFilesInfo() throws DfException
  {
      IDfSession dfSession = getSession();
      IDfCollection coll = null;
      
      try
      {
          List docInfos = new ArrayList(5);
      
          StringBuffer sbuf = new StringBuffer(200);
          sbuf.append("SELECT object_name,r_object_id,r_object_type,a_content_type,language_code FROM dm_document ");
          sbuf.append("WHERE FOLDER (ID(\'").append(getObjectId().getId()).append("\'))");
          sbuf.append(" AND a_is_hidden=0 AND a_archive=0 ORDER BY 1");
    
          DfQuery query = new DfQuery();
          query.setDQL(sbuf.toString());
          coll = query.execute(dfSession, IDfQuery.DF_READ_QUERY); 

          while (coll.next())
          {
              DocInfo docinfo = new DocInfo(
                  coll.getId("r_object_id"),
                  coll.getString("object_name"),
                  coll.getString("r_object_type"),
                  coll.getString("a_content_type"),
                  coll.getString("language_code"));
              
              docInfos.add(docinfo);
          }
          
          return docInfos;
      }
      finally
      {
          // The collection is closed on every exit, and errors from close are ignored so they do
          // not mask the method's result.
          if (coll != null) try { coll.close(); } catch (DfException ignore) {}
      }
  }

  /**
   * Same listing for the Supporting Doc subfolder, which has to exist for the query to be built.
   */
  public List getSupportingFilesInfo() throws DfException
  {
      IDfSession dfSession = getSession();
      IDfCollection coll = null;
      
      try
      {
          List docInfos = new ArrayList(5);
      
          StringBuffer sbuf = new StringBuffer(200);
          sbuf.append("SELECT object_name,r_object_id,r_object_type,a_content_type,language_code FROM dm_document ");
          sbuf.append("WHERE FOLDER (ID(\'").append(this.getSupportingDocFolderObject().getObjectId().getId()).append("\'))");
          sbuf.append(" AND a_is_hidden=0 AND a_archive=0 ORDER BY 1");
    
          DfQuery query = new DfQuery();
          query.setDQL(sbuf.toString());
          coll = query.execute(dfSession, IDfQuery.DF_READ_QUERY); 

          while (coll.next())
          {
              DocInfo docinfo = new DocInfo(
                  coll.getId("r_object_id"),
                  coll.getString("object_name"),
                  coll.getString("r_object_type"),
                  coll.getString("a_content_type"),
                  coll.getString("language_code"));
              
              docInfos.add(docinfo);
          }
          
          return docInfos;
      }
      finally
      {
          if (coll != null) try { coll.close(); } catch (DfException ignore) {}
      }
      
  }

  /**
   * Adapts a change set to the container context used by WcmLifecycleUtil, answering state
   * questions from the set's status and lifecycle_states.
   */
  public static class ChangeSetAsContainerContext extends WcmLifecycleUtil.ContainerContext
  {
    IWcmChangeSet m_changeset = null;
    
    public ChangeSetAsContainerContext(IWcmChangeSet changeset)
    {
      m_changeset = changeset;
    }
    
    public String getCurrentState() throws DfException 
    {
      return m_changeset.getStatus();
    }

    /**
     * Returns null when the current index is at or after the last entry of the full list; for
     * example with three values, index 2 gives null and index 1 gives the value at index 2.
     */
    public String getNextState() throws DfException
    {
      String currentState = getCurrentState();
      int currentStateIndx = getStateIndex(currentState);
      if( currentStateIndx >= getPolicyNameList().length - 1)
        return null;

      return m_changeset.getLifecycleState(currentStateIndx+1);
    }
    
    public int getStateIndex(String state) throws DfException
    {
      return m_changeset.findString("lifecycle_states", state);
    }

    public String getState(int index) throws DfException 
    {
      return m_changeset.getLifecycleState(index);
    }

    /**
     * Unlike getAllLifecycleStates, this keeps empty values, so indexes match those used by
     * findString and getLifecycleState.
     */
    public String[] getPolicyNameList() throws DfException
    {
      List policyNameList = new ArrayList();

      int ct = m_changeset.getValueCount("lifecycle_states");
      for (int i=0; i<ct; i++) 
      {
        policyNameList.add(m_changeset.getRepeatingString("lifecycle_states", i));
      }

      return(String[]) policyNameList.toArray(new String[ct]);
    }
  }
  
  /**
   * Holds one result row of getFilesInfo or getSupportingFilesInfo; the fields are set once in the
   * constructor and only read afterwards.
   */
  public static class DocInfo
  {
      public DocInfo(IDfId id, String name, String type, String contentType, String languageCode)
      {
          m_id = id;
          m_name = name;
          m_type = type;
          m_contentType = contentType;
          m_languageCode = languageCode;
      }
      
      public IDfId   getId() { return m_id;  }
      public String getName() { return m_name;  }
      public String getType() { return m_type;  }
      public String getContentType() { return m_contentType;  }
      public String getLanguageCode() { return m_languageCode;  }
    
    private IDfId       m_id;
    private String      m_name;
    private String      m_type;
    private String      m_contentType;
    private String      m_languageCode;
  }
  
  /**
   * Shared zero-length result of convertToStringArray; since it has no elements it cannot be
   * changed by callers.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
}
