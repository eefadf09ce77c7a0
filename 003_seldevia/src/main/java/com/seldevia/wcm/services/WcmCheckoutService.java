/*
 * Checks whether a repository object may be checked out, checks it out under an editing
 * application, and reads or exports its content. Each operation that depends on the object's kind
 * first calls getContentHandler, which reads the kind and wraps the loaded typed object in one of
 * three inner handlers: regular content, content template, or the remaining template kinds.
 * validate runs the generic lock, archive, replica and reference checks from a query before
 * handing over to the handler's own rules, while checkout, checkoutByApp, performPreCheckout and
 * getEditingApp delegate to the handler directly. A new handler is built on every call, so no
 * handler state carries over between service calls. Sessions come from the base service's
 * getDfSession and are handed back through releaseDfSession in finally blocks.
 */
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
import com.seldevia.operations.IDfExportNode;
import com.seldevia.operations.IDfExportOperationInternal;
import com.seldevia.operations.outbound.impl.DfExportOperation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmConfig;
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

import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

public class WcmCheckoutService extends WcmService implements IWcmCheckoutService
{
	
	/**
	 * Configuration key read by the regular content handler; when its value is "true" in any
	 * letter case, content whose change set is at staging or beyond may still be checked out.
	 */
	private static final String CHECKOUT_OBJ_IN_STAGING_AND_CHANGESET = "wcmContent.checkoutObjectInStagingANDChangeset";

	/**
	 * The constructor for the concrete implementation of the service
	 *
	 */
	public WcmCheckoutService()
		{
		}

    /** 
     * implements the  IWcmCheckoutService interface
     */
	public void getContent(IDfId objectId, String filePath) throws DfException
		{
            // the IDfSysObject from the session based upon the parameter object id
            IDfSysObject sysObj = null;
            
            IDfExportOperationInternal exportOperation = null;
            
            // The file path is set on the node returned by add, not on the operation, so it
            // applies to this one exported object.
            IDfExportNode exportNode = null;
            
            // Filled only when execute reports failure; the collected operation messages go into
            // the exception together with the object name.
            String errMsg;
            
            IDfSession session = null;
            
            // The session is taken inside the try, so the finally block hands it back whether the
            // lookup, the export setup or the execution throws.
            try
            {
                
                // get the session to Documentum to use in this service
                session = getDfSession ();
                
                // find the object using the object id passed in as a parameter
                sysObj = (IDfSysObject) session.getObject( objectId );
                
                // now create the actual export operation
                exportOperation = new DfExportOperation();
                
                // add the reference to the system object into the export operation as a node
                exportNode = (IDfExportNode) exportOperation.add( sysObj );
                
                // export the content using UTF-8 encoding
                exportOperation.setOutputFileEncoding( "UTF-8" );
                
                // set the path and filename of where to export to
                exportNode.setFilePath( filePath );
                
                // set an operation monitor for the export operation
                exportOperation.setOperationMonitor( WcmUtil.getDFCXMLOperationMonitor() );
                
                // finally execute the operation to export the object
                if ( ! exportOperation.execute() )
                { 
                    // collect the error messages of the failed operation
                    errMsg = WcmUtil.getOperationErrorMsg( exportOperation );
               
                    // raise an exception
                    throw new WcmServiceException( 
                                                 getServiceResourceBundle(), 
                                                 IWcmServiceException.WCM_GET_CONTENT_OPERATION,
                                                 sysObj.getObjectName(),
                                                 errMsg,
                                                 null                            
                                                 );
                }
            }
            finally
            {
                // release the session
                releaseDfSession( session );
            }
        }

	/**
	 * Returns the object's stored content as an in-memory stream, using a session held only for
	 * the duration of the call.
	 */
	public ByteArrayInputStream getContent(IDfId objectId) throws DfException
	{
		// The session is taken before the try, so if getDfSession itself throws there is nothing
		// for the finally block to release.
		IDfSession session = getDfSession();
		
		try {
			IDfSysObject sysObj = (IDfSysObject)session.getObject(objectId);
			// The return value is computed before the finally block runs, so the content is read
			// while the session is still held.
			return sysObj.getContent();
		} finally {
			releaseDfSession(session);
		}
	}

     /** 
     * implements the  IWcmCheckoutService interface
     */
    public void validate ( IDfId objectId )
        throws DfException
        {
            IDfSession session = null;
            // Starts empty so that the not-current exception below has a name argument even when
            // the query returns no row.
            String strObjectName ="";
            IDfCollection coll = null;
            
            // Set by any returned row; it stays false only when no object matches the id, which
            // leads to the not-current exception.
            boolean isCurrent = false; 
            try
            {
                session = getDfSession();
                
                // query the lock owner and the archive, replica and reference state of the object
                IDfQuery query = new DfQuery();
                String strDQL = "select object_name,r_lock_owner,owner_name,i_contents_id,a_archive,i_is_replica,i_is_reference " +
                        "from dm_sysobject where r_object_id='" + objectId.getId() + "'";
                if(Trace.WCMCHECKOUTSRVC)
                    Trace.println(strDQL);
                query.setDQL(strDQL);
                // Runs the select as a read query; the collection is closed in the finally block
                // once the checks are done.
                coll = query.execute(session, IDfQuery.DF_READ_QUERY);
                
                boolean bIsReferenced=false;
                // Any return or throw inside this loop leaves the method, so the checks below
                // apply to the row in this fixed order: lock, archive, replica, reference.
                while (coll.next()) 
                    {
                        isCurrent = true;
                        String strLockOwner = coll.getString("r_lock_owner");
                        strObjectName = coll.getString("object_name");
                        boolean bIsarchived = coll.getBoolean("a_archive");
                        boolean bIsReplica = coll.getBoolean("i_is_replica");
                        bIsReferenced = coll.getBoolean("i_is_reference");
                        
                        String strSessionUserName = session.getLoginUserName();
                        // A non-empty lock owner means the object is already checked out by
                        // someone.
                        if (strLockOwner !=null && strLockOwner.length()>0) // the object is locked
                            {
                                // Locked by another login name: checkout is refused, and the lock
                                // owner's name is passed into the exception.
                                if (!strLockOwner.equals(strSessionUserName))
                                    {
                                        if(Trace.WCMCHECKOUTSRVC)
                                            Trace.println("Checkout Failed. Object is already checked out by " + strLockOwner);
                                        throw new WcmServiceException( 
                                                getServiceResourceBundle(), 
                                                IWcmServiceException.WCM_CHECKOUT_FAILED,
                                                strObjectName,
                                                strLockOwner,
                                                null                            
                                                );
                                    }
                                // Locked by the current login user: validation ends here as a
                                // success, skipping the archive, replica and reference checks and
                                // the handler's domain rules.
                                return;
                            }
                        
                        // Archived, replica and referenced objects are each refused with their own
                        // error code; only the first condition that holds is reported.
                        if (bIsarchived)
                            {
                                if(Trace.WCMCHECKOUTSRVC)
                                    Trace.println("Checkout Failed. Object is Archived");
                                throw new WcmServiceException( 
                                        getServiceResourceBundle(), 
                                        IWcmServiceException.WCM_CHECKOUT_IS_ARCHIVED,
                                        strObjectName,
                                        null,
                                        null                            
                                        );            
                            }
                        
                        if (bIsReplica)
                            {
                                if(Trace.WCMCHECKOUTSRVC)
                                    Trace.println("Checkout Failed. Object is Replica");
                                throw new WcmServiceException( 
                                        getServiceResourceBundle(), 
                                        IWcmServiceException.WCM_CHECKOUT_IS_REPLICA,
                                        strObjectName,
                                        null,
                                        null                            
                                        );            
                                
                            }
                        
                        if (bIsReferenced)
                            {
                                if(Trace.WCMCHECKOUTSRVC)
                                    Trace.println("Checkout Failed. Object is Referenced");
                                throw new WcmServiceException( 
                                        getServiceResourceBundle(), 
                                        IWcmServiceException.WCM_CHECKOUT_IS_REFERENCED,
                                        strObjectName,
                                        null,
                                        null                            
                                        );
                            }                    
                    }
                
                //is current
                if (!isCurrent)
                    {
                        // No row came back for the id, so the object is reported as not current,
                        // with whatever name was collected (empty here).
                        if(Trace.WCMCHECKOUTSRVC)
                            Trace.println("Checkout Failed. Object is not current");
                        throw new WcmServiceException( 
                                getServiceResourceBundle(), 
                                IWcmServiceException.WCM_CHECKOUT_IS_NOT_CURRENT,
                                strObjectName,
                                "NOT CURRENT",
                                null                            
                                );  
                    }
                
                // WCM domain content specific validation
                IObjectHandler handler = getContentHandler(objectId);
                // Domain rules run only for an unlocked object that passed every generic check
                // above; template kinds other than content do no extra checks.
                handler.validate();
            }
            finally
            {
                // release the session
                releaseDfSession( session );
                // Runs after the session is released; the null check covers a failure before the
                // query executed.
                if (coll != null) coll.close();
            }

        }
    
    /**
     * Checks out through the kind's handler with the object's own editing app and no companion id,
     * and returns the same id it was given.
     */
    public IDfId checkout ( IDfId objectId )
		throws DfException
        {
            IObjectHandler handler = getContentHandler(objectId);
            handler.checkout(null, null);  //use default editing app and no companion id
            return objectId;
        }



	/**
	 * Checkout the given content object and associate it with the given editing app.
	 * 
	 * @param objectId
	 * @param editingApp
	 * @param companionId
	 * @return the id of the checked out object
	 * @throws DfException
	 */
	public IDfId checkoutByApp ( IDfId objectId, WcmEditingApp editingApp, IDfId companionId )
	    throws DfException
		{
            IObjectHandler handler = getContentHandler(objectId);
            // A null editingApp makes the handler fall back to the app stored on the object;
            // companionId is used only by the content template handler when the app is the rules
            // editor.
            handler.checkout(editingApp, companionId);
            return objectId;
		}

	
    /**
     * Returns the id produced by the handler's pre-checkout step rather than the id passed in; for
     * regular content this may come from a replacement object, and it is null if the handler holds
     * no object.
     */
    public IDfId performPreCheckout ( IDfId objectId ) throws DfException
    {
  		IObjectHandler handler = getContentHandler(objectId);
		return handler.performPreCheckout();
    }

	/**
	 * Reads the editing app stored on the object through its kind's handler.
	 */
	public WcmEditingApp getEditingApp ( IDfId objectId )
		throws DfException
        {
  			IObjectHandler handler = getContentHandler(objectId);
            return handler.getEditingApp();
        }

	/**
	 * Find a \ or ' and escape it with a \
	 * 
	 * @param path
	 * @return the escaped path
	 */
	protected String escapePath ( String path )
		{
			StringBuffer buffer = new StringBuffer();
			String token;
			// With returnDelims set to true, each backslash and each single quote comes back as
			// its own one-character token, so runs of them are escaped one at a time; for example
			// a\b'c becomes a\\b\'c, and an empty path gives an empty result.
			StringTokenizer tokenizer = new StringTokenizer(path, "\\'", true);
			while ( tokenizer.hasMoreTokens() )
				{
					token = tokenizer.nextToken();
					if ( token.equals("\\") )
						{
							buffer.append("\\\\");
						}
					else if ( token.equals("'") )
						{
							buffer.append("\\'");
						}
					else
						{
							buffer.append(token);
						}
				}
			return buffer.toString();
		}

		/**
		 * Strips the leading cabinet segment from the path.
		 *
		 * @param path
		 * @return the path below the cabinet, or an empty string if there is none
		 */
		protected String offCabinetPath ( String path )
			{
				// The index is taken on the path without its first character, so adding 1 maps it
				// back onto the original string: for "/Cab/a/b", "Cab/a/b" has its slash at 3, and
				// substring(4) gives "/a/b"; "/Cab" alone gives "". The path must be non-empty, or
				// substring(1) throws.
				int secondSlashLoc = path.substring(1).indexOf("/");
				if ( secondSlashLoc == -1 )
					return "";
				else
					return path.substring(secondSlashLoc + 1);
			}

		/**
		 * Determines the object's kind and loads it as the matching typed interface, which fixes
		 * which handler rules apply to the later validate, checkout and pre-checkout calls.
		 */
		private IObjectHandler getContentHandler ( IDfId objectId ) throws DfException
			{
				IWcmAppContext appContext = getWcmAppContext();
				IDfSession session = null;
				IObjectHandler handler = null;

				try
					{
						session = getDfSession();

						// The kind comes from WcmUtil through the application context; it decides
						// both the interface used for loading and the handler class chosen.
						WcmObjectKind editingDocType = WcmUtil.getObjectKind(appContext, objectId);

						if ( editingDocType == WcmObjectKind.CONTENT )
							{
								IWcmContent content = (IWcmContent) appContext.getObject(
								        objectId, IWcmContent.class.getName() , session);
								handler = new RegularContentHandler(content);
							}
						else if ( editingDocType == WcmObjectKind.CONTENT_TEMPLATE )
							{
								IWcmContentTemplate template = (IWcmContentTemplate) appContext
								        .getObject(objectId, IWcmContentTemplate.class.getName(),
								                session);
								handler = new ContentTemplateHandler(template);
							}
						else if ( editingDocType == WcmObjectKind.RULES_TEMPLATE )
							{
								IWcmRulesTemplate rule = (IWcmRulesTemplate) appContext.getObject(
								        objectId, IWcmRulesTemplate.class.getName() , session);
								// Rules, layout, publishing, folder map and preview objects all
								// use OtherTemplateHandler, whose validate performs no checks.
								handler = new OtherTemplateHandler(rule);
							}
						else if ( editingDocType == WcmObjectKind.LAYOUT_TEMPLATE
						        || editingDocType == WcmObjectKind.WCM_INSTRUCTIONS )
							{
								IWcmLayoutTemplate rule = (IWcmLayoutTemplate) appContext
								        .getObject(objectId, IWcmLayoutTemplate.class.getName(),
								                session);
								handler = new OtherTemplateHandler(rule);
							}
						else if ( editingDocType == WcmObjectKind.PUBLISHING_TEMPLATE )
							{
								IWcmPublishingTemplate rule = (IWcmPublishingTemplate) appContext
								        .getObject(objectId, IWcmPublishingTemplate.class.getName(),
								                session);
								handler = new OtherTemplateHandler(rule);
							}
						else if ( editingDocType == WcmObjectKind.WCM_FOLDER_MAP )
							{
								IWcmFolderMap folderMap = (IWcmFolderMap) appContext
								        .getObject(objectId, IWcmFolderMap.class.getName() , session);
								handler = new OtherTemplateHandler(folderMap);
							}
						else if ( editingDocType == WcmObjectKind.PREVIEW_TEMPLATE )
							{
								IWcmPreviewTemplate rule = (IWcmPreviewTemplate) appContext
								        .getObject(objectId, IWcmPreviewTemplate.class.getName(),
								                session);
								handler = new OtherTemplateHandler(rule);
							}
						else
							{
								// Any other kind is refused with an unchecked exception, which the
								// DfException catch below does not intercept or log.
								throw new IllegalStateException("The specified object "
								        + objectId.getId() + " is not supported by the service");
							}
					}
				catch ( DfException e )
					{
						// Logs the failure and rethrows the same exception, so callers still see
						// the original DfException.
						Trace.error("WcmCheckoutService - Failed to get content handler.", e);
						throw e;
					}
				finally
					{
						// The session is released before the handler is returned; handler methods
						// that need configuration take their own session.
						releaseDfSession(session);
					}

				return handler;
			}

		/**
		 * The four operations the service delegates per kind; a handler is built for a single
		 * service call and discarded afterwards.
		 */
		private interface IObjectHandler
			{
				public void validate() throws DfException;
				public void checkout(WcmEditingApp editingApp, IDfId companionId) throws DfException;
				public WcmEditingApp getEditingApp() throws DfException;
				public IDfId performPreCheckout() throws DfException;
			}; // end of IObjectHandler interface

		private class RegularContentHandler implements IObjectHandler
			{
				/**
				 * The content object this handler acts on; performPreCheckout may replace it with
				 * the object returned by checkoutObjInStagingAndChangeSet.
				 */
				private IWcmContent m_contentObj = null;

				public RegularContentHandler(IWcmContent content)
					{
						m_contentObj = content;
					}

				public void validate()
				    throws DfException
			        {
			            IDfSession session = null;
			            try
			            {
			                session = getDfSession ();
			                IWcmConfig config = getWcmAppContext().getConfig(session);
			                // Content in a change set is judged only by the change set's state;
			                // the object's own state checks below are skipped for it.
			                if(m_contentObj.isPartOfChangeSet())
			                	{
					                IWcmChangeSet changeSet = m_contentObj.getAssociatedChangeSet();
					            	// The change set is at staging or a later state, which is
					            	// refused unless the staging override setting allows it.
					            	if (!changeSet.isStateBefore( config.getStagingSymbol() ))
					            	{
										String strCheckoutObjInStagingAndChangeset = WcmApplicationConfig.getSetting(CHECKOUT_OBJ_IN_STAGING_AND_CHANGESET);

										// Only the exact word "true" in any letter case lets the
										// check pass; a missing, empty or other value leads to the
										// exception below.
										if (strCheckoutObjInStagingAndChangeset != null
												&& strCheckoutObjInStagingAndChangeset.length() > 0
												&& strCheckoutObjInStagingAndChangeset.equalsIgnoreCase("true"))
											return;

										throw new WcmServiceException( 
							                        getServiceResourceBundle(), 
							                        IWcmServiceException.WCM_CHECKOUT_CHANGE_SET_STAGING_OR_ABOVE,
							                        m_contentObj.getObjectName(),
							                        null,
							                        null                            
							                        ); 						            		
					            	}
					                // The change set is still before staging, so the content may
					                // be checked out.
					                return;
					                
			                	}

			                // Content strictly after staging and strictly before approved is
			                // refused; content exactly at staging or at approved passes this test.
			                if (m_contentObj.isStateAfter( config.getStagingSymbol()) && 
			                		m_contentObj.isStateBefore( config.getApprovedSymbol()) )
			                {
			                    throw new WcmServiceException( 
			                                                 getServiceResourceBundle(), 
			                                                 IWcmServiceException.WCM_CHECKOUT_STATE_BETWEEN_STAG_APPR,
			                                                 m_contentObj.getObjectName(),
			                                                 null,
			                                                 null                            
			                                                 );            
			                }
			                
			                // Content at or after staging that is attached to a process workflow
			                // may be checked out only if its change set exists and is in the
			                // work-in-progress status.
			                if (m_contentObj.isStateOnOrAfter( config.getStagingSymbol()) &&
			                	    m_contentObj.getProcessWorkflowId() != null &&
		                            m_contentObj.getProcessWorkflowId() != DfId.DF_NULLID )
			                	{
                                    IWcmChangeSet changeSet = m_contentObj.getAssociatedChangeSet();
				                    if (changeSet != null && !changeSet.getStatus().equals(config.getWipSymbol()))
			                        {
			                              throw new WcmServiceException( 
			                              getServiceResourceBundle(), 
			                              IWcmServiceException.WCM_CHECKOUT_CHANGE_SET_IS_WIP,
			                              m_contentObj.getObjectName(),
			                              null,
			                              null                            
			                              );            
			                       }
                                    else if (changeSet == null)
                                    {
                                        // A missing change set is refused with the same error code
                                        // as a change set that is not in progress.
                                        throw new WcmServiceException( 
                                                getServiceResourceBundle(), 
                                                IWcmServiceException.WCM_CHECKOUT_CHANGE_SET_IS_WIP,
                                                m_contentObj.getObjectName(),
                                                null,
                                                null                            
                                            );            
                                    }
			                	}
			            }
			            finally
			            {
			                // release the session
			                releaseDfSession( session );
			            }
			        }

				public void checkout(WcmEditingApp editingApp, IDfId companionId)
				    throws DfException
			        {
			            // The editing app is resolved before checkout, from the object's current
			            // value when the caller passes none.
			            WcmEditingApp theApp = editingApp == null ? m_contentObj.getEditingApp() : editingApp;
			            m_contentObj.checkout();
			            m_contentObj.assignEditingApp(theApp);  //assign the chosen editing app
			        }

				public IDfId performPreCheckout ( ) throws DfException
					{
						IDfId newId = null;
						IDfSession session = null;
						try
							{
								session = getDfSession();
								IWcmConfig config = getWcmAppContext().getConfig(session);
								
								// With no content object the method returns null without any
								// pre-checkout.
								if ( m_contentObj != null )
									{
									if ( m_contentObj.isPartOfChangeSet() )
										{
											IWcmChangeSet changeSet = m_contentObj
											        .getAssociatedChangeSet();
											if ( !changeSet
											        .isStateBefore(config.getStagingSymbol()) )
												{
													String strCheckoutObjInStagingAndChangeset = WcmApplicationConfig
													        .getSetting(CHECKOUT_OBJ_IN_STAGING_AND_CHANGESET);

													if ( strCheckoutObjInStagingAndChangeset != null
													        && strCheckoutObjInStagingAndChangeset
													                .length() > 0
													        && strCheckoutObjInStagingAndChangeset
													                .equalsIgnoreCase("true") )
														{
															// The replacement object is kept in the field, so
															// the pre-checkout below and any later call on this
															// handler act on it.
															m_contentObj = m_contentObj
															        .checkoutObjInStagingAndChangeSet();
														}
												}
										}
									
									
									newId = m_contentObj.performPreCheckout();
									}
							}
						finally
							{
								// release the session
								releaseDfSession(session);
							}

						return newId;
					}

				public WcmEditingApp getEditingApp()
				    throws DfException
				    {
				        return m_contentObj.getEditingApp();
				    }

			}; // end of RegularContentHandler

		private class ContentTemplateHandler implements IObjectHandler
			{
				private IWcmContentTemplate m_templateObj = null;

				public ContentTemplateHandler(IWcmContentTemplate template)
					{
						m_templateObj = template;
					}
				
				/**
				 * Content templates add no checks of their own beyond the generic ones in the
				 * service's validate.
				 */
				public void validate()
			        {
			        }

				public void checkout(WcmEditingApp editingApp, IDfId companionId)
				    throws DfException
			        {
			            WcmEditingApp theApp = editingApp == null ? m_templateObj.getEditingApp() : editingApp;
			            m_templateObj.checkout();
			            // The rules editor is assigned together with the companion id; every other
			            // app is assigned on its own.
			            if(theApp == WcmEditingApp.RULES_EDITOR)
			                {
			                    m_templateObj.assignRulesEditorAsEditingApp(companionId);
			                }
			            else
			                {
			                    m_templateObj.assignEditingApp(theApp);
			                }
			            //if the content template is an eWebEditPro web template
			            //also check out its supporting and layout files
	                    if(m_templateObj.isWebHtmlTemplate())
	                        {
	                            // Web HTML templates also need their supporting and layout files
	                            // checked out; both helpers only log failures, so the template
	                            // stays checked out even if a related file could not be.
	                            checkoutWebHtmlSupportingFile(m_templateObj.getObjectId());
	                            checkoutWebHtmlLayoutFile(m_templateObj.getObjectId());
	                        }
			        }


				
                /**
                 * check out the supporting files for the eWebEditPro WebHTml template,
                 * which include the data schema, data entry and design page files. 
                 * 
                 * @param webTemplateId
                 */
                public void checkoutWebHtmlSupportingFile(IDfId webTemplateId)
                    {                      
                        IDfSession session = null;
                        try
                        {
                            session = getDfSession ();
                            IWcmAppContext wcmContext =  getWcmAppContext();
                            IWcmWebTemplate webTemplate = (IWcmWebTemplate) wcmContext.getObject( webTemplateId, IWcmWebTemplate.class.getName(), session);
                            
                            // Slots 2, 1 and 3 are read as the data schema, data entry and design
                            // page files; a slot returning null is skipped.
                            IDfId dataSchemaId = webTemplate.getSupportingFileId(2);
                            IDfId dataEntryId = webTemplate.getSupportingFileId(1);
                            IDfId designPageId = webTemplate.getSupportingFileId(3);
                            
                            if(dataSchemaId!=null)
                            {
                            IDfDocument dataSchemaFile = (IDfDocument) session.getObject( dataSchemaId );
                            // Files that are already checked out are left alone, so a repeated
                            // checkout does not try to take them again.
                            if(!dataSchemaFile.isCheckedOut())
                                dataSchemaFile.checkout();
                            }
                            
                            if(dataEntryId!=null)
                            {
                            IDfDocument dataEntryFile = (IDfDocument) session.getObject( dataEntryId );
                            if(!dataEntryFile.isCheckedOut())
                                dataEntryFile.checkout();
                            }

                            if(designPageId!=null)
                            {
                            IDfDocument designPage = (IDfDocument) session.getObject( designPageId );
                            if(!designPage.isCheckedOut())
                                designPage.checkout();
                            }
                          }
                        catch(DfException e)
                        {
                            // The first failure ends the method, so any files not yet reached stay
                            // as they were; the error is logged and not rethrown.
                            Trace.error("WcmCheckoutService - Failed to check out eWebEditPro supporting files.", e);
                        }
                        finally
                        {
                             releaseDfSession( session );
                        }
                }   
                
                
                /**
                 * check out all eWebEditPro layout template files associated with this eWebEditPro Web Template
                 * 
                 * @param webTemplateId
                 */
                public void checkoutWebHtmlLayoutFile(IDfId webTemplateId)
                    {   
                        IDfSession session = null;
                        try
                        {
                            session = getDfSession ();
                            IWcmAppContext appContext = getWcmAppContext();
                            IWcmWebTemplate webTemplate = (IWcmWebTemplate) appContext.getObject( webTemplateId, IWcmWebTemplate.class.getName(), session);
                            WcmTemplateRelationInfo.List layoutsList = webTemplate.getAllLayoutTemplatesInfo();
                            int curIndex = 0; 
                            // Walks every layout relation of the web template and loads each one
                            // as a layout template.
                            for( curIndex = 0; curIndex < layoutsList.size(); curIndex++)
                            {
                                WcmTemplateRelationInfo layoutInfo = (WcmTemplateRelationInfo) layoutsList.get(curIndex);
                                IDfId layoutId = layoutInfo.getId();
                                IWcmLayoutTemplate layoutFile = (IWcmLayoutTemplate) appContext.getObject( layoutId, IWcmLayoutTemplate.class.getName(), session);
                                // Only web HTML layouts that are not already checked out are
                                // checked out; other layout types are left untouched.
                                if(layoutFile.isWebHtmlLayoutTemplate() && !layoutFile.isCheckedOut())
                                    layoutFile.checkout();
                            }
                        }
                        catch(DfException e)
                        {
                            // A failure on one layout stops the loop, so later layouts are not
                            // processed; the error is only logged.
                            Trace.error("WcmCheckoutService - Failed to check out eWebEditPro layout files.", e);
                        }
                        finally
                        {
                            releaseDfSession( session );
                        }
                    }

				public IDfId performPreCheckout ( ) throws DfException
					{
						IDfId newId = null;
						
						if ( m_templateObj != null )
							{
								if ( m_templateObj.isWebHtmlTemplate() )
									{
										// Uses the template's own session rather than one from the
										// service, so nothing is released here.
										IDfSession session = m_templateObj.getSession();
										IWcmAppContext wcmContext = getWcmAppContext();
										IWcmWebTemplate webTemplate = (IWcmWebTemplate) wcmContext
										        .getObject(m_templateObj.getObjectId(),
										                IWcmWebTemplate.class.getName(), session);

										// Web HTML templates run pre-checkout through the web
										// template interface; other content templates use their
										// own.
										newId = webTemplate.performPreCheckout();
									} else
									{
										newId = m_templateObj.performPreCheckout();
									}
							}

						return newId;
					}
				
                public WcmEditingApp getEditingApp()
                    throws DfException
                    {
                        return m_templateObj.getEditingApp();
                    }
			}; // end of ContentTemplateHandler

		private class OtherTemplateHandler implements IObjectHandler
			{
				private IWcmDoc m_otherObj = null;

				public OtherTemplateHandler(IWcmDoc rule)
					{
						m_otherObj = rule;
					}
				
				/**
				 * These template kinds add no checks of their own beyond the generic ones in the
				 * service's validate.
				 */
				public void validate()
		        {
		        }


				public void checkout(WcmEditingApp editingApp, IDfId companionId)
				    throws DfException
			        {
			            // Same choice as for regular content: the caller's app when given,
			            // otherwise the one stored on the object; companionId is not used.
			            WcmEditingApp theApp = editingApp == null ? m_otherObj.getEditingApp() : editingApp;
			            m_otherObj.checkout();
			            m_otherObj.assignEditingApp(theApp);
			        }

				public IDfId performPreCheckout ( ) throws DfException
					{
						IDfId newId = null;
						
						// With no object the method returns null without any pre-checkout.
						if ( m_otherObj != null )
							{
								 newId = m_otherObj.performPreCheckout();
							}

						return newId;
					}
				
                public WcmEditingApp getEditingApp()
                    throws DfException
                    {
                        return m_otherObj.getEditingApp();
                    }
			}; // end of OtherTemplateHandler
		
}
