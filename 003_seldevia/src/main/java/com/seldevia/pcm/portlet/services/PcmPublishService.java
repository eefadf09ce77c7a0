/*
 * Launches WebCache publishing jobs for deployment targets and portals by calling the HTTP_POST
 * server method. publishTarget, publishTargetContent and publishPortal each take a session from
 * the app context's session manager, resolve one or more WebCache config ids plus optional source
 * ids, start the job, and release the session in a finally block. The first two call this class's
 * applyWebCacheServerMethodSyn, while publishPortal calls the WcmPublishingUtil method of the same
 * name. applyWebCacheServerMethodSyn builds three parallel argument lists, runs the method on a
 * second session of its own, and turns a failure response or server message into an exception. The
 * config location and apply timeout settings are read once, when the class loads.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmPublishingUtil;
import com.seldevia.wcm.services.WcmService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Implementation of PcmPublishService.
 */
public class PcmPublishService extends WcmService implements IPcmPublishService
{	
	/**
	 * Publish a target
	 */
	public void publishTarget(IDfId targetId, boolean forcePublish, boolean async)
	  throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = null;
		try{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());
			IPcmDeploymentTarget target = 
				(IPcmDeploymentTarget)appContext.getObject(targetId, IPcmDeploymentTarget.class.getName(), session);
			// get web cache id
			IDfId webCacheId = target.getPortletDeploymentWebCacheConfigId();
			// A target without a portlet deployment WebCache config fails here, before any job is
			// launched.
			if (webCacheId == null)
				throw new PcmException(appContext.getLocale(), IPcmException.PCM_TARGET_WEBCACHE_NOT_FOUND,target.getObjectName(), null, null);
			IDfList sourceList = new DfList(3);
			// The target is the only source id; it is used to work out the affected targets and is
			// not itself deployed.
			sourceList.appendId(target.getObjectId());
			
			// forcePublish is passed as both forceRefresh and fullRefresh, so a forced publish is
			// always a full refresh.
			applyWebCacheServerMethodSyn(appContext, webCacheId, sourceList, forcePublish, async, forcePublish);
		}finally{
		  // session stays null if getSession threw, so there is nothing to release.
		  if (session != null){
			getWcmAppContext().getSessionManager().release(session);
		  } 
		}
	}


	
	/**
	 * Publish content of the target
	 */
	public void publishTargetContent(IDfId targetId, boolean forcePublish, boolean async)
	  throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = null;
		try{
		   session = appContext.getSessionManager().getSession(appContext.getDocbase());
		   IPcmDeploymentTarget target = 
			  (IPcmDeploymentTarget)appContext.getObject(targetId, IPcmDeploymentTarget.class.getName(), session);
		   // get web cache id
		   IDfId webCacheId = target.getContentWebCacheConfigId();
		   if (webCacheId == null)
		    throw new PcmException(appContext.getLocale(), IPcmException.PCM_TARGET_CONTENT_WEBCACHE_NOT_FOUND,target.getObjectName(), null, null);
		
		   // No source ids are passed, so the launch arguments carry no -source_object_id option.
		   applyWebCacheServerMethodSyn(appContext, webCacheId, null, forcePublish, async, forcePublish);
		}finally{
		   if (session != null){
		 	 getWcmAppContext().getSessionManager().release(session);
		   } 
		}
	}	


	
	/**
	 * Publish all resources on a Portal, including all portlets/pages/portals on the given
	 * portal.  It creates a web cache job.
	 */
	public void publishPortal(IDfId portalId, boolean forcePublish, boolean async)
		throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
    
		IDfSession session = null;
		IDfCollection col = null;
		try{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());
			IPcmPortalFolder portal = 
				(IPcmPortalFolder)session.getObjectWithInterface(portalId, 
					IPcmPortalFolder.class.getName());
			// get portal folder path and publish to the Contents directory under the portal
			String strFolderPath = portal.getFolderPath(0);
			// The portal's first folder path is mapped to its content folder, which is then looked
			// up by path to get the source id.
			strFolderPath = PcmUtil.getPortalContentPath(strFolderPath);
			IDfPersistentObject obj = session.getObjectByPath(strFolderPath);
      
			IDfList sourceList = new DfList(3);
			sourceList.appendId(obj.getObjectId());
      
			// get all web cache id of the portal
			IDfQuery query = new DfQuery();
			// Selects every active WebCache config whose source folder is the content folder; if
			// none match, nothing is published and no error is raised.
			query.setDQL("select r_object_id from dm_webc_config "
                +"where source_folder_id = '"+obj.getObjectId().getId()+"' "
				+"AND is_active=TRUE");
			col = query.execute(session, IDfQuery.DF_READ_QUERY);
			// let webcaches publish the Contents directory on the portal.
			while (col.next())
			{
				IDfId webCacheId = col.getId("r_object_id");
				// Each matching config gets its own job, launched one after another; an exception
				// from one stops the rest.
				WcmPublishingUtil.applyWebCacheServerMethodSyn(appContext, webCacheId, sourceList, forcePublish, async, forcePublish);
			}
		}finally{
			// The collection is closed before the session it came from is released.
			if (col != null){
				col.close();
			}
		   if (session != null){
			 getWcmAppContext().getSessionManager().release(session);
		   } 
		}
	}



	/**
	 * Applies (or launches) a WebCache server method to run a WebCache job.
	 * The apply timeout is read from the "webcache.apply-timeout" setting (default 120 seconds).
	 * 
	 * @param appContext the app context
	 * @param wcId WebCache configuration object id
	 * @param sourceIds list of container ids to be deployed as source ids.  The containers are
	 *                  used for determining the affected targets of to what and are not deployed.
	 * @param forceRefresh whether or not the refresh should be forced
	 * @param launchAsync should the ReleaseService launch be asynchronous
	 * @param fullRefresh should the WebCache invalidation be a full refresh.
	 * @exception DfException
	 */
	public static void applyWebCacheServerMethodSyn(IWcmAppContext appContext, IDfId wcId, IDfList sourceIds, 
		boolean forceRefresh, boolean launchAsync, boolean fullRefresh)
	throws DfException
	{
		// Stays empty unless deployment tracing is on, so no trace option is added to the
		// arguments.
		String scsTrace = "";
		String strTraceLaunch = null;
		if (Trace.DEPLOYMENT && Trace.isTracingEnabled()) {	
			String strMethodTraceLevel = "10";  
			strTraceLaunch = "T";
			scsTrace = " -method_trace_level "+strMethodTraceLevel;
		}else{
		  strTraceLaunch = "F";
		}
	    
		String strForceRefresh = forceRefresh ? "T" : "F";
		String strLaunchAsync = launchAsync ? "T" : "F";
		String strFullRefresh = fullRefresh ? "T" : "F";
		String strSaveResponse = "-1";
		String scsConfigId = wcId.getId();
		
		// Used only for the trace output below; the method itself receives the args, dataType and
		// values lists.
		StringBuffer methodArgs = new StringBuffer("null,HTTP_POST,APP_SERVER_NAME,S,WebCache,SAVE_RESPONSE,I,"+strSaveResponse+
			",LAUNCH_ASYNC,B,"+strLaunchAsync+",TRACE_LAUNCH,B,"+strTraceLaunch+",TIME_OUT,I,"+
			WEBCACHE_APPLY_TIMEOUT+",ARGUMENTS,S,");
    
		// The three lists are parallel: index i of each list holds the name, type code and value
		// of one argument, so they must be appended in the same order.
		IDfList args = new DfList();
		IDfList dataType = new DfList();
		IDfList values = new DfList();
    
		args.appendString("APP_SERVER_NAME");
		dataType.appendString("S");
		values.appendString("WebCache");
    
		args.appendString("SAVE_RESPONSE");
		dataType.appendString("I");
		values.appendString(strSaveResponse);
    
		args.appendString("LAUNCH_ASYNC");
		dataType.appendString("B");
		values.appendString(strLaunchAsync);
    
		args.appendString("TRACE_LAUNCH");
		dataType.appendString("B");
		values.appendString(strTraceLaunch);

		args.appendString("TIME_OUT");
		dataType.appendString("I");
		values.appendString(WEBCACHE_APPLY_TIMEOUT);
    
		// The ARGUMENTS value is appended further down, once the command line has been built,
		// which keeps the three lists aligned.
		args.appendString("ARGUMENTS");
		dataType.appendString("S");
    
		StringBuffer argsBuf = new StringBuffer();
    
		argsBuf.append(" -docbase_name ").append(appContext.getDocbase())
			   .append(" -config_object_id ").append(scsConfigId)
			   .append(" -force_refresh ").append(strForceRefresh)
			   .append(" -full_refresh ").append(strFullRefresh)
			   .append(scsTrace);
    
		// Source ids are joined by spaces inside one pair of double quotes; ids A and B give "A
		// B". An id whose getId throws is skipped, and if every id fails, buf stays null and the
		// option is left out.
		if (sourceIds != null && sourceIds.getCount() > 0){
			StringBuffer buf = null;
			for (int i = 0; i < sourceIds.getCount(); i++){
				try
				{
					IDfId objectId = sourceIds.getId(i);
					if (buf == null){
						buf = new StringBuffer().append("\"").append(objectId.getId());
					}else{
						buf.append(" ").append(objectId.getId());
					}
				}catch(DfException ignore){
					// ignore
				}
			}
			if (buf != null){
				buf.append("\"");
				argsBuf.append(" -source_object_id ").append(buf.toString());
			}
		}
    
		// The config location option is added only when the setting is present and non-empty.
		if (WEBCACHE_CONFIG_LOCATION != null && WEBCACHE_CONFIG_LOCATION.length() > 0)
		{
			argsBuf.append(" -config_location ").append(WEBCACHE_CONFIG_LOCATION);
		}
    
		values.appendString(argsBuf.toString());
		if (Trace.DEPLOYMENT){
		  Trace.println("WcmPublishingUtil.applyWebCacheServerMethod: methodArgs = "+methodArgs.append(argsBuf).toString());
		}
		IDfSession session = null;
    
		try
		{
			// Opens its own session, separate from any session the caller holds, and releases it
			// in the finally block.
			session = appContext.getSessionManager().getSession(appContext.getDocbase());
      
			String msg;
     
			IDfCollection col = session.apply(null, "HTTP_POST", args, dataType, values); 
			if (col.next())
			{
				int result = col.getInt("result");
				IDfId scsLog = col.getId("response_doc_id");
	        
				// A positive result with a response document counts as a failure; the document
				// text is read and thrown as the error message.
				if (result > 0 && scsLog != null)
				{
					IDfDocument doc = (IDfDocument)session.getObject(scsLog);
					ByteArrayInputStream bais = doc.getContent();
					if (bais.available() > 0)
					{
						StringBuffer valueStr = new StringBuffer();
						InputStreamReader isr = new InputStreamReader(bais);
						BufferedReader br = new BufferedReader(isr);
						try
						{
							String line;
							// Lines are joined with no separator, so the message is the whole log
							// on one line.
							while ((line = br.readLine()) != null){
								valueStr.append(line);
							}
						}catch (IOException i){
							// A read error is added to the text, so a partly read log still
							// produces an exception.
							valueStr.append("Error in reading SCS generated log file: ").append(i.toString());
						} finally {
							try{ 
								bais.close();
							}catch (IOException i){
							}
						}
						if (Trace.DEPLOYMENT){
							Trace.println("Publish WebCache failed: "+ valueStr.toString());
						}
						if (valueStr.length() > 0){
								throw new DfException(valueStr.toString());
						}
					}
				}
			}
			col.close();
			// Any non-empty message left on the session after the apply is raised as a
			// WcmException carrying the config id.
			msg = session.getMessage(3);
			// if there is any msg, throw an exception
			// using default exception ID and using the msg as the user string
			if (msg != null && msg.length() > 0){ 
				if (Trace.DEPLOYMENT){
				  Trace.println("PcmPublishService.applyWebCacheServerMethod: msg = " + msg);
				}
				throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_PUBLISH_VIA_WEBCACHE, scsConfigId, msg, null);
			}
		}catch (DfException dfe){
			// Two server error codes in the message are mapped to "not installed" and "not
			// running" WcmExceptions. Any other DfException is rethrown unchanged, including the
			// one built from the response log.
			if (dfe.getMessage().indexOf("DM_METHOD_E_HTTP_POST_APP_SERVER_NAME_INVALID") != -1){ 
				throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_WEBCACHE_NOT_INSTALLED);
			}
			else if (dfe.getMessage().indexOf("DM_METHOD_E_HTTP_COMMUNICATION") != -1){
		       throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_WEBCACHE_NOT_RUNNING);
			}
			else{
				  throw dfe;
			}
		}finally{
		   if (session != null){
			 appContext.getSessionManager().release(session);
		   }
		}	
	}

	/**
	 * Read once, when the class loads; a null or empty value leaves out -config_location.
	 */
	private static final String WEBCACHE_CONFIG_LOCATION = 
		WcmApplicationConfig.getSetting("webcache.config-location");
	
	/**
	 * Set in the static block below and passed as the TIME_OUT integer argument of every launch.
	 */
	private static String WEBCACHE_APPLY_TIMEOUT;
  
	static {
	    WEBCACHE_APPLY_TIMEOUT = WcmApplicationConfig.getSetting("webcache.apply-timeout");
	    // A missing or empty setting falls back to "120".
	    if (WEBCACHE_APPLY_TIMEOUT == null || WEBCACHE_APPLY_TIMEOUT.length() == 0){
	      WEBCACHE_APPLY_TIMEOUT = "120";
	    }
	}
}
