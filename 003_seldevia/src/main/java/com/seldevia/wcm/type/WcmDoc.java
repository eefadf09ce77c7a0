package com.seldevia.wcm.type;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfDynamicInheritance;
import com.seldevia.fc.common.IDfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.operations.IDfCopyNode;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmFormatInfo;
import com.seldevia.wcm.WcmFormatUtil;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;

import imarkup.sdk.base;

import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class WcmDoc extends DfDocument implements IWcmDoc, IWcmTypedObject, IDfDynamicInheritance, IDfBusinessObject {
	   /**
     * checks if dm_document has website template for Web HTML editor
     */	
   public boolean isWebHtmlLayoutTemplate() 
	{
	   boolean isWebHtmlLayoutTemplte = false;	
	   try
       {
          String qualificationStr = "dm_relation where parent_id='"+getObjectId().getId()+"'"
                                   +" and relation_name='"+"wcm_ewebeditpro_layout_template"+"'";
          IDfSession session      = getSession();
          // A null result means no matching relation exists.
          IDfRelation relObj      = (IDfRelation)session.getObjectByQualification(qualificationStr);
          if (relObj!=null) {
			  isWebHtmlLayoutTemplte = true;
		  }
       } catch(DfException e) {
           String errorMsg = e.getMessage();
           Trace.println(errorMsg);
       }
	   return isWebHtmlLayoutTemplte;
	}
	
	/**
	 * checks if dm_document has the Web HTML xml support relation
	 */
	public boolean isWebHtmlTemplate() 
	{
	   boolean isWebHtmlTemplate = false;
	   try
       {
          String qualificationStr = "dm_relation where parent_id='"+getObjectId().getId()+"'"
                                   +" and relation_name='"+"wcm_ewebeditpro_xmlsupport"+"'";
          IDfSession session      = getSession();
          IDfRelation relObj      = (IDfRelation)session.getObjectByQualification(qualificationStr);
          if (relObj!=null) {
			  isWebHtmlTemplate = true;
		  }
       } catch(DfException e) {
	     // Repository errors are logged and the method reports false.
	     Trace.error("WcmDoc.isWebHtmlTemplate() error.", e);
       }
	   return isWebHtmlTemplate;
	}
	
   /**
     * Determines whether a given editing application is assigned.
     * @param editingApp The editing application to check.
     * @exception DfException
     * @return boolean
     * If editingApp is <strong>null</strong>, then return <strong>false</strong>.
     * If wcmdoc has rules editor marker, then asking for WcmEditingApp#RULES_EDITOR
     * will return <strong>true</strong>.
     * If wcmdoc has wysiwyg editor marker, then asking for WcmEditingApp#WEB_HTML_EDITOR
     * will return <strong>true</strong>.
     * Wcmdoc will always return <strong>true</strong> for WcmEditingApp#REGULAR_EDITOR.
     */	
	public boolean isEditingAppAssigned(WcmEditingApp editingApp) throws DfException {
		// Any editing app not named below also yields false.
		if (editingApp == null) return false;
		if (editingApp == WcmEditingApp.RULES_EDITOR)  {
			return WcmRelationUtil.isMarkerSet(this, WcmRelation.RULES_EDITOR);
		}
		else if (editingApp == WcmEditingApp.WEB_HTML_EDITOR)  {
			return WcmRelationUtil.isMarkerSet(this, WcmRelation.HTML_EDITOR);
		}
		else if (editingApp == WcmEditingApp.REGULAR_EDITOR)  {
			return true;
		}
		return false;
	}

	/**
     * Sets the ACL to the default for the content objects
     * @exception DfException
     */
	public void setDefaultACL() throws DfException
	{
		WcmUtil.setDefaultACL(getWcmAppContext(), getObjectId());
	}	
	
	/**
     * Copies this document into the given folder. Assemblies are not copied for
	 * virtual or linked documents; the lifecycle policy is attached to the copy.
     * @param destinationID The new parent folder for this document
	 * @return The objectId of a new document
     * @exception DfException
     */
	public IDfId copyObject(IDfId destinationID) throws DfException {
			
	    IDfSession session = getSession();	
	    IDfClientX clientX = new DfClientX();
	    IDfCopyOperation copyOperation = clientX.getCopyOperation();            
	    boolean isVirtual = isVirtualDocument();            
	    int linkCnt = getLinkCount();
	    IDfProperties copyProperty = copyOperation.getProperties();
	    // Virtual documents and documents with links are copied without their assemblies.
	    if (isVirtual || (linkCnt > 0)) {
			boolean flag = false;
			copyProperty.putBoolean("CopyAssemblies", flag);
			copyProperty.putInt("CopyPreference",1);
	    }
	                        
	    copyOperation.setDestinationFolderId(destinationID);			
	    // The node is kept so the new object id can be read after execute.
	    IDfCopyNode copyNode = (IDfCopyNode)copyOperation.add(this);
	    copyOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
	                
	    boolean executeSucceeded = copyOperation.execute();
	    if(executeSucceeded) {
	    	IDfId newIdObj = copyNode.getNewObjectId();
	    	IDfSysObject newObj = (IDfSysObject)session.getObject(newIdObj);
	    	try {
		    	
		    	// get policyName of objects copied, look to see if the copied document should not be
		    	// 	attached to a replica policy
		    	String baseObjPolicyName = getPolicyName();
		    	IDfId basePolicyId = getPolicyId();
		    	// A replica policy name has the form "Replica Policy <base id> for <name>". For
		    	// example, with base id 4b01 the name "Replica Policy 4b01 for Approval" gives
		    	// "Approval", and the copy is attached to the policy of that name instead.
		    	String baseObjPolicyNamePrefix = "Replica Policy " + basePolicyId.getId() + " for ";
		    	if ((baseObjPolicyName != null) && (!baseObjPolicyName.equals("")) && 
		    										(baseObjPolicyName.startsWith(baseObjPolicyNamePrefix))) 
		    	{
		    		// get the basepolicy name by stripping off "Replica Policy <objectID> for "
		    		String newPolicyName = baseObjPolicyName.substring(baseObjPolicyNamePrefix.length());
		 			// look up the policy id by its name
	            	String newPolicyId = null;
	            	IDfQuery query = new DfQuery();
	            	String qryStr = "select r_object_id,object_name from dm_policy where object_name = '"+
	                					newPolicyName.replace("'", "''") +"'";
	            	query.setDQL(qryStr);
	            	IDfCollection qryCol = query.execute(session,IDfQuery.DF_READ_QUERY);
	            	if (qryCol.next()) {
	                    newPolicyId = qryCol.getString("r_object_id");
	            	}
					qryCol.close();
					
					if (newPolicyId != null) {
	                   // Attach the policy to the object.
		               //
	                   newObj.attachPolicy(new DfId(newPolicyId), "0", "");
		            }
		        }
		    	else 
		    	{
			     	if ((basePolicyId != null) && (!basePolicyId.toString().equalsIgnoreCase("0000000000000000"))) { 
			     		newObj.save();
			     		// if basePolicyId is not attached to the object, attach it
			     		newObj.attachPolicy(basePolicyId, "0", "");
			     	}
		        }
		   
		    	// remove wcm_default_workflow if it exists on the copy
		    	if (getBoolean("i_is_replica") == true) {
			    	IDfQuery query = new DfQuery();
			    	String qryStr = "select r_object_id from dm_relation where relation_name = 'wcm_default_workflow' and parent_id='"+
			    					newIdObj.getId() +"'";
			    	query.setDQL(qryStr);
			    	IDfCollection qryCol = query.execute(session, IDfQuery.DF_READ_QUERY);
			    	String wfRelationId = null;
			    	while(qryCol.next()) {
			    		wfRelationId = qryCol.getString("r_object_id");
			    		if(wfRelationId != null) {
			    			break;
			    		}
			    	}
			    	qryCol.close();
			    	if (wfRelationId != null) {
			    		IDfPersistentObject relationObj = session.getObject(new DfId(wfRelationId));
			    		relationObj.destroy();
			    	}
		    	}	    	
		    	// Every successful copy is marked as controlled by dm_wcm, whatever value the
		    	// source had.
		    	newObj.setString("a_controlling_app", "dm_wcm");
		    	newObj.save();
		    	return newObj.getObjectId();
	    	} catch (DfException policyErr) {
		    	try {
			    	if(newObj != null)
			    		newObj.destroy();
			    	throw policyErr;
		    	} catch (DfException deleteEx) {
		    		throw deleteEx;
		    	}
	    	}
	    } else {
	    	// Only the first operation error is reported. If execute fails with no recorded
	    	// errors, the method falls through and returns null.
	    	IDfList list = copyOperation.getErrors();
			if (list.getCount() > 0) {
				IDfOperationError operError = (IDfOperationError) list.get(0);
				IDfException dfException = operError.getException();
		
				if (dfException != null) {
					throw((DfException) dfException);
				} else {
					throw new WcmException(getResourceBundle(),IWcmException.WCM_E_COPY_OPERATION, operError
								.getMessage(), "", "");
				}
			}
	    }
	            
	    return null;
	}  

	/**
     * Wcmdoc move API
     * @param originalFolderId The old parent folder
     * @param destinationFolderId The new parent folder
     * @param bMoveAllVersions if move all versions of object
     * @exception DfException
     */
	public void move(IDfId originalFolderId, IDfId destinationFolderId, boolean bMoveAllVersions) throws DfException
	{
		/*
		  1. Single version move:
		 	 link the object to the destination folder.
		 	 unlink the object from the original folder.
		  2. Move all versions:
		 	 find out all the versions of the object under the original folder;
		 	 link all the versions to the destination folder;
		 	 unlink all the versions from the original folder.
		 */
		
		boolean bAbortTrans = false;
		// A transaction is begun here only when none is active, and this call then owns the commit
		// or abort and the session release in the finally block. Inside an outer transaction it
		// uses this object's session and leaves the commit to the caller.
		IDfSession tranSession = null;
		boolean bTurnOnTransaction = false;
		try {
			if (!getWcmAppContext().getSessionManager().isTransactionActive()) {
				getWcmAppContext().getSessionManager().beginTransaction();
				tranSession = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
				bTurnOnTransaction = true;
			} else {
				tranSession = getSession();
				bTurnOnTransaction = false;
			}
			if (!isCurrentVersion()) {
				// Can only move the current document
				throw new IllegalStateException("Failed to move, the object is not the current version");
			}
			
			if (bMoveAllVersions) {
				IDfCollection versions = getVersions(null);
				while (versions.next()) {
					IDfId ObjId = versions.getId("r_object_id");
					// Each version is fetched through tranSession, so its link changes join the
					// transaction that this method may have begun.
					IDfSysObject verObj = (IDfSysObject)tranSession.getObject(ObjId);										
					int nFolderCount = verObj.getFolderIdCount();
					for(int n = 0;n<nFolderCount;n++) {
						IDfId folderId = verObj.getFolderId(n);
						// The destination link is added before the original one is removed, so the
						// version stays linked to a folder at every step. The loop stops after the
						// first match, so only the entry for originalFolderId is handled.
						if (folderId.compareTo(originalFolderId) == 0) {
							// link to destinationFolderId
							verObj.link(destinationFolderId.toString());
							// unlink from originalFolderId
							verObj.unlink(originalFolderId.toString());
							// saveLock, as in smartSave, saves while keeping any checkout lock
							// held on the version.
							verObj.saveLock();
							break;
						}
					}
				}
				versions.close();
			} else {				
				// link to destinationFolderId
				link(destinationFolderId.toString());
				// unlink from originalFolderId
				unlink(originalFolderId.toString());
				saveLock();
			}					
		} catch (DfException e) {
			bAbortTrans = true;
			throw e;
		} finally {
			if (bTurnOnTransaction) {
				if (bAbortTrans) {
					getWcmAppContext().getSessionManager().abortTransaction();
				} else {
					getWcmAppContext().getSessionManager().commitTransaction();
				}
				getWcmAppContext().getSessionManager().release(tranSession);
				// Reloads this object once the transaction has ended, so its in-memory state
				// matches what was committed or rolled back.
				fetch("");
			}
		}
	}
	
    /**
     * Deletes all versions of this document, regardless of ACL
     * @exception DfException
     */
    public void deleteAllVersions() throws DfException
    {
        IDfCollection versions;	
        IDfId docId;
        
        IDfSession session = getSession();
        versions  = getVersions(null);
        try
        {
            while (versions.next()) {
                docId = versions.getId("r_object_id");         
                IWcmDoc doc  = (IWcmDoc)getWcmAppContext().getObject(docId,IWcmContent.class.getName(), session);
                // Ensure permission for delete.
                //
                int permission = doc.getPermit();
                // Any version whose permit is not DELETE_PERMISSION gets the default ACL and is
                // saved before the version tree is deleted.
                if (permission != DELETE_PERMISSION) {
                    doc.setDefaultACL();
                    doc.save();
                }
            }

            versions.close();
            versions = null;
        } catch (DfException e) {
            // Close errors during cleanup are swallowed so the original exception propagates.
            if (versions != null) {
                try { 
                    versions.close();
                    versions = null;
                } catch (DfException e2) {
                }
            }
            throw e;
        }

        // Delete the whole version tree.
        //
        deleteObject(true);
    }
 
	/**
	 * To delete this version
	 * @exception DfException
	 */
	public void deleteThisVersion() throws DfException
	{
		// The config, CURRENT status and chronicle id are read before the delete, because this
		// object no longer exists afterwards.
		IWcmConfig config = getWcmAppContext().getConfig(getSession());
		boolean isCurrent = hasVersionLabel("CURRENT");
		IDfId chronicleId = getChronicleId();
		int permission = getPermit();
		// The ACL is reset before deleting only when deleteservice.enforceacl is set to true.
		if (permission != DELETE_PERMISSION && m_bDeleteEnforceACL) {
			setDefaultACL();
			save();
		}

		deleteObject(false);

		// When the deleted version was CURRENT, the first remaining version without the expired
		// label is given the WIP label. If no such version remains, nothing is labeled.
		if (isCurrent) {
			// mark a remaining non-expired version with the WIP label
			IDfSession session = getSession();
			IDfQuery qry = new DfQuery();
			String expiredSymbol = config.getExpiredSymbol();
			String qryStr = "select r_object_id,object_name from dm_document where"
							+"\ti_chronicle_id = ID('"+chronicleId.toString()
							+"') and not any r_version_label='"+ expiredSymbol +"'";
			qry.setDQL(qryStr);
			IDfCollection webDocs = qry.execute(session, IDfQuery.DF_QUERY);
			try {
				if (webDocs.next()) {
				    String docId = webDocs.getString("r_object_id");
					WcmServerSideUtilActionHandler.markVersion(getWcmAppContext(), new DfId(docId), config.getWipSymbol());
				}
			} finally {
				if (webDocs != null) {
					// Close errors are ignored so they do not hide an error from the query or the
					// labeling.
					try {webDocs.close();} catch (DfException e2) {}
				}
			}
		}
		return;
	}

	public void unlinkThisVersion(IDfId folderId) throws DfException
	{
		IDfId docId = getObjectId();
		WcmServerSideUtilActionHandler.unlinkObject(getWcmAppContext(), docId.toString(), folderId);
		// refresh the local copy
		fetch("");
	}
	
	public void unlinkAllVersions(IDfId folderId) throws DfException {
		IDfCollection versions = getVersions(null);
		try {
			// Each version is unlinked through the server-side handler. This object is refetched
			// afterwards so its folder links match the repository.
			while (versions.next()) {
				IDfId docId = versions.getId("r_object_id");
				WcmServerSideUtilActionHandler.unlinkObject(getWcmAppContext(), docId.toString(), folderId);
			}
			// refresh the local copy
			fetch("");
		} catch (DfException e) {
			throw e;
		} finally {
			if (versions != null) {
				versions.close();
			}
		}
	}

	/**
     * Gets effectiveDate attribute for this document.
     * @param strEffectiveLabel The effective label - see getEffectiveLabel.
     * @return The document's effectiveDate attribute. 
     * @exception DfException
     * @see  WcmDoc#getEffectiveLabel 
     */
	public Date getEffectiveDate(String strEffectiveLabel) throws DfException
	{
		int indx=getEffectiveLabelIndx(strEffectiveLabel);
		IDfTime dfTime = getRepeatingTime("a_effective_date",indx);
		return dfTime.getDate();
	}

	/**
     * Sets the effectiveDate attribute for this document. 
     * @param strEffectiveLabel The effective label - see getEffectiveLabel.
     * @param effectiveDate The document's effectiveDate attribute. 
     * @exception DfException
     * @see  WcmDoc#getEffectiveLabel 
     */
	public void setEffectiveDate(String strEffectiveLabel, Date effectiveDate) throws DfException
	{
		IDfTime time = new DfTime(effectiveDate);
		int indx=getEffectiveLabelIndx(strEffectiveLabel);
		setRepeatingTime("a_effective_date", indx, time);
	}
		
	/**
	 * Gets effectiveLabel attribute for this document. 
	 * @param indx The index of effectiveLabel
	 * @return The document's effectiveLabel attribute. 
	 * @exception DfException
	 */
	public String getEffectiveLabel(int indx) throws DfException
	{
		// An index out of range falls back to the first label instead of failing.
		if(indx<0 || indx>=getValueCount("a_effective_label")) {
			indx=0;
		}
		return getRepeatingString("a_effective_label",indx);
	}

	/**
	 * Sets the effectiveLabel attribute for this document. 
	 * @param indx The index of effectiveLabel
	 * @param strEffectiveLabel the strEffectiveLabel to set
	 * @exception DfException
	 */
	public void setEffectiveLabel(int indx, String strEffectiveLabel) throws DfException
	{
		setRepeatingString("a_effective_label",indx,strEffectiveLabel);
	}

	/**
	 * Sets the effectiveFlag to a given channel
	 * @param strChannelName the channel name
	 * @param strEffectiveFlag the effective flag
	 * @exception DfException
	 */
	public void setEffectiveFlag(String strChannelName, String strEffectiveFlag) throws DfException
	{
		int indx=getChannelIndx(strChannelName);
		setRepeatingString("a_effective_flag",indx,strEffectiveFlag);
	}
	
   /**
     * Gets expirationDate attribute for this document.
     * @param strEffectiveLabel The effective label - see getEffectiveLabel.
     * @return The document's expirationDate attribute. 
     * @exception DfException
     * @see  WcmDoc#getEffectiveLabel 
     */
	public Date getExpirationDate(String strEffectiveLabel) throws DfException
	{
		int indx=getEffectiveLabelIndx(strEffectiveLabel);
		IDfTime dfTime = getRepeatingTime("a_expiration_date",indx);
		return dfTime.getDate();
	}

	/**
     * Sets the expirationDate attribute for this document. 
     * @param strEffectiveLabel The effective label - see getEffectiveLabel.
     * @param expirationDate the expirationDate to set
     * @exception DfException
     * @see  WcmDoc#getEffectiveLabel 
     */
	public void setExpirationDate(String strEffectiveLabel, Date expirationDate) throws DfException
	{
		IDfTime dfTime = new DfTime(expirationDate);
		String date = dfTime.asString("mm/dd/yy");
		int indx=getEffectiveLabelIndx(strEffectiveLabel);
		setRepeatingString("a_expiration_date",indx,date);
	}
	
	/**
	 * Gets the locale/language attribute for this document
	 * @return The document's language_code attribute.
	 * @exception DfException
	 */
	public String getLocale() throws DfException
	{
		return getString("language_code");
	}
	
	/**
	 * Sets the language/locale attribute for this document
	 * @param strLocale the language to set
	 * @exception DfException
	 */
	public void setLocale(String strLocale) throws DfException
	{
		setString("language_code",strLocale);
	}
	
	/**
	 * Gets the special app attribute for this document
	 * @return The document's a_special_app attribute.
	 * @exception DfException
	 */
	public String getSpecialApp() throws DfException
	{
		return getString("a_special_app");
	}
	
	/**
	 * Tests if this document is current version
	 * @return true if this document is current version else
	 *		   false
	 * @exception DfException
	 */
	public boolean isCurrentVersion() throws DfException
	{
		return hasVersionLabel("CURRENT");
	}
	
	/**
	 * Tests if this document has the version label given 
	 * @param strVersionLabel
	 * @return true if this document has the version label
	 *         else not.
	 */
	public boolean hasVersionLabel(String strVersionLabel) throws DfException {
		boolean versionExists = false;
		int count = this.getVersionLabelCount();						
		for(int indx = 0;indx<count;indx++) {
			// Comparison is exact and case-sensitive.
			if (getVersionLabel(indx).equals(strVersionLabel)) {
				versionExists = true;
			}
		}
		return versionExists;
	}
	
	/**
	 * Test if the current version's version tree has the version label
	 * @param strVersionLabel
	 * @return true if current version's version tree has the version label
	 *         else false.
	 */
	public boolean hasVersionInVersionTree(String strVersionLabel) throws DfException {
		boolean versionExists = false;
		IDfCollection collection = null;
		// Allow multiple version labels
		Vector versionLabelToCheck = new Vector();
		// The argument may list several labels separated by commas, and any one of them matching
		// is enough. Tokens are not trimmed, so "CURRENT, WIP" checks for " WIP" with a leading
		// space.
		StringTokenizer versionLabelToken = new StringTokenizer(strVersionLabel,",");
		while(versionLabelToken.hasMoreTokens()) {
			String label = versionLabelToken.nextToken();
			versionLabelToCheck.addElement(label);
		}
		String chronicleId = getChronicleId().toString();		
		try {
			IDfQuery qry = new DfQuery();
			String strQry = WcmDQLUtil.getDQL("versionlabels", new String[]{chronicleId});
			qry.setDQL(strQry);
			collection = qry.execute(getSession(), 0);	
			while(collection.next()) {
				String label = collection.getString("r_version_label");
				if (label != null && versionLabelToCheck.contains(label)) {
					versionExists = true;
					break;
				}
			}
		} finally {
			if (collection != null) {
				collection.close();
			}
		}
		return versionExists;
	}
	
	/**
	 * Tests if this document has content
	 * @return true if this document has content
	 *		   else return false.
	 */
	public boolean hasContent() throws DfException
	{
		// An empty content type means no content.
		return (getContentType().length() > 0);
	}

	/**
     * Gets the publish format at the given index.
     */
    public String getPublishFormat(int index) throws DfException {
		return getRepeatingString("a_publish_formats", index);
    }

	/**** Utility to deal with all publish formats ****/
    
    /**
     * Retrieves the all publish formats from document
     * @return a comma separated list of all publish formats
     */
    public String getAllPublishFormats() throws DfException {
    	return getAllRepeatingStrings("a_publish_formats", ",");
    }
    
    /**
     * Returns the number of publish formats
     * @return the number of publish formats
     */
    public int getPublishFormatsCount() throws DfException {
    	int count = getValueCount("a_publish_formats");
		// A single empty value counts as no formats. For example, [""] gives 0 and ["html"] gives
		// 1.
		if (count == 1) {
			String publishFormat = getPublishFormat(0);
			if (publishFormat.length() == 0) {
				count = 0;
			}
		}
		return count;
    }
    
    /**
     * Sets the index'th publish format 
     * @param format the value
     * @param index the index
     */
    public void setPublishFormat(String format, int index) throws DfException {
        setRepeatingString("a_publish_formats", index, format);
    }
    
    /**
     * Adds the specified string to the end of a repeating 
     * publish format property.
     * @param format
     * @throws DfException
     */
    public void appendPublishFormat(String format) throws DfException {
        appendString("a_publish_formats", format);
    }

    public void removeAllPublishFormats() throws DfException {
        removeAll("a_publish_formats");
    }
    
    /**
     * Tests if this document has a thumbnail on it.
     * @return true if this document has a thumbnail rendition
     *	       else return false.
     */
    public boolean hasThumbnail() throws DfException {
        IDfCollection col = null;
        boolean retVal = false;

        try {
            // if there aren't any thumbnail formats then
            // by definition there can not be any thumbnails.
            //
            WcmFormatInfo.List thumbnails = WcmFormatUtil.getThumbnailFormatList(getWcmAppContext());
            // With no thumbnail formats configured, no query is run and the result is false.
            if (thumbnails == null || thumbnails.size() <= 0)
                return false;

            // Builds a quoted list for the IN clause. For example, formats x and y give 'x','y'.
            StringBuffer thumbnailsList = new StringBuffer();
            WcmFormatInfo info = (WcmFormatInfo) thumbnails.get(0);
            thumbnailsList.append('\'').append(info.getName()).append('\'');

            for (int ii = 1; ii < thumbnails.size(); ii++)
            {
                info = (WcmFormatInfo) thumbnails.get(ii);
                thumbnailsList.append(',').append('\'').append(info.getName()).append('\'');
            }

            IDfSession session = getSession();
            String qryStr =
                "SELECT r_object_id" +
                " FROM dm_format" +
                " WHERE r_object_id IN" +
                    " (SELECT format" +
                    " FROM dmr_content" +
                    " WHERE ANY parent_id IN ('" + getObjectId() + "'))" +
                " AND name in (" + thumbnailsList + ")";

            IDfQuery qry = new DfQuery();
            qry.setDQL(qryStr);
            col = qry.execute(session, IDfQuery.DF_READ_QUERY);

            if (col.next()) {
                retVal = true;
            }
        } catch(DfException e) {
            throw e;
        } finally {
            if (col != null) {
                col.close();
            }
        }
        return retVal;
    }

	/**
	 * Set triggers post check in
	 */	
	public void performPostCheckin() throws DfException
	{
		setControllingApp();
		smartSave();
	}

	/**
	 * Set triggers pre check out.  Throws an exception if the object
	 * is not the current version.
	 * @return object id of checked out object
	 */	
	public IDfId performPreCheckout() throws DfException
	{
		validateCheckoutOnlyCurrent();
		return getObjectId();
	}

	/**
	 * Set triggers post cancel check out
	 * @return object id of checked out object
	 */	
	public IDfId performPostCancelCheckout() throws DfException
	{
		return getObjectId();
	}
	
	public void validateCheckoutOnlyCurrent() throws DfException
	{
		// only the current version may be checked out
		if(!hasVersionLabel("CURRENT"))
		    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CHECKOUT_NOT_CURRENT, getObjectName(), null, null);		
	}

	/**
	 * Convenience wrapper that checks isDirty() and saves using either save() or saveLock()
	 * as needed.
	 */
	protected void smartSave() throws DfException
	{
		// Nothing is written when the object has no pending changes.
		if (!isDirty()) {
			return;
		}
		// a checked-out object keeps its lock
		if (isCheckedOut()) {
			saveLock();
		}
		else {
			save();
		}
	}
	
	/**
     * WcmDoc is considered contentless if i_contents_id = '0000000000000000'
     * and size is 0 and content type length is 0.
     */
	public boolean isContentLess() throws DfException {
		boolean isContentLess = false;
		String id  = getString("i_contents_id");
		String type = getString("a_content_type");
		if (getContentSize() == 0 && id.equals("0000000000000000") && type.length() == 0) {
			isContentLess = true;
		}
		return isContentLess;
	}
    
    
    /////////// IWcmTypedObject impl ///////////
    /**
     * Initializes the WcmTypedObject type-instance object 
     * after the object has been created or obtained.
     * Sets the WcmAppContext.
     * @param wcmAppContext The WcmAppContext instance.
     */
    public void init(IWcmAppContext wcmAppContext) {
        m_wcmTypedObject.init(wcmAppContext);
        return;
    }

    /**
     * Gets the WcmAppContext instance that makes up the context of a typed object.
     * @return The WcmAppContext instance. 
     */
    public IWcmAppContext getWcmAppContext() {
        return m_wcmTypedObject.getWcmAppContext();
    }


    public ResourceBundle getResourceBundle()
    {
        return m_wcmTypedObject.getResourceBundle();
    }
    
    /////////// IDfDynamicInheritance impl ///////////
	public String getVersion() {
		 return "6.0";
	}
	public String getVendorString() {
		 return "Copyright \u00a9 2002-2007 Acme Content Systems. All rights reserved.";
	}
	/**
	 * Always false for any argument.
	 */
	public boolean isCompatible(String str) {
		 return false;
	}
	public boolean supportsFeature(String str) {
		 return false;
	}
	
	/**********************************************
	 ***** Helper methods *****
	 **********************************************/
	 
	protected void setControllingApp() throws DfException
	{
		String strApp = getString("a_controlling_app");
		// An existing controlling app is never overwritten.
		if (strApp == null || strApp.length() == 0) {//only set when empty
			setString("a_controlling_app", "dm_wcm");
		}
		return;
	}
	
	/**
	 * Same index rules as getEffectiveLabelIndx: empty gives 0, no match gives the
	 * a_effective_label count, and the last match wins.
	 */
	private int getChannelIndx(String strChannelName) throws DfException
	{
		int count = getValueCount("a_effective_label");
		int channelIndx = count;
		if (strChannelName == null || strChannelName.length() == 0) {
			channelIndx=0;
		} else {
			for(int indx=0;indx<count;indx++) {
				if (getRepeatingString("channel_name",indx).equals(strChannelName)) {
					channelIndx = indx;
				}
			}
		}
		return channelIndx;
	}
	
	/**
	 * An empty or null label maps to index 0. A label that is not found maps to count, one slot
	 * past the end, so setters write a new value. When the label occurs more than once, the last
	 * match wins. For example, labels [A, B, A] give 2 for "A" and 3 for "C".
	 */
	private int getEffectiveLabelIndx(String strEffectiveLabel) throws DfException
	{
		int count = getValueCount("a_effective_label");
		int effectiveLabelIndx = count;
		if (strEffectiveLabel == null || strEffectiveLabel.length() == 0) {
			effectiveLabelIndx = 0;
		} else {
			for(int indx=0;indx<count;indx++) {
				if (getRepeatingString("a_effective_label",indx).equals(strEffectiveLabel)) {
					effectiveLabelIndx = indx;
				}
			}
		}
		return effectiveLabelIndx;
	}
    /**
     * Deletes the object from the repository.
     * @param allVersions Is set to <strong>true</strong> if all versions of the 
     * object are deleted; set to <strong>false</strong> if only this version is deleted.
     * @exception DfException
     * @see  WcmDoc#deleteThisVersion 
     * @see  WcmDoc#deleteAllVersions
     */
    protected void deleteObject(boolean allVersions) throws DfException
    {
        IDfClientX clientX = new DfClientX();
        // Refreshes this object before the delete operation is built.
        fetch("");
        boolean isIMarupEnabled = WcmUtil.isIMarkupEnabled(getWcmAppContext());
        IDfDeleteOperation deleteOperation = clientX.getDeleteOperation();
        if (allVersions) {
            deleteOperation.setVersionDeletionPolicy(2);
        } else {
            deleteOperation
                            .setVersionDeletionPolicy(0);
        }
        deleteOperation.add(this);
        // Find iMarkup Rendition IDs to be deleted (if iMarkup is enabled)
        IDfList iMarkupIdList = new DfList();
        // iMarkup ids are collected before the delete, while the renditions can still be read.
        if (isIMarupEnabled) {
            String DocbaseName = getWcmAppContext().getDocbase();
            if (allVersions) {
                IDfCollection versions = null;
                try {
                    versions = getVersions(null);
                    while (versions.next()) {
                        IDfId ObjId = versions.getId("r_object_id");
                        IDfList docFormatList = getRenditionFormatList(ObjId);
                        for(int i = 0; i < docFormatList.getCount(); i++) {
                            String format = docFormatList.getString(i);
                            String iMarkupId = WcmUtil.getIMarkupId(getWcmAppContext(), DocbaseName, ObjId.getId(), format);
                            if(iMarkupId != null) {
                                iMarkupIdList.appendString(iMarkupId);
                            }
                        }
                    }
                } finally {
                    if (versions != null) {
                        versions.close();
                    }
                }
            } else {
                IDfId docId = getObjectId();
                IDfList docFormatList = getRenditionFormatList(docId);
                for(int i = 0; i < docFormatList.getCount(); i++) {
                    String format = docFormatList.getString(i);
                    String iMarkupId = WcmUtil.getIMarkupId(getWcmAppContext(), DocbaseName, docId.getId(), format);
                    if(iMarkupId != null) {
                        iMarkupIdList.appendString(iMarkupId);
                    }
                }
            }
        }

        // A failed delete throws before any iMarkup entity is removed, so those entities are
        // deleted only together with a successful repository delete.
        boolean executeSucceeded = deleteOperation.execute();
        if (!executeSucceeded) {
            String errMsg = WcmUtil.getOperationErrorMsg(deleteOperation);
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_DELETE_OPERATION, errMsg, "", "");
        }
        // If the document is successfully deleted then get rid off its iMarkup
        // entities (if iMarkup is Enabled)
        if (isIMarupEnabled) {
            for(int i = 0; i < iMarkupIdList.getCount(); i++) {
                base.DeleteRSID(iMarkupIdList.getString(i));
            }
        }
    }
    
    // Collects the full formats of the renditions of the given version.
    private IDfList getRenditionFormatList(IDfId versionId) throws DfException {
		IDfList list = new DfList();
        IDfCollection renditionsCol = null;
        try {
            IDfSession session = getSession();
            IDfSysObject verObj = (IDfSysObject)session.getObject(versionId);
            renditionsCol = verObj.getRenditions("r_object_id, page_modifier, full_format");
            while (renditionsCol.next()) {
                String strRenditionFullFormat = renditionsCol.getString("full_format");
                list.appendString(strRenditionFullFormat);
            }
        } finally {
            if (renditionsCol != null) {
                renditionsCol.close();
            }
        }
		return list;
    }
	
	protected static int DELETE_PERMISSION = 7;
	private IWcmTypedObject  m_wcmTypedObject = new WcmTypedObject();
    protected static boolean m_bDeleteEnforceACL = false;
	private static String DELETE_ENFORCE_ACL = "deleteservice.enforceacl";
	
	// init
    static {
    	// The setting is read once, when the class loads. Boolean.valueOf yields true only for
    	// "true" in any case. A missing or empty setting leaves the flag false.
    	String strMoveAll = WcmApplicationConfig.getSetting(DELETE_ENFORCE_ACL);
     	if (strMoveAll != null && strMoveAll.length() > 0) {
     		m_bDeleteEnforceACL = Boolean.valueOf(strMoveAll).booleanValue();
    	}
    }
}
