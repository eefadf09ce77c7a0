package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.services.IWcmClipboardHandler;

/**
 * The framework calls the extension service to perform custom processing of the underlying object when files are copied or moved in the Explorer interface. <br>
 * The framework instantiates the extension service, passing access, session and file location information, then invokes a method on the service, passing this,and operation information.
 */ 
public interface IPcmHandler extends IWcmClipboardHandler {
	/**
	 * Validate the delete operation of the object
	 * @param objId The object whose delete is currently being validated
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */
    public void validateDelete(IDfId objId, String folderPath) throws DfException;
    
	
	/**
	 * Perform the delete operation of object
	 * @param objId The object being deleted
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */
    public void deleteObject(IDfId objId, String folderPath) throws DfException;

	/**
	 * Perform the unLink delete operation
	 * @param objId The object being deleted
	 * @param folderPath The path to current folder
	 * @throws DfException
	 */
    public void deleteLink(IDfId objId, String folderPath) throws DfException;
    
}
