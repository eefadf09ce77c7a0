package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfVersionTreeLabels;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmFolderMap;
import com.seldevia.wcm.type.IWcmInstructions;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;

import java.io.IOException;

/**
 * The WcmReinstateService allows for customizable reinstate of versioned objects.
 * <p>
 * It can be used in two ways: to immediately perform the reinstate or to
 * validate that the reinstate is possible.</p>
 */
public class WcmReinstateService extends WcmService implements IWcmReinstateService {
	
	/**
	 * Performs validation of old version to check if it can 
	 * subsequently be reinstated.<P>
	 * If an error occurs a WcmServiceException is thrown.
	 * @param versionToReinstate: IDfId  The IDfId of the version to be reinstated.
	 * @param currentObjId: IDfId The IDfId of the current version of the object.
	 */
	public void validate(IDfId versionToReinstate, IDfId currentObjId) throws DfException {
		IDfSessionManager sessionManager = null;
		IDfSession session = null;
		try {
			// Get WCM Session
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);
			// Both objects are fetched before any check, so a bad id fails here first.
			IDfDocument versionToReinstateObj = (IDfDocument) session.getObject(versionToReinstate);
			IDfDocument currentObj = (IDfDocument) session.getObject(currentObjId);
		
			// The object kind is taken from the current version, not from the version being
			// reinstated.
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), currentObjId);
		
			// make sure the version to reinstate is not the current version
			if (versionToReinstate.getId().equals(currentObjId.getId())){
				// Both ids are compared by string value.
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_LATEST);
			}
		
			// check to see if the current node or version to reinstate node is locked
			String lockOwner = currentObj.getLockOwner();
			String loginUser = session.getLoginUserName();
			String objName = currentObj.getObjectName();
			// A lock held by the login user does not block; a lock by anyone else fails the check.
			if (!lockOwner.equals("")||lockOwner==null) {
				if (!lockOwner.equals(loginUser)) {
					throw new WcmException(getServiceResourceBundle(), 10000, lockOwner, "", "");
				}
			}
			lockOwner = versionToReinstateObj.getLockOwner();
			if (!lockOwner.equals("")||lockOwner==null) {
				if (!lockOwner.equals(loginUser)) {
					throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_VERSION_LOCK, lockOwner, "", "");
				}
			}
			// The current object needs at least Version permit.
			if (currentObj.getPermit() < IDfACL.DF_PERMIT_VERSION) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_PERMISSION, loginUser, objName, "");
			}
			// check to see if the object is archived
			if (currentObj.isArchived()){
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_ARCHIVED, "", "", "");
			}
			// make sure the object we are updating is not a reference
			if (currentObj.isReference()){
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_REFERENCE, objName, "", "");
			}
		
			// make sure the current version is not a replica
			if (currentObj.isReplica()){
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_REPLICA, objName, "", "");
			}
		
			// Get WCM attributes staging and approved
			IWcmConfig wcmConfig = wcmContext.getConfig(session);
			String staging = wcmConfig.getStagingSymbol();
			String approved = wcmConfig.getApprovedSymbol();
		
			// Lifecycle rule for content: state strictly between staging and approved fails, and
			// state exactly on staging fails. States before staging, and approved or later, pass.
			if (contentKind == WcmObjectKind.CONTENT) {
				// Re-fetched as IWcmContent to reach the lifecycle state queries.
				currentObj = (IWcmContent)wcmContext.getObject(currentObjId, IWcmContent.class.getName(), session);
				if (((IWcmContent)currentObj).isStateAfter(staging) && ((IWcmContent)currentObj).isStateBefore(approved)){
					throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_BP_STATE, objName, "", "");
				}
		
				// check to see if a pre-checkout is possible and that the current node is not in the
				// staging area.
				if (((IWcmContent)currentObj).isStateOn(staging)){
					throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_IN_WF, "", "", "");
				}
			}
		} finally {
			if (session != null)
            {
				sessionManager.release(session);
            }
		}
	}

	
	/**
	 * Performs reinstate of old version  to create a new version with the same properties
	 * of the versionToReinstate except for the values of the attributes passed in as
	 * a string array.
	 * validate method can be called manually before reinstate(..) is called to
	 * determine if a checkin is possible.  If an error occurs while doing the checkin
	 * a WcmServiceException is thrown.<P>
	 * @param versionToReinstate: IDfId  The IDfId of the version to be reinstated.
	 * @param attributesToOverwrite: an Array of Strings containing the names of the attributes
	 * that should be overwritten with reinstate from versionToReinstate.
	 * @return IDfId containing the IDfId of the new version of the object.
	 */
	public IDfId reinstate(IDfId versionToReinstate, String[] attributesToOverwrite) throws DfException, IOException {
		boolean newversion = false;
	    IDfId newVersionId = null;
	    IDfSession session = null;
	    IDfSessionManager sessionManager = null;
	    try{
	    	// At least one attribute name is required.
	    	if ( (versionToReinstate == null) ||
	    			(attributesToOverwrite == null) ||
	    			(attributesToOverwrite.length < 1) )
		    {
		        throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_REINSTATE_ARGUMENT);
		    }
	    	
	    	// Get WCM Session
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);
			IDfDocument versionToReinstateObj = (IDfDocument)session.getObject(versionToReinstate);
			IDfVersionTreeLabels tree = session.getVersionTreeLabels(versionToReinstateObj.getChronicleId());
			// The target is always the CURRENT version of the chronicle, whatever version id the
			// caller passed. validate runs against that target.
			IDfId currentObjId = tree.getObjectIdFromVersionLabel("CURRENT");
			IDfDocument currentObj = (IDfDocument)session.getObject(currentObjId);
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), currentObjId);

		    // validate opens and releases its own session.
		    validate(versionToReinstate, currentObjId); // throws a WcmServiceException if the preCheckout can't occur

		    IDfId currentId = null;
	
		      // handle IWcmContent objects
	        if (contentKind == WcmObjectKind.CONTENT) {
	        	currentObj = (IWcmContent)wcmContext.getObject(currentObjId, IWcmContent.class.getName(), session);
	        	// perform the pre-checkout by branching and checking out if necessary		            
	            currentId = ((IWcmContent)currentObj).performPreCheckout();
				if (currentId.getId().equals(currentObjId.getId())) {
	                newversion = false;
	            }
	            else{
	                newversion = true;
	            }
				currentObj = (IWcmContent)wcmContext.getObject(currentId, IWcmContent.class.getName(), session);
			}
		    // handle other IDfDocument objects
			currentObj.checkout();
			// want to overwrite attributes; String version
			for (int i=0; i < attributesToOverwrite.length; i++){
			  // Single values are copied as strings. Repeating values are cleared and copied index
			  // by index, so the result has exactly the old version's count: 3 old values
			  // replacing 5 current values leave 3.
			  if (!versionToReinstateObj.isAttrRepeating(attributesToOverwrite[i])){
			    currentObj.setString(attributesToOverwrite[i], versionToReinstateObj.getString(attributesToOverwrite[i]));
			  }
			  // want to overwrite attributes; repeating version
			  else{				
			    int valueCount = versionToReinstateObj.getValueCount(attributesToOverwrite[i]);
			    currentObj.removeAll(attributesToOverwrite[i]);
			    for (int j=0; j < valueCount; j++){
			      currentObj.setRepeatingString(attributesToOverwrite[i], j, versionToReinstateObj.getRepeatingString(attributesToOverwrite[i], j));
			   }
			 }
		    }
			// content size not zero
			  if (currentObj.getContentSize() != 0){
			    // The file is replaced only when the current object has content; a current version
			    // without content keeps none.
			    currentObj.setFile(versionToReinstateObj.getFile(null));
			  }
			// the pre-checkout already created a new version, so save it instead of checking in
			Object o = null;
			if (newversion){
				currentObj.save();
				o = (IWcmDoc)currentObj;
				newVersionId = ((IWcmDoc)o).getObjectId();
			}else{

			  // The new version gets the CURRENT label.
			  newVersionId = currentObj.checkin(false, "CURRENT");

			  // Re-fetched as its specific type so the matching post-checkin runs; kinds not
			  // listed get no post-checkin.
			  if (contentKind == WcmObjectKind.CONTENT) {
		        	o = (IWcmContent)wcmContext.getObject(newVersionId, IWcmContent.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.CONTENT_TEMPLATE) {
				o = (IWcmContentTemplate)wcmContext.getObject(newVersionId, IWcmContentTemplate.class.getName(), session); 
			  }
			  else if (contentKind == WcmObjectKind.LAYOUT_TEMPLATE) {				
				o = (IWcmLayoutTemplate)wcmContext.getObject(newVersionId, IWcmLayoutTemplate.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.PREVIEW_TEMPLATE) {				
				o = (IWcmPreviewTemplate)wcmContext.getObject(newVersionId, IWcmPreviewTemplate.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.PUBLISHING_TEMPLATE) {				
				o = (IWcmPublishingTemplate)wcmContext.getObject(newVersionId, IWcmPublishingTemplate.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.WCM_INSTRUCTIONS) {				
				o = (IWcmInstructions)wcmContext.getObject(newVersionId, IWcmInstructions.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.RULES_TEMPLATE) {				
				o = (IWcmRulesTemplate)wcmContext.getObject(newVersionId, IWcmRulesTemplate.class.getName(), session);
			  }
			  else if (contentKind == WcmObjectKind.WCM_FOLDER_MAP) {				
				o = (IWcmFolderMap)wcmContext.getObject(newVersionId, IWcmFolderMap.class.getName(), session);
			  }

			}
			// In the pre-checkout path, o is the saved content object, so post-checkin also runs
			// there.
			if (o != null) {
				((IWcmDoc)o).performPostCheckin();
			}
			
	    }finally{
			if (session != null)
            {
				sessionManager.release(session);
            }
	    }
	  return newVersionId;

	  } // reinstate()
	
	
}
