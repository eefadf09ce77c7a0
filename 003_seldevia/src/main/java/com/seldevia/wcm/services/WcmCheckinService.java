/*
 * Checks WCM repository objects back in, either saving a new version or releasing the editor's
 * lock, and afterwards runs post-checkin processing. Public calls look up the object's kind, fetch
 * it through the matching interface, and pass it to one of three private handler classes that
 * share the IObjectHandler contract. Each handler opens its own session for the duration of a call
 * and releases it in a finally block. The two saveContent methods write new content, run
 * post-checkin on the result, and then check the object out again so the caller keeps editing it.
 * validate reports, before checkin, whether the current user holds the lock.
 */
package com.seldevia.wcm.services;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.IDfCheckinNode;
import com.seldevia.operations.IDfCheckinOperation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmFolderMap;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;

import java.io.ByteArrayOutputStream;

/**
 * An implementation of the checkin service
 */
public class WcmCheckinService extends WcmService implements IWcmCheckinService
{
	public WcmCheckinService()
	{
	}
	
	/**
	 * Contract shared by the per-kind handlers: checkin returns the id the caller should use
	 * afterwards, which may be the same id when the lock is only released, and performPostCheckin
	 * runs follow-up work on the handler's object.
	 */
	private interface IObjectHandler
	{
		IDfId checkin(boolean retainLock, String versionLabel) throws DfException;
		void performPostCheckin() throws DfException;
		void performPostCheckin(boolean retainLock) throws DfException;
	}
	
	/**
	 * Handler for plain content objects; it treats objects edited in the content editor, web HTML
	 * editor or page builder differently from those edited in any other app.
	 */
	private class RegularContentHandler implements IObjectHandler
	{
		private IWcmContent m_contentObj = null;
	
		public RegularContentHandler(IWcmContent content)
		{
			m_contentObj = content;
		}
		
		/**
		 * For the three editor apps without retainLock, no version is created: marker labels are
		 * cleared, the checkout is cancelled and the unchanged object id is returned. Every other
		 * case performs a real checkin.
		 */
		@SuppressWarnings("deprecation")
		public IDfId checkin(boolean retainLock, String versionLabel)  throws DfException
		{
			IWcmAppContext appContext = getWcmAppContext();
			IDfId newId = null;
				
			IDfSession session = null;
			boolean bDirty = false;
		
			try
			{
				WcmEditingApp editingApp = m_contentObj.getEditingApp();
					
				session = getDfSession();
					
				if( editingApp == WcmEditingApp.CONTENT_EDITOR || 
					editingApp == WcmEditingApp.WEB_HTML_EDITOR ||
					editingApp == WcmEditingApp.PAGE_BUILDER)
				{
					// The editor checkin marker is removed in both branches below; with retainLock
					// the removal is not followed by saveLock here.
					if (m_contentObj.hasVersionLabel("wcm_editor_checkin"))
					{
						m_contentObj.unmark("wcm_editor_checkin");
						bDirty = true;
					}
					if (retainLock) 
					{
						if (m_contentObj.hasVersionLabel("_NOTCKIN_")) {
							m_contentObj.unmark("_NOTCKIN_");
						}
						// The version labels always include CURRENT, for example versionLabel
						// "approved" becomes "CURRENT,approved".
						newId = m_contentObj.checkin(retainLock, getNextMinorVersionLabel(versionLabel));
					}
					else
					{
						// Drops native edit links only when the object is no longer checked out,
						// is edited in the content editor, and actually has such a relation.
						if( !m_contentObj.isCheckedOut() &&
							m_contentObj.getEditingApp() == WcmEditingApp.CONTENT_EDITOR &&
							WcmRelationUtil.hasRelation(m_contentObj, WcmRelation.NATIVE_EDIT_LINK) )
						{
							m_contentObj.removeEditorContainLinkIds(WcmRelation.NATIVE_EDIT_LINK);
						}
						if (m_contentObj.hasVersionLabel("_NEW_"))
						{
							m_contentObj.unmark("_NEW_");
							bDirty = true;
						}
						if (m_contentObj.hasVersionLabel("_NOTCKIN_")) 
						{  					  					    
							m_contentObj.unmark("_NOTCKIN_");
							bDirty = true;
  					    }
						if( m_contentObj.hasVersionLabel("wcm_editor_checkin") )
						{
							m_contentObj.unmark("wcm_editor_checkin");
							bDirty = true;
						}
						// saveLock is called only when at least one label was removed, so an
						// object without marker labels is not saved before the checkout is
						// cancelled.
						if (bDirty) {
							m_contentObj.saveLock();						
						}
						
						// Cancelling the checkout instead of checking in keeps the existing
						// version, so the returned id equals the input id.
						IWcmCancelCheckoutService cancelCheckout = (IWcmCancelCheckoutService) appContext.getService(IWcmCancelCheckoutService.class.getName());
						cancelCheckout.cancelCheckout(m_contentObj.getObjectId());

						newId = m_contentObj.getObjectId();
					}
				}
				else
				{
					// Apps other than the three editors always get a real checkin, which yields
					// the id of the new version.
					newId = m_contentObj.checkin(retainLock,  getNextMinorVersionLabel(versionLabel));
					
					if( !retainLock )
					{
						// The new version is fetched by its new id because the assigned editing
						// app must be cleared on that version, not on the old object; with
						// retainLock the assignment is kept.
						IWcmContent newDoc = (IWcmContent)appContext.getObject(
								newId, IWcmContent.class.getName(), session);
						newDoc.removeAssignedEditingApp();
					}
				}
			}
			finally
			{
				releaseDfSession(session);
			}
			
			return newId;
		}
		
		public void performPostCheckin()throws DfException
		{
			performPostCheckin(false);
		}
		
		public void performPostCheckin(boolean retainLock) throws DfException
		{
			// Clears native edit links only for content-editor objects that are not checked out,
			// and only when the lock is not being kept.
			if (m_contentObj != null) {
				if( !m_contentObj.isCheckedOut() &&
						m_contentObj.getEditingApp() == WcmEditingApp.CONTENT_EDITOR  &&
						!retainLock)
				{
					m_contentObj.removeEditorContainLinkIds(WcmRelation.NATIVE_EDIT_LINK);
				}
				// A permit of 6 or more runs post-checkin locally; a permit of exactly 5 with an
				// owner permit of 6 or more delegates it to the server side; any other permit
				// skips it without error.
				int permit = m_contentObj.getPermit();
				if (permit >= 6) {
					m_contentObj.performPostCheckin();
				}
				else if (permit == 5 && m_contentObj.getOwnerPermit() >= 6) {
					// run the post-checkin on the server side
					WcmServerSideUtilActionHandler.performPostCheckin(getWcmAppContext(), m_contentObj.getObjectId());
				}
			}
		}
	}
	
	/**
	 * Handler for content templates; unlike content objects, retainLock is tested before the
	 * editing app, so keeping the lock always produces a real checkin.
	 */
	private class ContentTemplateHandler implements IObjectHandler
	{
		private IWcmContentTemplate m_templateObj = null;
	
		public ContentTemplateHandler(IWcmContentTemplate template)
		{
			m_templateObj = template;
		}
		
		public IDfId checkin(boolean retainLock,  String versionLabel) throws DfException
		{
			IWcmAppContext appContext = getWcmAppContext();
			IDfId newId = null;
				
			IDfSession session = null;
		
			try
			{
				session = getDfSession();

				WcmEditingApp editingApp = m_templateObj.getEditingApp();

				if (retainLock) {
					newId = m_templateObj.checkin(retainLock,  getNextMinorVersionLabel(versionLabel));
				}
				else if( editingApp == WcmEditingApp.RULES_EDITOR || 
						 editingApp == WcmEditingApp.WEB_HTML_EDITOR ||
						 editingApp == WcmEditingApp.PAGE_BUILDER)
				{
					// Only the editor checkin marker is cleared here; saveLock runs only when that
					// label was present, and the checkout is then cancelled, so the same id comes
					// back.
					if (m_templateObj.hasVersionLabel("wcm_editor_checkin"))
					{
						m_templateObj.unmark("wcm_editor_checkin");
						m_templateObj.saveLock();						
					}
					IWcmCancelCheckoutService cancelCheckout = (IWcmCancelCheckoutService) appContext.getService(IWcmCancelCheckoutService.class.getName());
					cancelCheckout.cancelCheckout(m_templateObj.getObjectId());

					newId = m_templateObj.getObjectId();
				}
				else
				{
					// Reached only without retainLock, so the assigned editing app is always
					// cleared on the newly created version.
					newId = m_templateObj.checkin(retainLock, getNextMinorVersionLabel(versionLabel));
					
					IWcmContentTemplate newTemplate = (IWcmContentTemplate)appContext.getObject(
							newId, IWcmContentTemplate.class.getName(), session);
					newTemplate.removeAssignedEditingApp();	
				}
			}
			finally
			{
				releaseDfSession(session);
			}
			
			return newId;
		}
		
		public void performPostCheckin()throws DfException
		{
			performPostCheckin(false);
		}
		
		/**
		 * Same permit rules as the content handler, but retainLock has no effect because there is
		 * no native edit link step.
		 */
		public void performPostCheckin(boolean retainLock) throws DfException
		{
			if (m_templateObj != null) {
				int permit = m_templateObj.getPermit();
				if (permit >= 6) {
					m_templateObj.performPostCheckin();
				}
				else if (permit == 5 && m_templateObj.getOwnerPermit() >= 6) {
					// run the post-checkin on the server side
					WcmServerSideUtilActionHandler.performPostCheckin(getWcmAppContext(), m_templateObj.getObjectId());
				}
			}
		}
	}
	
	/**
	 * Handler for rules, layout, instructions, publishing, folder map and preview templates,
	 * chosen in getContentHandler.
	 */
	private class OtherTemplateHandler implements IObjectHandler
	{
		private IWcmDoc m_otherObj = null;
	
		public OtherTemplateHandler(IWcmDoc rule)
		{
			m_otherObj = rule;
		}

		public IDfId checkin(boolean retainLock,String versionLabel)  throws DfException
		{
			IWcmAppContext appContext = getWcmAppContext();
			IDfId newId = null;
				
			IDfSession session = null;

			IWcmDoc newDoc = null;
			
			try
			{
				session = getDfSession();
				
				WcmEditingApp editingApp = m_otherObj.getEditingApp();

					
				// Only the rules editor and web HTML editor take the lock-release path; objects
				// edited in the page builder fall through to a real checkin.
				if( editingApp == WcmEditingApp.RULES_EDITOR  || 
					editingApp == WcmEditingApp.WEB_HTML_EDITOR)
				{
					if (retainLock) {
						newId = m_otherObj.checkin(retainLock, getNextMinorVersionLabel(versionLabel));
					}
					else {
						IWcmCancelCheckoutService cancelCheckout = (IWcmCancelCheckoutService) appContext.getService(IWcmCancelCheckoutService.class.getName());
						cancelCheckout.cancelCheckout(m_otherObj.getObjectId());
						
						// Unlike the other handlers, the returned id comes from
						// performPostCancelCheckout rather than from the object itself.
						newId = cancelCheckout.performPostCancelCheckout(m_otherObj.getObjectId());
					}
				}
				else
				{
					newId = m_otherObj.checkin(retainLock, getNextMinorVersionLabel(versionLabel));
					if (!retainLock) {
						// The kind is looked up from the old id to choose which interface to fetch
						// the new version through; each else-if repeats the lookup.
						if( WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.RULES_TEMPLATE )
						{
							newDoc = (IWcmDoc)appContext.getObject(
									newId, IWcmRulesTemplate.class.getName(), session);
						}
						else if( WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.LAYOUT_TEMPLATE ||
								 WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.WCM_INSTRUCTIONS )
						{
							newDoc = (IWcmDoc)appContext.getObject(
									newId, IWcmLayoutTemplate.class.getName(), session);
						}
						else if( WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.PUBLISHING_TEMPLATE )
						{
							newDoc = (IWcmDoc)appContext.getObject(
									newId, IWcmPublishingTemplate.class.getName(), session);
						}
						else if( WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.WCM_FOLDER_MAP )
						{
							newDoc = (IWcmDoc)appContext.getObject(
									newId, IWcmFolderMap.class.getName(), session);
						}
						else if( WcmUtil.getObjectKind(appContext, m_otherObj.getObjectId()) == WcmObjectKind.PREVIEW_TEMPLATE )
						{
							newDoc = (IWcmDoc)appContext.getObject(
									newId, IWcmPreviewTemplate.class.getName(), session);
						}
					
						// Clearing the editing app on the new version mirrors the content handler,
						// and happens only when the lock is released.
						newDoc.removeAssignedEditingApp();
					}
				}
			}
			finally
			{
				releaseDfSession(session);
			}
			
			return newId;
		}
		
		public void performPostCheckin()throws DfException
		{
			performPostCheckin(false);
		}
		
		public void performPostCheckin(boolean retainLock) throws DfException
		{
			if (m_otherObj != null) {
				int permit = m_otherObj.getPermit();
				if (permit >= 6) {
					m_otherObj.performPostCheckin();
				}
				else if (permit == 5 && m_otherObj.getOwnerPermit() >= 6) {
					// run the post-checkin on the server side
					WcmServerSideUtilActionHandler.performPostCheckin(getWcmAppContext(), m_otherObj.getObjectId());
				}
			}
		}
	}
	
	////////////////////////////////////
	// IWcmCheckinService interface 
	////////////////////////////////////
	
	/**
	 * Generates a valid version label
	 */
	private String getNextMinorVersionLabel ( String inputLabel )
	{
		// Builds the label string passed to checkin: null or "" gives "CURRENT", and "approved"
		// gives "CURRENT,approved".
		return ( inputLabel == null || inputLabel.length() == 0 )?
			       "CURRENT":
			       "CURRENT," + inputLabel;
	}
	
	/**
	 * Test if the checkin service can be run on the given object.
	 * 
	 * @param objectID Id of the object that needs to be tested for checkin.
	 * @throws DfException
	 */
	public void validate(IDfId objectID) throws DfException
	{
        // Throws a service exception if the object is not locked, or is locked by a user other
        // than the current docbase user; if the query returns no row, it returns without error.
        IDfQuery query = null;
        IDfCollection coll = null;
        IDfSession session = null;

        try
        {
        	IWcmAppContext appContext = getWcmAppContext();

        	session = getDfSession();
            query = new DfQuery();

            // Single quotes in the id are doubled so the value stays inside the quoted DQL
            // literal.
            String strDQL =
                "select object_name,r_lock_owner from dm_sysobject where r_object_id='" +
                objectID.getId().replace("'", "''") + 
                "'";

            
            if (Trace.WCMCHECKINSRVC)
            {
            	Trace.println(strDQL);
            }
            
            query.setDQL(strDQL);
            coll = query.execute(session,IDfQuery.DF_READ_QUERY);

            // At most one row is expected for an object id; each row is checked against the
            // current user name.
            while(coll.next())
            {
                String strLockOwner = coll.getString("r_lock_owner");
                String strObjectName = coll.getString("object_name");
                
                // lock owner is empty means the object is not checked out
                if( strLockOwner == null || strLockOwner.length() == 0 )
                {
                	throw new WcmServiceException( getServiceResourceBundle(),
                								   IWcmServiceException.WCM_CHECKIN_FAILED, strObjectName, null, null);
               }
                // non-empty strOwner means the object has been checked out
                // by somebody other than the current user
                else if( !appContext.getDocbaseUserName().equals(strLockOwner) )
                {
                	throw new WcmServiceException( getServiceResourceBundle(),
							   					   IWcmServiceException.WCM_CHECKIN_LOCKED_BY_USER, strObjectName, strLockOwner, null);
                }
            }
        }
        catch(DfException dfe)
        {
            // DfExceptions are traced when tracing is enabled and rethrown unchanged;
            // WcmServiceException is thrown from inside the try block and is not caught by this
            // DfException handler.
            if (Trace.WCMCHECKINSRVC)
            {
                Trace.println(dfe.toString());
            }
            throw dfe;
        }
        finally
        {          
        	// The session is released and the collection closed even when an exception is thrown
        	// above.
        	releaseDfSession(session);
            if(coll != null)
            {
            	coll.close();
            }
        } // finally block        
	}
	
	/**
	 * Checkin a object.
	 * <p>
	 * The checkin is delegated to a handler chosen by the kind of the object.
	 * 
	 * @param objectId Id of the object that needs to be checked in.
	 * @param retainLock If true then the object is kept checked out after the checkin.
	 * @param versionLabel The version label that needs to set on the version.
	 * @return the object ID returned by the handler.
	 */
	public IDfId checkin(IDfId objectId, 
				         boolean retainLock,  
						 String versionLabel) throws DfException
	{	
		// validate is not called here; lock checks happen only inside the handler and the
		// repository calls it makes.
		IDfId newID = null;	
		// Throws IllegalStateException for object kinds without a handler.
		IObjectHandler handler = getContentHandler(objectId);
		newID = handler.checkin(retainLock,  versionLabel);				
		return newID;		
	}

	/**
	 * Saves external file as a version of the WCM object specified.
	 * Returns the object id of the new version.
	 */
	public IDfId saveContent( IDfId objectId, String filePath, 
				boolean sameVersion, String versionLabel ) throws DfException
	{
		// Uses a client checkin operation so the file at filePath becomes the object's content,
		// rather than using the WCM object checkin.
		IDfSession session = null;
		try
		{
			session = getDfSession();
			
			IDfSysObject sysObj = (IDfSysObject)session.getObject(objectId);
			IDfClientX dfClientX = new DfClientX();
			IDfCheckinOperation checkinOperation = dfClientX.getCheckinOperation();
			IDfCheckinNode checkinNode = (IDfCheckinNode)checkinOperation.add(sysObj);
			checkinNode.setFilePath(filePath);
			// sameVersion chooses between the two checkin version settings, 2 when true and 1 when
			// false.
			checkinNode.setCheckinVersion(sameVersion ? 2 : 1);
			// Unlike the handlers, the label is passed as given without the CURRENT prefix, and is
			// skipped when null or empty.
			if (versionLabel != null && versionLabel.length() > 0) {
				checkinNode.setVersionLabels(versionLabel);
			}
			
			checkinOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
			
			// A false result from execute is turned into a service exception that carries the
			// operation's collected error text.
			if( !checkinOperation.execute() )
			{
				String errMsg = WcmUtil.getOperationErrorMsg(checkinOperation);
				throw new WcmServiceException(getServiceResourceBundle(),
											  IWcmServiceException.WCM_SAVE_CONTENT_OPERATION,sysObj.getObjectName(),errMsg, null);
			}
			
			// The new version gets post-checkin and is then checked out again; performPreCheckout
			// and checkout may each return a new id, so their results are chained into newID.
			IDfId newID = checkinNode.getNewObjectId();
			performPostCheckin(newID);
			
			// leave the new version checked out
			IWcmCheckoutService checkoutService = (IWcmCheckoutService)getWcmAppContext().getService(
																			IWcmCheckoutService.class.getName());

			newID = checkoutService.performPreCheckout(newID);
			newID = checkoutService.checkout(newID);

			return newID;
		}
		finally
		{
			releaseDfSession(session);
		}
	}

	/**
	 * Stores the stream's bytes as content, either in a new version or in the current one, then
	 * runs XML processing, post-checkin and a fresh checkout.
	 */
	public IDfId saveContent( IDfId objectid, 
                              ByteArrayOutputStream outStream,
                              boolean sameVersion,
							  String versionLabel ) throws DfException
	{
		IDfSession session = null;
		try
		{
			session = getDfSession();
			IWcmAppContext appContext = getWcmAppContext();
			IWcmContent sysObj = (IWcmContent)appContext.getObject(objectid,
							                IWcmContent.class.getName(), session);

			// The full-text flag is read before any versioning and reapplied to the object
			// returned by XML processing.
			boolean fullTextFlag = sysObj.getFullText();
			
			// For a new version, the object is checked out if needed and checked in with
			// retainLock true, which creates a version that is still locked; the content is then
			// set on that version and saved with a plain save.
			if( !sameVersion )
			{
				if( !sysObj.isCheckedOut() )
				{
					sysObj.checkout();
				}
				
				// For example a null label yields "CURRENT"; the returned id differs from
				// objectid, hence the re-fetch below.
				IDfId sysObjId = sysObj.checkin(true, getNextMinorVersionLabel(versionLabel));
				// new id so get a new object again.
				sysObj = (IWcmContent)appContext.getObject(sysObjId,
							                  IWcmContent.class.getName(), session);
				// make the changes and do a regular save (not checkin)
				sysObj.setContent(outStream);
				sysObj.save();
			}
			else
			{
				// When sameVersion is true, the current version is overwritten in place without a
				// checkin.
				sysObj.setContent(outStream);
				sysObj.save();
			}
			
			// Processing may return a different id; every later step uses newId rather than
			// sysObj.
			IDfId newId = sysObj.triggerXMLProcessing(2);
			
			// get a newly fetched object
			IWcmContent newSysObj = (IWcmContent)appContext.getObject(newId,IWcmContent.class.getName(), session);
			// retain the fulltext value
			newSysObj.setFullText(fullTextFlag);
			performPostCheckin(newId);
			
			// leave the object checked out
			IWcmCheckoutService checkoutService = (IWcmCheckoutService)getWcmAppContext().getService(
																			IWcmCheckoutService.class.getName());

			// The object ends up checked out, and the id from checkout is what the caller
			// receives.
			newId = checkoutService.performPreCheckout(newId);
			newId = checkoutService.checkout(newId);

			return newId;
		}
		finally
		{
			releaseDfSession(session);
		}		
	}
	
	/**
	 * Invoked after check in completes.
	 * 
	 * @param objectId
	 * @throws DfException
	 */
	public void performPostCheckin(IDfId objectId) throws DfException
	{
		// Defaults to releasing the lock, so content-editor objects that are not checked out lose
		// their native edit links.
		performPostCheckin(objectId, false);
	}
	
	/**
	 * Invoked after check in completes. Does nothing if the object
	 * does not exist.
	 * 
	 * @param objectId
	 * @param retainLock if true, the object is treated as still being edited.
	 * @throws DfException
	 */
	public void performPostCheckin(IDfId objectId, boolean retainLock) throws DfException
	{
		// Silently returns for ids that no longer exist, so callers need not check existence
		// first.
		if( !WcmUtil.doesObjectExist(getWcmAppContext(), objectId) )
		{
			return;
		}

		IObjectHandler handler = getContentHandler(objectId);		
		handler.performPostCheckin(retainLock);		
	}
	
	/**
	 * Maps the object's kind to a handler: content and content templates have dedicated handlers,
	 * and the remaining supported kinds share OtherTemplateHandler. The object is fetched in a
	 * session released before return; handler methods later open their own sessions.
	 */
	private IObjectHandler getContentHandler(IDfId objectId) throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		
		IDfSession session = null;
		IObjectHandler handler = null;
		
		try
		{
			session = getDfSession();
			WcmObjectKind editingDocType = WcmUtil.getObjectKind(appContext, objectId);
			
			if( editingDocType == WcmObjectKind.CONTENT )
			{
				IWcmContent content = (IWcmContent)appContext.getObject(objectId,
										    		IWcmContent.class.getName(), session);
				
				handler = new RegularContentHandler(content);
			}
			else if( editingDocType == WcmObjectKind.CONTENT_TEMPLATE )
			{
				IWcmContentTemplate template = (IWcmContentTemplate)appContext.getObject(objectId,
										    		IWcmContentTemplate.class.getName(), session);
				
				handler = new ContentTemplateHandler(template);
			}
			else if( editingDocType == WcmObjectKind.RULES_TEMPLATE )
			{
				IWcmRulesTemplate rule = (IWcmRulesTemplate)appContext.getObject(objectId,
										    		IWcmRulesTemplate.class.getName(), session);
				
				handler = new OtherTemplateHandler(rule);
			}
			else if( editingDocType == WcmObjectKind.LAYOUT_TEMPLATE || 
					 editingDocType == WcmObjectKind.WCM_INSTRUCTIONS )
			{
				IWcmLayoutTemplate rule = (IWcmLayoutTemplate)appContext.getObject(objectId,
										    		IWcmLayoutTemplate.class.getName(), session);
				
				handler = new OtherTemplateHandler(rule);
			}
			else if( editingDocType == WcmObjectKind.PUBLISHING_TEMPLATE )
			{
				IWcmPublishingTemplate rule = (IWcmPublishingTemplate)appContext.getObject(objectId,
										    		IWcmPublishingTemplate.class.getName(), session);
				
				handler = new OtherTemplateHandler(rule);
			}
			else if( editingDocType == WcmObjectKind.WCM_FOLDER_MAP )
			{
				IWcmFolderMap foldermap = (IWcmFolderMap)appContext.getObject(objectId,
										    		IWcmFolderMap.class.getName(), session);
				
				handler = new OtherTemplateHandler(foldermap);
			}
			else if( editingDocType == WcmObjectKind.PREVIEW_TEMPLATE )
			{
				IWcmPreviewTemplate rule = (IWcmPreviewTemplate)appContext.getObject(objectId,
										    		IWcmPreviewTemplate.class.getName(), session);
				
				handler = new OtherTemplateHandler(rule);
			}	
			else
			{
				// IllegalStateException is unchecked, so it bypasses the DfException catch below,
				// but the session is still released in finally.
				throw new IllegalStateException("The specified object " + 
						objectId.getId() + " is not supported by the service");
			}
		}
		catch(DfException dfe)
		{
			// report the failure to the caller
			throw dfe;
		}
		finally
		{
			releaseDfSession(session);
		}
		
		return handler;
	}
}
