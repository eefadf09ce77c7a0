/*
 * Routes a clipboard request (check or perform a move, copy or link of one repository object into
 * a target folder) to a handler chosen by the kind of the object being pasted. Each public method
 * opens a session, rejects a null object or folder id, builds a fresh handler through
 * getWcmClipboardHandler, and releases the session in a finally block, so a handler lives for one
 * call only. The inner handlers keep the session and ids passed at construction, load the object
 * again in each operation, and run kind, name, version, lock, replica and permission checks before
 * calling the object's own move, mirror, copy or change-set methods. The moveObject and copyObject
 * implementations do not run the checks of validateMove and validateCopy, so those checks happen
 * only when the caller invokes the validate method first. A static setting, read once at class
 * load, decides whether moves relocate every version through the server-side helper.
 */
package com.seldevia.wcm.services;

import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmTranslationInfo;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;
import com.seldevia.wcm.type.IWcmWebTemplate;

/**
 * 
* WcmClipboardService class extends from WcmService implements  IWcmClipboardService
 * enables advanced clipboard functionality. Provides ability to copy, move, link  current
 * object from one container to other.
 *
 */
public class WcmClipboardService extends WcmService implements IWcmClipboardService {


	/** The value specifies the preference to check for all versions
	 * of the document while moving
	 */
	protected static boolean m_bMoveAllVersions = true; 
    /**
     * Configuration key looked up once in the static block below; when it yields a non-empty
     * value, that value replaces the default of true held in m_bMoveAllVersions.
     */
    private static String MOVEALLVERSION_PREFRENCE = "clipboardservice.moveallversions";
	
    static {
        // Runs once when the class is loaded, so a later change to the setting is not seen by a
        // running class. A null or empty value keeps the default true; any other value goes
        // through Boolean.valueOf, so only the text "true", in any letter case, keeps it on, and a
        // value such as "yes" or "1" turns it off.
        String strMoveAll = WcmApplicationConfig.getSetting(MOVEALLVERSION_PREFRENCE);
        if (strMoveAll != null && strMoveAll.length() > 0)
            m_bMoveAllVersions = Boolean.valueOf(strMoveAll).booleanValue();
    	
    }
	
	/**
	 * @see IWcmClipboardService#validateMove
	 */
	public void validateMove(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId) throws DfException {
		IDfSession session = null;		
		try {
		    // The session is taken before the ids are checked, so the finally block also runs for
		    // a null id and still releases the session; if getDfSession itself throws, session is
		    // still null when the finally block runs.
		    session = getDfSession();
			// Only the object id and the target folder id are checked; the source folder id may be
			// null, and several handlers' moveObject treat a null source as a request to link or
			// mirror instead of move.
			checkForValidIds(objId, targetFolderId);  			
			// A new handler is built on every call and holds this session, so it must not be kept
			// or reused after releaseDfSession runs below.
			IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, targetFolderId);
			handler.validateMove(sourceFolderId);
		}
		finally {
			// Runs on both normal return and exception, which ends the usable life of the handler
			// built above.
			releaseDfSession(session);
		}
	}
	
	/**
	 * @see IWcmClipboardService#moveObject
	 */	
	public void moveObject(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId) throws DfException {
			IDfSession session = null;		
			try {
			    session = getDfSession();
				// Same id checks as validateMove; nothing here calls validateMove, so a move that
				// skips validation reaches the handler unchecked.
				checkForValidIds(objId, targetFolderId);
				IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, targetFolderId);
				// In the web content, content template, supporting template and channel folder
				// handlers, a null sourceFolderId turns the move into a link or mirror into the
				// target.
				handler.moveObject(sourceFolderId);
			}
			finally {
				releaseDfSession(session);
			}
	}
	
	/**
	 * @see IWcmClipboardService#moveObjectAs
	 */	
	public void moveObjectAs(IDfId objId, IDfId sourceFolderId, IDfId targetFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
			IDfSession session = null;		
			try {
			    session = getDfSession();
				checkForValidIds(objId, targetFolderId);
				IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, targetFolderId);
				// newName, policyId and categoryId are passed through unchecked; among the
				// handlers, only NonWcmDocClipboardService tests policy and category for null, and
				// only in its channel and WCM category branches.
				handler.moveObjectAs(sourceFolderId, newName, policyId, categoryId);
			}
			finally {
				releaseDfSession(session);
			}
	}	
	
	/**
	 * @see IWcmClipboardService#validateCopy
	 */	
	public void validateCopy(IDfId objId, IDfId folderId) throws DfException {
			IDfSession session = null;		
			try {
			    session = getDfSession(); 
				// Copy takes no source folder; only the object and the destination are checked for
				// null.
				checkForValidIds(objId, folderId);
				IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, folderId);
				handler.validateCopy();
			}	
			finally {
				releaseDfSession(session);
			}                       
	}
	
	/**
	 * @see IWcmClipboardService#copyObject
	 */		
	public void copyObject(IDfId objId, IDfId folderId) throws DfException {
		IDfSession session = null;		
		try {
		    session = getDfSession();
			checkForValidIds(objId, folderId);
			IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, folderId);
			// The copy is made by the handler chosen for the object's kind; for non-WCM documents
			// this form always throws, and copyObjectAs must be used instead.
			handler.copyObject();
		}
		finally {
			releaseDfSession(session);
		}
	}	
	
	/**
	 * @see IWcmClipboardService#copyObjectAs
	 */	
	public void copyObjectAs(IDfId objId, IDfId folderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
		IDfSession session = null;		
		try {
		    session = getDfSession();
			checkForValidIds(objId, folderId);
			IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, folderId);
			// Only the non-WCM document handler and the taxonomy category handler give this call
			// behaviour, one copying and the other refusing; the other handlers' forms have empty
			// bodies.
			handler.copyObjectAs(newName, policyId, categoryId);   
		}
		finally {
			releaseDfSession(session);
		}
	}	
	
	/**
	 * @see IWcmClipboardService#validateLink
	 */
	public void validateLink(IDfId objId, IDfId folderId) throws DfException {
		IDfSession session = null;		
		try {
		    session = getDfSession();
			// Link requests use the same null checks as copy: object first, then target folder.
			checkForValidIds(objId, folderId);
			IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, folderId);
			handler.validateLink();
		}
		finally {
			releaseDfSession(session);
		}
	}
	
	/**
	 * @see IWcmClipboardService#linkObject
	 */	
	public void linkObject(IDfId objId, IDfId folderId) throws DfException {
		IDfSession session = null;		
		try {
		    session = getDfSession();
			checkForValidIds(objId, folderId);
			IWcmClipboardHandler handler = getWcmClipboardHandler(session, objId, folderId);
			// For some handlers linking does not touch folders at all; for example change-set
			// targets add the object to a change set, and taxonomy targets assign it to a
			// category.
			handler.linkObject();			
		}
		finally {
			releaseDfSession(session);
		}
	}	
	
	/**
	 * This method gives WcmClipboardHandler necessary to perform clipboard operation
	 * from the one container to other on the basis of object Id and targetfolder Ids
	 * 	 
	 * @param session IDfSession provides a connection to the Docbase.
	 * @param objectId IDfId This variable defines an object id.
	 * @param folderId IDfId This variable defines a folder id.	 
	 * @return IWcmClipboardHandler IWcmClipboardHandler has all interface methods that 
	 * would be required to perform clipboard operations.
	 * @throws DfException if the operation fails.
	 */	
	protected IWcmClipboardHandler getWcmClipboardHandler(IDfSession session, IDfId objectId, IDfId folderId) throws DfException {
		IWcmClipboardHandler handler = null;
		// The kind is looked up once here and reused by all three branches below, so every
		// decision in this method rests on this single value.
		WcmObjectKind objectKind = WcmUtil.getObjectKind(getWcmAppContext(), objectId);
		// The id prefix decides container versus document before the kind is consulted. Among
		// containers only NON_WCM_FOLDER, CATEGORY and CHANNEL_FOLDER get a handler; a container
		// of any other kind, CHANNEL for example, raises WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED.
		if ( objectId.getId().startsWith("0b") || objectId.getId().startsWith("0c")) {   // folder or cabinet
			if (objectKind == WcmObjectKind.NON_WCM_FOLDER) {
                   handler = new NonWcmFolderClipboardService(session, objectId, folderId);                   
            }
            else if (objectKind == WcmObjectKind.CATEGORY){
            	handler = new TaxonomyCategoryClipboardService(session, objectId, folderId);
            }
			else if (objectKind == WcmObjectKind.CHANNEL_FOLDER) {
                  handler = new WcmChannelFolderClipboardService(session, objectId, folderId);
            }                         
			else {
			     throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, null, null, null);   
			}
		}
		else if (WcmUtil.isTemplate(getWcmAppContext(), objectId)) {
             // Reached only for ids without a container prefix. Within templates, CONTENT_TEMPLATE
             // gets its own handler, and every other template kind, whatever it is, goes to the
             // supporting-template handler.
             if (objectKind == WcmObjectKind.CONTENT_TEMPLATE) {
               handler = new WcmClipboardContentTemplateService(session, objectId, folderId);
             }
             else {
                 handler = new WcmClipboardSupportingTemplateService(session, objectId, folderId);
             }
        }
		else {
	           // Remaining documents: only NON_WCM_CONTENT and CONTENT are accepted; any other
	           // kind raises WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED with no object name in the
	           // message.
	           if (objectKind == WcmObjectKind.NON_WCM_CONTENT) {
	               handler = new NonWcmDocClipboardService(session, objectId, folderId);
	           }
	           else if (objectKind == WcmObjectKind.CONTENT) {
	              handler = new WcmClipboardWebContentService(session, objectId, folderId);
	           }
	           else {
	               throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, null, null, null); 
	           }
		}
		// Never null here: every path above either assigns a handler or throws.
		return handler;
	}
	
	/**
	 * This method checks for valid object Id and target folder Id.	 
	 * 	 
	 * @param objId IDfId This variable defines an object id.
	 * @param folderId IDfId This variable defines a folder id.	 
	 * @throws DfException if object Id and folder id not valid..
	 */
	private void checkForValidIds(IDfId objId, IDfId folderId) throws DfException {
		// The object id is tested before the folder id, so when both are null the error reports
		// the missing object id.
		if (objId == null) 
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_NULL_OBJID, null, null, null);
		else if (folderId == null) 
            throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_NULL_FOLDERID, null, null, null);		
	}
	
	/**
	 * Base of the handlers below: the flagged forms of IWcmClipboardHandler do what the handler's own forms do.
	 */
	protected abstract class WcmClipboardHandler implements IWcmClipboardHandler {
		/**
		 * Each boolean overload ignores its flag and calls the no-argument form, so a subclass
		 * implements only the plain forms and both entry points behave the same.
		 */
		public void copyObject(boolean flag) throws DfException { copyObject(); }
		public void validateLink(boolean flag) throws DfException { validateLink(); }
		public void linkObject(boolean flag) throws DfException { linkObject(); }
	}
	
	/**
	 * WcmClipboardWebContentService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for hmtl content object.
	 *
	 */		
	protected class WcmClipboardWebContentService extends WcmClipboardHandler {
		/**
		 * The object id, target folder and session are fixed at construction for this handler's
		 * single use; the session belongs to the calling service method, which releases it.
		 */
		private IDfId m_objectId = null;
		private IDfId m_folderId = null;
		private IDfSession m_session = null;
		/**
		 * Shared state: checkForMove, checkForLink, checkForLinkToWcmCategory and
		 * CheckTargetFolderForOperation read this field without loading it, so each public method
		 * assigns it before calling them.
		 */
		private IWcmContent m_contentObj = null;	
        /**
         * Null until assignToTaxonomy or moveObjectFromSourceCategoryToTargetCategory first needs
         * it; then reused for the rest of this handler's life.
         */
        private IDocProcessor m_docProcessor = null;   
		
		
		public WcmClipboardWebContentService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_folderId = folderId;
		}
		
	    
		public void validateMove(IDfId sourceFolderId) throws DfException {
            // Loaded first because CheckTargetFolderForOperation and checkForMove put its name
            // into their error messages.
            m_contentObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);
            // 10064 is passed through as the error code for a refused target folder; validateCopy
            // runs the same check with 10065.
            CheckTargetFolderForOperation(10064);
            WcmObjectKind sourceFolderKind = WcmUtil.getObjectKind(getWcmAppContext(), sourceFolderId); 
            // Content taken from a taxonomy category may go only to another category; for example,
            // a CATEGORY source with a CHANNEL_FOLDER target raises
            // WCM_MOVE_NOT_ALLOWED_TO_FOLDER. A source of any other kind skips this rule.
            if (sourceFolderKind == WcmObjectKind.CATEGORY) {
            	 WcmObjectKind targetFolderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId); 
            	 if (targetFolderKind != WcmObjectKind.CATEGORY) {
                     throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null);		            		 
            	 }	            
            } 
            // A null second argument makes checkForMove test m_contentObj itself: its name must be
            // unique in the target, and it must not be a replica, must be writable, must not be
            // checked out, and must be in the work-in-progress or expired state.
            checkForMove(m_folderId, null);
            //if multilingual objectthen check all lvs
            boolean bHasTransaltions = m_contentObj.hasTranslations();
            // Each listed translation must pass the same checks, so one locked, read-only or
            // published translation blocks the whole move; errors then name the translation
            // together with its locale.
            if (bHasTransaltions) {
                WcmTranslationInfo.List translationsList = m_contentObj.getTranslationListInfo();
                if(translationsList != null) {
                    int count = translationsList.size();
                    for(int i=0; i<count; i++) { 
                        WcmTranslationInfo TransInfo = translationsList.getInfo(i);
                        IDfId translationObjId = TransInfo.getObjectId();
                        checkForMove(m_folderId, translationObjId);                                   
                    }
                }            	
            }                      
        }
		
		public void moveObject(IDfId sourceFolderId) throws DfException { 
			// The source kind is needed only by the category-to-category branch below; the target
			// kind chooses the branch.
			m_contentObj  = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);			
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			WcmObjectKind sourceFolderKind = WcmUtil.getObjectKind(getWcmAppContext(), sourceFolderId);  
			// Channel folders and channels take a real move. A null source links instead;
			// otherwise the static setting picks between moving all versions through the
			// server-side helper and moving only this object.
			if ( folderKind == WcmObjectKind.CHANNEL_FOLDER || folderKind == WcmObjectKind.CHANNEL) {  // wcm folder 
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");		 
				// Dependants are notified before the object changes place, for every one of the
				// three forms that follow, including the null-source link.
				findDependantObjectandSendNotification(m_objectId);
				// With a null source the object is linked, not moved; linkObject loads
				// m_contentObj again itself.
				if ( sourceFolderId == null ) linkObject();
				else if (m_bMoveAllVersions)
				      WcmServerSideUtilActionHandler.moveAllVersions(getWcmAppContext(), sourceFolderId, m_folderId, m_objectId.getId());
				else m_contentObj.move(sourceFolderId, m_folderId, false);				
			}  
			else if (folderKind == WcmObjectKind.CATEGORY && sourceFolderKind == WcmObjectKind.CATEGORY) {        // taxonomy category
			   // Category membership is reassigned through the classification processor instead of
			   // relinking folders. Both source and target must be CATEGORY; a category target
			   // with a non-category source falls to the final exception.
			   moveObjectFromSourceCategoryToTargetCategory(m_objectId,sourceFolderId, m_folderId);			   
			}			
			else if (folderKind == WcmObjectKind.NON_WCM_FOLDER) {        //non wcm folder
				// Both remaining branches raise the same exception with the object's name; this
				// one only adds a trace line first.
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - non wcm folder\n");
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null);
			}
			else {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null); 
			}  
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
            
        }
		
		public void validateCopy() throws DfException {
			m_contentObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);
            // Copy checks only the target folder kind, change-set status and folder write
            // permission; unlike validateMove, there is no name, lock, version, replica or
            // publish-state test.
            CheckTargetFolderForOperation(10065);        
        }
		
		public void copyObject() throws DfException {	
			m_contentObj  = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			// Only channel folders and channels accept a copy of web content; every other target
			// raises WCM_COPY_NOT_ALLOWED_TO_FOLDER.
			if (folderKind == WcmObjectKind.CHANNEL_FOLDER || folderKind == WcmObjectKind.CHANNEL) {       // wcm folder
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");
				
				// The new object's id comes back from copyAsContent and is loaded, so the
				// following calls act on the copy and not on m_contentObj.
				IDfId newObjId = m_contentObj.copyAsContent(null, m_folderId, null, null, true);     
				IWcmContent newContentObj = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), m_session);  
				// These three calls run on the copy only, so the source keeps its relation and
				// contained-in link ids unchanged.
				newContentObj.removeIndependentRelationLinkIds();
				newContentObj.removeDependentRelationLinkIds();
				newContentObj.removeEditorContainedInLinkIds();
				
			} 
			else if (folderKind == WcmObjectKind.NON_WCM_FOLDER) {        //non wcm folder
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("non wcm folder\n");
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null);				
			}
            else {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null); 
			}
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			
        }
		
		public void validateLink() throws DfException {
			m_contentObj  = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);
			// The replica test comes first and applies to every target kind, before the target
			// kind is even read.
			if ( m_contentObj.isReplica() ) {
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_LINK_IS_REPLICA, m_contentObj.getObjectName(), null, null );        
			}
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			// For channel folders and channels, the full link checks run on the object and then on
			// each translation, so a problem with one translation blocks the link.
			if (folderKind == WcmObjectKind.CHANNEL_FOLDER || folderKind == WcmObjectKind.CHANNEL) {       // wcm folder
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");
                                 
				checkForLink(m_folderId, null);    
				//if multilingual objectthen check all lvs
				boolean bHasTransaltions = m_contentObj.hasTranslations();
				if (bHasTransaltions) {
				    WcmTranslationInfo.List translationsList = m_contentObj.getTranslationListInfo();
				    if(translationsList != null) {
				        int count = translationsList.size();
				        for(int i=0; i<count; i++) { 
					        WcmTranslationInfo TransInfo = translationsList.getInfo(i);
					        IDfId translationObjId = TransInfo.getObjectId();
					        checkForLink(m_folderId, translationObjId);					        					        
				        }
				    }            	
				}
			} 
			else if (folderKind == WcmObjectKind.CHANGE_SET_FOLDER) {        
				// Change-set folders and change-set supporting folders get the same checks for the
				// object alone; translations are not walked.
				checkForLink(m_folderId, null);      
			}  
			else if (folderKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) {        
				checkForLink(m_folderId, null);      
			} 
			else if (folderKind == WcmObjectKind.WCM_CATEGORY) {       // wcm category
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - content template folder\n");
                  
				// A WCM category target needs only the checkout and current-version tests; name
				// uniqueness and write permission are not checked for this target.
				checkForLinkToWcmCategory(m_folderId, null);
			}
			else if (folderKind == WcmObjectKind.CATEGORY) {
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - content template folder\n");
                  
				// Taxonomy categories reuse the WCM category checks unchanged.
				checkForLinkToTaxonomyAndCategory(m_folderId, null);
			}
			else {
				// Any other target kind refuses the link and names the object in the message.
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null);		
			}
		}
		
		public void linkObject() throws DfException {
			// Each branch loads only what it needs; m_contentObj is loaded only for channel and
			// WCM category targets, and for the error message.
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if (folderKind == WcmObjectKind.CHANNEL_FOLDER || folderKind == WcmObjectKind.CHANNEL) {       // wcm folder
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");
				m_contentObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);					
				m_contentObj.mirror(m_folderId, true);
			} 
			else if (folderKind == WcmObjectKind.CHANGE_SET_FOLDER) {        // change set folder
				// In a change-set folder the object is added to the change set as a file instead
				// of being linked into the folder.
				IWcmChangeSet changeSet =  (IWcmChangeSet) getWcmAppContext().getObject(m_folderId, IWcmChangeSet.class.getName(), m_session);				
				changeSet.addFile(m_objectId);				
			} 
			else if (folderKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) {        // change set supporting folder
				// A supporting folder is not the change set itself: its first parent folder, index
				// 0, is taken as the change set, and the object is added there as a supporting
				// file.
				IDfFolder suppFolder = (IDfFolder)m_session.getObject(m_folderId);	
				IDfId changeSetFolderId = suppFolder.getFolderId(0);
				IWcmChangeSet changeSet =  (IWcmChangeSet) getWcmAppContext().getObject(changeSetFolderId, IWcmChangeSet.class.getName(), m_session);				
				changeSet.addSupportingFile(m_objectId);				
			} 
			else if (folderKind == WcmObjectKind.WCM_CATEGORY) {       // wcm category
				m_contentObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);					
				// A WCM category is recorded as an attribute on the content instead of a folder
				// link; the id is rebuilt from the folder id's string form.
				m_contentObj.setWcmCategoryId(new DfId(m_folderId.getId()));						
			}
			else if (folderKind == WcmObjectKind.CATEGORY) {       // taxonomy category
				// Taxonomy categories go through the classification processor rather than through
				// folder links.
				assignToTaxonomy(m_folderId, m_objectId);								
			}
			else {
			    // On this path the object may not be loaded yet, so it is fetched only to put its
			    // name into the error.
			    if ( m_contentObj == null ) {
			        m_contentObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);
			    }
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_NOT_ALLOWED_TO_FOLDER, m_contentObj.getObjectName(), null, null);		
			}
		}
		
		/**
		 * This method checks if the target folder, source folder and the current object are eligible pair 
		 * to perform move operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the move operation fails.
		 */
		private void checkForMove (IDfId folderId, IDfId objId) throws DfException {    
		               
		    IWcmContent Obj = null;
							 
		    // The allowed states come from configuration, so the check follows the configured
		    // work-in-progress and expired symbols rather than fixed strings.
		    IWcmConfig config = getWcmAppContext().getConfig(m_session);			
			String wipLable = config.getWipSymbol();
			String expiredLable = config.getExpiredSymbol();
		   
		    IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	        
            // Uniqueness always tests m_contentObj's name, even when objId names a translation.
            if ( !WcmUtil.isNameUniqueWithinFolder(folderObj, m_contentObj.getObjectName(), null) ){
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_contentObj.getObjectName(), null, null );
            }
		    String objectName = null; 
            // With a translation id, messages name the translation with its locale, for example
            // name "about.htm" and locale display "French" give "about.htm ( French ) "; otherwise
            // the plain name of m_contentObj is used.
            if ( objId != null ) {   
            	Obj = (IWcmContent)getWcmAppContext().getObject(objId,IWcmContent.class.getName(), m_session);  
            	objectName = Obj.getObjectName();            	                	
            	String locale = WcmLocaleUtil.getLocaleDisplayName(getWcmAppContext(), Obj.getLocale(), false);
            	objectName = Obj.getObjectName() + " ( "+ locale + " ) ";                	
            }	      		     
            else {
            	Obj = m_contentObj;
            	objectName = Obj.getObjectName();
            }  
		    // The checks run in a fixed order (replica, write permission, checkout, publish
		    // state), so the first one that fails decides the error shown.
		    if ( Obj.isReplica() ) {
		        throw new WcmServiceException(getServiceResourceBundle(), 
		                IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
		    }	    
	        // Write or any higher permit level passes; a lower level such as read raises
	        // WCM_OBJ_NO_WRITE_PERMISSION.
	        int permit = Obj.getPermit();
	        if (permit < IDfACL.DF_PERMIT_WRITE) {
	             throw new WcmServiceException( getServiceResourceBundle(),  
	                     IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, objectName, null, null );
	        }        
            if ( Obj.isCheckedOut() ){
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_MOVE_OBJ_LOCKED, objectName, null, null );
            } 
            String curStateName = Obj.getPublishState();
            // Only content in the work-in-progress or expired state may move; a state equal to any
            // other label, such as the staging or active symbol, raises
            // WCM_MOVE_OBJ_NOT_WIP_STATE.
            if ( !(curStateName.equals(wipLable) || curStateName.equals(expiredLable)) ) {
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_MOVE_OBJ_NOT_WIP_STATE, objectName, null, null );
            }
		}
				
		
		
		/**
		 * This method checks if the target folder and the current object are eligible pair 
		 * to perform link operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the link operation fails.
		 */		
		private void checkForLink (IDfId folderId, IDfId objId) throws DfException {
			IWcmContent Obj = null;		
			IWcmConfig config = getWcmAppContext().getConfig(m_session);			
			String wipLable = config.getWipSymbol();
			String expiredLable = config.getExpiredSymbol();
		   
		    IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	        
            // As in checkForMove, uniqueness is tested with the primary object's name whatever
            // objId is.
            if ( !WcmUtil.isNameUniqueWithinFolder(folderObj, m_contentObj.getObjectName(), null) ){
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_contentObj.getObjectName(), null, null );        
            }
		 
		    String objectName = null; 
            if ( objId != null ) {   
            	Obj = (IWcmContent)getWcmAppContext().getObject(objId,IWcmContent.class.getName(), m_session);  
            	String locale = WcmLocaleUtil.getLocaleDisplayName(getWcmAppContext(), Obj.getLocale(), false);
            	objectName = Obj.getObjectName() + " ( "+ locale + " ) ";                	
            }	      		     
            else {
            	Obj = m_contentObj;
            	objectName = Obj.getObjectName();
            }  
		    // Same order as the move checks: replica, write permission, checkout, then version.
		    if ( Obj.isReplica() ) {
		        throw new WcmServiceException(getServiceResourceBundle(), 
		                IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
		    }
		    
	        int permit = Obj.getPermit();
	        if (permit < IDfACL.DF_PERMIT_WRITE) {
	             throw new WcmServiceException( getServiceResourceBundle(),  
	                     IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, objectName, null, null );
	        }
            if ( Obj.isCheckedOut() ){
        		throw new WcmServiceException(getServiceResourceBundle(), 
        				IWcmServiceException.WCM_LINK_OBJ_LOCKED, objectName, null, null );
            } 
            // Only the current version may be linked; an older version raises WCM_OBJ_NOT_CURRENT.
            if (!Obj.isCurrentVersion()) {
    			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, objectName, null, null);    			
            }
		}	
		
		
		
		/**
		 * This method checks if the target folder ( beeing category ) and the current object
		 * are eligible pair to perform link operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the link operation fails.
		 */		
		private void checkForLinkToWcmCategory (IDfId folderId, IDfId objId) throws DfException {
			IWcmContent Obj = null;	
		    String objectName = null; 
            // Message naming follows the same rule as in checkForLink: a translation gets its
            // locale appended.
            if ( objId != null ) {   
            	Obj = (IWcmContent)getWcmAppContext().getObject(objId,IWcmContent.class.getName(), m_session);  
            	String locale = WcmLocaleUtil.getLocaleDisplayName(getWcmAppContext(), Obj.getLocale(), false);
            	objectName = Obj.getObjectName() + " ( "+ locale + " ) ";                	
            }	      		     
            else {
            	Obj = m_contentObj;
            	objectName = Obj.getObjectName();
            }          
		    
            if ( Obj.isCheckedOut() ){
        		throw new WcmServiceException(getServiceResourceBundle(), 
        				IWcmServiceException.WCM_LINK_OBJ_LOCKED, objectName, null, null );
            } 
            
            if (!Obj.isCurrentVersion()) {
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_OBJ_NOT_CURRENT, objectName, null, null );                
            }
		}
		
		
		
		/**
		 * This method checks if the target folder ( beeing category ) , taxaonomy category and the current object
		 * are eligible pair to perform link operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the link operation fails.
		 */		
		private void checkForLinkToTaxonomyAndCategory (IDfId folderId, IDfId objId) throws DfException {
			// Delegates unchanged, so taxonomy category and WCM category targets face identical
			// link checks.
			checkForLinkToWcmCategory(folderId, objId);  
		}
		
		
		/**
		 * This method checks if the target folder is a valid container to perform
         * move and copy operation		 
		 * 	 
		 * @param errorCode The specifies the errorcode on which basis the proper exception
		 * would be thrown
 		 * 
		 * @throws DfException if the target folder is not a valid container.
		 */			
		private void CheckTargetFolderForOperation(int errorCode) throws DfException {
			// WCM categories and the four template folder kinds are refused first, then change
			// sets, and only then is write permission on the target tested; the first two raise
			// the caller's error code, the last a fixed folder-permission code.
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId); 
			if ( folderKind == WcmObjectKind.WCM_CATEGORY
				   || folderKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER
				   || folderKind == WcmObjectKind.RULES_TEMPLATE_FOLDER
				   || folderKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER 
				   || folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)                     		
			{ 
				throw new WcmServiceException(getServiceResourceBundle(), errorCode, m_contentObj.getObjectName(), null, null ); 
			}
			else if (WcmUtil.isChangeSet(getWcmAppContext(), m_folderId)) {
				throw new WcmServiceException(getServiceResourceBundle(), errorCode, m_contentObj.getObjectName(), null, null );  
			}	 
			IDfFolder folder = (IDfFolder)m_session.getObject(m_folderId);
		    int permit = folder.getPermit();
            // The error carries both the content name and the folder name, so the message can say
            // which folder denied write.
            if (permit < IDfACL.DF_PERMIT_WRITE) 
                 throw new WcmServiceException( getServiceResourceBundle(),  
                         IWcmServiceException.WCM_FOLDER_NO_WRITE_PERMISSION, m_contentObj.getObjectName(),
                         folder.getObjectName(), null );
		}
		
		/**
		 * This method assign the given object to taxonomy category		 
		 * 	 
		 * @param categoryId The specifies category under which the object would be resided 		  
		 * @param objId The specifies object that would be assigned to particular category		  
		 * @throws DfException if there a assinment fails.
		 */				
		private void assignToTaxonomy(IDfId categoryId,IDfId objId ) throws DfException{
			// The processor is created on first use and cached in m_docProcessor; initialize
			// receives the session's repository name before getDocProcessor is called.
			if (m_docProcessor  == null) {
				ICiService ciService = (ICiService)getWcmAppContext().getService(ICiService.class.getName());
	            ciService.initialize(m_session.getDocbaseName());
	            m_docProcessor = ciService.getDocProcessor();
			}
			// The assignment is made under the session's login user name; the false flag is passed
			// through as given.
			m_docProcessor.manualAssign(objId, categoryId, m_session.getLoginUserName(), false);
		}
		
		/**
		 * This method move the given object to taxonomy category		 		 
		 * 	 
		 * @param objectId The specifies object that would be moved to particular category 
		 * @param sourceCategoryId The specifies  current category under which the object resides
		 * @param targetCategoryId The specifies desitnation category under which the object would be moved 		 
		 * @throws DfException if the reassignment fails.
		 */		
		private void moveObjectFromSourceCategoryToTargetCategory(IDfId objectId, IDfId sourceCategoryId, IDfId targetCategoryId) throws DfException {
			// Uses the same lazy set-up of m_docProcessor as assignToTaxonomy, so whichever runs
			// first creates it.
			if (m_docProcessor  == null) {
				ICiService ciService = (ICiService)getWcmAppContext().getService(ICiService.class.getName());
	            ciService.initialize(m_session.getDocbaseName());
	            m_docProcessor = ciService.getDocProcessor();
			}	
			// Removal from the source comes before assignment to the target, so if manualAssign
			// fails, the source assignment has already been removed.
			m_docProcessor.manualRemoveAssignment(objectId, sourceCategoryId, m_session.getLoginUserName());
			m_docProcessor.manualAssign(objectId, targetCategoryId, m_session.getLoginUserName(), false);
		}		 
	    
	}  // end of wcmClipboardWebContentService class
	
	/**
	 * WcmClipboardContentTemplateService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for Content object of type Content Template.
	 *
	 */		
	protected class WcmClipboardContentTemplateService extends WcmClipboardHandler {
		/**
		 * Same construction pattern as the web content handler: fixed session, object and target
		 * for a single operation.
		 */
		private IDfId m_objectId = null;
		private IDfId m_folderId = null;
		private IDfSession m_session = null;
		
		/**
		 * Shared state read by checkForMove, checkForClipboardOperation and the kind checks'
		 * messages; each public method loads it first.
		 */
		private IWcmContentTemplate m_contentTemplateObj = null;	
		
		
		public WcmClipboardContentTemplateService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_folderId = folderId;
		}
		
		
		public void validateMove(IDfId sourceFolderId) throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);			
			// The replica test precedes the kind and name checks, so a replica is reported before
			// any other problem.
			if ( m_contentTemplateObj.isReplica() ) {
				String objectName = m_contentTemplateObj.getObjectName();
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
			}
			// First the kind pair (only a content template into a WCM category), then the shared
			// checks plus the availability rule in checkForMove.
			checkForMoveTemplateOperation(m_folderId, m_objectId);
			checkForMove(m_folderId, null);
		}
		
		public void moveObject(IDfId sourceFolderId) throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");					 
			// A null source links instead, and linkObject accepts only a WCM category or a
			// change-set supporting folder.
			if ( sourceFolderId == null ) linkObject();
			else {
				 // On the move path notification happens here; the link path sends its own, but
				 // only for WCM category targets.
				 findDependantObjectandSendNotification(m_objectId);
  	             if (m_bMoveAllVersions)
  	                 WcmServerSideUtilActionHandler.moveAllVersions(getWcmAppContext(), sourceFolderId, m_folderId, m_objectId.getId());
  	             else m_contentTemplateObj.move(sourceFolderId, m_folderId, false);					
			}		
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
            
        }
		
		public void validateCopy() throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);
			// Copy checks only the kind pair: no lock, version, permission or name test for
			// content templates.
			checkForCopyTemplateOperation(m_folderId, m_objectId);	
        }
		
		public void copyObject() throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");
			// Web HTML templates are loaded again through the web-template interface, so its
			// copyAsTemplate runs; other content templates use the content-template form. Both
			// pass a null name.
			if ( m_contentTemplateObj.isWebHtmlTemplate())
			{
				IWcmWebTemplate webTemplate  = (IWcmWebTemplate)getWcmAppContext().getObject(m_objectId, IWcmWebTemplate.class.getName(), m_session);				
				webTemplate.copyAsTemplate(null, m_folderId);
			}
			else 
		     m_contentTemplateObj.copyAsTemplate(null, m_folderId);
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			
        }
		
		public void validateLink() throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);
			if ( m_contentTemplateObj.isReplica() ) {
				String objectName = m_contentTemplateObj.getObjectName();
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
			}
			checkForLinkTemplateOperation(m_folderId, m_objectId);
			// 10084 is the code raised if the template is checked out; the move path passes 10059
			// for the same test.
			checkForClipboardOperation(m_folderId, m_objectId, 10084);
		}
		
		public void linkObject() throws DfException {
			m_contentTemplateObj  = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, IWcmContentTemplate.class.getName(), m_session);
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			// For a WCM category, dependants are notified before the template is mirrored into the
			// category.
			if (contentKind == WcmObjectKind.WCM_CATEGORY) {        
				if (Trace.WCMCLIPBOARDSRVC) Trace.println("folder contentKind - "+contentKind.toString()+"\n");	
				findDependantObjectandSendNotification(m_objectId);
				m_contentTemplateObj.mirror(m_folderId, true);
			} else if (contentKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) {
				IDfFolder suppFolder = (IDfFolder)m_session.getObject(m_folderId);	
				// As in the web content handler, the supporting folder's first parent is taken as
				// the change set.
				IDfId changeSetFolderId = suppFolder.getFolderId(0);
				IWcmChangeSet changeSet =  (IWcmChangeSet) getWcmAppContext().getObject(changeSetFolderId, IWcmChangeSet.class.getName(), m_session);				
				changeSet.addSupportingFile(m_objectId);				
			} else {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_NOT_ALLOWED_TO_FOLDER, m_contentTemplateObj.getObjectName(), null, null);		
			}				
		}
		
		/**
		 * This method checks if the target folder and current object are eligible pair 
		 * to perform move template operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the move template operation fails.
		 */				
		private void checkForMoveTemplateOperation (IDfId folderId, IDfId objId) throws DfException {
			// Only the pair of a CONTENT_TEMPLATE object and a WCM_CATEGORY target passes; for
			// example, a content template aimed at a channel folder raises
			// WCM_MOVE_NOT_ALLOWED_TO_FOLDER.
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString()); 
			if ( !(objContentKind == WcmObjectKind.CONTENT_TEMPLATE 
					&& folderContentKind == WcmObjectKind.WCM_CATEGORY) ) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_NOT_ALLOWED_TO_FOLDER, m_contentTemplateObj.getObjectName(), null, null);			}
		}

		/**
		 * This method checks if the target folder and current object are eligible pair 
		 * to perform copy template operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the copy template operation fails.
		 */						
		private void checkForCopyTemplateOperation (IDfId folderId, IDfId objId) throws DfException {
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString()); 
			// Same kind pair as for move, but a mismatch raises WCM_COPY_NOT_ALLOWED_TO_FOLDER.
			if ( !(objContentKind == WcmObjectKind.CONTENT_TEMPLATE 
					&& folderContentKind == WcmObjectKind.WCM_CATEGORY) ) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_NOT_ALLOWED_TO_FOLDER, m_contentTemplateObj.getObjectName(), null, null);		
			}
		}		

		
		/**
		 * This method checks if the target folder and current object are eligible pair 
		 * to perform link template operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the link template operation fails.
		 */			
		private void checkForLinkTemplateOperation (IDfId folderId, IDfId objId) throws DfException {
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString()); 
			// Link accepts the move pair plus a content template into a change-set supporting
			// folder.
			if ( !(objContentKind == WcmObjectKind.CONTENT_TEMPLATE 
					&& (folderContentKind == WcmObjectKind.WCM_CATEGORY
					    || folderContentKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER ) ) ) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_NOT_ALLOWED_TO_FOLDER, m_contentTemplateObj.getObjectName(), null, null);		
			}
		}
		
		/**
		 * This method checks if the target folder and the current object are eligible pair 
		 * to perform move operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the move operation fails.
		 */			
		private void checkForMove (IDfId folderId, IDfId objId) throws DfException {                
			// Runs the shared checks with 10059 as the locked-object code, then refuses a template
			// that is currently available.
			checkForClipboardOperation(folderId, objId, 10059);			
			if ( m_contentTemplateObj.isAvailable() ) {
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_MOVE_OBJ_IN_AVAILABLE, m_contentTemplateObj.getObjectName(), null, null );        
			}			
		}

		/**
		 * This method checks if the target folder and current object are eligible pair to perform 
		 * move or link operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	
		 * @param exceptionCode int variable which defines this operation is either move or link
		 * @throws DfException if the operation fails.
		 */			
		private void checkForClipboardOperation (IDfId folderId, IDfId objId, int exceptionCode) throws DfException {
			// Order: name unique in the target, current version, not checked out (raising the
			// caller's code), template writable, target folder writable.
			IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	
			if ( !WcmUtil.isNameUniqueWithinFolder(folderObj, m_contentTemplateObj.getObjectName(), null) ){
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_contentTemplateObj.getObjectName(), null, null );        
			}
			if (!m_contentTemplateObj.isCurrentVersion()) { 
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, m_contentTemplateObj.getObjectName(), null, null);    			
			}
			if ( m_contentTemplateObj.isCheckedOut() ){
				throw new WcmServiceException(getServiceResourceBundle(), 
						exceptionCode, m_contentTemplateObj.getObjectName(), null, null );
			}
			// The folder kind is read here only for tracing; it decides nothing.
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - "+contentKind.toString());		    
			int permit = m_contentTemplateObj.getPermit();
			if (permit < IDfACL.DF_PERMIT_WRITE) {
				throw new WcmServiceException( getServiceResourceBundle(), 
						IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, m_contentTemplateObj.getObjectName(), 
						null, null );
			}
			// Reads m_folderId rather than the folderId parameter; each caller in this class
			// passes m_folderId, so the two are the same folder.
			IDfFolder folder = (IDfFolder)m_session.getObject(m_folderId);
			int folderPermit = folder.getPermit();
			if (folderPermit < IDfACL.DF_PERMIT_WRITE) 
				throw new WcmServiceException( getServiceResourceBundle(),  
						IWcmServiceException.WCM_FOLDER_NO_WRITE_PERMISSION, m_contentTemplateObj.getObjectName(), 
						folder.getObjectName(), null );
		}	    
	}  // end of wcmClipboardContentTemplateService class
	
	/**
	 * WcmClipboardSupportingTemplateService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for supporting template docmentum objects.
	 *
	 */			
	protected class WcmClipboardSupportingTemplateService extends WcmClipboardHandler {
		private IDfId m_objectId = null;
		private IDfId m_folderId = null;
		private IDfSession m_session = null;
		
		/**
		 * Set by getTemplateObject, which returns null when the object's kind is none of the
		 * layout, publishing, rules or preview template kinds.
		 */
		private IWcmDoc m_supportingTemplateObj = null;	
		
		
		public WcmClipboardSupportingTemplateService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_folderId = folderId;
		}
		
		
		public void validateMove(IDfId sourceFolderId) throws DfException {
			// The replica test runs before checkForMoveTemplateOperation, which itself begins with
			// the write-permission checks.
			m_supportingTemplateObj = getTemplateObject();
			
			if ( m_supportingTemplateObj.isReplica() ) {
				String objectName = m_supportingTemplateObj.getObjectName();
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
			}			
			checkForMoveTemplateOperation(m_folderId, m_objectId);
		}
		
		public void moveObject(IDfId sourceFolderId) throws DfException {
			m_supportingTemplateObj = getTemplateObject();
			// With a source, the static setting picks between moving all versions and moving this
			// object alone; without one, the template is mirrored into the target. No notification
			// is sent here, unlike in the content-template handler.
			if (sourceFolderId != null) {
				if (m_bMoveAllVersions)
					WcmServerSideUtilActionHandler.moveAllVersions(getWcmAppContext(), sourceFolderId, m_folderId, m_objectId.getId());
				else 	m_supportingTemplateObj.move(sourceFolderId, m_folderId, false);
			} 	
			else m_supportingTemplateObj.mirror(m_folderId, true);
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
			
        }
		
		public void validateCopy() throws DfException {
			m_supportingTemplateObj = getTemplateObject();
			// Copy runs no permission or checkout test for supporting templates, only name,
			// version and kind pairing.
			checkForCopyTemplateOperation(m_folderId, m_objectId);			
		}
		
		public void copyObject() throws DfException {
			m_supportingTemplateObj = getTemplateObject();
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("contentKind - wcm folder\n");
			// The template's own copyObject creates the copy in the target; its returned id is not
			// used here.
			m_supportingTemplateObj.copyObject(m_folderId);
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			
        }
		
		public void validateLink() throws DfException {
			m_supportingTemplateObj = getTemplateObject();
			// No replica test here; linkObject makes that test itself when it runs.
			checkForLinkTemplateOperation(m_folderId, m_objectId);			
		}
		
		public void linkObject() throws DfException {
		    m_supportingTemplateObj = getTemplateObject();
		    
            // For this handler the replica test is made at execution time, so a link that skipped
            // validation still refuses a replica.
            if ( m_supportingTemplateObj.isReplica() ) {
                String objectName = m_supportingTemplateObj.getObjectName();
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
            }
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("folderKind - "+folderKind.toString()+"\n");
	          
			// A change-set supporting folder takes the template as a supporting file of its parent
			// change set; any other target is mirrored without further kind checks.
			if ( folderKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) {
				IDfFolder suppFolder = (IDfFolder)m_session.getObject(m_folderId);	
				IDfId changeSetFolderId = suppFolder.getFolderId(0);
				IWcmChangeSet changeSet =  (IWcmChangeSet) getWcmAppContext().getObject(changeSetFolderId, IWcmChangeSet.class.getName(), m_session);				
				changeSet.addSupportingFile(m_objectId);				
			}
			else
				m_supportingTemplateObj.mirror(m_folderId, true);					
		}
		
		/** This method checks if the target folder and rules/layout/supporting template 
		 * are eligible pair to perform move operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the move operation fails.
		 */		
		private void checkForMoveTemplateOperation (IDfId folderId, IDfId objId) throws DfException {
            // Permission checks come first, so an unwritable template or folder is reported before
            // any name or kind problem.
            CheckWritePermissions();			
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	
			// Rules templates skip the name-uniqueness test; every other kind must have a name not
			// yet used in the target folder.
			if (objContentKind == WcmObjectKind.RULES_TEMPLATE)  
				;
			else if (!WcmUtil.isNameUniqueWithinFolder(folderObj, m_supportingTemplateObj.getObjectName(), null) ) 
			{
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_supportingTemplateObj.getObjectName(), null, null );        
			}
			if (!m_supportingTemplateObj.isCurrentVersion()) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, m_supportingTemplateObj.getObjectName(), null, null);    			
			}
			if ( m_supportingTemplateObj.isCheckedOut() ){
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_MOVE_OBJ_LOCKED, m_supportingTemplateObj.getObjectName(), null, null );
			}
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("folderContentKind - "+folderContentKind.toString());	    
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString());
			// Each template kind may move only into its own folder kind; for example, a
			// LAYOUT_TEMPLATE into a RULES_TEMPLATE_FOLDER fails, as does any kind into a WCM
			// category.
			if (! ((objContentKind == WcmObjectKind.LAYOUT_TEMPLATE 
					&& folderContentKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER)
					|| (objContentKind == WcmObjectKind.RULES_TEMPLATE 
							&& folderContentKind == WcmObjectKind.RULES_TEMPLATE_FOLDER) 
							|| (objContentKind == WcmObjectKind.PUBLISHING_TEMPLATE 
									&& folderContentKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER)
									|| (objContentKind == WcmObjectKind.PREVIEW_TEMPLATE 
											&& folderContentKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)
									)) {  
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_NOT_ALLOWED_TO_FOLDER, m_supportingTemplateObj.getObjectName(), null, null);			
			}
		}
		
		/**
		 * This method checks if the target folder and rules/layout/supporting template 
		 * are eligible pair to perform copy template operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the copy template operation fails.
		 */				
		private void checkForCopyTemplateOperation (IDfId folderId, IDfId objId) throws DfException {      
			// Copy has no permission or checkout test, only name uniqueness (rules templates
			// excepted), current version and kind pairing.
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId); 
			IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	
			if (objContentKind == WcmObjectKind.RULES_TEMPLATE)  
				;
			else if (!WcmUtil.isNameUniqueWithinFolder(folderObj, m_supportingTemplateObj.getObjectName(), null) ) 
			{
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_supportingTemplateObj.getObjectName(), null, null );        
			}
			if (!m_supportingTemplateObj.isCurrentVersion()) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, m_supportingTemplateObj.getObjectName(), null, null);    			
			}
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("folderContentKind - "+folderContentKind.toString());		
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString()); 
			if (!((objContentKind == WcmObjectKind.LAYOUT_TEMPLATE 
					&& folderContentKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER)
					|| (objContentKind == WcmObjectKind.RULES_TEMPLATE 
							&& folderContentKind == WcmObjectKind.RULES_TEMPLATE_FOLDER) 
							|| (objContentKind == WcmObjectKind.PUBLISHING_TEMPLATE 
									&& folderContentKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER)
									|| (objContentKind == WcmObjectKind.PREVIEW_TEMPLATE 
											&& folderContentKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)
									)) {

				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_NOT_ALLOWED_TO_FOLDER, m_supportingTemplateObj.getObjectName(), null, null);		
			}
        }
		
		/**
		 * This method checks if the target folder and supporting template 
		 * are eligible pair to perform link template operation
		 * 	 
		 * @param folderId IDfId This variable defines a target folder.
		 * @param objId IDfId This variable defines a source folder.	 
		 * @throws DfException if the link template operation fails.
		 */				
		private void checkForLinkTemplateOperation (IDfId folderId, IDfId objId) throws DfException {
            // Link repeats the move checks, with the link lock code, plus the change-set case
            // below.
            CheckWritePermissions();			
			WcmObjectKind objContentKind = WcmUtil.getObjectKind(getWcmAppContext(), objId);	
			WcmObjectKind folderContentKind = WcmUtil.getObjectKind(getWcmAppContext(), folderId);
			IDfFolder folderObj = (IDfFolder)m_session.getObject(folderId); 	
			if (objContentKind == WcmObjectKind.RULES_TEMPLATE)   
				;
			else if (!WcmUtil.isNameUniqueWithinFolder(folderObj, m_supportingTemplateObj.getObjectName(), null) ) 
			{
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, m_supportingTemplateObj.getObjectName(), null, null );        
			}
			if (!m_supportingTemplateObj.isCurrentVersion()) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, m_supportingTemplateObj.getObjectName(), null, null);    			
			}
			if ( m_supportingTemplateObj.isCheckedOut() ){
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_LINK_OBJ_LOCKED, m_supportingTemplateObj.getObjectName(), null, null );
			}
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("folderContentKind - "+folderContentKind.toString());	    
			if (Trace.WCMCLIPBOARDSRVC) Trace.println("object - "+objContentKind.toString()+" folder - "+folderContentKind.toString());
			// Link accepts the same kind pairs as move, plus any template into a change-set
			// supporting folder.
			if (!((objContentKind == WcmObjectKind.LAYOUT_TEMPLATE 
					&& folderContentKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER)
					|| (objContentKind == WcmObjectKind.RULES_TEMPLATE 
							&& folderContentKind == WcmObjectKind.RULES_TEMPLATE_FOLDER) 
							|| (objContentKind == WcmObjectKind.PUBLISHING_TEMPLATE 
									&& folderContentKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER)
									|| (objContentKind == WcmObjectKind.PREVIEW_TEMPLATE 
											&& folderContentKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)
											|| (folderContentKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER)
									)) {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_NOT_ALLOWED_TO_FOLDER, m_supportingTemplateObj.getObjectName(), null, null);		
			}			
		}
		
		/** This method gives desired objects ( rules/layout/supporting template ) 
		 * from document
		 * 	  
		 * @return The method returns desired template object on the basis of 
		 * specified object id 
		 * 
		 * @throws DfException if there is any exception.
		 */			
		private IWcmDoc getTemplateObject( ) throws DfException {
			IWcmDoc templateObj = null;
			// Resolves the kind and loads the object through the matching interface; the four
			// branches differ only in the interface name passed to getObject.
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), m_objectId);
			if (contentKind == WcmObjectKind.LAYOUT_TEMPLATE) {
				IWcmLayoutTemplate newLayoutTemplateObj = (IWcmLayoutTemplate)getWcmAppContext().getObject(m_objectId, IWcmLayoutTemplate.class.getName(), m_session);						
				templateObj = newLayoutTemplateObj;
			}
			else if (contentKind == WcmObjectKind.PUBLISHING_TEMPLATE) {
				IWcmPublishingTemplate newPubTemplateObj = (IWcmPublishingTemplate)getWcmAppContext().getObject(m_objectId, IWcmPublishingTemplate.class.getName(), m_session);						
				templateObj = newPubTemplateObj;
			}
			else if (contentKind == WcmObjectKind.RULES_TEMPLATE) {
				IWcmRulesTemplate newRulesTemplateObj = (IWcmRulesTemplate)getWcmAppContext().getObject(m_objectId, IWcmRulesTemplate.class.getName(), m_session);						
				templateObj = newRulesTemplateObj;
			}
			else if (contentKind == WcmObjectKind.PREVIEW_TEMPLATE) {
				IWcmPreviewTemplate newPubTemplateObj = (IWcmPreviewTemplate)getWcmAppContext().getObject(m_objectId, IWcmPreviewTemplate.class.getName(), m_session);						
				templateObj = newPubTemplateObj;
			}	    
			// Null when the kind matches none of the four branches.
			return templateObj;
		}
		
		/** This method checks if the user have write persmissions over the target 
		 * folder and the rules/layout/supporting template
		 * 	 
		 * 
		 * @throws DfException if user don't have sufficient persmission.
		 */				
		private void CheckWritePermissions() throws DfException {
			// Needs m_supportingTemplateObj set first; the template's permit is tested before the
			// folder's, so the object error wins when both fail.
			int permit = m_supportingTemplateObj.getPermit();
			if (permit < IDfACL.DF_PERMIT_WRITE)   
				throw new WcmServiceException( getServiceResourceBundle(), 
                        IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, m_supportingTemplateObj.getObjectName(), 
                        null, null );
			IDfFolder folder = (IDfFolder)m_session.getObject(m_folderId);
		    permit = folder.getPermit();
            if (permit < IDfACL.DF_PERMIT_WRITE) 
                 throw new WcmServiceException( getServiceResourceBundle(),  
                         IWcmServiceException.WCM_FOLDER_NO_WRITE_PERMISSION, m_supportingTemplateObj.getObjectName(), 
                         folder.getObjectName(), null );
		}
		    
	}  // end of wcmClipboardSupportingTemplateService class
	
	
	
	/**
	 * WcmChannelFolderClipboardService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for channel folder Docmentum objects.
	 *
	 */		
	protected class WcmChannelFolderClipboardService extends WcmClipboardHandler {
		private IDfId m_objectId = null;
		/**
		 * The target is held as m_targetFolderId in this handler; the object being handled is
		 * itself a channel folder.
		 */
		private IDfId m_targetFolderId = null;
		private IDfSession m_session = null;
		
		/**
		 * Loaded by each public method before its checks, which read its name and permit.
		 */
		private IWcmChannelFolder m_channelFolder = null;	
		
		public WcmChannelFolderClipboardService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_targetFolderId = folderId;
		}
		
		
		public void validateMove(IDfId sourceFolderId) throws DfException {
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session);
			if (m_channelFolder.isReplica()) {
                String objectName = m_channelFolder.getObjectName();
                throw new WcmServiceException(getServiceResourceBundle(), 
                        IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
            }
			// Order: replica, write on the folder being moved and on the target, target kind, then
			// a repository query for contained objects in advanced states. m_bMoveAllVersions is
			// passed in, but the query does not use it.
			CheckWritePermissions();
			CheckTargetFolderForOperation();
			CheckIfStagingOrAbove(m_objectId, m_bMoveAllVersions);
		}    
		
		public void moveObject(IDfId sourceFolderId) throws DfException {
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session);  
			// A null source mirrors the channel folder into the target instead of moving it; the
			// move-all-versions setting is not consulted by this handler's move.
			if (sourceFolderId != null) m_channelFolder.move(sourceFolderId, m_targetFolderId);
			else m_channelFolder.mirror(m_targetFolderId);
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
            
        }
		
		public void validateCopy() throws DfException {       
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session); 
			// Copy needs write only on the target, not on the channel folder being copied, and has
			// no replica test.
			CheckWritePermissionOnTargetFolder();
			CheckTargetFolderForOperation();
        }
		
		public void copyObject() throws DfException {
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session);  
			// The target is passed with two null values and two true flags, as given to the
			// channel folder's copy.
			m_channelFolder.copy(m_targetFolderId, null, null,true,true);   
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			
        }
		
		public void validateLink() throws DfException {
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session);
			if (m_channelFolder.isReplica()) {
				String objectName = m_channelFolder.getObjectName();
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
			}
			CheckWritePermissions();
			// Link runs the same checks as move except the state query, so a channel folder
			// holding published content can still be linked.
			CheckTargetFolderForOperation();
		}
		
		public void linkObject() throws DfException {
			m_channelFolder  = (IWcmChannelFolder)getWcmAppContext().getObject(m_objectId, IWcmChannelFolder.class.getName(), m_session);  
			m_channelFolder.mirror(m_targetFolderId);      
		}
		
		
		/**
		 * This method checks if the target folder is a valid container to perform
         * move, copy and link operation		 
		 * 	
		 * 
		 * @throws DfException if the target folder is not a valid container.
		 */			
		private void CheckTargetFolderForOperation() throws DfException {
			// Only channel folders and channels accept a channel folder; any other target raises
			// WCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER with the channel folder's name.
			WcmObjectKind objectKind = WcmUtil.getObjectKind(getWcmAppContext(), m_targetFolderId);
			if ( !( objectKind == WcmObjectKind.CHANNEL_FOLDER
					|| objectKind == WcmObjectKind.CHANNEL) )  
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER, m_channelFolder.getObjectName(), null, null ); 
		}
		
		/**
		 * This method checks whether the object contains anything in the active,
		 * approved or staging lifecycle state.
		 * 	  
		 * @param strObjectId IDfId This variable defines an object id.
		 * @param bProcessForMoveAllVersions boolean not used by this check.
		 * 
		 * @throws DfException if such an object is found or the query fails.
		 */	             
		private boolean CheckIfStagingOrAbove(IDfId strObjectId, boolean bProcessForMoveAllVersions) throws DfException{	    
	    	IDfCollection collection = null;
			try {
				IWcmConfig config = getWcmAppContext().getConfig(m_session);		
				// The three configured symbols are each quoted and joined with commas; for
				// example, symbols Active, Approved and Staging give
				// 'Active','Approved','Staging', which fills the second slot of the named query.
				String labels = new StringBuilder().append("'").append(config.getActiveSymbol()).append("',").append("'").append(config.getApprovedSymbol()).append("',").append("'").append(config.getStagingSymbol()).append("'").toString();
				String qryStr = WcmDQLUtil.getDQL("wpclipboard.allcontainedobjects", new String[] {strObjectId.toString(), labels});    			
				IDfQuery query = new DfQuery();
				query.setDQL(qryStr);
				// Run as a read query with the handler's session; the collection is closed in the
				// finally block below.
				collection = query.execute(m_session, IDfQuery.DF_READ_QUERY);
				// One row is enough to refuse the move, and its columns are not read; the channel
				// folder is loaded again only to get its name for the message.
				if(collection.next()) {
					IWcmContent m_contentObj  = (IWcmContent)getWcmAppContext().getObject(strObjectId, IWcmContent.class.getName(), m_session);				
		            throw new WcmServiceException(getServiceResourceBundle(), 
		                    IWcmServiceException.WCM_MOVE_FOLDER_NOT_WIP_STATE, m_contentObj.getObjectName(), null, null );			
				}
			}
			finally {
				// The collection is closed whether the query returns rows, returns none, or
				// throws.
				if (collection != null) 
					collection.close();
			}
			// Reached only when the query returned no row.
			return false;
	    }	    	
		
		/**
		 * This method checks if the user has sufficient permissions over the
		 * source and the target folder		 
		 * 
		 * @throws DfException if there insufficient permission present over any 
		 * of the folder.
		 */				
		private void CheckWritePermissions() throws DfException {
			// Write on the object being moved is checked before write on the target, so the
			// object's error is reported first.
			CheckWritePermissionOnSourceFolder();
			CheckWritePermissionOnTargetFolder();
		}
		
		
		private void CheckWritePermissionOnSourceFolder() throws DfException {
			// Reads the permit of the channel folder being moved, not of its parent folder.
			int permit = m_channelFolder.getPermit();
			if (permit < IDfACL.DF_PERMIT_WRITE)   
			  	 throw new WcmServiceException( getServiceResourceBundle(), 
						  IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, m_channelFolder.getObjectName(), null, null );				  		
			
		}
		
		private void CheckWritePermissionOnTargetFolder () throws DfException {
			int permit = m_channelFolder.getPermit();
			// Only the target folder's permit decides the outcome here.
			IDfFolder folder = (IDfFolder)m_session.getObject(m_targetFolderId);
		    permit = folder.getPermit();
            if (permit < IDfACL.DF_PERMIT_WRITE) 
                 throw new WcmServiceException( getServiceResourceBundle(), 
                         IWcmServiceException.WCM_FOLDER_NO_WRITE_PERMISSION, m_channelFolder.getObjectName(), 
                         folder.getObjectName(), null );			
		}

	}  // end of wcmChannelFolderClipboardService class


	
	
	/**
	 * NonWcmDocClipboardService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for any other object of 
	 * Documentum dm_document or subtype not Documentum content source.	 
	 *
	 */			
	protected class NonWcmDocClipboardService extends WcmClipboardHandler {
		private IDfId m_objectId = null;
		private IDfId m_folderId = null;
		private IDfSession m_session = null;

		public NonWcmDocClipboardService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_folderId = folderId;
		}

		public void validateMove(IDfId sourceFolderId) throws DfException {
			// Loaded through the generic repository API, since the object is not WCM content.
			IDfSysObject sysObj = (IDfSysObject)m_session.getObject(m_objectId);
			// Write on the document and on the target is checked before anything else.
			CheckWritePermissions();
			// The id must equal the current version's id, so an older version of a document cannot
			// be moved.
			if (!m_objectId.equals(WcmUtil.getCurrentObjectId(getWcmAppContext(), m_objectId)) ) 
				throw new WcmServiceException( getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, sysObj.getObjectName(), null, null );
			if (sysObj.isReplica()) {
				  String objectName = sysObj.getObjectName();
				  throw new WcmServiceException(getServiceResourceBundle(), 
						  IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
			}
			// Accepted targets: WCM containers and template folders, or a non-WCM folder; anything
			// else raises WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED.
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if (contentKind == WcmObjectKind.CHANNEL_FOLDER
					||contentKind == WcmObjectKind.CHANNEL
					||contentKind == WcmObjectKind.WCM_CATEGORY
					||contentKind == WcmObjectKind.RULES_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER)
				;
			else if(contentKind == WcmObjectKind.NON_WCM_FOLDER)
				;
			else
				throw new WcmServiceException( getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, sysObj.getObjectName(), null, null );
			// WCM targets add three rules: the document must sit in at most one folder, its name
			// must be URL-safe, and that name must be unique in the target. A non-WCM folder
			// target skips all three.
			if (contentKind == WcmObjectKind.CHANNEL_FOLDER
					||contentKind == WcmObjectKind.CHANNEL
					||contentKind == WcmObjectKind.WCM_CATEGORY
					||contentKind == WcmObjectKind.RULES_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER
					||contentKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
				// For example, a document linked into two folders has a folder id count of 2 and
				// is refused.
				if ( sysObj.getFolderIdCount() > 1) {
					throw new WcmServiceException( getServiceResourceBundle(),  
							IWcmServiceException.WCM_MOVE_NOT_ALLOWED_FOR_LINKED_OBJ, sysObj.getObjectName(), null, null );
				}
				if (!WcmUtil.isNameURLSafe(sysObj.getObjectName())){
					throw new WcmServiceException(getServiceResourceBundle(), 
							IWcmServiceException.WCM_CLIPBOARD_FILENAME_NOT_URL_SAFE, sysObj.getObjectName(), null, null );	
				}
				IDfFolder folderObj = (IDfFolder)m_session.getObject(m_folderId); 	
				if ( !WcmUtil.isNameUniqueWithinFolder(folderObj, sysObj.getObjectName(), null) ){
					throw new WcmServiceException(getServiceResourceBundle(), 
							IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, sysObj.getObjectName(), null, null );        
				}
			}
		}

		public void moveObject(IDfId sourceFolderId) throws DfException {
			// Plain moves are refused for non-WCM documents; the move happens only through
			// moveObjectAs.
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, null, null, null);
		}

		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
			IWcmContent nonWcmObj = null;
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if ( folderKind == WcmObjectKind.CHANNEL_FOLDER
					|| folderKind == WcmObjectKind.CHANNEL) {       // channel folder
				// Channel targets: the policy and category checks run before anything changes,
				// then the document is mirrored in, given the lifecycle and category, localised if
				// needed, initialised, removed from its source and marked WCM-controlled before a
				// single save.
				nonWcmObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);  
				checkForCopyAs(newName, policyId, categoryId);
				nonWcmObj.mirror(m_folderId, true);
				nonWcmObj.applyLifecycle(policyId);
				nonWcmObj.fetch(""); 
				nonWcmObj.setWcmCategoryId(categoryId);
				// With global content management on, a document whose locale is null or empty gets
				// the application context's locale; an existing locale is kept.
				if (getWcmAppContext().getConfig(m_session).getGlobalContentManagementFlag()){
					String locale = nonWcmObj.getLocale();
					if (locale == null || locale.length() == 0){
						nonWcmObj.setLocale(getWcmAppContext().getLocale().toString());
					}
				}
				nonWcmObj.initializeAfterCopy(null, null, false); 
				// A null source skips the removal, so the document stays in its old folder as
				// well.
				if ( sourceFolderId != null ) nonWcmObj.removeMirror(sourceFolderId, true);
				setWcmAppCode(nonWcmObj);
				nonWcmObj.save();
			}
			else if (folderKind == WcmObjectKind.WCM_CATEGORY) // category folder
			{
				// WCM category targets treat the document as a content template: it is mirrored
				// in, made unavailable and saved, then given the lifecycle, removed from the
				// source, flagged as template and WCM-controlled, and saved again.
				IWcmContentTemplate nonWcmObjAsTemplate = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, 
						IWcmContentTemplate.class.getName(), m_session);   
				checkForCopyAs(newName, policyId, categoryId);        
				nonWcmObjAsTemplate.mirror(m_folderId, true);  
				nonWcmObjAsTemplate.makeUnavailable();
				nonWcmObjAsTemplate.save();
				nonWcmObjAsTemplate.applyLifecycle(policyId);
				nonWcmObjAsTemplate.fetch("");    
				if ( sourceFolderId != null ) nonWcmObjAsTemplate.removeMirror(sourceFolderId, true);
				setAsTemplate(nonWcmObjAsTemplate);
				setWcmAppCode(nonWcmObjAsTemplate);	        
				nonWcmObjAsTemplate.save();
			}		
			else if (folderKind == WcmObjectKind.RULES_TEMPLATE_FOLDER 
					|| folderKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER
					||folderKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER
					||folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) // template folder
			{
				IWcmDoc nonWcmObjAsSuppTemplate = null;
				if (folderKind == WcmObjectKind.RULES_TEMPLATE_FOLDER) {
					// The interface used to load the document follows the target folder's kind,
					// for example a rules-template folder loads it as a rules template.
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmRulesTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmPublishingTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmLayoutTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmPreviewTemplate.class.getName(), m_session);
				}
				// The document is linked to the target, then unlinked from the source;
				// sourceFolderId must not be null on this path, since its id is read.
				nonWcmObjAsSuppTemplate.link(m_folderId.getId());
				nonWcmObjAsSuppTemplate.unlink(sourceFolderId.getId());
				nonWcmObjAsSuppTemplate.saveLock();
				setWcmAppCode(nonWcmObjAsSuppTemplate);
				setAsTemplate(nonWcmObjAsSuppTemplate);
				nonWcmObjAsSuppTemplate.save();
			} 
			else if (folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
				IDfSysObject nonWcmObjAsPreviewObject = (IDfSysObject)m_session.getObject(m_objectId); 
				nonWcmObjAsPreviewObject.link(m_folderId.getId());
				nonWcmObjAsPreviewObject.unlink(sourceFolderId.getId());
				nonWcmObjAsPreviewObject.saveLock();
				setWcmAppCode(nonWcmObjAsPreviewObject);
				setAsTemplate(nonWcmObjAsPreviewObject);
				nonWcmObjAsPreviewObject.save();
			}
			else if (folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
				IDfSysObject nonWcmObjAsPreviewObject = (IDfSysObject)m_session.getObject(m_objectId); 
				IDfId newObjId = nonWcmObjAsPreviewObject.saveAsNew(false);
				IDfSysObject newObj = (IDfSysObject)m_session.getObject(newObjId);				
				setWcmAppCode(newObj);
				setAsTemplate(newObj);
				newObj.save();
			}
			else {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER, null, null, null);   
			}
		}	


		public void validateCopy() throws DfException {
			IDfSysObject sysObj = (IDfSysObject)m_session.getObject(m_objectId);
			// Copy needs no write permission here, only a current version; channel and WCM
			// category targets also need a URL-safe name unique in the target.
			if (!m_objectId.equals(WcmUtil.getCurrentObjectId(getWcmAppContext(), m_objectId)) ) 
				throw new WcmServiceException( getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, sysObj.getObjectName(), null, null );
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if ( folderKind == WcmObjectKind.CHANNEL_FOLDER
					|| folderKind == WcmObjectKind.CHANNEL
					|| folderKind == WcmObjectKind.WCM_CATEGORY) {
				if ( !WcmUtil.isNameURLSafe(sysObj.getObjectName()) ){
					throw new WcmServiceException(getServiceResourceBundle(), 
							IWcmServiceException.WCM_CLIPBOARD_FILENAME_NOT_URL_SAFE, sysObj.getObjectName(), null, null );	
				}
				IDfFolder folderObj = (IDfFolder)m_session.getObject(m_folderId); 					
				if ( !WcmUtil.isNameUniqueWithinFolder(folderObj, sysObj.getObjectName(), null) ){
					throw new WcmServiceException(getServiceResourceBundle(), 
							IWcmServiceException.WCM_CLIPBOARD_FILENAME_EXIST, sysObj.getObjectName(), null, null );        
				}
			} 
		}	


		public void copyObject() throws DfException {
			// Plain copies are refused for non-WCM documents; copyObjectAs carries the copy.
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, null, null, null);
		}

		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			if ( folderKind == WcmObjectKind.CHANNEL_FOLDER
					|| folderKind == WcmObjectKind.CHANNEL) {       // channel folder
				// Channel targets: policy and category are checked before copying, and the new
				// object, not the source, then receives the lifecycle, category, WCM app code,
				// locale and initialisation.
				IWcmContent m_nonWcmObj = (IWcmContent)getWcmAppContext().getObject(m_objectId, IWcmContent.class.getName(), m_session);  
				checkForCopyAs(newName, policyId, categoryId);
				IDfId newObjId = m_nonWcmObj.copyAsContent(newName, m_folderId, null, null,false);     
				IWcmContent newObj = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), m_session);  
				newObj.applyLifecycle(policyId);
				newObj.fetch("");    
				newObj.setWcmCategoryId(categoryId); 
				setWcmAppCode(newObj);
				if (getWcmAppContext().getConfig(m_session).getGlobalContentManagementFlag()){
					String locale = newObj.getLocale();
					if (locale == null || locale.length() == 0){
						newObj.setLocale(getWcmAppContext().getLocale().toString());
					}
				}
				newObj.initializeAfterCopy(null, null, false);
			}
			else if (folderKind == WcmObjectKind.WCM_CATEGORY) // category folder
			{
				IWcmContentTemplate nonWcmObjAsTemplate = (IWcmContentTemplate)getWcmAppContext().getObject(m_objectId, 
						IWcmContentTemplate.class.getName(), m_session);   
				// WCM category targets copy the document as a template under newName, then give
				// the copy the lifecycle and the template and WCM flags before saving.
				IDfId newObjId = nonWcmObjAsTemplate.copyAsTemplate(newName, m_folderId);     
				IWcmContentTemplate newObj = (IWcmContentTemplate)getWcmAppContext().getObject(newObjId, 
						IWcmContentTemplate.class.getName(), m_session);
				newObj.applyLifecycle(policyId);
				newObj.fetch("");  
				setWcmAppCode(newObj);
				setAsTemplate(newObj);
				newObj.save();
			}
			else if (folderKind == WcmObjectKind.RULES_TEMPLATE_FOLDER
					|| folderKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER
					|| folderKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER
			        || folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) // template folder
			{
				IWcmDoc nonWcmObjAsSuppTemplate = null;
				if (folderKind == WcmObjectKind.RULES_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmRulesTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmPublishingTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmLayoutTemplate.class.getName(), m_session);
				}
				else if (folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
					nonWcmObjAsSuppTemplate = (IWcmDoc)getWcmAppContext().getObject(m_objectId, IWcmPreviewTemplate.class.getName(), m_session);
				}
				// Template folders: the template's own copyObject makes the copy, and it takes no
				// new name, so newName is not used on this path.
				IDfId newObjId = nonWcmObjAsSuppTemplate.copyObject(m_folderId);     
				IDfSysObject newObj = (IDfSysObject)m_session.getObject(newObjId);
				setWcmAppCode(newObj);
				setAsTemplate(newObj);
				newObj.save();
			}
			else if (folderKind == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
				IDfSysObject nonWcmObjAsPreviewObject = (IDfSysObject)m_session.getObject(m_objectId); 
				IDfId newObjId = nonWcmObjAsPreviewObject.saveAsNew(false);
				IDfSysObject newObj = (IDfSysObject)m_session.getObject(newObjId);				
				setWcmAppCode(newObj);
				setAsTemplate(newObj);
				newObj.save();
			}
			else {
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER, null, null, null);   
			}
		}

		public void validateLink() throws DfException {
			// The folder kind is read first but tested only after the permission and version
			// checks, so a write failure is reported ahead of an unsupported target.
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			CheckWritePermissions();    
			IDfSysObject sysObj = (IDfSysObject)m_session.getObject(m_objectId);

			if (!m_objectId.equals(WcmUtil.getCurrentObjectId(getWcmAppContext(), m_objectId)) ) 
				throw new WcmServiceException( getServiceResourceBundle(), IWcmServiceException.WCM_OBJ_NOT_CURRENT, sysObj.getObjectName(), null, null );
			// Only a change-set supporting folder accepts a link for a non-WCM document.
			if (folderKind != WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) 
				throw new WcmServiceException( getServiceResourceBundle(), IWcmServiceException.WCM_LINK_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null );
			if (sysObj.isReplica()) {
				  String objectName = sysObj.getObjectName();
				  throw new WcmServiceException(getServiceResourceBundle(), 
						  IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
			}
		}

		public void linkObject() throws DfException {
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_folderId);
			// Any other target is left as it is without an error; only validateLink rejects it.
			if (folderKind == WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER) {        
				IDfFolder suppFolder = (IDfFolder)m_session.getObject(m_folderId);	
				IDfId changeSetFolderId = suppFolder.getFolderId(0);
				IWcmChangeSet changeSet =  (IWcmChangeSet) getWcmAppContext().getObject(changeSetFolderId, 
						IWcmChangeSet.class.getName(), m_session);				
				changeSet.addSupportingFile(m_objectId); 
			}
		}

		/**
		 * The policy is checked before the category, so when both are null the error names the
		 * policy; newName is not checked.
		 */
		private void checkForCopyAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			//check for policyId not null
			if ( policyId == null )
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_NULL_POLICY, null, null, null );
			//check for categoryId not null
			if ( categoryId == null )	
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_NULL_CATEGORY, null, null, null );			
		}

		private void CheckWritePermissions() throws DfException {
			// The document's permit is checked before the target folder's, so the document's error
			// wins when both are too low.
			IDfSysObject sysObj = (IDfSysObject)m_session.getObject(m_objectId);  	
			int permit = sysObj.getPermit();
			if (permit < IDfACL.DF_PERMIT_WRITE)  
				throw new WcmServiceException( getServiceResourceBundle(), 
						IWcmServiceException.WCM_OBJ_NO_WRITE_PERMISSION, sysObj.getObjectName(), null, null );

			IDfFolder folder = (IDfFolder)m_session.getObject(m_folderId);
			permit = folder.getPermit();
			if (permit < IDfACL.DF_PERMIT_WRITE) 
				throw new WcmServiceException( getServiceResourceBundle(),  
						IWcmServiceException.WCM_FOLDER_NO_WRITE_PERMISSION, sysObj.getObjectName(), 
						folder.getObjectName(), null );
		}

		private void setWcmAppCode(IDfSysObject doc) throws DfException {
			// Sets the controlling-application attribute on the object in memory; nothing is saved
			// by this method.
			doc.setString("a_controlling_app", "dm_wcm" );
		}

		private void setAsTemplate(IDfSysObject doc) throws DfException {
			// Sets a_is_template to true on the object in memory; nothing is saved by this method.
			doc.setBoolean("a_is_template", true);
		}

	}  // end of NonWcmDocClipboardService class

	
	
	/**
	 * TaxonomyCategoryClipboardService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for any other Documentum Object / Folder 
	 * of type taxonomy category.
	 *
	 */		
	protected class TaxonomyCategoryClipboardService extends WcmClipboardHandler {
		private IDfId m_objectId = null;
		private IDfId m_targetFolderId = null;
		private IDfSession m_session = null;
		
		/**
		 * Loaded through the session and cast to ICategory by each method that needs it.
		 */
		private ICategory m_taxanomyCategoryFolder = null;	
		
		public TaxonomyCategoryClipboardService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_targetFolderId = folderId;
		}
		
		
		
		public void validateMove(IDfId sourceFolderId) throws DfException {
			// The replica test comes before the target kind check.
			m_taxanomyCategoryFolder  = (ICategory)m_session.getObject(m_objectId);
			if (m_taxanomyCategoryFolder.isReplica()) {
				  String objectName = m_taxanomyCategoryFolder.getObjectName();
		            throw new WcmServiceException(getServiceResourceBundle(), 
		                    IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
		    }				
			CheckTargetFolderForMoveOperation();
		}
		
		public void moveObject(IDfId sourceFolderId) throws DfException {
			m_taxanomyCategoryFolder  = (ICategory)m_session.getObject(m_objectId);  
			// The target is linked before the source is unlinked, and the single save that follows
			// commits both changes; sourceFolderId must not be null here, since its string form is
			// read.
			m_taxanomyCategoryFolder.link(m_targetFolderId.toString());
			m_taxanomyCategoryFolder.unlink(sourceFolderId.toString());
			m_taxanomyCategoryFolder.save();
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
			// Move-as and every copy form are refused for taxonomy categories; only move and link
			// are supported.
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null );        
        }
		
		public void validateCopy() throws DfException {
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null );
        }
		
		public void copyObject() throws DfException {
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null );
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_COPY_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null );
        }
		
		public void validateLink() throws DfException {
			m_taxanomyCategoryFolder  = (ICategory)m_session.getObject(m_objectId);
			if (m_taxanomyCategoryFolder.isReplica()) {
				  String objectName = m_taxanomyCategoryFolder.getObjectName();
		            throw new WcmServiceException(getServiceResourceBundle(), 
		                    IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
		    }				
			CheckTargetFolderForLinkOperation();
		}
		
		public void linkObject() throws DfException {
			m_taxanomyCategoryFolder  = (ICategory)m_session.getObject(m_objectId);
			// Adds the target as another parent and saves; the existing parent link is kept.
			m_taxanomyCategoryFolder.link(m_targetFolderId.toString());
			m_taxanomyCategoryFolder.save();
		}
		/**
		 * This method checks if the target folder is a valid container to perform
         * link operation		 
		 * 	
		 * 
		 * @throws DfException if the target folder is not a valid container.
		 */	
		private void CheckTargetFolderForLinkOperation() throws DfException {
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_targetFolderId);
			// Link and move both accept only a CATEGORY or TAXONOMY target; they differ only in
			// the error code raised.
			if (! (folderKind == WcmObjectKind.CATEGORY
					||folderKind == WcmObjectKind.TAXONOMY) ) 
			    throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_LINK_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null);
		}
		
		/**
		 * This method checks if the target folder is a valid container to perform
         * move operation		 
		 * 	
		 * 
		 * @throws DfException if the target folder is not a valid container.
		 */			
		private void CheckTargetFolderForMoveOperation() throws DfException {
			WcmObjectKind folderKind = WcmUtil.getObjectKind(getWcmAppContext(), m_targetFolderId);
			if (! (folderKind == WcmObjectKind.CATEGORY
					||folderKind == WcmObjectKind.TAXONOMY) ) 
			    throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_MOVE_OPERATION_FOR_OBJECT_NOT_SUPPORTED_TO_FOLDER, null, null, null);
		}	    
	}  // end of TaxonomyCategoryClipboardService class
	
	
	
	/**
	 * NonWcmFolderClipboardService class implements IWcmClipboardHandler.
	 * This class enables clipboard functionality for any other folder like
	 * non  wcm folder, supporting folder.
	 *
	 */				
	protected class NonWcmFolderClipboardService extends WcmClipboardHandler {
		private IDfId m_objectId = null;
		private IDfId m_targetFolderId = null;
		private IDfSession m_session = null;
		/**
		 * Loaded by the validate methods; CheckTargetFolderForOperation reads its name for the
		 * error message.
		 */
		private IDfFolder m_regularFolder = null;
		
		public NonWcmFolderClipboardService(IDfSession session, IDfId objId, IDfId folderId) {
			m_session = session;
			m_objectId = objId;
			m_targetFolderId = folderId;
		}
		
		
		
		public void validateMove(IDfId sourceFolderId) throws DfException {	
			// Loaded as a plain folder through the application context, then tested for replica
			// status before the target check.
			m_regularFolder  = (IDfFolder)getWcmAppContext().getObject(m_objectId, IDfFolder.class.getName(), m_session);
			if (m_regularFolder.isReplica()) {
				  String objectName = m_regularFolder.getObjectName();
		            throw new WcmServiceException(getServiceResourceBundle(), 
		                    IWcmServiceException.WCM_MOVE_IS_REPLICA, objectName, null, null );        
		    }
			CheckTargetFolderForOperation();
		}
		
		public void moveObject(IDfId sourceFolderId) throws DfException { 
			// intentionally does nothing for regular folders
		}
		
		
		public void moveObjectAs(IDfId sourceFolderId, String newName, IDfId policyId, IDfId categoryId) throws DfException {
            // intentionally does nothing for regular folders
        }
		
		public void validateCopy() throws DfException {
			// Copy runs only the target kind check, with no replica test.
			m_regularFolder  = (IDfFolder)getWcmAppContext().getObject(m_objectId, IDfFolder.class.getName(), m_session);
			CheckTargetFolderForOperation();
        }
		
		public void copyObject() throws DfException {
			// intentionally does nothing for regular folders
		}
		
		public void copyObjectAs(String newName, IDfId policyId, IDfId categoryId) throws DfException {
			// intentionally does nothing for regular folders
        }
		
		public void validateLink() throws DfException {
			m_regularFolder  = (IDfFolder)getWcmAppContext().getObject(m_objectId, IDfFolder.class.getName(), m_session);
			if (m_regularFolder.isReplica()) {
				  String objectName = m_regularFolder.getObjectName();
		            throw new WcmServiceException(getServiceResourceBundle(), 
		                    IWcmServiceException.WCM_LINK_IS_REPLICA, objectName, null, null );        
		    }				
			CheckTargetFolderForOperation();  
		}
		
		public void linkObject() throws DfException {
			// intentionally does nothing for regular folders
		}
		
		
		/**
		 * This method checks if the target folder is a non wcm folder or not.		 
		 * 	 
		 * @throws DfException if the operation fails.
		 */			
		private void CheckTargetFolderForOperation() throws DfException {
			WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), m_targetFolderId);
			// Only a NON_WCM_FOLDER target passes; the error uses m_regularFolder's name, so each
			// validate method loads that field before calling here.
			if ( contentKind != WcmObjectKind.NON_WCM_FOLDER )  
				throw new WcmServiceException(getServiceResourceBundle(), 
						IWcmServiceException.WCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER,m_regularFolder.getObjectName() , null, null ); 
		}	   
	}  // end of NonWcmFolderClipboardService class

	
	/**
	 * This method finds dependent objects for the given source 
	 * object Id and sends notification to its parents.
	 * 	  	 
	 * @param objectId IDfId This variable defines an object id.
	 * 
	 * @throws DfException if the operation fails.
	 */		
	protected void findDependantObjectandSendNotification(IDfId objectId) throws DfException{	    	
		// The single id is wrapped in a list because the relation helper takes a list of ids.
		IDfList objIdList = new DfList();
		objIdList.appendId(objectId);
		IDfList list = WcmRelationUtil.selectIdsWhichAreDependentlyLinked(getWcmAppContext(), objIdList);
		// Nothing happens unless the object is dependently linked and has at least one containing
		// object; both counts must be above zero.
		if ( list.getCount() > 0) {
			IDfList parentList = WcmRelationUtil.getContainedinObjectsIncludingAllRelations(getWcmAppContext(),objectId.toString());
			if ( parentList.getCount() > 0 ) {
				// Resource key 10098 gives the action text sent along with the notification to
				// each containing object in parentList.
				String action = WcmUtil.getBundleString(getServiceResourceBundle(),Integer.toString(10098));
				WcmUtil.findAndSendNotificationtoLinkedObject(getWcmAppContext(), objectId.toString(),action ,parentList);				
			}
		}
	}
}	// end of WcmClipboardService
