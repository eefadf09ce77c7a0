/*
 * Publishes content to web cache (SCS) servers and looks up which web cache configurations apply
 * to objects, channels and URLs. applyWebCacheServerMethod either schedules an
 * applyWebCacheServerMethodAsyncTask or calls applyWebCacheServerMethodSyn directly. The sync
 * method builds parallel argument lists for an HTTP_POST server method, runs it through
 * session.apply, reads the result row and any response log, and queues an error report. The
 * configuration lookups go from the public getters through __getWebCacheConfig, which finds
 * channels and calls __getChannelWebCacheInfo for each one. Every method takes its own session
 * from the app context's session manager and releases it in a finally block.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmWebcacheConfigInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WcmPublishingUtil
{
	/**
	 * Read once at class load; it is added to the server arguments only when non-empty.
	 */
	private static final String WEBCACHE_CONFIG_LOCATION = WcmApplicationConfig.getSetting("webcache.config-location");
	/**
	 * Not final because the static block replaces a missing or empty setting with "120"; the value
	 * is sent as the integer TIME_OUT argument.
	 */
	private static String WEBCACHE_APPLY_TIMEOUT = WcmApplicationConfig.getSetting("webcache.apply-timeout");
	/**
	 * Both status strings begin with a space so they read as a suffix, e.g. "SCS Publish for
	 * Site(id) failed".
	 */
	private static final String SCSPUBLISHFAILED  = " failed";
	private static final String SCSPUBLISHSUCCESS = " successful";
	private static final String AUTO_PUBLISH_KEY = "auto-publish";
	/**
	 * Public and mutable; the static block sets it only from the setting, e.g. "True" or "TRUE"
	 * give true, while null, "yes" or "1" give false.
	 */
	public static boolean AUTO_PUBLISH;

	static {
		// A null or empty timeout setting falls back to "120" before any call is built.
		if(WEBCACHE_APPLY_TIMEOUT == null ||
				WEBCACHE_APPLY_TIMEOUT.length() == 0){
			WEBCACHE_APPLY_TIMEOUT="120";
		}
		String isAutoPublish = WcmApplicationConfig.getSetting(AUTO_PUBLISH_KEY);
		AUTO_PUBLISH = isAutoPublish != null && isAutoPublish.toUpperCase().equals("TRUE");
	}

	/**
	 * Runs one publish synchronously: it encodes the flags as "T"/"F", builds name/type/value
	 * lists for the HTTP_POST method, applies it, and reads the first result row. A non-zero
	 * result pulls text from the response log document. A report is queued on failure or when
	 * tracing. A non-empty session message after the call raises a WcmException. DfExceptions are
	 * sorted by message text into "not installed", "not running" or ignored.
	 */
	public static void applyWebCacheServerMethodSyn(IWcmAppContext appContext, IDfId wcId, IDfList sourceIds, boolean forceRefresh, boolean launchAsync, boolean fullRefresh) throws DfException
	{
		// Stays empty unless both trace checks pass, so the -method_trace_level option is left out
		// of the server arguments by default.
		String scsTrace="";
		String strTraceLaunch;
		//  enable trace if WcmPublish and general tracing are enabled.
		if (Trace.WCMPUBLISH && Trace.isTracingEnabled()) {
			  String strMethodTraceLevel = "10";
			  strTraceLaunch = "T";
			  scsTrace = " -method_trace_level " + strMethodTraceLevel;
		}
		else {
			  String strMethodTraceLevel = "0";
			  strTraceLaunch = "F";
		}

		// Boolean arguments are typed "B" and passed as the strings "T" or "F".
		String strForceRefresh = forceRefresh ? "T" : "F";
		String strLaunchAsync = launchAsync ? "T" : "F";
		String strFullRefresh = fullRefresh ? "T" : "F";
		// Sent as the integer SAVE_RESPONSE value; the response_doc_id column read after the call
		// comes from this saved response.
		String strSaveResponse = "-1"; // save response
		String scsConfigId = wcId.getId();
		// Holds the same name, type and value triples as one comma-separated string; here it only
		// feeds the trace line after argsBuf is appended.
		StringBuffer methodArgs = new StringBuffer("null,HTTP_POST,APP_SERVER_NAME,S,WebCache,SAVE_RESPONSE" + ",I,"
								+ strSaveResponse + ",LAUNCH_ASYNC,B," + strLaunchAsync + ",TRACE_LAUNCH,B,"
								+ strTraceLaunch + ",TIME_OUT,I," + WEBCACHE_APPLY_TIMEOUT + ",ARGUMENTS,S,");

		// Three parallel lists, where entry i of each describes one argument; they must stay the
		// same length and order, or names pair with the wrong types or values.
		IDfList args = new DfList();
		IDfList dataType = new DfList();
		IDfList values = new DfList();
		// create the arguments and their data types and values
		args.appendString( "APP_SERVER_NAME" );
		dataType.appendString( "S" );
		values.appendString( "WebCache" );
		args.appendString( "SAVE_RESPONSE" );
		dataType.appendString( "I" );
		values.appendString( strSaveResponse );
		args.appendString( "LAUNCH_ASYNC" );
		dataType.appendString( "B" );
		values.appendString( strLaunchAsync );
		args.appendString( "TRACE_LAUNCH" );
		dataType.appendString( "B" );
		values.appendString( strTraceLaunch );
		args.appendString( "TIME_OUT" );
		dataType.appendString( "I" );
		values.appendString( WEBCACHE_APPLY_TIMEOUT );
		// ARGUMENTS gets its name and type now, but its value is only appended once argsBuf is
		// complete, so values is one entry short until then.
		args.appendString( "ARGUMENTS" );
		dataType.appendString( "S" );

		// create the arguments to passed to the method server
		StringBuffer argsBuf = new StringBuffer();
		// With repository "repo" and flags force=T, full=F this gives " -docbase_name repo
		// -config_object_id <id> -force_refresh T -full_refresh F", plus the trace option when
		// set.
		argsBuf.append( " -docbase_name ").append( appContext.getDocbase() ).append( " -config_object_id ").append( scsConfigId )
		.append( " -force_refresh ").append( strForceRefresh ).append(" -full_refresh ").append(strFullRefresh) // add the ScsTrace
		.append( scsTrace );
		// add the source object ids as a quoted, space separated list to the argument string:
		// -source_object_id "<id1> <id2> <id3>"
		if (sourceIds != null && sourceIds.getCount() > 0)
		{
			// buf stays null until the first readable id, so the opening quote is written only
			// once; ids A and B become "\"A B\"". Ids whose lookup throws are skipped, and if none
			// can be read no -source_object_id is added.
			StringBuffer buf = null;
			for (int i = 0; i < sourceIds.getCount(); i++)
	        {
				try
				{
					IDfId objectId = sourceIds.getId( i );
					if ( buf == null )
						buf = new StringBuffer().append( "\"" ).append( objectId.getId() );
					else
						buf.append( " ").append( objectId.getId() );
				}
				catch (DfException ignore)
				{
				}
	        }
			if ( buf != null )
			{
				// The closing quote is added only after the loop, so all ids form one quoted
				// argument.
				buf.append( "\"" );
				argsBuf.append( " -source_object_id ").append( buf.toString() );
			}
		}

		if (WEBCACHE_CONFIG_LOCATION != null && WEBCACHE_CONFIG_LOCATION.length() > 0)
		{
			argsBuf.append( " -config_location ").append( WEBCACHE_CONFIG_LOCATION );
		}

		values.appendString( argsBuf.toString() );

		// append changes methodArgs itself, but nothing reads it after this trace line.
		if ( Trace.WCMPUBLISH ) Trace.println( "WcmPublishingUtil.applyWebCacheServerMethod: methodArgs = " + methodArgs.append( argsBuf ).toString() );

		IDfSession session = null;
		try
		{
			// Released in the finally block on every path, including the exception paths below.
			session = appContext.getSessionManager().getSession( appContext.getDocbase() );
			// The configuration's object_name is only used to label the report text.
			IDfPersistentObject scsObj = session.getObject( new DfId( scsConfigId ) );
			String scsConfigName = scsObj.getString("object_name");
			// This read is overwritten after the apply; only the message read afterwards is
			// checked.
			String msg = session.getMessage( 3 );
			// The transaction argument is null; the returned collection is read for at most one
			// row.
			IDfCollection col = session.apply( null /*no transaction blocks needed*/, "HTTP_POST", args, dataType, values ) ;
        	StringBuffer valueStr = new StringBuffer();
        	String status  = "";
        	// Starts at -1, so if the collection has no row, result != 0 holds and a report is
        	// still queued.
        	int result     = -1;
        	ByteArrayInputStream bais;
        	if ( col.next() )
			{
        		// get response
        		result = col.getInt( "result" );
				// id of the SCS response log document
				IDfId scsLog = col.getId("response_doc_id");

				// Only 0 counts as success; any other value takes the failure branch and may read
				// the log.
				if ( result == 0 )
				{
					// publish successful
					status = SCSPUBLISHSUCCESS;
					valueStr.append("<html><body>SCS Publish for ").append(scsConfigName).append("(").append(scsConfigId).append(")").append(status).append("</body></html>");
				}
				else
				{
					status = SCSPUBLISHFAILED;
					// With no response document the failure report carries an empty body.
					if ( scsLog != null ) 
					{
						 bais = ((IDfDocument)session.getObject( scsLog )).getContent();
						// Empty content is skipped; otherwise lines are joined with no separator,
						// so "a" and "b" become "ab".
						if (bais.available() > 0)
                        {
                            InputStreamReader isr = new InputStreamReader(bais);
                            BufferedReader br = new BufferedReader(isr) ;
                            String line = null;
                            try
                            {
                                while ((line = br.readLine()) != null)
                                {
                                    valueStr.append(line);
                                }
                            }
                            catch (IOException i)
                            {
								valueStr.append("Error in reading SCS generated log file: ").append(i.toString());
                            }
                            finally
                            {
                                try
                                {
                                    bais.close();
                                }
                                catch (IOException i)
                                {
                                }
                            }
                        }
					}
				}
			}
			// Closed before the report and message check, so the collection is not held open
			// across them.
			col.close();
			// raise log event only if publish failed or publish tracing is on
        	if ( Trace.WCMPUBLISH || result != 0)
        	{
        		// The report title reuses the same "Name(id) status" text as the success HTML.
        		WcmUtil.queueErrorReport(appContext, WcmUtil.getSCSLogFileName(), "SCS Publish for "+ scsConfigName + "(" + scsConfigId+")" + status, valueStr.toString(), false, "WCM_SCS_EVENT", "html" );
        	}

			// after finishing every call to Apply: We must always do the following 2 things:
			// 1. Keep track of the returned session message with 'msg' variable.
			// 2. Check 'msg' for an error condition and throw an exception if found.
			msg = session.getMessage( 3 );
			// Any non-empty message turns the call into a WcmException that carries the
			// configuration id and the message.
			if ( msg != null && msg.length() > 0 )
			{
				if ( Trace.WCMPUBLISH )
					Trace.println( "WcmPublishingUtil.applyWebCacheServerMethod: msg = " + msg );
				throw new WcmException( appContext.getWcmResourceBundle(), IWcmException.WCM_E_PUBLISH_VIA_WEBCACHE, scsConfigId, msg, null );
			}
		}
		catch (DfException e)
		{
			// The message text decides the outcome: an invalid app server name maps to "web cache
			// not installed", an HTTP communication error maps to "not running", and any other
			// DfException ends the method normally.
			if (e.getMessage().indexOf("DM_METHOD_E_HTTP_POST_APP_SERVER_NAME_INVALID") != -1)
			{
				 throw new WcmException( appContext.getWcmResourceBundle(), IWcmException.WCM_E_WEBCACHE_NOT_INSTALLED );
			}
			else if (e.getMessage().indexOf("DM_METHOD_E_HTTP_COMMUNICATION") != -1)
			{
				// SCS publish is treated as failed if the server cannot be reached
				throw new WcmException( appContext.getWcmResourceBundle(), IWcmException.WCM_E_WEBCACHE_NOT_RUNNING);
			}
			else {
				// other failures are not treated as errors
			}
		}
		finally
		{
			// A session is released only if one was obtained before a failure.
			if ( session != null )
				appContext.getSessionManager().release( session );
		}
	}

	// Task wrapper for applyWebCacheServerMethodSyn
	static public class applyWebCacheServerMethodAsyncTask extends WcmAsyncTask
	{
		/**
		 * Captures every argument for a later call; the listener goes to the superclass and may be
		 * null, as it is from applyWebCacheServerMethod.
		 */
		public applyWebCacheServerMethodAsyncTask( IDfId wcId, IDfList sourceIds, boolean forceRefresh, boolean launchAsync, boolean fullRefresh, String strTaskName, IWcmAsyncTask.Status.Listener listener )
		{
			super( listener );
			m_wcId = wcId;
			m_sourceIds = sourceIds;
			m_forceRefresh = forceRefresh;
			m_launchAsync = launchAsync;
			m_fullRefresh = fullRefresh;
			m_strTaskName = strTaskName;
		}

		/**
		 * Reports status through update: aborted if an abort came before start, otherwise started,
		 * then completed at 100 or failed with the exception message.
		 */
		public void run(IWcmAppContext appContext)
		{
			if( Trace.WCMPUBLISH )
				Trace.println( "WcmPublishingUtil:: " + getName() + " run");

			// Checked once before any work; an abort requested later does not stop the publish
			// already running.
			if (isAbortInformed())
			{
				update( IWcmAsyncTask.Status.State.TASK_ABORTED, 0, null );
				return;
			}

			update( IWcmAsyncTask.Status.State.TASK_STARTED, 0, null );

			try
			{
				applyWebCacheServerMethodSyn(appContext, m_wcId, m_sourceIds, m_forceRefresh, m_launchAsync, m_fullRefresh );
				if( Trace.WCMPUBLISH )
					Trace.println( "WcmPublishingUtl:: applyWebCacheServerMethodAsyncTask done processing" );
				update( IWcmAsyncTask.Status.State.TASK_COMPLETED, 100, null );
			}
			catch( DfException e )
			{
				if( Trace.WCMPUBLISH )
					Trace.println( "WcmPublishingUtil:: " + e.getStackTraceAsString() );

				// Only DfException is caught here, so other exceptions leave the task with no
				// final status from this method.
				update( IWcmAsyncTask.Status.State.TASK_FAILED, 0, e.getMessage() );
			}
		}

		@Override
		public String getName()
		{
			// The name is whatever the creator passed; applyWebCacheServerMethod always uses
			// "publish".
			return m_strTaskName;
		}

		/**
		 * Fields are set once in the constructor and read only by run.
		 */
		private IDfId  m_wcId = null;
		private IDfList m_sourceIds;
		private boolean m_forceRefresh;
		private boolean m_launchAsync;
		private boolean m_fullRefresh;
		private String m_strTaskName;
	}

	/**
	 * Runs the webcache publish for the given webcache configuration, either as a scheduled
	 * asynchronous task or synchronously.
	 */
	public static void applyWebCacheServerMethod(IWcmAppContext appContext, IDfId wcId, IDfList sourceIds,
	        boolean forceRefresh, boolean launchAsync, boolean fullRefresh) throws DfException
	{
		// The async path returns at once, and errors surface only through task status. launchAsync
		// is still passed on, so the server call also gets LAUNCH_ASYNC "T".
		if( launchAsync ) {
			IWcmAsyncTask.Manager taskScheduler = WcmAsyncTaskManager.get(appContext);
			IWcmAsyncTask t = new applyWebCacheServerMethodAsyncTask( wcId, sourceIds, forceRefresh, launchAsync, fullRefresh, "publish", null );
			// The task is scheduled with a delay argument of 2L through the manager for this app
			// context.
			taskScheduler.scheduleTask(t, 2L);
		}
		else {
			try
			{
				// Synchronous path: the exception is traced and then rethrown unchanged to the
				// caller.
				applyWebCacheServerMethodSyn(appContext, wcId, sourceIds, forceRefresh, launchAsync, fullRefresh );
			}
			catch (DfException dfe)
			{
				if ( Trace.WCMPUBLISH )
					Trace.println( "WcmPublishingUtil.applyWebCacheServerMethod failed. Message: " + dfe.getStackTraceAsString() );
				throw dfe;
			}
		}
	}

	/**
	 * Returns true only when the primary query, or the fallback query after the primary fails,
	 * returns at least one row. Ids not starting with "09" return false before any session is
	 * taken, and any other DfException also yields false.
	 */
	public static boolean isObjectAlreadyPublished( IWcmAppContext appContext,  IDfId objectId, IDfId webcacheId, String format)
	{
		String strObjId = objectId.toString();
		if (!strObjId.startsWith("09"))
			return false;

		boolean isPub = false;
		IDfSession session = null;
		IDfCollection qryCol = null;
		IDfCollection qry52Col = null;
		try
		{
			session = appContext.getSessionManager().getSession( appContext.getDocbase() );

			String strWebCacheId = webcacheId.toString();
			// Assumes the web cache id has at least eight characters; shorter ids would make
			// substring throw.
			String lastEight = strWebCacheId.substring(strWebCacheId.length() - 8);

			// The object's modify date is formatted with the pattern shown and passed as the fifth
			// query parameter.
			String modify_date = session.getObject(objectId).getTime( "r_modify_date" ).asString(/* default format */"mm/dd/yyyy hh:mi:ss");
			// Parameter order must match the named query: last eight id characters, object id,
			// format, web cache id, modify date.
			String queryStr = WcmDQLUtil.getDQL( "WcmWebPublishingService.isObjectAlreadyPublished", new String[] {lastEight, strObjId, format, strWebCacheId, modify_date} );
			if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil.isObjectAlreadyPublished query: " + queryStr);

			IDfQuery qryObj = new DfQuery();
			qryObj.setDQL( queryStr );

			try
			{
				qryCol = qryObj.execute( session, IDfQuery.DF_READ_QUERY );

				// Any row at all marks the object as published; its columns are not read.
				if (qryCol.next() )
					isPub = true;
			}
			catch (DfException e)
			{
				// fall back to the SCS 5.2 query (without modify_date support)
				queryStr = WcmDQLUtil.getDQL( "WcmWebPublishingService.isObjectAlreadyPublished.SCS52", new String[] {lastEight, strObjId, format, strWebCacheId} );

				IDfQuery qry52Obj = new DfQuery();
				qry52Obj.setDQL( queryStr );

				// If this fallback also fails, the outer catch returns false; the finally block
				// still closes both collections.
				qry52Col = qry52Obj.execute( session, IDfQuery.DF_READ_QUERY );

				if (qry52Col.next() )
					isPub = true;
			}
			if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil.isObjectAlreadyPublished: obj " +  strObjId );
		}
		catch (DfException e)
		{
			if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil.isObjectAlreadyPublished: exception :" + e );
			// The finally block still runs after this return, closing collections and releasing
			// the session.
			return false;
		}
		finally
		{
			if (qryCol != null)
			{
				try
				{
					qryCol.close();
					qryCol = null;
				}
				catch (DfException e) {}
			}

			if (qry52Col != null)
			{
				try
				{
					qry52Col.close();
					qry52Col = null;
				}
				catch (DfException e) {}
			}
			appContext.getSessionManager().release( session );
		}
		return isPub;
	}

	/**
	 * Always passes no folder and localeOfObjectOnly false, so locale filtering by the object's
	 * own language is never applied.
	 */
	public static WcmWebcacheConfigInfo.List getAllWebCacheConfig(IWcmAppContext appContext, IDfId dfObjId, String state, boolean siteWithEffectiveLabel) throws DfException
	{
		/**
	     * Returns the webcache configs of all channels associated with the object,
	     * irrespective of the object's locale.
	     */
	    return __getWebCacheConfig(appContext, dfObjId, null, false, state, siteWithEffectiveLabel);
	}

	/**
	 * Folder id is null, so channels are found from the object itself; only "09" ids turn on
	 * per-object locale filtering.
	 */
	public static WcmWebcacheConfigInfo.List getApplicableWebCacheConfig(IWcmAppContext appContext, IDfId dfObjId, String state, boolean siteWithEffectiveLabel) throws DfException
	{
	    /**
	     * Get webcache configs for a folder, cabinet or document. For documents only
	     * the configs matching the document's locale are returned.
	     */
	    if ( dfObjId.getId().startsWith("09") )
	        return __getWebCacheConfig(appContext, dfObjId, null, true, state, siteWithEffectiveLabel);
	    else
	        return __getWebCacheConfig(appContext, dfObjId, null, false, state, siteWithEffectiveLabel);
	}

	/**
	 * Same prefix rule as the two-argument variant, but channels are looked up through dfFldId
	 * when it is non-null.
	 */
	public static WcmWebcacheConfigInfo.List getApplicableWebCacheConfig(IWcmAppContext appContext, IDfId dfObjId, IDfId dfFldId, String state, boolean siteWithEffectiveLabel) throws DfException
	{
	    /**
	     * Get webcache configs for a document or folder, cabinet, looking up channels by the
	     * given folder. For documents only the configs matching the document's locale are returned.
	     */
	    if ( dfObjId.getId().startsWith("09") )
	        return __getWebCacheConfig(appContext, dfObjId, dfFldId, true, state, siteWithEffectiveLabel);
	    else
	        return __getWebCacheConfig(appContext, dfObjId, dfFldId, false, state, siteWithEffectiveLabel);
	}

	/**
	 * Returns an empty list for a null id. An id starting with "0c" is treated as a channel and
	 * returned alone. Otherwise results are concatenated in order: channels found by query,
	 * folder-based configurations, and for "0b" ids the object itself as a channel. Duplicates are
	 * kept. Each per-channel call opens its own session while this one's session and collection
	 * stay open.
	 */
	private static WcmWebcacheConfigInfo.List __getWebCacheConfig(IWcmAppContext appContext, IDfId dfObjId, IDfId dfFldId, boolean localeOfObjectOnly, String state, boolean siteWithEffectiveLabel) throws DfException
	{
	    IDfCollection col1 = null;
	    IDfCollection col2 = null;
	    WcmWebcacheConfigInfo.List retList = new WcmWebcacheConfigInfo.List();
	    if ( dfObjId == null )
	    {
	        return retList;
	    }

	    IDfSession session = null;
	    try
	    {
	        // Get a session
	        session = appContext.getSessionManager().getSession( appContext.getDocbase() );
	        String objId = dfObjId.getId();
	        String fldId = null;
	        if (dfFldId != null) fldId = dfFldId.getId();
	        // For this branch no channel query runs; the object's own id and name are used as the
	        // channel.
	        if ( objId.startsWith("0c") )
	        {
	            // Get the global publishing informtion of this channel
	            IDfPersistentObject perObj = session.getObject( dfObjId );
	            String channelName = perObj.getString("object_name");
	            // Passing null as the object makes the helper take its cabinet/folder branch, with
	            // no document locale read.
	            WcmWebcacheConfigInfo.List aList = __getChannelWebCacheInfo( appContext, /*objId*/null, localeOfObjectOnly, siteWithEffectiveLabel, state, objId, channelName);
	            retList.addAll(aList);
	            return retList;
	        }

	        // get a a list of all the channels associated with this folder/cabinet/document
	        String qryStr;
	        // A given folder id switches both queries to their "1" variants keyed by the folder
	        // instead of the object.
	        if (dfFldId == null)
	        	qryStr = WcmDQLUtil.getDQL( "multisites.findchannel", new String[] {objId} );
	        else
	        	qryStr = WcmDQLUtil.getDQL( "multisites.findchannel1", new String[] {fldId} );
	        IDfQuery qry1 = new DfQuery();
	        qry1.setDQL( qryStr );
	        col1 = qry1.execute( session, IDfQuery.DF_READ_QUERY );

	        while ( col1.next() )
	        {
	            String channelId = col1.getString("r_object_id");
	            String channelName = col1.getString("object_name");
	            // Each channel row produces zero or more configurations, all added to retList.
	            WcmWebcacheConfigInfo.List aList = __getChannelWebCacheInfo( appContext, dfObjId, localeOfObjectOnly, siteWithEffectiveLabel, state, channelId, channelName);
	            retList.addAll(aList);
	        }

	        // If we have a folderbased scs configuration, then we have to also fetch the
	        // list of those channels
	        String qry;
	        // Folder-based configurations are looked up the same way, by object or by folder.
	        if (dfFldId == null)
	        	qry = WcmDQLUtil.getDQL( "scsconfig.findfolderbased", new String[]{objId} );
	        else
	        	qry = WcmDQLUtil.getDQL( "scsconfig.findfolderbased1", new String[]{fldId} );
	        IDfQuery qry2 = new DfQuery();
	        qry2.setDQL( qry );
	        col2 =  qry2.execute( session, IDfQuery.DF_READ_QUERY );
	        WcmWebcacheConfigInfo.List aList1;

	        while ( col2.next() )
	        {
	            String channelId = col2.getString("r_object_id");
	            String channelName = col2.getString("object_name");
	            aList1 = __getChannelWebCacheInfo( appContext, dfObjId, localeOfObjectOnly, siteWithEffectiveLabel, state, channelId, channelName);
	            retList.addAll(aList1);
	        }

	        // Now lets also add the default webcache configurations
	        // Fetch the publishing informtion of the channels
	        if ( objId.startsWith("0b") )
	        {
	            // Get the global publishing informtion of the cabinets

	            IDfPersistentObject perObj = session.getObject( dfObjId );
	            String channelName = perObj.getString("object_name");
	            // The object is passed as null here too, so no document locale is used for the
	            // cabinet's own configurations.
	            aList1 = __getChannelWebCacheInfo( appContext, null, localeOfObjectOnly, siteWithEffectiveLabel, state, objId, channelName);
	            retList.addAll(aList1);
	        }
	    }
	    catch (DfException e)
	    {
	        // Rethrown unchanged; the finally block closes whichever collections were opened and
	        // releases the session.
	        throw e;
	    }
	    finally
	    {
	        if ( col1 != null )
	        {
	            col1.close();
	        }
	        if ( col2 != null )
	        {
	            col2.close();
	        }
	        appContext.getSessionManager().release( session );
	    }
	    return retList;
	}

	/**
	 * Builds a quoted locale list, then runs one query with state, channel id, format and that
	 * list passed twice. With global content management on, an empty locale and default "en" give
	 * "' ','en'", a locale "fr" gives "'fr'", and "en" itself gives "' ','en'". With it off and
	 * default "en", "en" gives "' ', 'en'". Other non-empty values are quoted alone, while null or
	 * empty values stay as passed. With no default, the list is null.
	 */
	public static WcmWebcacheConfigInfo.List getChannelWebCacheInfo(IWcmAppContext appContext, String state, IDfId channelIdObj, String strLocale, String selectedFormat ) throws DfException
	{
	    IDfSession session = null;
	    IDfCollection col = null;
	    WcmWebcacheConfigInfo.List retList = new WcmWebcacheConfigInfo.List();
	    try
	    {
	        session = appContext.getSessionManager().getSession( appContext.getDocbase() );
	        IWcmConfig config = appContext.getConfig( session );
	        String defaultLocale = config.getDefaultLocaleCode();

	        // build the quoted locale filter, including the default locale where applicable
	        if ( config.getGlobalContentManagementFlag() )
	        {
	            if ( strLocale == null )
	                strLocale = "";
	            if ( strLocale.length() == 0 )
	            {
	                if ( defaultLocale != null )
	                    strLocale = "' ','" + WcmUtil.escapeQuotes( defaultLocale, "'" ) + "'";
	                else
	                    strLocale = "' '";
	            }
	            else if ( strLocale.equals(defaultLocale) )
	                strLocale = "' ','" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
	            else
	                strLocale = "'" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
	        }
	        else if ( defaultLocale != null )
	        {
	            if ( defaultLocale.equals(strLocale) )
	                strLocale = "' ', '" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
	            else if ( strLocale != null && strLocale.length() > 0 )
	                strLocale = "'" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
	        }
	        else
	            strLocale = null;

	        // A null channel is passed as a null parameter to the named query.
	        String channelIdStr = channelIdObj == null ? null : channelIdObj.getId();
	        String qryStr = WcmDQLUtil.getDQL( "multisites.findwebcacheconfig2", new String[] {state == null ? null : WcmUtil.escapeQuotes( state, "'" ), channelIdStr,
	        		selectedFormat == null ? null : WcmUtil.escapeQuotes( selectedFormat, "'" ), strLocale, strLocale} );
	        IDfQuery qry = new DfQuery();
	        qry.setDQL( qryStr );
	        col = qry.execute( session, IDfQuery.DF_READ_QUERY );
	        while ( col.next() )
	        {
	            String id = col.getString("r_object_id");
	            String siteTitle = col.getString("title");
	            String name = col.getString("object_name");
	            String locale = col.getString("language_code");
	            // Each result has a null state list, an empty effective label and an empty channel
	            // name; only id, name, title, channel id and locale are filled.
	            WcmWebcacheConfigInfo configInfo = new WcmWebcacheConfigInfo(new DfId(id), null, "", name, siteTitle, channelIdObj, "", locale);
	            retList.add(configInfo);
	        }
	    }
	    catch (DfException e)
	    {
	        throw e;
	    }
	    finally
	    {
	        if ( col != null )
	        {
	            col.close();
	        }
	        appContext.getSessionManager().release( session );
	    }
	    return retList;
	}

	/**
     * Returns the list of information about the applicable webcache configurations
     * associated with a channel.
     * @param objId -- The id of the source document or folder, or null for a channel or cabinet
     * @param channelId -- The id of the channel
     * @param channelName -- The name of the channel
     *
     * @return WcmWebcacheConfigInfo.List Structured list of the information for all
     *  webcache configurations associated with the channel specified by channelId.
     */
	private static WcmWebcacheConfigInfo.List __getChannelWebCacheInfo(IWcmAppContext appContext, IDfId objId, boolean localeOfObjectOnly, boolean siteWithEffectiveLabel, String state, String channelId, String channelName ) throws DfException
	{

	    WcmWebcacheConfigInfo.List retList = new WcmWebcacheConfigInfo.List();

	    IDfCollection col2 = null;
	    IDfSession session = null;
	    try
	    {
	        // Get a session
	        session = appContext.getSessionManager().getSession( appContext.getDocbase() );

	        // If the scs is not installed, just return
	        if ( WcmPublishingUtil.isSCSInstalled(session) == false )
	        {
	            // When the probe query fails, no configurations are returned and no other query
	            // runs.
	            if ( Trace.WCMPUBLISH ) Trace.println("SCS is not installed");
	            return retList;
	        }

	        IDfId channelIdObj = new DfId(channelId);

	        IWcmConfig config = appContext.getConfig( session );
	        boolean isGlobalizationOn   = config.getGlobalContentManagementFlag();
	        // The prefix starts as the blank-locale value "' '"; the suffix stays null unless a
	        // document locale path sets it.
	        String strLocalePrefix = "' '";
	        String strLocaleSuffix = null;
	        String strDefaultLocale = config.getDefaultLocaleCode();
	        String qryStr="";
	        boolean isWebCabinetOrFolder = false;
	        String strLocale = "";

	        // A null object means a channel or cabinet lookup, which takes the folder query with
	        // the blank-locale defaults.
	        if (objId != null)
	        {

	        	// The document is loaded only to read its language_code; an empty code is
	        	// normalised to "".
	        	IWcmContent wcmDoc = (IWcmContent)appContext.getObject( objId, IWcmContent.class.getName(), session );
	        	//get current document locale. Even a version has a valid locale.
	        	strLocale = wcmDoc.getString("language_code");
	        	if (strLocale == null) strLocale = "";

	        	// If the caller requires associated webcache configs of sources object's channel, irrespective of locale,
	        	// then do not prepare the locale filter column.
	        	if (!localeOfObjectOnly)
	        	{
	        		// Without per-object filtering, the folder query is used even for a document.
	        		strLocaleSuffix = null;
	        		isWebCabinetOrFolder = true;
	        	}
	        	else
	        	{
	        		// Filtering is built only if the document or the repository has a non-empty
	        		// locale; otherwise both stay at their defaults.
	        		if ((strLocale != null) && (strLocale.length() > 0) ||
	                        ((strDefaultLocale != null) && (strDefaultLocale.length() > 0)))
	        		{
	        			// Otherwise prepare locale filter column using the current document's locale, default locale
		        		// and fallback locales.
		        		if (isGlobalizationOn)
		        		{
		        			// Doc "de" with default "en" gives prefix "'de'"; doc "en" gives "'
		        			// ','en'"; an empty doc locale with default "en" gives "' ','en'" and
		        			// makes "en" the locale used below.
		        			if (strLocale.length() > 0)
		        			{
		        				if (strLocale.equals(strDefaultLocale))
		        					strLocalePrefix = "' ','" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
		        				else
		        					strLocalePrefix = "'" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
		        			}
		        			else if ((strDefaultLocale != null) && (strDefaultLocale.length() > 0))
		        			{
		        				strLocalePrefix = "' ','" + WcmUtil.escapeQuotes( strDefaultLocale, "'" ) + "'";
		        				strLocale = strDefaultLocale;
		        			}
		        			else
		        			{
		        				// With neither locale set, null is what gets passed to the
		        				// fallback lookup.
		        				strLocale = null;
		        			}
		        			// For fallbck docs, include the left related language codes into the filter column
		        			if (wcmDoc.isFallbackOn())
		        			{
		        				// Fallback codes are appended to the prefix, so prefix "'de'" with
		        				// list x, y gives suffix "'de','x','y'"; a null list leaves the
		        				// suffix equal to the prefix.
		        				IDfList fallbackList = WcmLocaleUtil.getLeftRelatedList(appContext, strLocale);
		        				String strFallbackList= "";
		        				if (fallbackList != null)
		        				{
		        					int count = fallbackList.getCount();
		        					for (int i=0; i<count; i++)
		        					{
		        						strFallbackList += ",'" + WcmUtil.escapeQuotes( (String)fallbackList.getString(i), "'" ) +"'";
		        					}
		        					strLocaleSuffix = strLocalePrefix + strFallbackList;
		        				}
		        				else
		        				{
		        					strLocaleSuffix = strLocalePrefix;
		        				}
		        			}
		        			else
		        			{
		        				strLocaleSuffix = strLocalePrefix;
		        			}
		        		}
		        		else
		        		{
		        			// An empty locale becomes " ". The suffix is set only when a default
		        			// exists, e.g. doc "en" with default "en" gives "' ', 'en'"; with no
		        			// default it stays null and becomes "' '" below.
		        			if (strLocale.length() == 0)
								strLocale = " ";
		        			if ((strDefaultLocale != null) && (strDefaultLocale.length() > 0))
	        				{
		        				if (strDefaultLocale.equals(strLocale))
		        					strLocaleSuffix = "' ', '" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
		        				else
		        					strLocaleSuffix = "'" + WcmUtil.escapeQuotes( strLocale, "'" ) + "'";
	        				}
		        		}
	        		}
	        	}
	        }
	        else
	        	isWebCabinetOrFolder=true;
	        // retrieve webcache configurations of content lanaguge or default locale.
	        String orderBy = "order by title";

	        // The effective-label clause is included only when requested; otherwise a null
	        // parameter is passed to the query.
	        String effectiveLabelPrefix=null;
	        if (siteWithEffectiveLabel)
	            effectiveLabelPrefix = "and effective_label <> ' '";

	        // Both filters fall back to the blank-locale value, so neither query gets an empty
	        // locale parameter.
	        if (strLocalePrefix == null || strLocalePrefix.length() == 0)
	            strLocalePrefix = "' '";

	        if (strLocaleSuffix == null || strLocaleSuffix.length() == 0)
	            strLocaleSuffix = "' '";

	        // The folder query takes one locale argument, while the document query takes two. With
	        // globalization on, the first is the plain prefix and the second adds any fallback
	        // codes.
	        if (isWebCabinetOrFolder)
	        {
	        	qryStr = WcmDQLUtil.getDQL("multisites.findwebcacheconfigForFolderWebCab", new String[] {effectiveLabelPrefix, state == null ? null : WcmUtil.escapeQuotes( state , "'"), channelId,
	        			isGlobalizationOn ? strLocalePrefix : strLocaleSuffix, orderBy});
	        }
	        else
	        {
	        	qryStr = WcmDQLUtil.getDQL("multisites.findwebcacheconfig", new String[] {effectiveLabelPrefix, state == null ? null : WcmUtil.escapeQuotes( state , "'"), channelId,
	        			isGlobalizationOn ? strLocalePrefix : strLocaleSuffix, strLocaleSuffix, orderBy});
	        }

	        if ( Trace.WCMPUBLISH ) Trace.println( "WcmPublishingUtil.WcmWebcacheConfigInfo.List __getChannelWebCacheInfo: multisites.findwebcacheconfig = "+qryStr);

	        IDfQuery qry2 = new DfQuery();
	        qry2.setDQL( qryStr );

	        col2 =  qry2.execute( session, IDfQuery.DF_READ_QUERY );

	        // One single-element list is shared by every info built in this call, not copied per
	        // entry.
	        ArrayList stateList = new ArrayList();
	        stateList.add(state);

	        while ( col2.next() )
	        {
	            IDfId id = col2.getId("r_object_id");
	            String effectiveLabel = col2.getString("effective_label");
	            String locale = col2.getString("language_code");
	            String siteTitle = col2.getString("title");
	            // A blank title falls back to object_name, so siteTitle and siteName can be the
	            // same.
	            if ( siteTitle.length() == 0)
	                siteTitle = col2.getString("object_name");
	            String siteName = col2.getString("object_name");
	            WcmWebcacheConfigInfo info = new WcmWebcacheConfigInfo(id, stateList, effectiveLabel, siteName, siteTitle, channelIdObj, channelName, locale);
	            retList.add(info);
	        }

	        // Nulled after closing, so the finally block does not close the collection a second
	        // time.
	        col2.close();
	        col2 = null;
	    }

	    catch (DfException e)
	    {
	        throw e;
	    }
	    finally
	    {
	        if ( col2 != null )
	        {
	            col2.close();
	        }
	        appContext.getSessionManager().release( session );
	    }
	    return retList;
	}


	/**
    * This API returns a list of web cache configurations for Edition as its state present in "Select Publishing State" menu on an edition.
    *
    * @return A list of names of the active web cache configurations, ordered by name.
    **/
    public static IDfList getEditionWebCacheConfigNames(IWcmAppContext appContext)throws DfException
    {
    	// The "ANY VERSION" label is used for configurations that apply to any version
    	return getWebCacheConfigNamesForVersionLabel(appContext, "ANY VERSION");
    }

    /**
     * Returns the names of active configurations that carry the given version label, sorted by
     * name; the label is quote-escaped before it goes into the query.
     */
    private static IDfList getWebCacheConfigNamesForVersionLabel(IWcmAppContext appContext,String versionLabel )throws DfException
    {
		IDfList configlist = new DfList();
		IDfCollection collection = null;
		IDfSession session = null;
		try{
			session = appContext.getSessionManager().getSession( appContext.getDocbase() );
			IDfQuery qry = new DfQuery();
			qry.setDQL("select object_name from dm_webc_config where is_active=1 AND any version_labels = '"+WcmUtil.escapeQuotes( versionLabel,"'" )+"' order by object_name");
			collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
			while( collection.next() )
			{
				String configName = collection.getString("object_name");
				configlist.appendString(configName);
			}
        }finally
		{
			if( collection != null )
			{
				collection.close();
				collection = null;
			}
			appContext.getSessionManager().release( session );
		}
		return configlist;
	}

	// This API returns the webcache config id matching with any of its website url
	public static IDfId getWebcacheIdFromUrl(IWcmAppContext appContext, String url, String strWebCachePrefix) throws DfException
	{
		// Returns the id of the first active, non-replication configuration whose target URL
		// prefix starts with strWebCachePrefix, ignoring case. It returns null for a malformed url
		// or when nothing matches.
		IDfSession session = null;
		IDfCollection collection = null;
		String wcId = null;
		try
		{
			// simple check for malformed website url
			try
			{
				// The URL object is built only to validate the input; a malformed url returns null
				// before any session is taken.
				URL theUrl = new URL(url);
			}
			catch(MalformedURLException e)
			{
				if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil::getWebcacheIdFromUrl malformed url - " + url);
				return null;
			}

			session  = appContext.getSessionManager().getSession( appContext.getDocbase() );
			// Configurations are joined to targets by object_name. Targets with the
			// REPLICATION_TARGET extended property are excluded, and no order is set, so row order
			// decides which match wins.
			String qry = "select t.target_virtual_dir, c.r_object_id from dm_webc_config c, dm_webc_target t "+
						 " where c.object_name=t.object_name and c.is_active=1 and t.r_object_id not in (select r_object_id from dm_webc_target where any a_extended_properties = "+
						 "'REPLICATION_TARGET') " ;
			IDfQuery iDfQuery = new DfQuery();
			iDfQuery.setDQL( qry );
			collection = iDfQuery.execute( session, IDfQuery.DF_READ_QUERY);
			String targetDir;
			boolean found = false;
			while (collection.next())
			{
                targetDir = collection.getString("target_virtual_dir").toLowerCase();
                if( targetDir==null || targetDir.length()<=0 )
                	continue;
                // prepare the url prefix of each virtual dir *without* query string. For example, the virtual
                // dir may be 'http://docbase:2345/scs/common_upload?srv=1&type=2&oth=etc'. However, we
                // take the url without the query string ('?' and stuff following that) - i.e.
                // 'http://docbase:2345/scs/common_upload'.
                try
                {
                	URL theUrl = getURL(targetDir);
                	String targetUrlPrefix = theUrl.getProtocol() + "://" + theUrl.getHost() + ":" + theUrl.getPort() + theUrl.getPath();

	                if ( Trace.WCMPUBLISH )
	                {
		                Trace.println("WcmPublishingUtil::getWebcacheIdFromUrl - comparing website url with SCS url: ");
		                Trace.println("website url prefix: "+targetUrlPrefix);
		                Trace.println("SCS url prefix: "+strWebCachePrefix);
	                }
	                if (targetUrlPrefix.toLowerCase().startsWith(strWebCachePrefix.toLowerCase()))
	                {
	                	found = true;
	                	// The first match ends the loop; later rows are not compared.
	                	wcId = collection.getString("r_object_id");
	                	break;
	                }
                }
                catch (Exception e) {
                    // Any exception from one target URL only skips that row; the search goes on.
                    if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil::getWebcacheIdFromUrl malformed target url prefix - " + targetDir);
                    continue;
                }
			}
			collection.close();
			collection = null;
			if (!found)
			{
				if ( Trace.WCMPUBLISH )
					Trace.println("WcmPublishingUtil::getWebcacheIdFromUrl - no webcache id found for url: "+url);
			}
		}
		finally
		{
			if (collection != null)
			{
				collection.close();
				collection = null;
			}
	        appContext.getSessionManager().release( session );
		}
		// A null result becomes null; otherwise the string id from the matching row is wrapped in
		// a DfId.
		if( wcId == null)
			return null;
		return new DfId(wcId);
	}

	/**
	 * Leaves a URL with an explicit port unchanged. Otherwise it rebuilds it with port 80 whatever
	 * the protocol. getFile keeps the query string here; the caller drops it by using getPath.
	 */
	private static URL getURL( String strURL) throws Exception
	{
		URL url = new URL(strURL);
		int port = url.getPort();
		if (port == -1)
		{
			// no explicit port: use the default http port
			String strProtocol = url.getProtocol();
			String strHost = url.getHost();
			String strFile = url.getFile();
			port = 80;
			url = new URL(strProtocol, strHost, port, strFile);
		}
		return url;
	}

	/**
	 * Returns null for a null or empty URL or for no matching configuration, and null when the
	 * lookup table has no row for the path. Otherwise it strips the path down to a relative URL,
	 * looks it up in that configuration's table, and returns the current version id, the
	 * configuration id and the content id.
	 */
	public static PublishingInfo getURLPublishingInfo(IWcmAppContext appContext, String theUrl, String strWebCachePrefix) throws DfException, MalformedURLException
	{
		PublishingInfo pubInfo = null;
		if (theUrl == null || theUrl.length() == 0)
			return null;

		IDfSession session = null;
		IDfId webcacheId = getWebcacheIdFromUrl(appContext, theUrl, strWebCachePrefix);
		if(webcacheId==null)
			return null;

		IDfCollection collection = null;
		// The table name uses the configuration id from its ninth character onward.
		String wcId = webcacheId.getId().substring(8);
		String objectId = null;
		String contentId = null;

		try
		{
			session  = appContext.getSessionManager().getSession( appContext.getDocbase() );

			// remove the prefix of matching webcache target url and use it to query
			URL webCachePrefix = new URL(strWebCachePrefix);
			String strWCPrefixPath = webCachePrefix.getPath();
			URL url = new URL(theUrl);
			String webcUrl = url.getPath();

			int qIndex;
			if ( (qIndex = webcUrl.lastIndexOf('?')) != -1)
			    webcUrl = webcUrl.substring(0,qIndex);

			// Try finding website, if exists, strip that and then query
			if (strWCPrefixPath != null && strWCPrefixPath.length() != 0) {
			    // If the prefix path occurs anywhere, that many leading characters are cut, e.g.
			    // "/site/cms1/abc.gif" with prefix "/site" becomes "/cms1/abc.gif".
			    int index = webcUrl.lastIndexOf(strWCPrefixPath);
			    if ( index != -1 )
			    	webcUrl = webcUrl.substring(strWCPrefixPath.length());
			}

			// Make sure webcUrl is of the form cms1/abc.gif, not /cms1/abc.gif. Otherwise no match is found in SCS
			if (webcUrl.startsWith("/"))
			{
				// indexOf is 0 here, so exactly one leading slash is removed, e.g. "/cms1/abc.gif"
				// becomes "cms1/abc.gif".
				int startIndex = webcUrl.indexOf("/");
				webcUrl = webcUrl.substring(startIndex+1);
			}
			// The path is quote-escaped before it is put into the literal.
			String qry = "select r_object_id, content_id from dm_webc_"+wcId+"_s where a_webc_url='"+WcmUtil.escapeQuotes( webcUrl, "'" )+"'";
			IDfQuery iDfQuery = new DfQuery();
			iDfQuery.setDQL( qry );
			collection = iDfQuery.execute( session, IDfQuery.DF_READ_QUERY);
			// Only the first matching row is used.
			if (collection.next())
			{
				objectId = collection.getString("r_object_id");
				contentId = collection.getString("content_id");
			}
			else
			{
				if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil::getURLPublishingInfo - query returns nothing : "+qry);
			}
			collection.close();
			collection = null;
			if (objectId != null)
			{
				// The published objectId may not be the current version object id
				IDfId curObjectId = WcmUtil.getCurrentObjectId(appContext, new DfId(objectId));
				// The published row may name an older version, so the id is mapped to the current
				// version, while the content id is taken as stored.
				pubInfo = new PublishingInfo(curObjectId, webcacheId, new DfId(contentId));
			}
		}
		catch (DfException e)
		{
			if ( Trace.WCMPUBLISH ) Trace.println("WcmPublishingUtil::getURLPublishingInfo - Exception: "+e.getMessage());
			throw e;
		}
		catch (MalformedURLException ee)
		{
			throw ee;
		}
		finally
		{
			if (collection != null)
			{
				collection.close();
				collection = null;
			}
	        appContext.getSessionManager().release( session );
		}
		return pubInfo;
	}

	/**
	 * Runs a probe query on global_publishing: it returns false only if the query throws, so an
	 * empty target table still counts as installed.
	 */
	private static boolean isSCSInstalled(IDfSession session) throws DfException
	{
		boolean isSCSAvailable = true;
	    IDfCollection collection = null;
	    try
	    {
	        String qry = "select global_publishing from dm_webc_target";
	        IDfQuery iDfQuery = new DfQuery();
	        iDfQuery.setDQL( qry );
	        // The row, if any, only triggers a trace line; its value is not read.
	        collection = iDfQuery.execute( session, IDfQuery.DF_READ_QUERY);
	        if (collection.next())
	    	{
	            if ( Trace.WCMPUBLISH ) Trace.println("SCS is available");
	    	}
	    }
	    catch (DfException dfe)
	    {
	    	// SCS is not available if global_publishing attribute does not exist
	    	isSCSAvailable = false;
	    }
	    finally
	    {
	        if (collection != null)
	            collection.close();
	    }
		return isSCSAvailable;
	}

	/*
	 * Inner class to store pubilshing information
	 */
	static public class PublishingInfo
	{
		/**
		 * Immutable holder for the three ids returned by getURLPublishingInfo; fields are set only
		 * here.
		 */
		public PublishingInfo(IDfId objectId, IDfId webcacheId, IDfId contentId)
		{
	        m_objectId = objectId;
	        m_webcacheId = webcacheId;
	        m_contentId = contentId;
		}
		public IDfId getObjectid()
		{
			return m_objectId;
		}
		public IDfId getWebcacheId()
		{
			return m_webcacheId;
		}
		public IDfId getContentId()
		{
			return m_contentId;
		}

		private IDfId  m_objectId = null;
		private IDfId  m_webcacheId = null;
		private IDfId  m_contentId = null;
	}
}
