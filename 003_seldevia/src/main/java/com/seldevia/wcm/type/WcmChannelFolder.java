package com.seldevia.wcm.type;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.operations.IDfCopyNode;
import com.seldevia.operations.IDfCopyOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchPromoter;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmUtil;

import java.util.Date;

public class WcmChannelFolder extends WcmFolder implements IWcmChannelFolder
{
    /* = Overriden Methods = */
    /**
     * Reinitialize and reset permits and dates on documents after a deep copy
     * operation.
     * 
     * @param batchPromoter
     *            Batch promoter
     * @throws DfException
     */
    public void resetAfterDeepCopy(WcmBatchPromoter batchPromoter, Date effectiveDate,
            Date expirationDate)
            throws DfException
    {        
        // Walks the direct contents of this folder. Channel folders take this folder's ACL, are
        // saved and are then recursed into. Documents are reinitialized and given new dates, and
        // any other object is left untouched.
        IDfSession session = getSession();
        IDfCollection items = this.getContents("");

        while (items.next())
        {
            IDfId idObject = items.getId("r_object_id");
            if (WcmUtil.isChannelFolder(getWcmAppContext(), idObject))
            {
            	// Get the applicable ChannelFolder object
                IWcmChannelFolder folder = (IWcmChannelFolder) getWcmAppContext().getObject(
                        idObject, IWcmChannelFolder.class.getName(), session);
                folder.setWithParentACL(this.getObjectId());
                // The folder is saved with its new ACL before recursion, because its own children
                // copy their ACL from it.
                folder.save();
                folder.resetAfterDeepCopy(batchPromoter, effectiveDate, expirationDate);
            }
            else if (WcmUtil.isDocument(idObject))
            {
                // Both DfTime values are built up front, but each is used only when the matching
                // date is non-null.
                IDfTime effectiveDfTime = new DfTime(effectiveDate);
                IDfTime expirationDfTime = new DfTime(expirationDate);
                
                IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(
                        idObject, IWcmContent.class.getName(), session);
                
                // The same batchPromoter is passed down the whole tree, and copy promotes it once
                // after the walk.
                doc.initializeAfterCopy(batchPromoter, null, true);
                
          	  	if (null !=  effectiveDate)
			  	{
				  	// A non-null date clears a_effective_label and replaces the date list with one
				  	// value at index 0. A null date keeps the copied value.
				  	doc.removeAll("a_effective_label");
				  	doc.removeAll("a_effective_date");
				  	doc.setRepeatingTime("a_effective_date", 0, effectiveDfTime );
		       	  }
		        if (null !=  expirationDate)
				{
			        doc.removeAll("a_effective_label");
					doc.removeAll("a_expiration_date");
			        doc.setRepeatingTime("a_expiration_date", 0, expirationDfTime );
		       	}
                doc.save();
            }
        }
        items.close();
    }
    

    /**
     * Copy a channel folder.
     * 
     * @param desFolderIdObj
     *            Destination folder to copy to
     * @param effectiveDate
     *            Effective date
     * @param expirationDate
     *            Expiration date
     * @param deepCopy
     *            Copy child folders and or content.
     * @param includeTranslations
     *            Include translations.
     * @return Object ID of the new cloned folder
     * @throws DfException
     */
    public IDfId copy(IDfId desFolderIdObj, Date effectiveDate, 
    		Date expirationDate, boolean deepCopy, boolean includeTranslations)
    		throws DfException
    {
        // Copying a folder onto itself is rejected. A null destination is passed unchanged to the
        // copy operation.
        if (desFolderIdObj != null && getObjectId().getId().equals(desFolderIdObj.getId()))
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_COPY_TO_SAME_FOLER, "", "", "");
        }

        IDfSession session = getSession();
        IDfClientX dfClient = new DfClientX();

        // create the operation
        IDfCopyOperation copyOperation = dfClient.getCopyOperation();

        // set options and flags
        copyOperation.setDestinationFolderId(desFolderIdObj);
        // deepCopy controls whether child folders are copied along with this one.
        copyOperation.setDeepFolders(deepCopy);
        
		// add object to be copied
		IDfCopyNode copyNode = (IDfCopyNode) copyOperation.add(this);

        // execute the operation
        copyOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
        // On failure, the messages of the operation errors are joined with ";" and traced, and
        // then a DfException carrying them is thrown.
        boolean executeSucceeded = copyOperation.execute();
        if (!executeSucceeded)
        {
        	IDfList errors = copyOperation.getErrors();
        	String errStr = null;
        	for (int indx=0; indx < errors.getCount(); indx++)
        	{
                if (indx > 0)
                {
                    errStr += ";";
                }
        		IDfOperationError err = (IDfOperationError) errors.get(indx);
        		errStr = (errStr == null ? "" : errStr) + err.getMessage();
        	}
        	if (errStr != null)
        	{
        		Trace.println("Encounter error in WcmChannelFolder::copy - " + errStr);
        	}
        	throw new DfException("Encounter error in WcmChannelFolder::copy - " + errStr);
        }
		
		// The node added above yields the id of the new root folder.
		IDfId newIdObj = copyNode.getNewObjectId();
		
        IWcmChannelFolder newChannelFolder = (IWcmChannelFolder) getWcmAppContext()
                .getObject(newIdObj, IWcmChannelFolder.class.getName(), session);

        // The new root takes this source folder's ACL, and resetAfterDeepCopy then pushes it down
        // to the subfolders.
        newChannelFolder.setWithParentACL(this.getObjectId());
        newChannelFolder.save();

        // One promoter serves the whole reset, so promotion runs once for all documents. Reported
        // errors raise WCM_E_FOLDER_COPY_FAILED, and the copy already exists at that point.
        WcmBatchPromoter batchPromoter = new WcmBatchPromoter(getWcmAppContext());
        newChannelFolder.resetAfterDeepCopy(batchPromoter, effectiveDate, expirationDate);

        WcmExceptionInfo.List errorList = batchPromoter.promote();
		if (errorList.size() > 0)
        {
			throw new WcmException(getWcmAppContext().getWcmResourceBundle(), 
					IWcmException.WCM_E_FOLDER_COPY_FAILED, errorList.asString(getWcmAppContext()), null, null);
        }
		
        // If the copy got a different name, give it a unique name in the
        // destination folder based on the original name.
        if (!newChannelFolder.getObjectName().equalsIgnoreCase(this.getObjectName()))
        {
            // The name comparison ignores case. The destination is loaded as a channel folder to
            // produce a unique name from the original one.
            IWcmChannelFolder desChannelFolder = 
            	(IWcmChannelFolder) getWcmAppContext().getObject(desFolderIdObj, 
                		IWcmChannelFolder.class.getName(), session);
            String objectName;
            objectName = desChannelFolder.getUniqueNewFolderName(this.getObjectName());
            newChannelFolder.setObjectName(objectName);
            newChannelFolder.save();
        }
		return newIdObj;
	}

    /**
     * Mirror the folder to destination folder
     * 
     * @param destinationFolderId
     *            Destination folder to mirror the source folder
     * @throws DfException
     */
    @Override
    public void mirror(IDfId destinationFolderId) 
    throws DfException
    {
        // Catch exception: if error occurs, attempt to unlink
        try
        {
            // Linking and saving act as one step. If either throws, the link is undone and the
            // original exception is rethrown.
            super.link(destinationFolderId.getId());
            this.save();
        }
        catch (DfException e)
        {
            super.unlink(destinationFolderId.getId());
            throw e;
        }

        if (WcmUtil.isChannelFolder(getWcmAppContext(), destinationFolderId))
        {
            /* if it's returned to bin space, need to initialize it */
        }
    }

    /**
     * Unmirror the folder from source folder
     * 
     * @param sourceFolderId
     *            Folder to unmirror from
     * @throws DfException
     */
    @Override
    public void removeMirror(IDfId sourceFolderId) 
    throws DfException
    {
        super.unlink(sourceFolderId.getId());
        this.save();

        if (WcmUtil.isChannelFolder(getWcmAppContext(), sourceFolderId))
        {
            /* if it's returned to bin space, need to initialize it */
        }
    }

    @Override
    public void move(IDfId originalFolderId, IDfId destinationFolderId) 
    throws DfException
    {
        // The destination is linked before the original is unlinked, so the folder always has a
        // parent between the two steps. If removeMirror fails, the folder remains linked in both
        // places.
        mirror(destinationFolderId);
        removeMirror(originalFolderId);
    }

    /**
     *	Not Supported.  
     */
    public void promote()
    throws DfException
    {
        // Lifecycle operations on channel folders always throw WCM_E_OPERATION_NOTALLOWED.
        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED, "", getTypeName(), "");
    }

    /**
     *	Not Supported.  
     */
    public void demote() 
    throws DfException 
    {
        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED, "", getTypeName(), "");
    }

    /**
     *	Not Supported.  
     */
    public void expireNow() 
    throws DfException 
    {
        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED, "", getTypeName(), "");
    }
    
    /**
     *	Not Supported.  
     */
    public void powerPromote()
    throws DfException
    {
        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED, "", getTypeName(), "");
    }

    /**
     * Set the ACL and ACL Domain name using the parent folder to specify
     * 
     * @param parentId
     *            Parent folder to get ACL and ACL Domain from
     * @throws DfException
     */
    public void setWithParentACL(IDfId parentId)
    throws DfException
    {
    	// compute object id type
    	if (getObjectId().toString().startsWith("0c"))
    		throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED, "", getTypeName(), "");    	
    		   		
        // Ids starting with "0c" are refused before the parent is loaded. The parent must be a
        // channel folder, or WCM_E_OPERATION_NOTALLOWED_PARENT is thrown. This method does not
        // save, so callers save afterwards.
        IDfSysObject parent = (IDfSysObject) getSession().getObject(parentId);
       
        // If parent is not channel, throw exception
        if (! WcmUtil.isChannelFolder(getWcmAppContext(), parentId))
        	throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED_PARENT, "", parent.getTypeName(), "");
        
        // Then use parent channel or channel_folder ACL 
        WcmUtil.setACL(getWcmAppContext(), getObjectId(), parent.getACL());
    }
}
