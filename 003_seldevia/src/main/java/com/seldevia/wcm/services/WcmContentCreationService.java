/*
 * Creates, imports and finishes repository content objects and templates for the web content
 * management service. Content starts in the user's temp folder, made either by newObject or by a
 * template's copyAsContent. A later post-create or post-import step sets the publishing dates,
 * loads the file content and, when linking is asked for, places the object in its channel,
 * folder-map and category folders before unlinking the temp folder. Each public entry point gets
 * its own session from the service base, directly or through the helper it delegates to, and
 * releases it in finally, so steps pass ids rather than live objects. The lifecycle policy comes
 * from the argument or the config's default, and promotion happens at once or through a
 * WcmBatchPromoter; template imports hand their last step to a handler chosen by the destination
 * folder's kind.
 */
package com.seldevia.wcm.services;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfCheckinNode;
import com.seldevia.operations.IDfCheckinOperation;
import com.seldevia.operations.IDfCheckoutOperation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmAttributesUtil;
import com.seldevia.wcm.WcmBatchPromoter;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmFolderMapUtil;
import com.seldevia.wcm.WcmFormatUtil;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.pb.managedlink.ImportContentConvertor;
import com.seldevia.wcm.transformation.util.TransformationUtil;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmFolder;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WcmContentCreationService extends WcmService implements IWcmContentCreationService
{
	/**
	 * Limit on how many names getAutoName asks the template for; every try revalidates the new
	 * name against all folder-map paths before mirroring.
	 */
	protected static final int MAX_TRIAL_FOR_UNIQUE_AUTO_NAME = 30;
	


	/**
	 * Checks an import name before anything is created. A space fails at once, even when
	 * auto-naming is on, because that test runs before the template is looked up; objectName must
	 * be non-null. Folder uniqueness and URL-safety are checked only when there is no template or
	 * its auto-naming is off, since an auto-named object's name gets replaced. Example: "my
	 * page.htm" fails with WCM_IMPORT_FILE_URL_UNSAFE, and "index.htm" already in the folder fails
	 * with WCM_CREATE_CONTENT_NAME_EXISTS.
	 */
	public void validateImportContent( String objectName, IDfId folderId, IDfId templateId )
		throws DfException
	{
		IDfSession session = null ;
		int spaceIndex;
		// This check comes before the session is opened, so it can throw without touching the
		// repository.
		if( (spaceIndex = objectName.indexOf(' ')) > -1 )
		{
			throw new WcmServiceException( getServiceResourceBundle(),
										   IWcmServiceException.WCM_IMPORT_FILE_URL_UNSAFE,
										   objectName,
										   null,
										   null );
		}

		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
			IWcmContentTemplate template = null;
			// A null or null-valued templateId leaves template null, which the next test treats
			// the same as auto-naming off.
			if( (templateId != null) && ( !templateId.isNull()))
			{
				template = (IWcmContentTemplate)appContext.getObject(
		                        templateId,
		                        IWcmContentTemplate.class.getName(),
		                        session);
			}	
	
			if ((template == null) || ( !template.isAutoNamingOn()))
			{
				// With no folder given, the uniqueness check is skipped and only URL-safety is
				// tested.
				if( (folderId != null) && ( !folderId.isNull()))
				{
					IWcmFolder folderObj = (IWcmFolder)appContext.getObject(
				                            folderId,
				                            IWcmFolder.class.getName(),
				                            session);
					// Passing null as the id to exclude means any document already holding this
					// name is a clash; linkNewContent instead excludes the content's own id.
					if ( !folderObj.isDocNameUnique(objectName, null))
					{
						throw new WcmServiceException( getServiceResourceBundle(),
													   IWcmServiceException.WCM_CREATE_CONTENT_NAME_EXISTS,
													   objectName,
													   folderObj.getObjectName(),
													   null );
					}
				}
	
				// THIS VALIDATION APPIED WHEN USING IMPORT CONTENT
				if ( ! WcmUtil.isNameURLSafe( objectName ) )
				{
					throw new WcmServiceException( getServiceResourceBundle(),
												   IWcmServiceException.WCM_IMPORT_FILE_URL_UNSAFE,
												   objectName,
												   null,
												   null );
				}
			}
		}
		finally {
			// The session is released on every path, including each validation exception thrown
			// above.
			releaseDfSession(session) ;
		}		
	}


	/**
	 * Applies the same folder-uniqueness check as validateImportContent, without the space,
	 * URL-safety or auto-naming rules; a null or null-valued folder id skips the check, so nothing
	 * is thrown.
	 */
	public void validateImportTemplate( String objectName, IDfId folderId )
		throws DfException
	{
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
			if( (folderId != null) && ( !folderId.isNull()))
			{
				IWcmFolder folderObj = (IWcmFolder)appContext.getObject(
			                            folderId,
			                            IWcmFolder.class.getName(),
			                            session);
				if ( !folderObj.isDocNameUnique(objectName, null))
				{
					throw new WcmServiceException( getServiceResourceBundle(),
												   IWcmServiceException.WCM_CREATE_CONTENT_NAME_EXISTS,
												   objectName,
												   folderObj.getObjectName(),
												   null );
				}
			}
		}
		finally {
			releaseDfSession(session) ;
		}		
	}

	

	/**
	 * Creates a document of the given type, loads the local file into it, links it under
	 * destinationId, saves it, and then lets a handler chosen by the destination's folder kind
	 * finish it. The handler gets a null locale and false fallback, so no language code is set on
	 * this path. Returns the id of the saved object.
	 */
	public IDfId importTemplate( String 		objType,
								 IDfId 			policyId,
								 IDfId 			destinationId,
								 String 		strObjectName,
								 String 		strFilePath,
								 String 		strFileExt )
		throws DfException
	{
		IDfDocument template = null;
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
			
			template = (IDfDocument)session.newObject(objType);
			template.setObjectName(strObjectName);
			setContent( appContext, template, strFilePath, strFileExt );
			
			// Linking happens only when a destination is given; the handler below still receives
			// the destination as passed.
			if (destinationId != null)
			{
				template.link( destinationId.getId() );
			}
			
			// save template
			template.save();
			// The handler is built after save because it reloads the object by id through the app
			// context or session.
			ITemplateHandler handler = getTemplateHandler(
					appContext,
					session,
					template.getObjectId(), 
					destinationId);
			handler.performPostImport(policyId,null,false);
		}
		finally {
			releaseDfSession(session) ;
		}		
		return template.getObjectId() ;
	}

	

	/**
	 * Copies the template into new content with a null destination, leaving placement to the later
	 * post-create step, and returns the copy's id.
	 */
	public IDfId createContent( IDfId templateId, String strObjectName )
		throws DfException
	{
		IDfSession session = null ;
		IDfId newContentId = null;
		try {
			session = getDfSession() ;
			IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext()
				.getObject( templateId,
				            IWcmContentTemplate.class.getName(),
							session);
			newContentId = template.copyAsContent(
					null,
					strObjectName );
		}
		finally {
			releaseDfSession(session) ;
		}		
		return newContentId;
	}


	/**
	 * Creates empty content of objType in the user's temp folder, sets its format, saves it,
	 * attaches a lifecycle and promotes it. The temp folder is a staging place: linkNewContent
	 * unlinks it once real folders are attached. Save precedes attachPolicy, so the policy is
	 * attached to a persisted object.
	 */
	public IDfId createContent( String 		objType,
								IDfId 		policyId,
								String 		strObjectName,
								String 		format )
		throws DfException
	{
		IWcmContent content = null;
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
		
			// Each new object is parked in the calling user's temp folder until the post-create
			// step links it elsewhere.
			IWcmFolder userTmpFolder = getWcmAppContext().getUserTempFolder( session );
			content = (IWcmContent)appContext.newObject(
					objType,
					strObjectName,
					userTmpFolder.getObjectId().getId(),
					IWcmContent.class.getName(),
					session);
			setFormat( appContext, content, format );
	 		// save to database 
			content.save();
	
			// then only attach policy
			if (policyId != null && ( !policyId.isNull() ) )
			{
				// Every attachPolicy call in this class passes the same state and alias arguments.
				content.attachPolicy( policyId, "0", "" );
			}
			else
			{
				//attach default policy
				IWcmConfig config = appContext.getConfig(session);
				// Without an explicit policy, the config's document lifecycle id is used instead.
				IDfId docPoilcy = config.getDocLifecycleId();
				content.attachPolicy(docPoilcy, "0","" );
			}
	
			// promote it
			content.promote("",false,false);
		}
		finally {
			releaseDfSession(session) ;
		}		
		return content.getObjectId() ;
	}
	
	
	/**
	 * Delegates to the overload without a format; no content type is set from the format argument.
	 */
	public IDfId createContentlessObj( String 		objType,
								 IDfId 		policyId,
								 String 		strObjectName,
								 String 		format,
								 boolean isTemplate
								 )
	throws DfException
	{
		return createContentlessObj(objType,policyId,strObjectName, isTemplate);
	}
		

	/**
	 * Creates an object with no content in the temp folder and attaches the given or default
	 * lifecycle. Unlike createContent it does not save before attaching. Objects created as
	 * templates stay in their starting lifecycle state; all others are promoted.
	 */
	public IDfId createContentlessObj( String 		objType,
									IDfId 		policyId,
									String 		strObjectName,
									boolean isTemplate
									)
		throws DfException
	{
		IWcmContent content = null;
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
		
			IWcmFolder userTmpFolder = getWcmAppContext().getUserTempFolder( session );
			content = (IWcmContent)appContext.newObject(
					objType,
					strObjectName,
					userTmpFolder.getObjectId().getId(),
					IWcmContent.class.getName(),
					session);
	
			// then only attach policy
			if (policyId != null && ( !policyId.isNull() ) )
			{
				content.attachPolicy( policyId, "0", "" );
			}
			else
			{
				//attach default policy
				IWcmConfig config = appContext.getConfig(session);
				IDfId docPoilcy = config.getDocLifecycleId();
				content.attachPolicy(docPoilcy, "0","" );
			}
	
			// promote it
			if(!isTemplate)
				content.promote("",false,false);
		}
		finally {
			// Release is guarded here, so a failure in getDfSession does not lead to a release
			// call with null.
			if(session != null) releaseDfSession(session) ;
		}		
		return content.getObjectId() ;
	}


	/**
	 * Two steps: the template copy supplies attributes and relations, then setContent replaces its
	 * content with the local file, and the object is saved.
	 */
	public IDfId importContent( IDfId 		templateId,
								String 		strObjectName,
								String 		strFilePath,
								String 		strFileExt )
	throws DfException
	{
		IDfSession session = null ;
		IDfId newContentId = null;
		try {
			session = getDfSession() ;
			IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext()
				.getObject( templateId,
				            IWcmContentTemplate.class.getName(),
							session);
		
			newContentId = template.copyAsContent(
					null,
					strObjectName );
		
			// The copy is reloaded by id as IWcmContent because copyAsContent returns only an id.
			IWcmContent wcmContent = (IWcmContent)getWcmAppContext().getObject(
										newContentId,
										IWcmContent.class.getName(),
										session);
			setContent( getWcmAppContext(), wcmContent, strFilePath, strFileExt );
			// save the result
			wcmContent.save();
		}
		finally {
			releaseDfSession(session) ;
		}		
		return newContentId;
	}


	/**
	 * Passes both the destination and an existing content id to copyAsContent; no file is loaded
	 * and no save happens in this method.
	 */
	public IDfId importContent( IDfId 		templateId,
								String 		strObjectName,
								IDfId 		destinationId,
								IDfId        contentId)
	throws DfException
	{
		IDfSession session = null ;
		IDfId newContentId = null;
		try {
			session = getDfSession() ;
			IWcmContentTemplate template = (IWcmContentTemplate) getWcmAppContext()
				.getObject( templateId,
				            IWcmContentTemplate.class.getName(),
							session);
		
			newContentId = template.copyAsContent(
					destinationId,
					strObjectName,
					contentId );
			
		}
		finally {
			releaseDfSession(session) ;
		}		
		return newContentId;
	}

	/**
	 * Same as createContent, except the content comes from a local file whose format setContent
	 * resolves. When batchPromoter is given, the object is queued on it instead of being promoted
	 * at once, so many imports can share one promotion pass.
	 */
	public IDfId importContent( 		String 		objType,
	                                    IDfId 		policyId,
	                                    String 		strObjectName,
	                                    String 		strFilePath,
	                                    String 		strFileExt,
	                                    WcmBatchPromoter batchPromoter )
	throws DfException
	{
		IWcmContent content = null;
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
		
			IWcmFolder userTmpFolder = getWcmAppContext().getUserTempFolder( session );
			content = (IWcmContent)appContext.newObject(
					objType,
					strObjectName,
					userTmpFolder.getObjectId().getId(),
					IWcmContent.class.getName(),
					session);
			
			setContent( appContext, content, strFilePath, strFileExt );
			
			// save to database 
			content.save();
	
			// then only attach policy
			if ( (policyId != null) && ( !policyId.isNull() ))
			{
				content.attachPolicy( policyId, "0","" );
			}
			else
			{
				//attach default policy
				IWcmConfig config = appContext.getConfig(session);
				IDfId docPoilcy = config.getDocLifecycleId();
				content.attachPolicy(docPoilcy, "0","" );
			}
		
			// promote it
			if( batchPromoter == null )
			{
				content.promote("",false,false);
			}
			else
			{
				// put the object in batch promote
				batchPromoter.addToBatch( content.getObjectId(), false );
			}
		}
		finally {
			releaseDfSession(session) ;
		}		
		return content.getObjectId();
	}

	/**
	 * Takes content from an in-memory stream with a repository format name given by the caller, so
	 * it skips WcmFormatUtil lookup and the checkout/checkin path in setContent. The content type
	 * is set before the stream so the stored content carries that format.
	 */
	public IDfId importContent( String objType,
			IDfId        policyId,
			String 		strObjectName,
	        ByteArrayOutputStream theStream,
	        String 		docbaseFormat,
			WcmBatchPromoter batchPromoter )
	throws DfException
	{
		IWcmContent content = null;
		IDfSession session = null ;
		try {
			IWcmAppContext appContext = getWcmAppContext();
			session = getDfSession() ;
		
			IWcmFolder userTmpFolder = getWcmAppContext().getUserTempFolder( session );
			content = (IWcmContent)appContext.newObject(
					objType,
					strObjectName,
					userTmpFolder.getObjectId().getId(),
					IWcmContent.class.getName(),
					session);
			
			content.setContentType(docbaseFormat);
			content.setContent(theStream);
			// save to database 
			content.save();
	
			// then only attach policy
			if ( (policyId != null) && ( !policyId.isNull() ))
			{
				content.attachPolicy( policyId, "0","" );
			}
			else
			{
				//attach default policy
				IWcmConfig config = appContext.getConfig(session);
				IDfId docPoilcy = config.getDocLifecycleId();
				content.attachPolicy(docPoilcy, "0","" );
			}
	
			// promote it
			if( batchPromoter == null )
			{
				content.promote("",false,false);
			}
			else
			{
				// put the object in batch promote
				batchPromoter.addToBatch( content.getObjectId(), false );
			}
		}
		finally {
			releaseDfSession(session) ;
		}		
		return content.getObjectId();
	}



	/**
	 * Finishes content made by createContent: dates, channel link and folder-map mirroring (folder
	 * maps on), index flag, the _NEW_ mark, HTML rendition state and locale cleanup of template
	 * relations, then one save. Unlike the post-import paths it loads no file and triggers no XML
	 * processing.
	 */
	public void performPostCreateContent(
								IDfId		contentId,
								IDfId    	templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex )
		throws DfException
	{
		IDfSession session = null ;
		try {
			session = getDfSession() ;
			IWcmContent wcmContent = (IWcmContent)getWcmAppContext()
				.getObject(	contentId,
							IWcmContent.class.getName(),
							session);
		
			setPublishingDates( wcmContent, effectiveDate, expirationDate );
			boolean bDisableFolderMap = false;
			linkNewContent( wcmContent, templateId, channelId, session, bDisableFolderMap );
			// Three-way flag: null leaves full-text unchanged, true sets it to whether the
			// content's format can be indexed (unchanged if the format is unknown), false turns it
			// off.
			if (bEnableIndex != null)
			{
				if(bEnableIndex.booleanValue())
				{
					String strFormat = wcmContent.getContentType();
					IDfFormat f = session.getFormat(strFormat);
					if(f != null) 
					{
						wcmContent.setFullText(f.canIndex());
					}
				}
				else
				{
					wcmContent.setFullText(false);
				}
			}
	
		// If the content is contentless, do not perform MARK
			if(! wcmContent.isContentLess()) {
				wcmContent.mark( "_NEW_" );
			}
		
				wcmContent.initHTMLRenditionState();
	
				// Only does work when global content management is on in the config; it drops
				// template relations that belong to other locales.
				cleanUpTemplateRelations(wcmContent);

			// save the result and unlock the content
			wcmContent.save();
			
		}
		finally {
			releaseDfSession(session) ;
		}		
	}



	/**
	 * Post-create for content whose file arrives now: the private helper loads the file, links
	 * with folder maps on, then saves and triggers XML processing.
	 */
	public void performPostCreateContentWithFile(
								IDfId			contentId,
								IDfId			templateId,
								IDfId			channelId,
								Date 			effectiveDate,
								Date 			expirationDate,
								Boolean			bEnableIndex,
								String			strFilePath,
								String			strFileExt )
		throws DfException
	{
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									strFilePath,
									strFileExt );
	}


	/**
	 * Null path and extension make setContent keep the current content and return only its format
	 * name, which then drives the index decision.
	 */
	public void performPostCreateContentWithoutEdit(
								IDfId			contentId,
								IDfId			templateId,
								IDfId			channelId,
								Date 			effectiveDate,
								Date 			expirationDate,
								Boolean			bEnableIndex )
		throws DfException
	{
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									null,
									null );
	}


	/**
	 * Same as performPostCreateContentWithoutEdit: no file is loaded, folder maps and linking stay
	 * on.
	 */
	public void performPostImportContent(
								IDfId		contentId,
								IDfId    	templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex )
		throws DfException
	{
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									null,
									null );
	}



	/**
	 * Turns folder-map mirroring off but still links to the channel, assigns categories and
	 * unlinks the temp folder.
	 */
	public void performPostImportContentWithoutFolderMap(
								IDfId		contentId,
								IDfId    	templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex )
		throws DfException
	{
		boolean bDisableFolderMap = true;
		boolean bLinkNewLocation = true;
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									null,
									null,
									bDisableFolderMap,
									bLinkNewLocation );
	}


	/**
	 * Neither links nor mirrors, so the object stays in whatever folders it already has, including
	 * the user temp folder.
	 */
	public void performPostImportContentWithoutFolderMapAndNoLink(
								IDfId		contentId,
								IDfId    	templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex )
		throws DfException
	{
		boolean bDisableFolderMap = true;
		boolean bLinkNewLocation = false;
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									null,
									null,
									bDisableFolderMap,
									bLinkNewLocation );
	}


	/**
	 * Attaches the given or default lifecycle to existing content and promotes it now or queues it
	 * on the batch promoter; it does not save first.
	 */
	public void applyPolicy(
								IDfId		contentId,
								IDfId    	policyId,
								IDfId    	templateId,
								WcmBatchPromoter batchPromoter)
		throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = null ;
		try {
			session = getDfSession() ;
			IWcmContent wcmContent = (IWcmContent)appContext.getObject(
										contentId,
										IWcmContent.class.getName(),
										session);
							
			
			// then only attach policy
			if (policyId != null && ( !policyId.isNull() ) )
			{
				wcmContent.attachPolicy( policyId, "0", "" );
			}
			else
			{
				//attach default policy
				IWcmConfig config = appContext.getConfig(session);
				IDfId docPoilcy = config.getDocLifecycleId();
				wcmContent.attachPolicy(docPoilcy, "0","" );
			}
		
			// promote it
			if( batchPromoter == null )
			{
				wcmContent.promote("",false,false);
			}
			else
			{
				// put the object in batch promote
				batchPromoter.addToBatch( wcmContent.getObjectId(), false );
			}
		}
		finally {
			releaseDfSession(session) ;
		}		
	}


	/**
	 * Forwards to performPostImportTemplate with the locale, fallback flag and ACL.
	 */
	public void performPostImportContentTemplate(
			IDfId 	 contentId,
			IDfId 	 destinationId,
			IDfId 	 policyId,
			String 	 strLocale,
			boolean  fallback,
			boolean  protectedSite,
			IDfACL   protectedACL	)
		throws DfException
	{
		performPostImportTemplate(contentId, destinationId, policyId, strLocale, fallback, protectedACL);
	}
	
	/**
	 * Runs the handler for the destination folder's kind, then, when protectedACL is non-null,
	 * reloads the object by id, sets that ACL and saves; a null ACL leaves the handler's result as
	 * is.
	 */
	public void performPostImportTemplate(
								IDfId 	 contentId,
								IDfId 	 destinationId,
								IDfId 	 policyId,
								String 	 strLocale,
								boolean  bFallback,
								IDfACL   protectedACL	)
		throws DfException
	{
		IDfSession session = null ;
		IWcmAppContext appContext = getWcmAppContext();
		try {
			session = getDfSession() ;
			ITemplateHandler handler = getTemplateHandler( appContext, session,contentId, destinationId );
			handler.performPostImport(policyId, strLocale, bFallback );
			if(protectedACL != null){
				IDfSysObject sysObj =(IDfSysObject) session.getObject(contentId);
				sysObj.setACL(protectedACL);
				sysObj.save();
			}
		}
		finally {
			releaseDfSession(session) ;
		}
	}
			


	/**
	 * Post-import with plain flags and global-content options. Here indexing uses the object's own
	 * stored format, not one derived from a file. The language code is saved before
	 * setFallbackFlag runs. Page builder content is reread from its stored content and converted.
	 * The object is saved, XML processing is triggered, performPostImport runs, and a last save
	 * follows.
	 */
	public void performPostImportContent(
								IDfId		contentId,
								IDfId    	templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								boolean		bEnableIndex,
								boolean		bDisableFolderMap,
								boolean		bLinkNewLocation,
								boolean	    globalMgmt,
								String      locale,
								boolean 	fallback)
		throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = null ;
		try {
			session = getDfSession() ;
			IWcmContent wcmContent = (IWcmContent)appContext.getObject(
										contentId,
										IWcmContent.class.getName(),
										session);
			
			setPublishingDates( wcmContent, effectiveDate, expirationDate );
			// With linking off, bDisableFolderMap has no effect because only linkNewContent reads
			// it.
			if( bLinkNewLocation )
			{
				linkNewContent( wcmContent, templateId, channelId, session, bDisableFolderMap );
			}
			if (bEnableIndex)
			{
				IDfFormat f = wcmContent.getFormat();
				if(f != null) 
				{
					wcmContent.setFullText(f.canIndex());
				}
			}
			else
			{
				wcmContent.setFullText(false);
			}
			// fallback global content flags
			if ( globalMgmt )
			{		
				wcmContent.setString("language_code", locale);
				wcmContent.save();	
				wcmContent.setFallbackFlag(fallback);
			}
			// save to database 
			if ( WcmPageBuilderUtil.isPageBuilderContent(wcmContent) )
			{
				// Null path makes the helper read the object's current content rather than a file.
				setPageBuilderContentFromFile( wcmContent, null );
			}
			
			wcmContent.save();
	
			// trigger processing
			wcmContent.triggerXMLProcessing(2);
	
			// perform hta specific post import processing
			wcmContent.performPostImport();
	
			// then unlock the content
			wcmContent.save();
		}
		finally {
			releaseDfSession(session) ;
		}		
	}



	/**
	 * Default post-import: folder maps on and linking on.
	 */
	private void __performPostImportContent(
								IDfId		contentId,
								IDfId		templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex,
								String		strFilePath,
								String		strFileExt )
		throws DfException
	{
		boolean bDisableFolderMap = false;
		boolean bLinkNewLocation = true;
		__performPostImportContent(	contentId,
									templateId,
									channelId,
									effectiveDate,
									expirationDate,
									bEnableIndex,
									strFilePath,
									strFileExt,
									bDisableFolderMap,
									bLinkNewLocation );
	}

	
	/**
	 * Core post-import sequence: dates, content load, linking, index flag, save, XML processing,
	 * product post-import, save. Page builder handling is chosen by the template, not the content,
	 * so a null templateId always takes the plain setContent path.
	 */
	private void __performPostImportContent(
								IDfId		contentId,
								IDfId		templateId,
								IDfId       channelId,
								Date 		effectiveDate,
								Date 		expirationDate,
								Boolean		bEnableIndex,
								String		strFilePath,
								String		strFileExt,
								boolean		bDisableFolderMap,
								boolean		bLinkNewLocation )
		throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = null ;
		try {
			session = getDfSession() ;
			IWcmContent wcmContent = ( IWcmContent )appContext.getObject(
										contentId,
										IWcmContent.class.getName(),
										session);
			
			setPublishingDates( wcmContent, effectiveDate, expirationDate );
			String strFormat;
			// The template is fetched through the session only to test whether it is page builder
			// content.
			if ((templateId != null) && (WcmPageBuilderUtil.isPageBuilderContent((IDfSysObject)session.getObject(templateId)))) 
			{
				strFormat = setPageBuilderContentFromFile( wcmContent, strFilePath );
			}
			else
			{
				strFormat = setContent( appContext, wcmContent, strFilePath, strFileExt );
			}
			if(bLinkNewLocation)
			{
				linkNewContent( wcmContent, templateId, channelId, session, bDisableFolderMap );
			}
			// With a null flag, a format that cannot be indexed clears full-text, while an
			// indexable or unknown format leaves the current flag as it is, so this case never
			// turns indexing on.
			if (bEnableIndex == null)
			{
				// strFormat is either the resolved file format, "pb_xml", or the existing format
				// name when no file was given.
				IDfFormat f = session.getFormat(strFormat);
				if(f != null) 
				{
					boolean bIndex = f.canIndex();
					if(! bIndex)
					{
						wcmContent.setFullText(false);
					}
				}
			}
			else
			{
				if(bEnableIndex.booleanValue())
				{
					IDfFormat f = session.getFormat(strFormat);
					if(f != null) 
					{
						wcmContent.setFullText(f.canIndex());
					}
				}
				else
				{
					wcmContent.setFullText(false);
				}
			}
	
			// save to database 
			wcmContent.save();
	
			// trigger processing
			wcmContent.triggerXMLProcessing(2);
	
			// perform hta specific post import processing
			wcmContent.performPostImport();
	
			// then unlock the content
			wcmContent.save();
		}
		finally {
			releaseDfSession(session) ;
		}		
	}		



	/**
	 * Validates the pair before setting either date, so an invalid combination changes neither
	 * attribute; a null date leaves its attribute as it was.
	 */
	protected void setPublishingDates( 	IWcmContent wcmContent,
										Date effectiveDate,
										Date expirationDate )
		throws DfException
	{	
		WcmAttributesUtil.validateEffectiveNExpirationDates(
						getWcmAppContext(),
						effectiveDate,
						expirationDate,
						null );

		//don't set it if expirationDate is null
		if ((expirationDate != null) )
		{
			wcmContent.setTime( "a_expiration_date",
								new DfTime(expirationDate));
		}			
		// don't set it if effectiveDate is null
		if ((effectiveDate != null))							
		{
			wcmContent.setTime( "a_effective_date",
								new DfTime(effectiveDate));
		}
	}


	/**
	 * Places new content in three stages: the channel, with a name check and optionally the
	 * channel's ACL; folder-map mirroring, with an auto-name fallback on name clashes; and
	 * categories taken from the template's folders. The temp-folder link is removed last.
	 * primaryFolderExist records whether the channel ACL was applied, so mirroring does not apply
	 * a folder ACL over it. bLinkToFolder only decides whether a trace line is written.
	 */
	protected void linkNewContent(IWcmContent wcmContent,
								  IDfId templateId,
								  IDfId channelId,
								  IDfSession session,
								  boolean bDisableFolderMap )
	    throws DfException
	{
		boolean bLinkToFolder = false;
		boolean primaryFolderExist = false;
		if (channelId != null)
		{
			IWcmChannelFolder wcmChannel = (IWcmChannelFolder)getWcmAppContext()
				.getObject(channelId,
						   IWcmChannelFolder.class.getName(),
						   session);
			String strName = wcmContent.getObjectName();
			// The content's own id is excluded so an object already linked to this channel does
			// not clash with itself.
			if ( !wcmChannel.isDocNameUnique( strName, wcmContent.getObjectId()) )
			{
				throw new WcmServiceException( getServiceResourceBundle(),
											   IWcmServiceException.WCM_CREATE_CONTENT_NAME_EXISTS,
											   strName,
											   wcmChannel.getObjectName(),
											   null );
			}
			// saveLink skips the link when the channel is already one of the object's folders.
			saveLink( wcmContent, channelId );
			bLinkToFolder = true;
			
			// The channel's ACL is copied to the content only while folder security is on.
			if( !WcmUtil.isFolderSecurityOff(getWcmAppContext() )){
				WcmUtil.setACL(getWcmAppContext(), wcmContent.getObjectId(), wcmChannel.getACL());
				primaryFolderExist = true;	
			}
		}
		
		if (!bDisableFolderMap ) 
		{
			// validate folder maps for mirror objects
			try {
				// Paths come from the content's folder-map definitions; null or empty means
				// nothing is mirrored.
				Vector folderPaths = WcmFolderMapUtil.getFolderPaths(wcmContent);	
				
				if ((folderPaths != null) && (folderPaths.size() > 0))
				{
					if ( WcmFolderMapUtil.validateMirrorObjectToFolders( wcmContent, folderPaths ) )
					{
						// A folder ACL is applied during mirroring only if the channel did not
						// already set one and folder security is on.
						boolean setFolderACL = (! primaryFolderExist) && (!WcmUtil.isFolderSecurityOff(getWcmAppContext() ));
						if (WcmFolderMapUtil.mirrorObjectToFolders( wcmContent, folderPaths, setFolderACL ))
						{
							bLinkToFolder = true;
						}
					}
					else
					{
						// object name is NOT unique while mirroring among
						// multiple folders try auto name
						if (templateId != null)
						{
							IWcmContentTemplate wcmTemplate = (IWcmContentTemplate)getWcmAppContext()
								.getObject(templateId,
								   IWcmContentTemplate.class.getName(),
								   session);
							// Auto-naming off leaves no way to fix the clash, so the service fails
							// with the folder-map name error.
							if ( ! wcmTemplate.isAutoNamingOn() )
							{
								throw new WcmServiceException( getServiceResourceBundle(),
															   IWcmServiceException.WCM_CREATE_CONTENT_NAME_EXISTS_FOLDERMAP );
							}
							boolean setFolderACL = (! primaryFolderExist) && (!WcmUtil.isFolderSecurityOff(getWcmAppContext() ));
							getAutoName( wcmContent, wcmTemplate, folderPaths, setFolderACL );
							bLinkToFolder = true;
						}
					}
				}
			}
			catch (SAXException saxe)
			{
				// Folder-map parse failures of each kind are rethrown as the same service error,
				// carrying the original message.
				throw new WcmServiceException( getServiceResourceBundle(),
											   IWcmServiceException.WCM_CREATE_CONTENT_PARSE_FOLDERMAP,
											   saxe.getMessage(),
											   null,
											   null );
			}
			catch (IOException ioe)
			{
				throw new WcmServiceException( getServiceResourceBundle(),
											   IWcmServiceException.WCM_CREATE_CONTENT_PARSE_FOLDERMAP,
											   ioe.getMessage(),
											   null,
											   null );
			}
			catch (ParserConfigurationException pce)
			{
				throw new WcmServiceException( getServiceResourceBundle(),
											   IWcmServiceException.WCM_CREATE_CONTENT_PARSE_FOLDERMAP,
											   pce.getMessage(),
											   null,
											   null );
			}
		}
		
		if( !bLinkToFolder )
		{
			Trace.println("No folder map object is found");
		}
		
		if (templateId != null)
		{
			// Each folder of the template is a candidate category; the qualification query returns
			// null when the id is not a wcm_category the user can see, which is logged and
			// skipped.
			IDfSysObject templateObj = (IDfSysObject)session.getObject(templateId);
			int categoryCount = templateObj.getFolderIdCount();

			for (int ii = 0; ii < categoryCount; ii ++)
			{
				IDfId categoryId = templateObj.getFolderId(ii);
				IDfPersistentObject category = 
					session.getObjectByQualification("wcm_category where r_object_id = '" +
													 categoryId.getId() + "'"); 
				if (category != null)
				{
					// setWcmCategoryId is called once for each visible category found.
					wcmContent.setWcmCategoryId(categoryId);
				}
				else
				{
					Trace.println("New content '" + wcmContent.getObjectName() +
							"' is not linked to category '" + categoryId.getId() + 
							"'. User does not have Browse permission to access the category.");
				}
			}
		}
		// The temp folder is unlinked only after real links are in place; ids are compared as
		// strings.
		IDfId tempFolderId = getWcmAppContext().getUserTempFolder( session ).getObjectId();
		String strTempFolderId = tempFolderId.getId();
		for (int i=0; i<wcmContent.getFolderIdCount(); i++)
		{
			if (wcmContent.getFolderId(i).getId().equals(strTempFolderId))
			{
				wcmContent.unlink(strTempFolderId);
			}
		}
	}


	/**
	 * Each try asks the template for a fresh name, sets it on the content and validates it across
	 * all folder paths. The first name that validates is mirrored, and if mirroring then fails the
	 * name error is thrown at once with no further tries. Example: when the first three names
	 * clash and the fourth validates, the content keeps the fourth name and the method returns.
	 * After MAX_TRIAL_FOR_UNIQUE_AUTO_NAME failures a WcmException names the template.
	 */
	protected void getAutoName(	IWcmContent wcmContent,
								IWcmContentTemplate wcmTemplate,
								Vector folderPaths,
								boolean setFolderACL )
		throws DfException, IOException, SAXException, ParserConfigurationException
	{
		// up to MAX_TRIAL_FOR_UNIQUE_AUTO_NAME times
		for (int i = 0; i < MAX_TRIAL_FOR_UNIQUE_AUTO_NAME; i++)
		{
			String strName = wcmTemplate.getContentAutoName();
			wcmContent.setObjectName(strName);
			if ( WcmFolderMapUtil.validateMirrorObjectToFolders( wcmContent, folderPaths ) )
			{
				if (!WcmFolderMapUtil.mirrorObjectToFolders( wcmContent, folderPaths, setFolderACL ))
				{
					throw new WcmServiceException( getServiceResourceBundle(),
												   IWcmServiceException.WCM_CREATE_CONTENT_NAME_EXISTS );
				}
				return;
			}
		}
		throw new WcmException( getWcmAppContext().getWcmResourceBundle(),
								IWcmException.WCM_E_CANNOT_GET_UNIQUE_AUTO_NAME,
								wcmTemplate.getObjectName(),
								null,
								null );
	}

	
	/**
	 * Loads a local file into the document and returns the format used. With both path and
	 * extension empty, nothing changes and the current format name is returned. With a path and a
	 * resolved format, the document is checked out, its format set, then checked in from the file;
	 * either operation failing is logged and the file is written directly with setFileEx. With a
	 * path but no resolved format, setFile is used. With only an extension, just the resolved
	 * format is returned.
	 */
	protected String setContent(IWcmAppContext appContext,
								IDfDocument wcmContent, 
								String strFilePath, 
								String strFileExt )
		throws DfException 
	{
		
		if((strFilePath == null || strFilePath.length() == 0) && 
				(strFileExt == null || strFileExt.length() == 0))
		{
			// nothing to import, keep the current format
				return wcmContent.getFormat().getName(); 
		}
		
		String strFormat = WcmFormatUtil.getLocalFileFormat(appContext, strFilePath, strFileExt);

		// save physical document
		//save file content
		if ( (strFilePath != null) &&  ( !strFilePath.equals("")) )
		{
			if(strFormat!=null && strFormat.length() > 0 )
			{
				IDfClientX dfClient = new DfClientX();
				IDfCheckoutOperation checkoutOperation = dfClient.getCheckoutOperation();
				checkoutOperation.add(wcmContent);
				
				checkoutOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
				
				// On checkout failure setFormat is not run, so the web-safety and storage-type
				// rules are skipped and setFileEx applies the format directly.
				if (!checkoutOperation.execute()) 
				{
					String errMsg = WcmUtil.getOperationErrorMsg(checkoutOperation);
					Trace.println(errMsg);
					wcmContent.setFileEx( strFilePath, strFormat, 0, null );  // fall back to old way
				}
				else
				{ 
					setFormat( appContext, wcmContent, strFormat );
					
					IDfCheckinOperation checkinOperation = dfClient.getCheckinOperation();
					// The checkin node is pointed at the local file, so that file becomes the new
					// content.
					checkinOperation.setCheckinVersion(2); 
					IDfCheckinNode checkinNode = (IDfCheckinNode) checkinOperation.add(wcmContent);
					checkinNode.setFilePath(strFilePath);
					checkinOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
					
					if (!checkinOperation.execute()) 
					{
						String errMsg = WcmUtil.getOperationErrorMsg(checkinOperation);
						Trace.println(errMsg);
						wcmContent.setFileEx( strFilePath, strFormat, 0, null );  // fall back to old way
					}
				}
			}
			else
			{
				wcmContent.setFile(strFilePath);
			}
		}
		return strFormat;
	}	
	
	/**
	 * Sets the content type and, for streaming formats, the storage type from the format's store.
	 * Any non-"xml" format that fails the web-safety check strips all rules and layout template
	 * relations from WCM content. A null format does nothing, and an empty one only runs the
	 * web-safety check.
	 */
	protected void setFormat( IWcmAppContext appContext, IDfDocument wcmContent, String strFormat)
		throws	DfException 
	{
		if(strFormat != null && !strFormat.equals("xml"))
		{
			IDfList formats = new DfList();
			formats.appendString(strFormat);
			if ( (wcmContent instanceof IWcmContent) &&
					(!WcmFormatUtil.areFormatsWebSafe( appContext, formats )))
			{
				((IWcmContent) wcmContent).removeAllRulesTemplateIds();
				((IWcmContent) wcmContent).removeAllLayoutTemplateIds();
			}
		}
		
		if( strFormat!=null && strFormat.length() > 0)
		{
			wcmContent.setContentType(strFormat);
			if (WcmFormatUtil.isFormatStreamingContent(appContext, strFormat)) 
			{
				String store = WcmFormatUtil.getStoreNameForFormat(appContext, strFormat);
				wcmContent.setString("a_storage_type", store);
			}
		}
	}
	
	/**
	 * Links only when folderId is not already among the object's folders, comparing ids with
	 * equals, so repeated calls do not add duplicate links.
	 */
	protected void saveLink(IWcmContent content, IDfId folderId)
		throws DfException
	{
		int count = content.getFolderIdCount();
		for (int i = 0; i < count; i++)
		{
			if (content.getFolderId(i).equals( folderId ))
			{
				return;
			}
		}
		content.link( folderId.getId() );
	}	
	
	
	
	/**
	 * Removes template relations that do not fit the content's locale. A relation with another
	 * locale is removed, and a locale-less relation is removed when one for the content's own
	 * locale exists; for layout and publishing templates that match must also be in the same
	 * format. Example: content in "fr" with html relations for "", "fr" and "de" keeps only "fr".
	 */
	protected void cleanUpTemplateRelations(IWcmContent content)
		throws DfException
	{
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(content.getSession());
		if (wcmConfig.getGlobalContentManagementFlag())
		{
			// do cleanup
		}
		else
		{
			// no cleanup
			return;
		}
		
		String strContentLocale = content.getLocale();
		// Each list is read before its removals and walked as fetched, so removals do not shift
		// the entries being tested.
		WcmTemplateRelationInfo.List list = WcmRelationUtil.getAllLayoutTemplatesInfo(content);
		for (int i = 0; i < list.size(); i++)
		{
			WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)list.get(i);
			String strLocale = info.getLocale();
			
			if ((strLocale.length() == 0)
				&& (getXSLTemplateId(list,info.getFormat(), strContentLocale) != null)
				|| (strLocale.length() > 0) && (!strLocale.equals(strContentLocale)))
			{
				WcmRelationUtil.removeLayoutTemplateId(content, info.getFormat(), strLocale);
			}
		}
		
		list = WcmRelationUtil.getAllRulesTemplatesInfo(content);
		for (int i = 0; i < list.size(); i++)
		{
			WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)list.get(i);
			String strLocale = info.getLocale();
			
			if ((strLocale.length() == 0)
				&& (getRulesTemplateId(list,strContentLocale) != null)
				|| (strLocale.length() > 0) && (!strLocale.equals(strContentLocale)))
			{
				WcmRelationUtil.removeRulesTemplateId(content, strLocale);
			}
		}
		
		list = WcmRelationUtil.getAllPublishingTemplatesInfo(content);
		for (int i = 0; i < list.size(); i++)
		{
			WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)list.get(i);
			String strLocale = info.getLocale();
			
			if ((strLocale.length() == 0)
				&& (getXSLTemplateId(list,info.getFormat(), strContentLocale) != null)
				|| (strLocale.length() > 0) && (!strLocale.equals(strContentLocale)))
			{
				WcmRelationUtil.removePublishingTemplateId(content, strLocale);
			}
		}
	}
	
	
	/**
	 * Returns the id of the first entry whose format and locale both match exactly, or null;
	 * strFormat must be non-null because equals is called on it.
	 */
	protected IDfId getXSLTemplateId(WcmTemplateRelationInfo.List list,
									 String strFormat, 
									 String strLocale)
	{
		for (int i = 0; i < list.size(); i++)
		{
			WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)list.get(i);
			if ( strFormat.equals(info.getFormat()) && 
					strLocale.equals(info.getLocale()))
			{
				return info.getId();
			}
		}
		return null;
	}
		
	
	/**
	 * Locale-only lookup for rules templates; returns the first match or null.
	 */
	protected IDfId getRulesTemplateId(WcmTemplateRelationInfo.List list,
									   String strLocale)
{
	for (int i = 0; i < list.size(); i++)
	{
		WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)list.get(i);
		if ( strLocale.equals(info.getLocale()))
		{
			return info.getId();
		}
	}
	return null;
}
	
	
	/**
	 * Reads page builder XML from the file, or from the stored content when strFilePath is null,
	 * decoding it as UTF-8. ImportContentConvertor rewrites it for this object, and the result is
	 * stored as "pb_xml", which is also returned. Read or write failures are logged and rethrown
	 * as WCM_FAIL_TO_LOAD_CONTENT_FILE with the IOException as cause.
	 */
	protected String setPageBuilderContentFromFile( IWcmContent wcmContent, String strFilePath )
		throws DfException
	{
		String strContent;
		try {
			if( strFilePath != null)
			{
				strContent = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(strFilePath)), "UTF-8");
			}
			else
			{
				ByteArrayInputStream in = wcmContent.getContent();
				InputStreamReader inReader = new InputStreamReader( in, "UTF-8");
				strContent = TransformationUtil.readToString(inReader);
			}
				
			ImportContentConvertor convertor = new ImportContentConvertor(getWcmAppContext(),
					wcmContent.getSession(),
					wcmContent.getObjectId().getId());
			strContent = convertor.convert(strContent);
			
			// The character count is only a starting capacity; the UTF-8 bytes may be more and the
			// stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(strContent.length());
			out.write(strContent.getBytes("UTF-8"));
			wcmContent.setContentEx(out,"pb_xml",0);
			return "pb_xml";
		}
		catch (IOException ioe)
		{
			Trace.println("Perform post import page builder content '" +
						wcmContent.getObjectName() + "' failed: " +
						ioe.toString());
			WcmServiceException wse = new WcmServiceException( getServiceResourceBundle(),
								   								IWcmServiceException.WCM_FAIL_TO_LOAD_CONTENT_FILE,
								   								wcmContent.getObjectName(),
								   								null,
								   								null );
			wse.initCause(ioe);
			throw wse;
		}
	}
	
	/**
	 * Final step of a template import, one implementation per destination folder kind; only the
	 * content template handler uses the policy, locale and fallback.
	 */
	private interface ITemplateHandler {
		public void performPostImport(IDfId policyId, String strLocale, boolean bFallback) throws DfException ;
	}
	
	/**
	 * Marks the object as a template owned by the WCM app, saves, attaches the given or default
	 * lifecycle, and sets language and fallback only when a locale is given and global management
	 * is on. The language code is saved before the fallback flag, then a last save follows.
	 */
	private class ContentTemplateHandler implements ITemplateHandler {
		private IWcmContentTemplate m_templateObj = null ;
		public ContentTemplateHandler(IWcmContentTemplate template) {
			m_templateObj = template ;
		}
		public void performPostImport(IDfId policyId, String strLocale, boolean bFallback) 
			throws DfException {
		
			IWcmAppContext appContext = getWcmAppContext() ;
			IDfSession session = m_templateObj.getSession() ; 
			
			IWcmConfig config = appContext.getConfig(session);
			
			m_templateObj.setBoolean("a_is_template", true);
			m_templateObj.setString("a_controlling_app", "dm_wcm");
			m_templateObj.save();
			
			// perform policy logic
			if (policyId != null && ( !policyId.isNull() ) )
			{
				m_templateObj.attachPolicy(policyId, "0","" );
			}
			else
			{
				//attach autimatic policy
				IDfId docPoilcy = config.getDocLifecycleId();
				m_templateObj.attachPolicy(docPoilcy, "0","" );
			}
			if(strLocale != null && config.getGlobalContentManagementFlag()) {
				m_templateObj.setString("language_code", strLocale);
				m_templateObj.save();
				m_templateObj.setFallbackFlag(bFallback);
			}
			m_templateObj.save();
		}
	}
	/**
	 * Used for rules, layout, publishing and preview templates: sets only the template and
	 * controlling-app attributes, with no lifecycle.
	 */
	private class OtherTemplateHandler implements ITemplateHandler {
		private IWcmDoc m_otherObj = null ;
		public OtherTemplateHandler(IWcmDoc rule) {
			m_otherObj = rule ;
		}
		public void performPostImport(IDfId policyId, String strLocale, boolean bFallback) 
			throws DfException {
		
			m_otherObj.setBoolean("a_is_template", true);
			m_otherObj.setString("a_controlling_app", "dm_wcm");
			m_otherObj.save();
		}
	}
	/**
	 * Used for folder-map documents: sets only the controlling app, without marking the object as
	 * a template.
	 */
	private class WCMDocHandler implements ITemplateHandler {
		private IDfDocument m_obj = null ;
		public WCMDocHandler(IDfDocument doc) {
			m_obj = doc ;
		}
		public void performPostImport(IDfId policyId, String strLocale, boolean bFallback) 
			throws DfException {
		
			m_obj.setString("a_controlling_app", "dm_wcm");
			m_obj.save();
		}
	}
	
	/**
	 * Used for any other destination kind; leaves the object unchanged.
	 */
	private class NonWCMDocHandler implements ITemplateHandler {
		public NonWCMDocHandler(IDfDocument doc) {
		}
		public void performPostImport(IDfId policyId, String strLocale, boolean bFallback) 
			throws DfException {
		}
	}
	/**
	 * Chooses the handler from the destination folder's kind and loads the object through the
	 * interface that kind expects. Category destinations get the content template handler,
	 * template folders get the attribute-only handler, folder-map folders get the controlling-app
	 * handler, and everything else gets the no-op handler.
	 */
	private ITemplateHandler 
		getTemplateHandler(IWcmAppContext appContext,
						   IDfSession session,
						   IDfId objectId, 
						   IDfId destinationId) throws DfException {
		ITemplateHandler handler ;
		WcmObjectKind folderType = WcmUtil.getObjectKind(appContext,destinationId);
		if( folderType == WcmObjectKind.WCM_CATEGORY) {
			IWcmContentTemplate template = (IWcmContentTemplate)appContext.getObject(
                    objectId,
                    IWcmContentTemplate.class.getName(),
                    session);
			handler = new ContentTemplateHandler( template );
		}
		else if ( folderType == WcmObjectKind.RULES_TEMPLATE_FOLDER ) {
			IWcmRulesTemplate rule = (IWcmRulesTemplate)appContext.getObject(
	                objectId,
	                IWcmRulesTemplate.class.getName(),
	                session);
			handler = new OtherTemplateHandler( rule );
		}
		else if ( folderType == WcmObjectKind.LAYOUT_TEMPLATE_FOLDER) {
			IWcmLayoutTemplate layout = (IWcmLayoutTemplate)appContext.getObject(
                    objectId,
                    IWcmLayoutTemplate.class.getName(),
                    session);
			handler = new OtherTemplateHandler( layout );
		}
		else if ( folderType == WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER) {
			IWcmPublishingTemplate publishing = (IWcmPublishingTemplate)appContext.getObject(
                    objectId,
                    IWcmPublishingTemplate.class.getName(),
                    session);
			handler = new OtherTemplateHandler( publishing );
		}
		else if ( folderType == WcmObjectKind.PREVIEW_TEMPLATE_FOLDER) {
			IWcmPreviewTemplate publishing = (IWcmPreviewTemplate)appContext.getObject(
                    objectId,
                    IWcmPreviewTemplate.class.getName(),
                    session);
			handler = new OtherTemplateHandler( publishing );
		}
		else if ( folderType == WcmObjectKind.FOLDER_MAP_FOLDER ) {
			IDfDocument document = (IDfDocument) session.getObject( objectId );
			handler = new WCMDocHandler(document);
		}
		else {
			IDfDocument document = (IDfDocument) session.getObject( objectId );
			handler = new NonWCMDocHandler(document);
		}
		return handler ;
	}
}// end class
