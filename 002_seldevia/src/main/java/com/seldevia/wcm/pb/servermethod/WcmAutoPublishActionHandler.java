package com.seldevia.wcm.pb.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmPublishingUtil;
import com.seldevia.wcm.servermethod.WcmServerMethod;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Server method that publishes every wcm_auto_publish rule whose next_invocation has passed, then
 * moves each rule's next_invocation forward.
 */
public class WcmAutoPublishActionHandler extends WcmServerMethod.ActionHandler
{
    /**
     * Standalone entry point; the arguments are passed to WcmServerMethod as they are.
     */
    public static void main(String[] args)
    {
        WcmAutoPublishActionHandler actionHandler = new WcmAutoPublishActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

    /**
     * @see com.seldevia.wcm.servermethod.WcmServerMethod.ActionHandler#executeAction(java.util.Map, java.io.OutputStream)
     */
    public int executeAction(Map parameters, OutputStream output) throws DfException
    {
    	if (Trace.WCMPUBLISH)
        {
            Trace.println(theClass, "Begin auto publish job.");
        }
        IDfSession session = null;
        IDfSessionManager sessionMgr = null;
        try
        {
            sessionMgr = getWcmAppContext().getSessionManager();
            session = sessionMgr.getSession(getWcmAppContext().getDocbase());
            autoPublish(session, getWcmAppContext());
        }
        catch (DfException e)
        {
        	Trace.error(theClass, "executeAction error", e);
        	WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
        			getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
					e.getMessage());
            // Any repository failure is queued as an error report and ends the job with code 10;
            // success returns 0.
            return 10;
        }
        finally
        {
            // The check is on the session, not the manager, because the manager is set first and
            // getSession may have thrown before a session existed.
            if (session != null)
            {
                sessionMgr.release(session);
                sessionMgr.clearIdentities();
            }
        }

    	return 0;
    }

	/**
	 * Find the documents that should be published and publish them
	 * 
	 * @param session
	 *        session for repository interaction
	 * @param appContext
	 *        application context for publishing operations
	 */
	protected static void autoPublish(IDfSession session, IWcmAppContext appContext) throws DfException
	{
		// Build the query. Order by the 'parent_id' field so we can group the
		// docs belonging to the same web cache together in our list so they can
		// be published with one call.
		IDfQuery query = new DfQuery();
		// ORDER BY parent_id keeps rows of one web cache next to each other, which the batching
		// below relies on; without it one cache would be split into many small publish calls.
		String qryStr = "SELECT parent_id, child_id, r_object_id, run_interval, run_mode, next_invocation FROM wcm_auto_publish WHERE next_invocation <= DATE(NOW) ORDER BY parent_id";
		query.setDQL(qryStr);
		IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
		try
		{
			IDfList docList = null;
			IDfId listWebcacheId = null;
			IDfId webcacheId = null;
			// A batch is flushed when the cache ID changes or the batch already holds
			// DOCS_PER_PUBLISH ids, so 60 due documents for one cache go out as 25, 25 and 10.
			while (collection.next())
			{
				// Get the webcache ID.
				webcacheId = collection.getId("parent_id");

				// If the web cache has changed or we've accumulated a
				// predefined number of documents (DOCS_PER_PUBLISH) in our list
				// of documents to publish, do the publishing
				if ((listWebcacheId != null)
						&& (!listWebcacheId.equals(webcacheId) || docList.getCount() >= DOCS_PER_PUBLISH))
				{
					publish(appContext, listWebcacheId, docList);
					// Clearing the owner makes the next check start a fresh list for the current
					// row.
					listWebcacheId = null;
				}

				if (listWebcacheId == null)
				{
					listWebcacheId = webcacheId;
					// list of object IDs
					docList = new DfList(3);
				}

				// Add the document specified by the current result to our list
				// of documents to be published.
				IDfId docId = collection.getId("child_id");
				// Each rule's new date is saved as its row is read, before its batch is published,
				// so if a publish fails, the rules read before it are already rescheduled.
				docList.appendId(docId);

				// Update the invocation date for the wcm_auto_publish object so
				// we know when to publish the doc next
				updateInvocationDate(collection, session);
			}

			// Flushes the last, partial batch; listWebcacheId is still null only when the query
			// returned no rows, and here webcacheId equals it.
			if (listWebcacheId != null)
			{
				publish(appContext, webcacheId, docList);
			}
		}
		finally
		{
			if (collection != null)
			{
				collection.close();
			}
		}
	}

	/**
	 * Publishes one batch synchronously to one web cache; a failure is logged with the document
	 * IDs and rethrown, which ends the whole run.
	 */
	protected static void publish(IWcmAppContext appContext, IDfId webcacheId, IDfList docList) throws DfException
	{
		try
		{
			WcmPublishingUtil
					.applyWebCacheServerMethodSyn(appContext, webcacheId, docList, true, true, false);
		}
		catch (DfException dfe)
		{
			Trace.error("Fail to publish documents '" + idListToString(docList) + "' to webcache '"
					+ webcacheId.getId() + "'.", dfe);
			throw dfe;
		}
		if (Trace.WCMPUBLISH)
		{
			Trace.println(theClass, "Publish documents '" + idListToString(docList) + "' to webcache '"
					+ webcacheId.getId() + "'.");
		}
	}

	/**
	 * Moves a rule's next_invocation forward by run_interval units of run_mode, skipping intervals
	 * that have already passed, and saves the rule.
	 */
	protected static void updateInvocationDate(IDfCollection collection, IDfSession session) throws DfException
	{
		// Update the publishing rule's invocation date
		IDfId relationId = collection.getId("r_object_id");
		int runInterval = collection.getInt("run_interval");
		// Zero or negative intervals fall back to DEFAULT_FREQUENCY (1), so the date always moves
		// forward.
		if (runInterval <= NONE)
		{
			runInterval = DEFAULT_FREQUENCY;
		}
		int runMode = collection.getInt("run_mode");

		Date nextInvocation = collection.getTime("next_invocation").getDate();
		Calendar calendar = Calendar.getInstance();
		// The current time is read before the calendar is set to the stored date.
		long currentTime = calendar.getTimeInMillis();
		calendar.setTime(nextInvocation);
		long oldTime = calendar.getTimeInMillis();
		Date oldDate = calendar.getTime();
		addDate(calendar, runMode, runInterval);
		long updateTime = calendar.getTimeInMillis();

		// If the rule's invocation date (original publishing time) is a long
		// time ago, the new invocation date may still be older than today's
		// date
		if (updateTime < currentTime)
		{
			// so just add the proper number of intervals to get the date
			// in the future. if the rule was scheduled for X minutes and got
			// 6X minutes delayed, then 7 intervals are necessary to schedule
			// into the future.
			int multiplier = (int) ((currentTime - updateTime) / (updateTime - oldTime)) + 1;
			// Example: an hourly rule due at 08:00, run at 14:30. The first add gives 09:00, 5.5
			// hours behind, so multiplier = 5 + 1 = 6 and the result is 15:00. The divisor is the
			// measured length of the first interval, so for months and years it uses that
			// interval's real length.
			addDate(calendar, runMode, runInterval * multiplier);
		}

		// Set the new date and timestamp
		nextInvocation = calendar.getTime();
		IDfPersistentObject relationObj = session.getObject(relationId);
		relationObj.setTime("next_invocation", new DfTime(nextInvocation));
		relationObj.save();
		if (Trace.WCMPUBLISH)
		{
			DateFormat dateFormat = DateFormat.getInstance();
			Trace.println(theClass, "Updated document '" + collection.getId("child_id") + "' publish time from "
					+ dateFormat.format(oldDate) + " to " + dateFormat.format(nextInvocation));
		}
	}

    /**
     * Adds interval units of the given mode; NONE and unknown modes are treated as days.
     */
    protected static void addDate(Calendar calendar, int mode, int interval)
    {
        switch (mode)
        {
            case MINUTES :
                calendar.add(Calendar.MINUTE, interval);
                break;
            case HOURS :
                calendar.add(Calendar.HOUR, interval);
                break;
            case DAYS :
                calendar.add(Calendar.DATE, interval);
                break;
            case WEEKS :
                calendar.add(Calendar.DATE, interval * 7);
                break;
            case MONTHS :
                calendar.add(Calendar.MONTH, interval);
                break;
            case YEARS :
                calendar.add(Calendar.YEAR, interval);
                break;
            default :
                calendar.add(Calendar.DATE, interval);
        }
    }
    /**
     * Comma-separated object IDs for log messages.
     */
    private static String idListToString(IDfList list) throws DfException
    {
    	StringBuffer buf = new StringBuffer( );
    	for ( int i = 0; i < list.getCount( ); i++ )
    	{
    		if ( i > 0 )
    		{
    			buf.append( ", " );
    		}
    		buf.append ( list.getId(i).getId() );
    	}
    	return buf.toString( );
    }
	private final static Class theClass = WcmAutoPublishActionHandler.class;

	/**
	 * run_mode values stored on wcm_auto_publish rules, interpreted by addDate.
	 */
	public static final int NONE    = 0;
	public static final int MINUTES = 1;
	public static final int HOURS   = 2;
	public static final int DAYS    = 3;
	public static final int WEEKS   = 4;
	public static final int MONTHS  = 5;
	public static final int YEARS   = 6;
	
	public static final int DEFAULT_FREQUENCY = 1;
	
	/** 
	 * Number of documents we accumulate before publishing (we do repeat calls)
	 * based on how many we have accumulated.
	 */
	private static final int DOCS_PER_PUBLISH = 25;
}
