package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmFolderMap;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;
import com.seldevia.wcm.type.IWcmWebTemplate;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

/**
 * Implementation of IWcmCancelCheckoutService. It supports Content, Content Template, 
 * other template types and Folder Map.
 * 
 */
public class WcmCancelCheckoutService extends WcmService implements IWcmCancelCheckoutService
{
	/**
	 * Validate that the checkout of the object specified by the id can be cancelled.
	 * 
	 * @param objectId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void validate( IDfId objectId ) throws DfException
	{
		// Validation passes only when the object is checked out and the caller either holds the
		// lock or is a superuser.
		IWcmAppContext appContext = getWcmAppContext();

		// Query the docbase to make sure the object is in the right state for cancel checkout
		IDfCollection coll = null;
		IDfSession session = null;
		try
		{
			session = getDfSession();
			
		    IDfSysObject sysObj = (IDfSysObject)session.getObject(objectId);

			// Get the object information
		    sysObj.getOwnerName();
		    sysObj.getObjectName();

			// Go get the DQL properties
			IDfQuery query = new DfQuery();
			String strDQL = "select object_name,r_lock_owner from dm_sysobject where r_object_id='" + objectId.getId()
					+ "'";
			query.setDQL(strDQL);

			// r_object_id identifies a single object, so at most one row comes back. If none does,
			// the loop is skipped and validation passes without throwing.
			coll = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (coll.next())
			{
				String strLockOwner = coll.getString("r_lock_owner");

				String strObjectName = coll.getString("object_name");

				// A null or empty lock owner means the object is not checked out, so there is
				// nothing to cancel.
				if ((strLockOwner == null) || (strLockOwner.length() == 0))
				{
					throw (new WcmServiceException(getServiceResourceBundle(),
							IWcmServiceException.WCM_CANCELCHECKOUT_FAILED, strObjectName, null, null));
				}
				else if (!appContext.getDocbaseUserName().equals(strLockOwner) && !WcmUtil.isSuperUser(appContext))
				{
					// A superuser may cancel another user's lock. The error carries both the
					// object name and the current lock owner.
					throw (new WcmServiceException(getServiceResourceBundle(),
							IWcmServiceException.WCM_CANCELCHECKOUT_LOCKED_BY_OTHER, strObjectName, strLockOwner, null));
				}
			}
		}
		finally
		{
			releaseDfSession(session);
			if (coll != null)
				coll.close();
		}
	}//end
	
	
	/**
	 * Cancel Check out.
	 * 
	 * @param objectId
	 *            a value of type 'IDfId'
	 * 
	 */
	public void cancelCheckout( IDfId objectId ) throws DfException
	{
		// Unsupported object kinds fail inside getContentHandler with an IllegalStateException
		// before anything is cancelled.
		IObjectHandler handler = getContentHandler(objectId);
		handler.cancelCheckout();
	}//end
	
	
	/**
	 * Peform any type-dependent tasks associated with cancel checkout and return the object's id.
	 * It is possible for an objects id to change during some post-cancel checkout operations.
	 * 
	 * @param objectId
	 *            a value of type 'IDfId'
	 * 
	 * @return a value of type 'IDfId'
	 * 
	 */
	public IDfId performPostCancelCheckout( IDfId objectId ) throws DfException
	{
		// An object that no longer exists yields null rather than an exception, so callers must
		// handle a null id.
		if( !WcmUtil.doesObjectExist( getWcmAppContext(), objectId) )
		{
			return null;
		}

		IObjectHandler handler = getContentHandler(objectId);
		return handler.performPostCancelCheckout();
	}//end
	
	
	/**
	 * Get object handler
	 * 
	 * @param objectId
	 *            a value of type 'IDfId'
	 *            
	 * @return a value of type 'IObjectHandler'
	 */
	private IObjectHandler getContentHandler( IDfId objectId ) throws DfException
	{
		// Picks the handler from the object kind, so each kind gets its own cancel and post-cancel
		// steps.
		IWcmAppContext appContext = getWcmAppContext();
		
		//DfSession
		IDfSession session = null;
		//handler
		IObjectHandler handler = null;
		try{
			session = getDfSession();
			
			//get object kind
			WcmObjectKind editingDocType = WcmUtil.getObjectKind(appContext, objectId);
			
			// get correct object handler based on object type
			if (editingDocType == WcmObjectKind.CONTENT)
			{
				IWcmContent content = (IWcmContent) appContext.getObject(objectId, IWcmContent.class.getName(), session);
				handler = new RegularContentHandler(content);
			}
			else if (editingDocType == WcmObjectKind.CONTENT_TEMPLATE)
			{
				IWcmContentTemplate template = (IWcmContentTemplate) appContext.getObject(objectId, IWcmContentTemplate.class.getName(), session);
				handler = new ContentTemplateHandler(template);
			}
			else if( editingDocType == WcmObjectKind.RULES_TEMPLATE )
			{
				IWcmRulesTemplate rule = (IWcmRulesTemplate) appContext.getObject( objectId, IWcmRulesTemplate.class.getName(), session );
				handler = new OtherTemplateHandler(rule);
			}
			else if( (editingDocType == WcmObjectKind.LAYOUT_TEMPLATE) || (editingDocType == WcmObjectKind.WCM_INSTRUCTIONS) )
			{
				// WCM_INSTRUCTIONS objects are loaded as layout templates and share the generic
				// handler.
				IWcmLayoutTemplate rule = (IWcmLayoutTemplate) appContext.getObject( objectId, IWcmLayoutTemplate.class.getName(), session );
				handler = new OtherTemplateHandler(rule);
			}
			else if( editingDocType == WcmObjectKind.PUBLISHING_TEMPLATE )
			{
				IWcmPublishingTemplate rule = (IWcmPublishingTemplate) appContext.getObject( objectId, IWcmPublishingTemplate.class.getName(), session );
				handler = new OtherTemplateHandler(rule);
			}
			else if( editingDocType == WcmObjectKind.WCM_FOLDER_MAP )
			{
				IWcmFolderMap folderMap = (IWcmFolderMap) appContext.getObject(objectId, IWcmFolderMap.class.getName(), session );
				// Folder maps use the generic handler even though they are not templates.
				handler = new OtherTemplateHandler(folderMap);
			}
			else if( editingDocType == WcmObjectKind.PREVIEW_TEMPLATE )
			{
				IWcmPreviewTemplate rule = (IWcmPreviewTemplate) appContext.getObject( objectId, IWcmPreviewTemplate.class.getName(), session );
				handler = new OtherTemplateHandler(rule);
			}
			else
			{			
					// Any other kind ends up here, including a null kind. This is unchecked, so
					// the DfException handler below does not trace it.
					throw new IllegalStateException(
						"The specified object " + objectId.getId() + " is not supported by the service");
			}
		}catch (DfException e) {
			// Only DfException is traced. It is then rethrown unchanged.
			if (Trace.WCMCANCELCHECKOUTSRVC)
				Trace.error("WcmCancelCheckoutService: Fail to get content handler.", e);
			throw e;
		}finally{
			releaseDfSession(session);
		}
		return handler;
	}//end
	
	/**
	 * Remove the intermediate editor checkin version of the object, if any
	 * @param docObj a value of type 'IWcmDoc'
	 * @return id of the previous version, or null if nothing was removed
	 */
	private static IDfId cleanUpEditorCheckin(IWcmDoc docObj) throws DfException
	{
		// Only objects carrying the wcm_editor_checkin label are touched. Anything else returns
		// null and nothing is deleted.
		if( docObj.hasVersionLabel("wcm_editor_checkin") )
		{
			// if the object carries the wcm_editor_checkin version, delete it
			// and hand back the id of the version before it
			IDfCollection versionsOfObjs = docObj.getVersions(null);
			try
			{
			// The first row is skipped and the second row's id is kept. A version tree with a
			// single row deletes nothing and returns null.
			if ( versionsOfObjs.next() )
			{
				if ( versionsOfObjs.next() )
				{
					IDfId oldIDf = new DfId(versionsOfObjs.getString("r_object_id"));
					// The previous version's id is read from the collection before this version is
					// deleted.
					docObj.deleteThisVersion();
					return oldIDf;
				}
			}
			}
			finally
			{
				// Closes the collection on every path, including the early return above.
				versionsOfObjs.close();
			}
		}
		return null;
	}//end

	/**
	 * Interface for providing content handle methods
	 * 
	 */
	private interface IObjectHandler
	{
		public void cancelCheckout() throws DfException;
		public IDfId performPostCancelCheckout() throws DfException;
	}
	
	
	/**
	 * Object handler of Content
	 *
	 */
	private class RegularContentHandler implements IObjectHandler{
		
		/**
		 * Not final, because performPostCancelCheckout replaces it with the surviving previous
		 * version.
		 */
		private IWcmContent m_contentObj 			= null;
		
		public RegularContentHandler(IWcmContent content){
			m_contentObj = content;		
		}

		@Override
		public void cancelCheckout() throws DfException 
		{
			m_contentObj.cancelCheckout();
			m_contentObj.removeAssignedEditingApp();
		}//end
		
		public IDfId performPostCancelCheckout() throws DfException
		{	
			// cleanup the possible cleanup version object id
			IDfId oldVersionId = null, newId = null;
			
			// Without a content object, nothing is cleaned up and null is returned.
			if( m_contentObj != null )
			{
				// If the editor checkin version was deleted, the remaining steps must run on the
				// previous version instead.
				oldVersionId = cleanUpEditorCheckin(m_contentObj);
				if( oldVersionId != null )
				{
					// return to last version, and update content object
					IDfSession session = m_contentObj.getSession();
					IWcmAppContext appContext = getWcmAppContext();
					m_contentObj = (IWcmContent) appContext.getObject( oldVersionId, IWcmContent.class.getName(), session );
				}
				// Captured before the post-cancel step because that step may change the object's
				// id.
				IDfId oldId = m_contentObj.getObjectId();
	
				// do post cancel checkout
				newId = m_contentObj.performPostCancelCheckout();
	
				// cleanup editor container link
				if( WcmUtil.doesObjectExist( getWcmAppContext(), oldId ) && !m_contentObj.isCheckedOut() )
				{
					// The native edit link is removed only while the old id still exists, the
					// object is no longer checked out, and it was edited in the content editor.
					if( m_contentObj.getEditingApp() == WcmEditingApp.CONTENT_EDITOR )
					{
						m_contentObj.removeEditorContainLinkIds(WcmRelation.NATIVE_EDIT_LINK);
					}
				}
			}
			
			return newId;
		}//end
	}//end

	
	/**
	 * Object handler of content template
	 * 
	 */
	private class ContentTemplateHandler implements IObjectHandler
	{
		private IWcmContentTemplate m_templateObj = null;

		public ContentTemplateHandler(IWcmContentTemplate template)
		{
			m_templateObj = template;
		}

		@Override
		public void cancelCheckout() throws DfException 
		{
			m_templateObj.cancelCheckout();
			m_templateObj.removeAssignedEditingApp(); 
			// For web HTML templates the supporting and layout files are also released. Both
			// helpers trace and swallow their own DfException, so a failure there leaves the main
			// cancel in place.
			if (m_templateObj.isWebHtmlTemplate()) 
			{
				cancelCheckoutWebHtmlSupportingFile( m_templateObj.getObjectId() );	
				cancelCheckoutWebHtmlLayoutFile( m_templateObj.getObjectId() ); 
			}
		}
		
		/**
		 * Takes its own session and releases it in finally, independent of the caller's.
		 */
		public void cancelCheckoutWebHtmlSupportingFile(IDfId webTemplateId)
		{
			//DfSession
			IDfSession session = null;
			
			try{
				//get session
				session = getDfSession();
				
				//app context
				IWcmAppContext appContext = getWcmAppContext();
				
				//get WcmWebTemplate object
				IWcmWebTemplate webTemplate = (IWcmWebTemplate) appContext.getObject(webTemplateId, IWcmWebTemplate.class.getName(), session);
				
				//get supporting file object id
				IDfId dataSchemaId = webTemplate.getSupportingFileId(2); //Data schema
				IDfId dataEntryId  = webTemplate.getSupportingFileId(1); //Data entry form
				IDfId designPageId = webTemplate.getSupportingFileId(3); //Design Page
				
				//cancel checkout data schema
				if (dataSchemaId != null) {
					IDfDocument dataSchemaFile = (IDfDocument)session.getObject(dataSchemaId);
					
					// Only files that are checked out are cancelled. One try covers all three, so
					// an exception on one skips the rest.
					if (dataSchemaFile.isCheckedOut()) {
						dataSchemaFile.cancelCheckout();
					}
				}
				//cancel checkout data entry form
				if (dataEntryId != null) {
					IDfDocument dataEntryFile = (IDfDocument)session.getObject(dataEntryId);

					if (dataEntryFile.isCheckedOut()) {
						dataEntryFile.cancelCheckout();
					}
				}
				//cancel checkout design page 
				if (designPageId != null) {
					IDfDocument designPage = (IDfDocument)session.getObject(designPageId);
					
					if (designPage.isCheckedOut()) {
						designPage.cancelCheckout();
					}
				}
			}catch (DfException e) {
				if (Trace.WCMCANCELCHECKOUTSRVC)
					Trace.error("WcmCancelCheckoutService: Fail to cancel check out eWebEditPro supporting file.", e);
			}finally{
				releaseDfSession(session);
			}
		}//end	
				

		/**
		 * cancel checkout for eWebEditPro layout files of the web template
		 * @param webTemplateId a value of type 'IDfId'
		 */		
		public void cancelCheckoutWebHtmlLayoutFile(IDfId webTemplateId)
		{	
			//DfSession
			IDfSession session = null;
			
			try{
				//get session
				session = getDfSession();
				
				//app context
				IWcmAppContext appContext = getWcmAppContext();
				
				//get WcmWebTemplate object
				IWcmWebTemplate webTemplate = (IWcmWebTemplate) appContext.getObject(webTemplateId, IWcmWebTemplate.class.getName(), session);
				
				// get list of layouts
				WcmTemplateRelationInfo.List layoutsList = webTemplate.getAllLayoutTemplatesInfo();
	
				// iterate and cancel checkout of each layout template
				for( int curIndex = 0; curIndex < layoutsList.size(); ++curIndex )
				{
					// An exception on any layout stops the loop, and the remaining layouts stay
					// checked out.
					WcmTemplateRelationInfo layoutInfo = (WcmTemplateRelationInfo) layoutsList.get( curIndex );
					IDfId layoutId = layoutInfo.getId();
	
					// instantiate WCM doc object
					IWcmLayoutTemplate layoutFile = (IWcmLayoutTemplate) appContext.getObject( layoutId, 
						IWcmLayoutTemplate.class.getName(), session );
				
					// cancel check out if eWebEdit layout template and already checked out
					if( layoutFile.isWebHtmlLayoutTemplate() && layoutFile.isCheckedOut() )
					{
						// Only web HTML layout templates that are checked out are cancelled. Other
						// layouts linked to the template are left alone.
						layoutFile.cancelCheckout();
					}
				}//for
			}catch (DfException e) {
				if (Trace.WCMCANCELCHECKOUTSRVC)
					Trace.error("WcmCancelCheckoutService: Fail to cancel check out eWebEditPro layout file.", e);
			}finally{
				releaseDfSession(session);
			}
		}//end
	

		/**
		 * Follows the same editor checkin cleanup as content, but without the edit link step.
		 */
		public IDfId performPostCancelCheckout() throws DfException 
		{
			// cleanup the possible cleanup version object id
			IDfId oldVersionId = cleanUpEditorCheckin(m_templateObj);
			if( oldVersionId != null )
			{
				// return to last version, and update template object
				IDfSession session = m_templateObj.getSession();
				IWcmAppContext appContext = getWcmAppContext();
				m_templateObj = (IWcmContentTemplate) appContext.getObject( oldVersionId, IWcmContentTemplate.class.getName(), session );
			}

			// do post cancel checkout
			return m_templateObj.performPostCancelCheckout();
		}//end
	}//end
	
	
	/**
	 * Object handler of other type Template
	 * 
	 */
	private class OtherTemplateHandler implements IObjectHandler
	{
		private IWcmDoc m_otherObj = null;

		public OtherTemplateHandler(IWcmDoc rule)
		{
			m_otherObj = rule;
		}

		@Override
		public void cancelCheckout() throws DfException 
		{
			IDfId contentTemplateId = null;
			// Read before this object's checkout is cancelled and its editing app removed, because
			// the check depends on the editing app.
			if( (m_otherObj instanceof IWcmRulesTemplate) && (m_otherObj.getEditingApp() == WcmEditingApp.RULES_EDITOR) )
			{
				contentTemplateId = ((IWcmRulesTemplate) m_otherObj).getContentTemplateLockedByRulesEditor();
			}
			m_otherObj.cancelCheckout();
			m_otherObj.removeAssignedEditingApp();

			// if a content template was locked by the rules editor, cancel its checkout as well
			// otherwise nothing to do
			if( contentTemplateId != null )
			{
				// Goes through the outer service so the content template gets its own handler and
				// cleanup. The id returned by the post-cancel step is discarded.
				WcmCancelCheckoutService.this.cancelCheckout(contentTemplateId);
				WcmCancelCheckoutService.this.performPostCancelCheckout(contentTemplateId);
			}
		}//end

		@Override
		public IDfId performPostCancelCheckout() throws DfException 
		{
			return m_otherObj.performPostCancelCheckout();
		}//end
	}//end
}
