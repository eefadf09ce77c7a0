package com.seldevia.pcm.portlet.handler;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;

import java.util.ResourceBundle;

/**
 * Pcm Default handler class to perform operations on Pcm objects.
 * This class acts as a base class for all pcm handler classes.
 * 
 */
public class PcmHandler implements IPcmHandler
{
	/**
	 * Returns the handler configured as the default class. 
	 */    
    public static IPcmHandler getPcmDefaultHandler(IWcmAppContext appContext,ResourceBundle resourceBundle, IDfSession session, IDfId objId, IDfId folderId) throws DfException
    {
        try
        {
            // The class is read from PcmHandlerProp under the key "DEFAULT". Any failure becomes
            // PCM_GET_PORTLET_HANDLER_FAILED carrying the cause's text: a missing bundle, key or
            // class, no no-arg constructor, or a class that is not a PcmHandler.
            ResourceBundle bundle = ResourceBundle.getBundle("com.seldevia.pcm.portlet.handler.PcmHandlerProp");
            String classToLoadStr = bundle.getString(default_class_key);
            // The class must extend PcmHandler, not merely implement IPcmHandler, because
            // initHandler is called on it.
            PcmHandler pcmHandler =  (PcmHandler)Class.forName(classToLoadStr).newInstance();                                   
            pcmHandler.initHandler(appContext,resourceBundle, session, objId, folderId);
            return pcmHandler;
        } catch(Exception e)
        {
            throw new PcmException(appContext.getLocale(), IPcmException.PCM_GET_PORTLET_HANDLER_FAILED,e.toString(),null,null);
        }
    }

	/**
	 * This method is a factory method that all the handlers for pcm objects can extend.
	 * This method returns a IPcmHandler object. 
	 */
    public static IPcmHandler getPcmHandler(IWcmAppContext appContext,ResourceBundle resourceBundle, IDfSession session,IDfId objId, IDfId folderId) throws DfException {
        try {
            String objectKindStr = default_class_key;
            PcmObjectKind objectKind = PcmUtil.getObjectKind(appContext,objId);
            // Only these kinds get a handler. Any other kind returns null below, with no
            // exception.
            if(objectKind == PcmObjectKind.PCM_PORTLET || objectKind == PcmObjectKind.PCM_PORTAL || 
            		objectKind == PcmObjectKind.PCM_PORTLET_FOLDER || objectKind == PcmObjectKind.PCM_PORTAL_FOLDER ||
            		objectKind == PcmObjectKind.PCM_TEMPLATE_FOLDER || objectKind == PcmObjectKind.PORTLET_TEMPLATES_FOLDER ||
            		objectKind == PcmObjectKind.PCM_DEPLOYMENT_TARGET)
            {
                // The kind's toString() is the property key for its handler class.
                if(objectKind!= null) {objectKindStr = objectKind.toString();}
                ResourceBundle bundle = ResourceBundle.getBundle("com.seldevia.pcm.portlet.handler.PcmHandlerProp"); 
                String classToLoadStr = null;
                // ResourceBundle.getString throws MissingResourceException for an absent key
                // rather than returning null. The catch therefore handles missing keys, and the
                // length check handles empty values; both fall back to "DEFAULT".
                try {
                	classToLoadStr = bundle.getString(objectKindStr);
                	if((classToLoadStr == null) || classToLoadStr.length() == 0) {
                		classToLoadStr = bundle.getString(PcmHandler.default_class_key);
                	}
                }
                catch(Exception e) {
                	classToLoadStr = bundle.getString(PcmHandler.default_class_key);
                }
                PcmHandler pcmHandler =  (PcmHandler)Class.forName(classToLoadStr).newInstance();                                   
                pcmHandler.initHandler(appContext,resourceBundle, session, objId, folderId);
                return pcmHandler;
            }
            // A null result means "not a handled PCM kind", and callers receive it as is.
            return null;
        } catch(Exception e) {
        	throw new PcmException(appContext.getLocale(), IPcmException.PCM_GET_PORTLET_HANDLER_FAILED,e.toString(),null,null);
        }    
    }
	
	/**
	 * Validates moving the source object to the target folder.
	 *
	 * @param sourceFolderId
	 * @throws DfException
	 */     
    public void validateMove(IDfId sourceFolderId) throws DfException
    {
        // Move shares the link checks: write permit on the destination, then a unique name within
        // it.
        checkForLinkAndMoveOperation();        
    }
     
	/**
	 * Move the source object to the target folder.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @param sourceFolderId
	 * @throws DfException
	 */    
    public void moveObject(IDfId sourceFolderId) throws DfException
    {
        
    }
    
	/**
	 * Move the source object to the target folder. Also set the name for the object. 
	 * This method is implemented by the handler classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @param sourceFolderId
	 * @param newName	- The new name to set the object with 
	 * @throws DfException
	 */    
    public void moveObjectAs(IDfId sourceFolderId, String newName,IDfId policyId,IDfId categoryId) throws DfException
    {
        
    }
    
	/**
	 * Validate the copy operation.
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#validateCopy()
	 */
    public void validateCopy() throws DfException
    {
		checkForCopyOperation(m_objectId);
    }
    
	/**
	 * Copy an object.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @param bCopyTranslations	- Boolean indicator to specify if the translation child 
	 *                            objects are also copied		 
	 * @throws DfException
	 */    
    public void copyObject(boolean bCopyTranslations) throws DfException
    {
    
    }

	/**
	 * Copy an object.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#copyObject()
	 */    
    public void copyObject() throws DfException
    {
    
    } 
    
	/**
	 * Copy an object. Also set the name for the new object.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @param newName 	The new name to use for the new object
	 * @throws DfException
	 */    
    public void copyObjectAs(String newName,IDfId policyId,IDfId categoryId) throws DfException
    {
    
    }
     
	/**
	 * Validate The link operation.
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#validateLink()
	 */
    public void validateLink() throws DfException
    {
        // The flag is passed as true but ignored by the overload, which runs the same checks.
        validateLink(true);
    }
    
	/**
	 * validate The link operation.
	 * 
	 * @param bLinkTranslations    Boolean indicator to specify if the translation child 
     *                            objects are also linked
	 * @throws DfException
	 */ 
    public void validateLink(boolean bLinkTranslations) throws DfException
    {
        checkForLinkAndMoveOperation();
    }

	/**
	 * Link the object to target folder.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#linkObject()
	 */
    public void linkObject() throws DfException
    {
        
    }
    
	/**
	 * Link the object to target folder.
	 * This method is implemented by the classes that inherit from this class and do
	 * their own processing.
	 * 
	 * @param bLinkTranslations    Boolean indicator to specify if the translation child 
     *                            objects are also linked
	 * @throws DfException
	 */ 
    public void linkObject(boolean bLinkTranslations) throws DfException
    {
    
    }     

	/**
	 * Method to validate the delete operation.
	 * 
	 * @param objId The object whose delete is currently being validated
	 * @param folderPath The path to current folder
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#validateDelete(com.seldevia.fc.common.IDfId, String)
	 */    
	public void validateDelete(IDfId objId, String folderPath) throws DfException
	{
		// 7 is the delete permit
		if(!WcmUtil.hasPermission(getPcmHandlerAppContext(), objId,7)) 
		{
			IDfSysObject sysObj = (IDfSysObject)m_session.getObject(objId);
			throw new PcmException(getPcmHandlerAppContext().getLocale(),IPcmException.PCM_DELETE_FAIL_NO_DELETE_PERMIT,sysObj.getObjectName(),null,null);
		}
	}
	
	/**
	 * Method to perform the delete operation.
	 * 
	 * @param objId The object being deleted
	 * @param folderPath The path to current folder
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#deleteObject(com.seldevia.fc.common.IDfId, String)
	 */
	public void deleteObject(IDfId objId, String folderPath) throws DfException
	{
		// An id that does not resolve deletes nothing.
		IDfSysObject currentObject = (IDfSysObject)m_session.getObject(objId);
		if (currentObject != null) {
			String objName = currentObject.getObjectName();
			String currentPath = folderPath+"/"+objName;
			// E.g. folderPath "/X" and name "Y" give getPortalContentPath("/X/Y"). The content
			// counterpart is deleted first, so if that fails the PCM object is left in place.
			String objInWebFolderPath = PcmUtil.getPortalContentPath(currentPath);                
			//remove the content folder inside webfolder
			IDfSysObject objInWebFolder = (IDfSysObject)m_session.getObjectByPath(objInWebFolderPath);
			if(objInWebFolder != null) {
				deleteCurrentObject(objInWebFolder);
			}                
			//delete pcm objects
			deleteCurrentObject(currentObject);
		}            
	}
	
	
	/**
	 * Perform the unLink delete operation.
	 * 
	 * @param objId The object being deleted
	 * @param folderPath The path to current folder
	 * @throws DfException
	 * @see com.seldevia.pcm.portlet.handler.IPcmHandler#deleteLink(com.seldevia.fc.common.IDfId, String)
	 */
	public void deleteLink(IDfId objId, String folderPath) throws DfException
	{
		// Only removes links; neither object is destroyed. The folder at folderPath must resolve,
		// and the content parent must resolve whenever a content counterpart exists, because both
		// are dereferenced.
		IDfSysObject currentObject = (IDfSysObject)m_session.getObject(objId);
		IDfSysObject currentFolderObj = (IDfSysObject)m_session.getObjectByPath(folderPath);
		if (currentObject != null) {                
			//parent folder inside /portal
			String objInWebFolderParentPath = PcmUtil.getPortalContentPath(folderPath);
			IDfSysObject objWebFolderParent = (IDfSysObject)m_session.getObjectByPath(objInWebFolderParentPath);
			String objName = currentObject.getObjectName();
			String currentPath = folderPath+"/"+objName;
			String objInWebFolderPath = PcmUtil.getPortalContentPath(currentPath);                
			//remove the content folder inside webfolder
			IDfSysObject objInWebFolder = (IDfSysObject)m_session.getObjectByPath(objInWebFolderPath);					
			if(objInWebFolder != null) {
				// The content counterpart is unlinked from the content parent of folderPath,
				// matching the PCM unlink below.
				objInWebFolder.unlink(objWebFolderParent.getObjectId().getId());
				objInWebFolder.save();
			}                
			//unlink pcm objects
			currentObject.unlink(currentFolderObj.getObjectId().getId());
			currentObject.save();
		}        
	}	
	
	
	/**
	 * Sets the Object Id, target folder Id, session, and app context params. 
	 */
    protected void initHandler(IWcmAppContext appContext, ResourceBundle resourceBundle, IDfSession session, IDfId objId, IDfId folderId) throws DfException
    {
        // appContext is required because every error path takes its locale from it. The other
        // arguments are not checked.
        if (appContext == null)
        {
            throw new NullPointerException();
        }
        m_appContext = appContext;
        m_bundle = resourceBundle;
        m_session = session;        
        m_objectId = objId;
        m_folderId = folderId;
    }    

	/**
	 * Validates the copy operation.
	 * 
	 * @param objId - The ID of the object being checked
	 * @throws DfException
	 */    
    protected void checkForCopyOperation(IDfId objId) throws DfException
    {
        checkTargetFolderForOperation(40017);
    }    
 
 	/**
	 * Validates the Link and Move operations.
	 * 
	 * @throws DfException
	 */    
    protected void checkForLinkAndMoveOperation() throws DfException
    {
        // The permit check runs before the name check, so a destination without write permit
        // reports that rather than a name clash.
        checkTargetFolderForOperation(40018);       
        IDfSysObject pcmObject = (IDfSysObject)m_session.getObject(m_objectId);
        IDfFolder folderObj = (IDfFolder)m_session.getObject(m_folderId);
        // The object's current name must be unused in the destination folder.
        if(!WcmUtil.isNameUniqueWithinFolder(folderObj, pcmObject.getObjectName(), null)) {
            throw new PcmException(getPcmHandlerAppContext().getLocale(),IPcmException.PCM_CLIPBOARD_FILENAME_EXIST,pcmObject.getObjectName(),null,null);            
        }        
    }
    
	/**
	 * Validates the operation on Target folder.
	 * 
	 * @param errorCode - The error code to pass to the exception if necssary
	 * @throws DfException
	 */    
    protected void checkTargetFolderForOperation(int errorCode) throws DfException
    {
        //check if destination folder has the required permission (6 is the write permit)
        IDfFolder folder = (IDfFolder)m_session.getObject(m_folderId);
        IDfSysObject pcmObject = (IDfSysObject)m_session.getObject(m_objectId);
        int permit = folder.getPermit();
        // Any permit of 6 or above passes.
        if(permit < 6)
        {
            throw new PcmException(getPcmHandlerAppContext().getLocale(),errorCode,pcmObject.getObjectName(),folder.getObjectName(),null);            
        }
    }

    /**
     * Returns the ResourceBundle for the default handler
     * 
     * @return The ResourceBundle for the default handler
     */
    public ResourceBundle getPcmHandlerResourceBundle() {
		return m_bundle;
	}
    
    /**
     * Returns the IWcmAppContext for the default handler
     * 
     * @return The IWcmAppContext for the default handler
     */
    public IWcmAppContext getPcmHandlerAppContext() {
		return m_appContext;
	}

    /**
     * Deletes the object passed in
     * 
     * @param object - The IDfSysObject object to delete
     * @throws DfException
     */
    protected void deleteCurrentObject(IDfSysObject object)throws DfException
    {
    	// The default ACL is applied before deleting, to the object and, for folders, to all
    	// contents recursively, and for other objects to every version. Objects whose permit is
    	// exactly 7 keep their ACL.
    	setDefaultAcl(object);    	

    	IDfClientX dfClient = new DfClientX();
    	IDfDeleteOperation deleteOperation = dfClient.getDeleteOperation();
    	// Deep folder deletion also removes subfolders and their contents.
    	deleteOperation.setDeepFolders(true);
    	deleteOperation.setVersionDeletionPolicy(2);
    	deleteOperation.add(object);
    	// Only the first error is reported. A failed execute with an empty error list returns
    	// without throwing.
    	if(!deleteOperation.execute()){
    	     IDfList list = deleteOperation.getErrors();
				int count = list.getCount();
				if (count > 0) {
					IDfOperationError opErr = (IDfOperationError) list.get(0);
					throw new DfException(opErr.getMessage());
				}
    	}    	    	
    }

    /**
     * Sets the default acl on documentum objects.
     * 
     * @param sysObj The IDfSysObject to set the default acl on
     * @throws DfException
     */    
    protected void setDefaultAcl(IDfSysObject sysObj) throws DfException
    { 	
    	IDfType sysObjType = sysObj.getType();;
    	// Subtypes of dm_folder are treated as folders too.
    	if(sysObjType.getName().equals("dm_folder") || sysObjType.isSubTypeOf("dm_folder")) {
    		
    		setDefaultAclHelper(sysObj);      	
        	// Recursion depth equals folder nesting depth, and each level keeps its collection
        	// open until all its children are done.
        	IDfCollection col = ((IDfFolder)sysObj).getContents( "r_object_id" ) ;
        	try{
        		IDfSession session = sysObj.getSession();
	        	while(col.next()) {
	        		IDfId childId = col.getId("r_object_id");
	        		IDfSysObject childObj = (IDfSysObject)session.getObject(childId);
	        		setDefaultAcl(childObj);	        		
	        	}
        	}finally{
        		if (col != null){
        			col.close();
        		}
        	}

    	} else {
    		setDefaultAclToAllVersions(sysObj);    		
    	}  	    	
    }

    private void setDefaultAclToAllVersions(IDfSysObject sysObj) throws DfException
    { 	
    	//apply the default acl to every version of the object
    	IDfSession session = sysObj.getSession();

    	IDfCollection versions = sysObj.getVersions(null);
    	try {	    	
			while (versions.next()) {
				IDfId docId = versions.getId("r_object_id");
				IDfSysObject docObj = (IDfSysObject)session.getObject(docId);
				setDefaultAclHelper(docObj);
			}

		} finally {
			if (versions != null){
				versions .close();
			}
		}
		  	    	
    }    
    
    private void setDefaultAclHelper(IDfSysObject sysObj)throws DfException
    {
    	//set default acl unless the object already grants the delete permit (7)
    	int permission = sysObj.getPermit();
    	// Only a permit of exactly 7 skips the reset; any other value gets the default ACL.
    	if (permission != 7){
    		WcmUtil.setDefaultACL(getPcmHandlerAppContext(), sysObj.getObjectId()); 
    	}    	
    }
    
    /**
     * Default Handlers properties key.
     */    
    private static String default_class_key = "DEFAULT";
    /**
     * The Object Id
     */
    protected IDfId m_objectId = null;
    /**
     * The target folder Id
     */    
    protected IDfId m_folderId = null;
    /**
     * The IDfSession to use with the management functions.
     */
    protected IDfSession m_session = null;
    /**
     * The resource bundle for this instance of the portlet.
     */
    private ResourceBundle m_bundle = null;
    /**
     * The IWcmAppContext for this instance of the portlet.
     */
    private IWcmAppContext m_appContext = null;
}
