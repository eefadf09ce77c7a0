package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.WcmFormatUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmFolder;

/**
 * Implementation of IWcmChangeSetService.
 *
 */
public class WcmChangeSetService extends WcmService implements IWcmChangeSetService
{
	/**
	 * Create a change set with the specified name. 
	 * It returns the id of the newly created change set object. 
	 * The change set can be left behind or automatically removed upon completion of publishing, 
	 * depending on the value of the parameter isTemp.
	 * 
	 * @param name
	 *            a value of type 'String'
	 * @param isTemp
	 *            a value of type 'boolean'
	 *            
	 * @return a value of type 'IDfId'
	 * 
	 */
	public IDfId createChangeSet(String name, boolean isTemp) throws DfException
	{	
		// DFS session
		IDfSession session = null;

		// WcmAppContext
		IWcmAppContext wcmAppContext = getWcmAppContext();
		
		// if change set already exists, throw error exception
		if( WcmUtil.isChangeSetExist(wcmAppContext, name) )
		{
			// throw error
			throw new WcmException( getServiceResourceBundle(), 10053, name, null, null );
		}
		
		// The duplicate name check above runs before any session is taken, so a rejected name
		// never acquires one.
		try
		{
			//get session
			session = getDfSession();
			
			// get wcm config
			IWcmConfig wcmConfig = wcmAppContext.getConfig(session);

			// create change set object
			IWcmChangeSet changeSet = (IWcmChangeSet) wcmAppContext.newObject("wcm_change_set", session);
			
			//set change set name
			changeSet.setObjectName(name);
			
			//set auto indicator based on isTemp value
			if (isTemp)
			{
				// A temporary set (isTemp) gets indicator 2 and a kept set gets 0. Per the method
				// contract, a temporary set is removed once publishing completes.
				changeSet.setAutoIndicator(2);
			}
			else
			{
				changeSet.setAutoIndicator(0);
			}

			// New change sets start with the configured work-in-progress status.
			changeSet.setStatus(wcmConfig.getWipSymbol());
			
			// link to Changesets of the user
			IDfFolder changeSetFolder = wcmAppContext.getUserChangeSetFolder(session);
			changeSet.link(changeSetFolder.getObjectId().toString());
			// Saved before the default ACL is applied and before the supporting doc folder is
			// created under the change set's id.
			changeSet.save();
			
			//set default ACL
			changeSet.setDefaultACL();
			
			// create Supporting Doc folder under change set
			IWcmFolder supportingDocsFolder = (IWcmFolder)
			        wcmAppContext.newObject("wcm_supporting_doc", "Supporting Doc", changeSet.getObjectId().toString(), 
			        				IWcmFolder.class.getName(), session);
			// The supporting doc folder gets its own default ACL.
			supportingDocsFolder.setDefaultACL();
				
			// return change set id
			return changeSet.getObjectId();
		}
		finally
		{
			releaseDfSession(session);
		}
	}//end
	
	
	/**
	 * Delete an existing change set. 
	 * 
	 * @param csId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void deleteChangeSet(IDfId csId) throws DfException
	{
		// DFS session
		IDfSession session = null;

		try
		{
			// WcmAppContext
			IWcmAppContext wcmAppContext = getWcmAppContext();			

			//get session
			session = getDfSession();
			
			// The id is loaded as a change set. Deletion is left to destroy on that object.
			IWcmChangeSet changeSet = (IWcmChangeSet) wcmAppContext.getObject(csId, IWcmChangeSet.class.getName(), session);
			
			//call destroy to delete the change set
			changeSet.destroy();
		}
		finally
		{
			releaseDfSession(session);
		}
	}//end
	
	
	/**
	 * Restart an existing change set.
	 * 
	 * @param csId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void restartChangeSet(IDfId csId) throws DfException
	{
		// DFS session
		IDfSession session = null;

		try
		{
			// WcmAppContext
			IWcmAppContext wcmAppContext = getWcmAppContext();			

			//get session
			session = getDfSession();
			
			// Restart behaviour belongs entirely to the change set object.
			IWcmChangeSet changeSet = (IWcmChangeSet) wcmAppContext.getObject(csId, IWcmChangeSet.class.getName(), session);	
			
			//call restart
			changeSet.restart();
		}
		finally
		{
			releaseDfSession(session);
		}
	}//end
	
	
	/**
	 * Add a regular file to the set.
	 * 
	 * @param ChangeSetId
	 *            a value of type 'IDfId'
	 * @param docId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void addFileToChangeSet(IDfId ChangeSetId, IDfId docId) throws DfException
	{
		// DFS session
		IDfSession session = null;

		try
		{
			// WcmAppContext
			IWcmAppContext wcmAppContext = getWcmAppContext();			

			//get session
			session = getDfSession();
			
			// Regular files go through addFile. Supporting files use addSupportingFile below.
			IWcmChangeSet changeSet = (IWcmChangeSet) wcmAppContext.getObject(ChangeSetId, IWcmChangeSet.class.getName(), session);	
			
			//call addFile
			changeSet.addFile(docId);
		}
		finally
		{
			releaseDfSession(session);
		}	
	}//end
	
	
	/**
	 * Add a supporting file to the set.
	 * 
	 * @param ChangeSetId
	 *            a value of type 'IDfId'
	 * @param docId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void addSupportingFileToChangeSet(IDfId ChangeSetId, IDfId docId) throws DfException
	{
		// DFS session
		IDfSession session = null;

		try
		{
			// WcmAppContext
			IWcmAppContext wcmAppContext = getWcmAppContext();			

			//get session
			session = getDfSession();
			
			IWcmChangeSet changeSet = (IWcmChangeSet) wcmAppContext.getObject(ChangeSetId, IWcmChangeSet.class.getName(), session);	
			
			//call addSupportingFile
			changeSet.addSupportingFile(docId);
		}
		finally
		{
			releaseDfSession(session);
		}		
	}//end
	
	
	/**
	 * Import a file to the public or user supporting doc folder, or the user temp folder.
	 * 
	 * @param filePath
	 *            a value of type 'String'
	 * @param objectName
	 *            a value of type 'String'
	 * @param fileExtension
	 *            a value of type 'String'
	 * @param type
	 *            a value of type 'int'
	 * 
	 * @return a value of type 'IDfId'
	 * 
	 */
	public IDfId importSupportingFile(String filePath, String objectName, String fileExtension, int type) throws DfException
	{	
		// DFS session
		IDfSession session = null;

		try
		{
			//get session
			session = getDfSession();

			IWcmAppContext appContext = getWcmAppContext();
			
			// create document
			IDfDocument doc = (IDfDocument) session.newObject("dm_document");
			
			//Set object name
			doc.setObjectName(objectName);
			
			//get content type by extension
			String fileFormat = WcmFormatUtil.getLocalFileFormat(appContext, filePath, fileExtension);
			// The format comes from the local path and extension and is set before the file
			// content is attached.
			doc.setContentType(fileFormat);
			//Set File
			doc.setFile(filePath);
			
			IDfFolder otherDocsFolder = null;

			// type 0 selects the public supporting doc folder, 1 the user's supporting doc folder
			// and 2 the user's temp folder.
			if (type == 0)
			{
				// link to public Supporting Doc folder
				otherDocsFolder = appContext.getPublicSupportingDocFolder(session);
			}

			if (type == 1)
			{
				// link to Supporting Doc folder of the user
				otherDocsFolder = appContext.getUserSupportingDocFolder(session);
			}
			else if (type == 2)
			{
				// link to Temp folder of the user
				otherDocsFolder = appContext.getUserTempFolder(session);
			}
			
			// Any other type leaves no folder selected, and the document is saved without a link.
			if( otherDocsFolder != null )
			{
				doc.link(otherDocsFolder.getObjectId().toString());
			}
			
			//set default acl
			WcmUtil.setDefaultACL(appContext, doc.getObjectId());
			
			// The document is persisted only here, after the ACL is set.
			doc.save();

			// return document object id
			return doc.getObjectId();
		}
		finally
		{
			// Released on every path, including when the import throws.
			releaseDfSession(session);
		}	
	}//end
}
