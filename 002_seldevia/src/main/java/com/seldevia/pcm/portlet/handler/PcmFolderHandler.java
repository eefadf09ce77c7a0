package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmFolder;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.type.IWcmChannelFolder;

/**
 * Pcm handler class to perform operations on Pcm folder objects.
 *
 */
public class PcmFolderHandler extends PcmHandler implements IPcmHandler
{

	/**
	 * Perform linking the object in the specified folder location.
	 * Linking the folder involves mirroring the underlying Content folder. 
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#linkObject()
	 */
	public void linkObject() throws DfException
    {
		IDfFolder contentDestinationFolder = null;
		IWcmChannelFolder contentFolder = null;
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		// Loaded before the try block so that the catch can put the folder's name in its error.
		IPcmFolder pcmFolder = (IPcmFolder)wcmContext.getObject(m_objectId,IPcmFolder.class.getName(),m_session);
		// This block only reads. Any DfException becomes PCM_CONTENT_FOLDER_NOT_FOUND before
		// anything is linked, so a failure here leaves the repository unchanged.
		try {			
			IDfFolder contentFolderObj = pcmFolder.getContentFolder();
			contentFolder = (IWcmChannelFolder) wcmContext.getObject(contentFolderObj.getObjectId(),IWcmChannelFolder.class.getName(),m_session);
			IDfFolder pcmObjectDestinationFolder = (IDfFolder)m_session.getObject(m_folderId);
			// Only the first path (index 0) of the destination is used. If the destination folder
			// is linked in several places, the content path follows that first one.
			String pcmDestinationPath = pcmObjectDestinationFolder.getFolderPath(0);
			String contentDestinationFolderPath = PcmUtil.getPortalContentPath(pcmDestinationPath);
			// A null or empty content path skips the mirror step below. The PCM folder is still
			// linked, just without a mirrored content folder.
			if (contentDestinationFolderPath != null && contentDestinationFolderPath.length() > 0) {
				contentDestinationFolder =  m_session.getFolderByPath(contentDestinationFolderPath);
			}
		}
		catch(DfException e) {
			throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_CONTENT_FOLDER_NOT_FOUND,pcmFolder.getObjectName(),null,null);
		}
        
		//linking the pcm object
		pcmFolder.link(m_folderId.getId());
		pcmFolder.save();
		
		//Pcm Object is linked, now proceed with content folder
		if (contentDestinationFolder !=null) {
			contentFolder.mirror(contentDestinationFolder.getObjectId());
		}
    }      
	

	/**
	 * Move object to a specified folder location. 
	 * Moving the folder involves moving the underlying Content folder. 
	 * 
	 * @param sourceFolderId The source folder ID.
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#moveObject(com.seldevia.fc.common.IDfId)
	 */
	public void moveObject(IDfId sourceFolderId) throws DfException
	{
		IDfFolder contentSourceFolder = null;
		IWcmChannelFolder contentFolder = null; 
		IDfFolder contentDestinationFolder = null; 
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		// The source id is needed for the unlink below, so this check fails before anything is
		// changed.
		if (sourceFolderId == null) {
			throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_OBJECT_NOT_FOUND,m_objectId.getId(),null,null);
		}
		IPcmFolder m_pcmFolder = (IPcmFolder)wcmContext.getObject(m_objectId,IPcmFolder.class.getName(),m_session);
		
		try {
			IDfFolder contentFolderObj = m_pcmFolder.getContentFolder();
			contentFolder = (IWcmChannelFolder) wcmContext.getObject(contentFolderObj.getObjectId(),IWcmChannelFolder.class.getName(),m_session);				
			// Resolved while the folder still sits in its source location, before the link/unlink
			// below changes its parents.
			contentSourceFolder = PcmUtil.getPcmContentParentFolder(wcmContext,m_pcmFolder);
			IDfFolder pcmObjectDestinationFolder = (IDfFolder)m_session.getObject(m_folderId);
			String pcmObjectDestinationPath = pcmObjectDestinationFolder.getFolderPath(0);
			String contentDestinationFolderPath = PcmUtil.getPortalContentPath(pcmObjectDestinationPath);
			if (contentDestinationFolderPath != null && contentDestinationFolderPath.length() > 0) {
				contentDestinationFolder =  m_session.getFolderByPath(contentDestinationFolderPath);
			}
		}
		catch(DfException e) {
			throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_CONTENT_FOLDER_NOT_FOUND,m_pcmFolder.getObjectName(),null,null);
		}
		//Pcm object is moved to target folder before its content folder is moved
		m_pcmFolder.link(m_folderId.getId());
		m_pcmFolder.unlink(sourceFolderId.getId());		
		m_pcmFolder.save();
		if (contentDestinationFolder !=null) {
			contentFolder.move(contentSourceFolder.getObjectId(),contentDestinationFolder.getObjectId());
		}

	}
	
	
	/**
	 * Validate the delete operation of the specified folder object. 
	 * This involves validating the delete operation of the contained Pcm objects. 
	 * Also, this method calls the super class method that validates the delete permission.
	 * 
	 * @param objId The folder object whose delete is currently being validated.
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */    
	public void validateDelete(IDfId objId, String folderPath) throws DfException
	{
		// The folder's own delete permit is checked first, then each contained PCM object is
		// checked through its own handler, recursing through subfolders. Any exception aborts the
		// whole delete before anything is removed.
		super.validateDelete(objId, folderPath);		
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		IDfFolder folderObj = (IDfFolder)m_session.getObject(objId);
		IDfCollection collection = null;
		try{
			// Children are checked against this folder's full path, e.g. folderPath "/A" and name
			// "B" give "/A/B".
			String contentFolderPath = folderPath + "/"+ folderObj.getObjectName();
			collection = folderObj.getContents("r_object_id");
			while ( collection.next() ) {
				IDfId contentId = collection.getId("r_object_id");
				IDfPersistentObject contentObj = (IDfPersistentObject)m_session.getObject(contentId);
				// Entries that no longer resolve are skipped. Non-PCM contents are not validated
				// at all.
				if(contentObj == null) continue;
				if(PcmUtil.isPcmObject(wcmContext,contentId)) {
					//perform only if it is a PCM object
					IPcmHandler curPcmHander = PcmHandler.getPcmHandler(wcmContext,getPcmHandlerResourceBundle(),
																		m_session,contentId,objId);
					curPcmHander.validateDelete(contentId,contentFolderPath);
				}
			}
		}finally {
			if(collection != null) {
				collection.close();
				collection = null;
			}
		}            
	}
	
	
	/**
	 * Perform the delete operation of specified folder object.
	 * This involves deleting the contained Pcm objects.
	 * 
	 * @param objId The object being deleted.
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */ 
	public void deleteObject(IDfId objId, String folderPath) throws DfException
	{
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		IDfFolder portalObject = (IDfFolder)m_session.getObject(objId);
		IDfCollection collection = null;		
		try{
			// Children are deleted first. The folder itself goes last, through super.deleteObject
			// after this block.
			String contentFolderPath = folderPath + "/"+ portalObject.getObjectName();
			collection = portalObject.getContents("r_object_id");
			while ( collection.next() ) {
				// remove all child relationship(s)
				PcmRelationUtil.removeAllChildRelatives(portalObject);
				boolean isPcmFlag = false;
				IDfId contentId = null;
				String containedObjectIdStr = collection.getString("r_object_id");
				IDfPersistentObject containedObject =  m_session.getObjectByQualification("dm_sysobject where r_object_id='"+containedObjectIdStr+"'"); 
				// Entries that do not resolve as dm_sysobject are skipped.
				if (containedObject == null){
					continue;
				}
				contentId = containedObject.getObjectId();
				isPcmFlag = PcmUtil.isPcmObject(wcmContext,contentId);
				if(isPcmFlag) {
					IPcmHandler curPcmHander = PcmHandler.getPcmHandler(wcmContext,getPcmHandlerResourceBundle(),
																		m_session,contentId,objId);
					curPcmHander.deleteObject(contentId,contentFolderPath);
				}
			}
		}finally {
			if(collection != null) {
				collection.close();
				collection=null;
			}
		}            
		// Runs only after every PCM child is handled and the collection is closed. It removes this
		// folder's portal content counterpart and then the folder itself.
		super.deleteObject(objId, folderPath);
	}
	
	
	/**
	 * Copy the specified pcm object.
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#copyObject()
	 */
	public void copyObject() throws DfException
	{
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		IPcmFolder pcmObject = (IPcmFolder)wcmContext.getObject(m_objectId,IPcmFolder.class.getName(),m_session);
		// The new folder must exist first, because its id becomes the target folder for every
		// copied child.
		IDfId newPcmObjectId = copyPcmObject(pcmObject);
		copyContent(pcmObject,newPcmObjectId);
	}
	
	
	/**
	 * Copy the Pcm object.
	 * 
	 * @param pcmObject The IPcmFolder object to be copied.
	 * @return The IDfId of the new copied Pcm object.
	 * @throws DfException
	 */
	protected IDfId copyPcmObject(IPcmFolder pcmObject) throws DfException
	{
		IDfId newPcmObjectId = null;
		IWcmAppContext wcmContext = getPcmHandlerAppContext();		
		IDfFolder pcmParentFolder = (IDfFolder)m_session.getObject(pcmObject.getRepeatingId("i_folder_id",0));
		// The content path comes from the object's first parent path plus its name, e.g. parent
		// "/P" and name "F" give getPortalContentPath("/P/F").
		String pcmContentFolderpath = PcmUtil.getPortalContentPath(pcmParentFolder.getFolderPath(0)+"/"+ pcmObject.getObjectName());
		IDfFolder pcmContentFolder = (IDfFolder)m_session.getObjectByPath(pcmContentFolderpath);
		// Checked before any copy is made, so a missing content folder leaves no partial copy
		// behind.
		if(pcmContentFolder == null) {
			throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_CONTENT_FOLDER_NOT_FOUND,pcmContentFolderpath,null,null);
		}
		IWcmChannelFolder pcmFolder = (IWcmChannelFolder) wcmContext.getObject(pcmObject.getObjectId(),IWcmChannelFolder.class.getName(),m_session);
		newPcmObjectId = pcmFolder.copy(m_folderId, null, null, false, true);		
		IDfFolder newPcmObject = (IDfFolder)m_session.getObject(newPcmObjectId);
		// The content copy is placed under the content parent of the new copy, so it follows the
		// destination rather than the source.
		IDfFolder contentFolderRoot = PcmUtil.getPcmContentParentFolder(wcmContext,newPcmObject);
		IWcmChannelFolder pcmContentChannelFolder = (IWcmChannelFolder) wcmContext.getObject(pcmContentFolder.getObjectId(),IWcmChannelFolder.class.getName(),m_session);
		// Only the new PCM folder's id is returned; the id of this content copy is discarded.
		pcmContentChannelFolder.copy(contentFolderRoot.getObjectId(), null, null, false, true);
		return newPcmObjectId;
	}
	
	
	/**
	 * Copy the content of Pcm object.
	 * 
	 * @param pcmObject The IPcmFolder object whose content has to be copied.
	 * @param newPcmObjectId The IDfId of the destination Pcm object.
	 * @throws DfException
	 */
	protected void copyContent(IPcmFolder pcmObject,IDfId newPcmObjectId ) throws DfException
	{
		IWcmAppContext wcmContext = getPcmHandlerAppContext();
		IDfCollection collection = null;
		try{
			collection = pcmObject.getContents("r_object_id");
			// Each PCM child gets a handler whose target folder is the new copy, so subfolders are
			// copied recursively. Non-PCM entries are not handled by this loop.
			while ( collection.next() ) {
				boolean isPcmFlag = false;
				IDfId conentId = collection.getId("r_object_id");
				isPcmFlag = PcmUtil.isPcmObject(wcmContext,conentId);
				if(isPcmFlag) {
					IPcmHandler curPcmHander = PcmHandler.getPcmHandler(wcmContext,getPcmHandlerResourceBundle(),
																		m_session,conentId,newPcmObjectId);
					curPcmHander.copyObject();
				}
			}
		}finally {
			if(collection != null) {
				collection.close();
				collection=null;
			}
		}
	}

	
	/**
	 * Validates the operation on the target folder, including the object kind check.
	 * 
	 * @param errorCode - The error code to pass to the exception if necssary
	 * @throws DfException
	 */    
	protected void checkTargetFolderForOperation(int errorCode) throws DfException
	{
		// The base write-permit check runs first, then the kind-match check.
		super.checkTargetFolderForOperation(errorCode);
		checkTargetFolderValidation(errorCode);
	}
	

	/**
	 * Validates the target folder to check the type of objectId.
	 * 
	 * @param errorCode - The error code to pass to the exception if necssary
	 * @throws DfException
	 */    
	protected void checkTargetFolderValidation(int errorCode) throws DfException
	{
		IWcmAppContext wcmApp = getPcmHandlerAppContext();
		PcmObjectKind destiObjectKind = PcmUtil.getObjectKind(wcmApp,m_folderId);
		PcmObjectKind objectKind = PcmUtil.getObjectKind(wcmApp, m_objectId);
		// A folder may only go into a destination of the same PcmObjectKind. A mismatch fails with
		// the caller's errorCode and the object's name.
		if(objectKind != destiObjectKind) 
		{
			IDfSysObject curObj = (IDfSysObject)m_session.getObject(m_objectId);
	        throw new PcmException(getPcmHandlerAppContext().getLocale(),errorCode,curObj.getObjectName(),null,null);
		}
	}	
}
