package com.seldevia.wcm.services;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchPublisher;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmPublishingUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmWebcacheConfigInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Publishes content to web cache configurations, derives web-view URLs from those configurations,
 * and builds taxonomy XML files and their channel folders. Every method that takes a session
 * releases it in a finally block.
 */
public class WcmWebPublishingService extends WcmService implements IWcmWebPublishingService
{
	static final String WEBCACHE_USER_AGENT = "DCTM WebCacheClient/1.0 [en] (Java)";

	/**
	 * Fully refresh a webcache.
	 * Invoke the Web Cache server to completely refresh the given web cache.
	 */
	public void fullRefresh(IDfId wcId, boolean async) throws DfException 
	{
		IDfSession session = null;
		
		try
		{
			
			IWcmAppContext appContext = this.getWcmAppContext();
			
			session = appContext.getSessionManager().getSession(appContext.getDocbase());
			WcmPublishingUtil.applyWebCacheServerMethod(appContext, wcId, null, true, async, true);
		}
		catch(DfException e)
		{
			throw e;
		}
		finally
		{
			// This runs on every exit path, including when getSession itself threw and session is
			// still null.
			this.getWcmAppContext().getSessionManager().release(session);
		}
	}

	   
	/**
	 * Regenerates the renditions of a content object and saves it only if that changed the object.
	 */
	public void validate(IDfId objId) throws DfException,IOException
	{
		IDfSession session = null;
		try
		{
			session = getDfSession();
			IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(objId,IWcmContent.class.getName(),session);
			doc.prepareRenditions();
			// A dirty object is saved keeping the lock when the current docbase user holds the
			// lock, and saved plainly when nobody does. When another user holds the lock, the
			// changes are not saved.
			if(doc.isDirty())
			{
				String lockOwner = doc.getLockOwner();
				// The lock owner is compared without a null check, so an unlocked object is taken
				// to report an empty owner.
				if(lockOwner.equals(getWcmAppContext().getDocbaseUserName()))
				{
					doc.saveLock();
				}
				else if(lockOwner.length() == 0)
				{
					doc.save();
				}
			}
		}
		catch(DfException e)
		{
			throw e;
		}
		catch(IOException ee)
		{
			throw ee;
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}
	
	
	/**
	 *The method returns the web-viewable URL of the given content object.
	 *This routine will try to find a web cache configuration, that will include 
	*the content object and the channel in its scope, and is active, and its version label is the object status. 
	*If such a web cache configuration is not found, the routine will return an empty string. 
	*If such a web cache configuration is found, the target virtual directory from the web cache target will be 
	*taken as URLPrefix, and then the returned URL will be constructed as follows: the content object's URL path in the channel 
	*and its published name are appended at the end of the URL prefix. 
	*The URL prefix alone can be obtained by invoking {@link #getWebViewURLPrefix(IDfId, IDfId, String, IDfId)}.
	* @param objectId - id of the content.
	* @param channelId - id of the channel that is the primary channel of the content.
	* @param objStatus - not used; the version status of the content is used instead.
	* @param format - the publish format of the content.
	* @param pageMod - 	page modifier
	* @param formatMod - 	output format modifier. Can be used to get a different rendition of the same format in WCM.
	* @param webcacheId - if this is not a null id, api uses this webcache object to find the base url of the object. Otherwise, api finds all
	* applicable target web cache objects and uses the last returned target web cache to find the base url of the object.
	*/	
	public String getWebViewURL(IDfId objectId,IDfId channelId,String objStatus,String format,String pageMod,String formatMod,IDfId webcacheId) throws DfException
	{
		IDfSession session = null;

		try
		{
			session = getDfSession();
			IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(objectId,IWcmContent.class.getName(),session);

			// The URL stays empty, and is returned as such, when no matching web cache
			// configuration yields a prefix.
			String url = "";
			String urlPrefix = getWebViewURLPrefix(objectId, channelId, format,webcacheId);
			if ( urlPrefix != null && urlPrefix.length() > 0 )
			{
				// A null webcacheId is passed on as the null id, so getPublishedName always
				// receives an id string.
				String pubName = doc.getPublishedName(format,pageMod,(webcacheId != null ? webcacheId : DfId.DF_NULLID).getId());
				// The parts are concatenated with no separator. For example, "/web/" + "news/" +
				// "a.htm" gives "/web/news/a.htm". The prefix always ends in "/".
				url = urlPrefix + doc.getURLPath(channelId) + pubName;
			}
			return url;
		}
		catch(DfException e)
		{
			throw e;
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}

	/**
	 * Get viewable version status label of the document identified by the passed object id.
	 * @param objectId - the id of the document for which to get the viewable version.
	 */
	public String getWebViewableVersionStatus(IDfId objectId) throws DfException
	{
		IDfSession session = null;

		try
		{
			session = getDfSession();
			IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(objectId,IWcmContent.class.getName(),session);

			String objStatus = doc.getVersionStatus();

			IWcmConfig config = getWcmAppContext().getConfig(session);

			String approvedSymbol = config.getApprovedSymbol();
			String stagingSymbol = config.getStagingSymbol();

			// An approved document is reported under the staging label instead. If it lacks that
			// label the method fails rather than returning the approved symbol. Any other status
			// is returned unchanged.
			if (objStatus.equals(approvedSymbol))
			{
				if (doc.hasVersionLabel(stagingSymbol))
				{
					objStatus = stagingSymbol;
				}
				else
				{
					throw new WcmServiceException(getWcmAppContext().getWcmResourceBundle(),
						IWcmServiceException.WCM_WEBPUBLISHING_GET_STAGING_SYMBOL_FAILED, null, null, null);
				}
			}
			return objStatus;
		}
		catch(DfException e)
		{
			throw e;
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}
	
	
	
	/**
	* Publish a document to every active web cache configuration of its channel that has the version label specified by the third parameter
	* and, if given, the format specified by the fourth parameter. The fifth parameter determines if the publishing should be forced even if the document is already published. 
	* @param objectId - id of the document to be published.
	* @param channelId - id of the channel that is the primary channel of the document.
	* @param objStatus- version label of the web cache configurations to publish to.
	* @param objFormat- the publish format of the document
	* @param forcePublish - always publish the document regardless if it's been published or not.
	* @param async - flag indicating whether the publishing should run asynchronously.
	* @return true if at least one matching web cache configuration was found.
	*/
	public boolean publish(IDfId objectId,IDfId channelId,String objStatus,String objFormat,boolean forcePublish,boolean async) throws DfException
	{
		String qrySuffix = "";
		IDfSession session = null;
		IDfCollection qryCol = null;
		boolean found = false;

		try
		{
		    if (objFormat != null && objFormat.length() > 0)
		    {
		           //condition is a source_format is null and position is -1(null and -1 always .equal) 
		           //and any source_format = objFormat
		        qrySuffix = " and any (source_formats is null and i_position = -1 or any  source_formats = '" +
		            escapeDqlString(objFormat) + "')";
		    }

	        // The caller-supplied strings are escaped. Ordering by r_object_id makes the
	        // configurations be processed in a stable order.
	        String queryStr =
		            "select r_object_id, object_name, target_id from dm_webc_config where  is_active = 1 and any version_labels = '" +
		            escapeDqlString(objStatus) + "' and source_folder_id = '" + channelId.getId() + "'" + qrySuffix  + " order by r_object_id";
	        IDfQuery qryObj = new com.seldevia.fc.client.DfQuery();
	        qryObj.setDQL(queryStr);

	    	
			session = getDfSession();
			qryCol = qryObj.execute(session, IDfQuery.DF_QUERY);

		    // found turns true on any matching configuration, even if every match is then skipped
		    // as already published.
		    while (qryCol.next())
		    {
		        found = true;

		        String strCacheConfigId = qryCol.getString("r_object_id");

		        IDfId cacheConfigID = new DfId( strCacheConfigId );
		        if( !forcePublish && WcmPublishingUtil.isObjectAlreadyPublished( getWcmAppContext(), objectId, cacheConfigID, null ) )
		        	continue;

		        IDfList aList = new DfList();
		        aList.appendId( objectId );

		        // Each configuration gets its own batch, so the object is published to each one
		        // separately.
		        WcmBatchPublisher.WebCacheBased batchPublisher = 
		        	new WcmBatchPublisher.WebCacheBased(getWcmAppContext(), cacheConfigID, forcePublish, async);
		        batchPublisher.addToBatch(objectId);

		        WcmExceptionInfo.List errorList = batchPublisher.publish();
		        // The first configuration that reports errors ends the loop. Configurations later
		        // in id order are not published to.
		        if( errorList.size() > 0 )
		        {		
		            IDfSysObject obj = (IDfSysObject)session.getObject(objectId);
		            throw new WcmException(getWcmAppContext().getWcmResourceBundle(),
		            		IWcmException.WCM_E_PUBLISH_OBJECT_REASON, obj.getObjectName(), errorList.asString(getWcmAppContext()), null );

		        }
		    }

		    if( !found && Trace.WCMPUBLISH)
		    {
		    	Trace.println( "WcmWebPublishingService.publish: " );
		    	Trace.println( "IDfId objectID: " + objectId.getId() + " IDfId channelID: " + channelId.getId() );
		    	Trace.println( "objStatus: " + objStatus + " objFormat: " + objFormat + " forcePublished: " + forcePublish + " async: " + async );
		    	Trace.println( "no webcache config is found: " + queryStr );
	    	}
		}
		catch( DfException e)
		{
		    // The message goes to standard output and the exception is rethrown unchanged.
		    System.out.println( "WcmWebPublishingService.publish: exception: " + e.getMessage() );
			throw e;
		}
	    finally
	    {
		    // The collection is closed before the session is released.
		    if( qryCol != null )
		    {
		        qryCol.close();
		        qryCol = null;
		    }

		    releaseDfSession(session);
	    }

	    return found;
	}

	
	/**
	 * Publish a list of content objects using a single webcache.
	 */
	public WcmExceptionInfo.List publish(IDfList idList,IDfId webcacheId,boolean forcePublish,boolean async) throws DfException
	{
		// Wraps the single set in one-element arrays so the aggregating overload handles it.
		return publish( new IDfList[]{ idList }, new IDfId[]{ webcacheId }, new boolean[]{ forcePublish }, new boolean[]{ async } );
	}	

	/**
	 * Publish a set of content objects using a set of webcaches respectively.
	 *  
	 * The publishing of all the sets is aggregated into a single invocation.
	 * 
	 * @param idList - the source objects Ids list.
	 * @param webcacheId - the webcache objects Ids list.
	 * @param forcePublish - if the value is true, the asset is published regardless of whether it has been published. 
	 * @param async - flag indicating whether the publishing should return right after the current transaction or not.
	 * @throws IllegalArgumentException if the array arguments differ in size.
	 */
	public WcmExceptionInfo.List publish(IDfList[] idList,IDfId[] webcacheId,boolean[] forcePublish,boolean[] async) throws DfException
	{
		// The arrays are parallel: entry ii of each array forms one publishing set.
		if (idList.length != webcacheId.length
				|| webcacheId.length != forcePublish.length
				|| forcePublish.length != async.length) 
		{
				throw new IllegalArgumentException(
						"publish: sizes of all the array arguments have to be the same");
		}

		// The aggregator is created only inside the loop, so empty arrays return an empty error
		// list without publishing.
		WcmBatchPublisher.WebCacheBased.Aggregator aggregator = null;
		for (int ii = 0; ii < idList.length; ii++) 
		{
			if (aggregator == null) 
			{
				aggregator = 
					new WcmBatchPublisher.WebCacheBased. Aggregator(getWcmAppContext());
			}
			// The per-set publisher is built without an app context. Only the aggregator receives
			// one.
			WcmBatchPublisher.WebCacheBased batchPublisher = 
				new WcmBatchPublisher.WebCacheBased(null, webcacheId[ii],
						forcePublish[ii], async[ii]);
			batchPublisher.addToBatch(idList[ii]);
			aggregator.add(batchPublisher);
		}
		
		if(aggregator != null)
			return aggregator.publish();
		else
			return new WcmExceptionInfo.List();
	}



	/**
	 * Returns the target virtual directory, ending with "/", of the last matching active web cache
	 * configuration of the channel, or an empty string if none matches.
	 */
	public String getWebViewURLPrefix(IDfId objectID,IDfId channelID,String objFormat,IDfId webcacheId) throws DfException
	{
		IDfSession session = null;
		IDfCollection collection=null;
		IDfCollection collection2=null;
		try {
			session = getDfSession();
			IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(
					objectID, IWcmContent.class.getName(), session);
			String objStatus = doc.getVersionStatus();

			String DQLFormatSuffix = "";
			// Configurations qualify when they list the format or have no source formats at all
			// (the null row at position -1).
			if (objFormat != null && objFormat.length() > 0) {
				DQLFormatSuffix = " and any (source_formats = '" + escapeDqlString(objFormat)
						+ "' or any(i_position=-1 and source_formats is null))";
			}
			String DQLSuffix = "";
			
			String versionSuffix = "";
			// A given web cache id replaces the version-label filter, so that configuration is
			// selected regardless of the object's status.
			if (webcacheId != null && !webcacheId.isNull()) {
				DQLSuffix = " and r_object_id = '" + webcacheId + "'";
			} else {
				versionSuffix = " and any version_labels = '" + escapeDqlString(objStatus) + "'";
			}
			String queryStr="select r_object_id, object_name, target_id from dm_webc_config "
					+ "where is_active = 1 "
					+ versionSuffix
					+ " and source_folder_id = '"
					+ channelID.toString()
					+ "'"
					+ DQLSuffix
					+ DQLFormatSuffix + " order by r_object_id";
			
			IDfQuery query = new DfQuery();
			query.setDQL(queryStr);
			
			String URLHost="";
			try {
				collection = query.execute(session,IDfQuery.DF_READ_QUERY);
				// Each row overwrites URLHost, so the result comes from the last configuration, in
				// r_object_id order, whose target row exists.
				while (collection.next()) {
					String cacheTargetID = collection.getString("target_id");
					queryStr="select target_virtual_dir from dm_webc_target " + "where r_object_id = '"
							+ cacheTargetID + "'";
	
					query.setDQL(queryStr);
					// The previous target collection is closed before the query is run again.
					if (collection2 != null) {
						collection2.close();
					}
					collection2 = query.execute(session, IDfQuery.DF_READ_QUERY);
	
					if (collection2.next()) {
						URLHost = collection2.getString("target_virtual_dir");
						// For example, "/web" becomes "/web/", so callers can append the URL path
						// directly.
						if (!URLHost.endsWith("/")) {
							URLHost = URLHost + "/";
						}
					}
					
				}
				if (Trace.WCMPUBLISH ){
					Trace.println("WcmWebPublishingService.getWebViewURLPrefix: query returns nothing: " + queryStr);
	
				}
			  
			return URLHost;
			}catch(DfException e){
				if (Trace.WCMPUBLISH ){
					Trace.println("WcmWebPublishingService.getWebViewURLPrefix: exception: " + e.getMessage());
				}
			   throw e;
			}
		} catch (DfException e) {
			throw e;
		} finally {
			if(collection!=null)
				collection.close();
			if(collection2!=null)
				collection2.close();
			releaseDfSession(session);
		}
	}
	    

	 

	/**
	 * Retrieves the list of web caches that are applicable for publishing a content object with the given version label 
	 * and its primary channel.
	 * 
	 * @param dfObjId - object Id of the document in question.
	 * @param state - the status label on the document.
	 */
	public WcmWebcacheConfigInfo.List getApplicableWebCacheConfig( IDfId dfObjId, 
			String state, boolean siteWithEffectiveLabel )
			throws DfException {
		return WcmPublishingUtil.getApplicableWebCacheConfig( getWcmAppContext(), dfObjId, state, siteWithEffectiveLabel );
	}

	public WcmWebcacheConfigInfo.List getWebcacheConfig(String version,
            IDfId channelId, String strLocale, String selectedFormat) throws DfException
	{
		return WcmPublishingUtil.getChannelWebCacheInfo( getWcmAppContext(),version, channelId, strLocale, selectedFormat );
	}
	
	public WcmWebcacheConfigInfo.List getAllWebcacheConfig() throws DfException
	{
		     	 IDfSession session = null;
		     	 IDfCollection col  = null;
		     	 WcmWebcacheConfigInfo.List retList = null;
		         try
		         {
		        	 retList = new WcmWebcacheConfigInfo.List();
			          session = getDfSession();
			          String qryString = WcmDQLUtil.getDQL("WcmWebPublishingService.getallwebcache" , null);
			          IDfQuery qryObj = new com.seldevia.fc.client.DfQuery();
			    	  qryObj.setDQL(qryString);
			           col = qryObj.execute( session, IDfQuery.DF_READ_QUERY);
			          
			           while ( col.next())
			           {
			                	String id = col.getString("r_object_id");
			                	String siteTitle = col.getString("title");
			                	String name = col.getString("object_name");
			                	String channelId = col.getString("source_folder_id");
			                	// The repeating labels are joined with commas and split back.
			                	// StringTokenizer drops empty tokens, so no labels gives an empty
			                	// list, and a label containing a comma becomes two entries.
			                	String states = col.getAllRepeatingStrings("version_labels", ",");
			                	ArrayList stateList = new ArrayList();
			                	StringTokenizer strTokenizer = new StringTokenizer( states,"," );
			                	while(strTokenizer.hasMoreTokens())
			                	{
			                	     String state = strTokenizer.nextToken();
			                	     stateList.add(state); 
			                    }
			                	
			                    WcmWebcacheConfigInfo configInfo = new  WcmWebcacheConfigInfo(new  DfId(id)
									, stateList, "" ,name,siteTitle,new  DfId(channelId),""
							, null );
			                    retList.add( configInfo );
			               }
					     // The collection is also closed here, so the finally block closes it only
					     // when an exception left it open.
					     col.close();
					     col  = null;			  
			}
		    catch (DfException e)
			{
		    	 if (Trace.WCMPUBLISH )
	    		 {
	    			Trace.println("WcmWebPublishingService.getAllWebcacheConfig: exception: " + e.getMessage());
	    		 }
	    		 throw e;
		    	
			}
	        finally
			 {
	            if ( col  != null)
			   {
				  col.close();
				  col = null;
			   }
			releaseDfSession(session);
		     }
			return retList;
		}

	/**
	 * Generates taxonomy related structure like taxonomy XML file and 
	 * web cabinet structure for organizing taxonomy based links.
	 * 
     * This method does the following:
     * <ol>
     * <li>Publish Taxonomy folder to XML file.
     * <li>For a newly created XML file, attach the document lifecycle and promote it. 
     * <li>Find or create a Taxonomy folder under each channel which pertains to this taxonomy.
     * <li>Link the XML file into each of these Taxonomy folders.
     * </ol>
     * @param taxonomyId Object id of Taxonomy folder object
	 */
	public void generateTaxonomyStructure(IDfId taxonomyId) throws CiException, DfException 
	{
		IDfCollection taxonomyfileColl=null;
		IDfSessionManager sessionManager = null;
		IDfSession session = null;
		
		try
		{
			IWcmAppContext wcmContext = this.getWcmAppContext();

			String docbaseName =wcmContext.getDocbase();
			sessionManager =  wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);
			
			// This check runs after the session is taken. The finally block still releases it.
			if (taxonomyId == null)
	   		   throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
	   		String taxonomyName;
	   		IDfFolder folderObj = (IDfFolder)session.getObject(taxonomyId);
			taxonomyName  = folderObj.getObjectName();
			// Only an online taxonomy is processed. Otherwise the method fails before anything is
			// written.
			if(!folderObj.getStatus().equals("online")){
				throw new WcmServiceException(getServiceResourceBundle(),
						IWcmServiceException.WCM_INACTIVE_TAXONOMY,
							taxonomyName, null, null);
			}
			String taxonomyStrId = taxonomyId.getId();
			
	   		IDfFolder taxonomiesFolder = 
	   			(IDfFolder)session.getObjectByPath(toxonomiesFolderPath);
            IDfACL wcmACL = wcmContext.getConfig(session).getDefaultACLObject();
	   		// The XMLTaxonomies folder is reset to the configured default ACL when its ACL name
	   		// differs. A missing folder is left as is.
	   		if(taxonomiesFolder != null && 
	   				!taxonomiesFolder.getACL().getObjectName().equals(wcmACL.getObjectName())){
	   			   // the taxonomies folder should have the default ACL from the configuration
	   			WcmUtil.setDefaultACL(wcmContext, taxonomiesFolder.getObjectId());
	   			}
	   		ICiService ciService = (ICiService)wcmContext.getService(ICiService.class.getName());
            
	   		ciService.initialize(docbaseName);
			ITaxonomyMgr taxonomyMgr = ciService.getTaxonomyMgr();
	  		ITaxonomy taxonomy = (ITaxonomy)session.getObject(taxonomyId);
	   		IDfId taxonomyFileId = null;
	   		
	  		IDfQuery qry = new DfQuery();
	  		
	  		/*
	  		 * find a previously published taxonomy xml file
	  		 */
	   		String dql=WcmDQLUtil.getDQL("findtaxonomyxmlfile",new String[]{taxonomyId.getId()});
	   		String taxonomyFileName="";
	   		qry.setDQL(dql);
	   		taxonomyfileColl=qry.execute(session,IDfQuery.DF_QUERY);
	   		// Only the first matching file is used.
	   		if(taxonomyfileColl.next())
	   		{
	   			String currentTaxonomyXmlFile=taxonomyfileColl.getString("r_object_id");	
				taxonomyFileName =taxonomyfileColl.getString("object_name");
	   			taxonomyFileId = new DfId(currentTaxonomyXmlFile);
	   		}
	   		if(taxonomyfileColl != null)
	   		{
	   			taxonomyfileColl.close();
	   			taxonomyfileColl=null;
	   		}
	   		
	   		// An existing file must not be checked out. Pre-checkout runs before the republish,
	   		// and post-checkin runs at the end for both branches.
	   		if(taxonomyFileId != null)
	   		{
	  		    IWcmContent aContent = (IWcmContent)wcmContext.getObject(taxonomyFileId, IWcmContent.class.getName(), session);
			    aContent.fetch("");
			   
			    if(aContent.isCheckedOut()){
			        throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_TAXONOMYFILE_CHECKEDOUT,
				               taxonomyFileName, taxonomyName, null  );
				    }
	   		   
	   		  aContent.performPreCheckout();
	   		  taxonomyFileId = taxonomyMgr.publish(taxonomy);
	   		  
	   		} 
	   		else
	   		{
	   			// A new file is published first, then given the xml publish format and the
	   			// document lifecycle.
	   			taxonomyFileId = taxonomyMgr.publish(taxonomy);
                
	   			// publish document in XML format
				IDfDocument doc = (IDfDocument)session.getObject(taxonomyFileId);

	   			// set the formats
	   		    doc.setRepeatingString("a_publish_formats", 0, "xml" );
                doc.save();
  
				/* attach the document lifecycle to the taxonomy xml file and promote it*/
	   	     IWcmConfig wcmConfig = wcmContext.getConfig(session);
			 IDfId pId = wcmConfig.getDocLifecycleId();	 
		     // The policy is attached at state "0" and then promoted, with a save after each
		     // change.
		     doc.attachPolicy(pId,"0",""); 
				doc.promote("", false, false);
                doc.save();
	   			
				
	   			
	   		}
	   		
	   		dql=WcmDQLUtil.getDQL("findchannel.taxonomy",
	   				new String[]{taxonomyStrId});
	   		
	   		qry.setDQL(dql);
	   		IDfCollection channelCollection=qry.execute(session,IDfQuery.DF_QUERY);
	   		
	   		// Every channel tied to the taxonomy gets a Taxonomy folder, created if absent, that
	   		// links the file.
	   		while(channelCollection.next())
	   		{
	   			String channelStrId=channelCollection.getString("r_object_id");
	   			IDfId taxonomyFolderId = getWebCabinetTaxonomyFolder(new DfId(channelStrId));
	   			linkTaxonomyFile(session, taxonomyFolderId, taxonomyFileId);
	   		}
	   		channelCollection.close();
	   		channelCollection=null;
	  		// The content is fetched again by taxonomyFileId because republishing may have
	  		// returned a different id.
	  		IWcmContent aContent = (IWcmContent)wcmContext.getObject(taxonomyFileId, IWcmContent.class.getName(), session);
			aContent.performPostCheckin();

		}
		finally
		{
    		sessionManager.release(session);

		}
	   
	}

	
	/**
	 * Returns the first folder named "Taxonomy" under the channel. When none exists, it creates
	 * one that takes the channel's ACL. It uses its own session, separate from the caller's.
	 */
	protected IDfId getWebCabinetTaxonomyFolder(IDfId wcmChannelId) throws DfException {
		
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfCollection folderCollection =null;
		IDfSession session = null;
		IDfId taxonomyFolderId = null;
		try{

        	session = getDfSession();
		

		String wcmChannelStrId = wcmChannelId.getId();
		IDfQuery qry = new DfQuery();
		/**
		 * check whether a Taxonomy folder exists under the channel
		 */
		String dql = WcmDQLUtil.getDQL("findtaxonomyfolder",
				new String[] { wcmChannelStrId, "Taxonomy" });
		qry.setDQL(dql);
		folderCollection = qry.execute(session, IDfQuery.DF_QUERY);

		if (folderCollection.next()) {
			String folderId = folderCollection.getString("r_object_id");
			taxonomyFolderId = new DfId(folderId);
		} else {
			/**
			 * No folder named Taxonomy exists under the
			 * channel. Create one.
			 */
			   IWcmChannelFolder newObj = ( IWcmChannelFolder )wcmContext.newObject( 
						"wcm_channel_fld",
						"Taxonomy",
						wcmChannelStrId,
						null,
						session);
				   newObj.setWithParentACL( wcmChannelId );
				   taxonomyFolderId = newObj.getObjectId();

        }
	} finally {
		if(folderCollection != null)
			folderCollection.close();
		releaseDfSession(session);
	}

		return taxonomyFolderId;


	}

	/**
	 * Links and saves only when the file is not yet in the folder, so repeated calls add no
	 * duplicate link.
	 */
	protected void linkTaxonomyFile(IDfSession session, IDfId taxonomyFolderId, IDfId taxonomyFileId) 
		throws DfException {
		
		IDfDocument doc = (IDfDocument)session.getObject(taxonomyFileId);
		
		String taxonomyStrFldId = taxonomyFolderId.getId();
 		for(int ii=0; ii<doc.getFolderIdCount();ii++)
		{
			if(doc.getFolderId(ii).getId().equals(taxonomyStrFldId))
			return;
		}
 		
 		doc.link(taxonomyStrFldId);
 		doc.save();
 	
	}

	// Doubles single quotes so the value can be embedded in a DQL string literal.
	private static String escapeDqlString(String value)
	{
		// For example, O'Neil becomes O''Neil. A null value passes through and is concatenated as
		// "null".
		return value == null ? null : value.replace("'", "''");
	}
	
	private final String toxonomiesFolderPath = "/System/Applications/CI/XMLTaxonomies";

}
