/*
 * Deletes stale managed-link objects from the Managed Links configuration folder and reports the
 * job's outcome as an exit code. A single query picks the candidates. Each one is deleted if its
 * location path can't be resolved, or if no MANAGED_LINK relation names it as child. A failure on
 * one link is only traced and the loop moves on. A failure outside the loop queues an error report
 * and returns 10. The finally block closes any open collection and releases the session.
 */
package com.seldevia.wcm.pb.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.servermethod.WcmServerMethod;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

import java.io.OutputStream;
import java.util.Map;

public class WcmCleanUpManagedLinkActionHandler extends WcmServerMethod.ActionHandler
{
    public static void main(String[] args)
    {
        WcmCleanUpManagedLinkActionHandler actionHandler = new WcmCleanUpManagedLinkActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

	/**
	 * @see com.seldevia.wcm.servermethod.WcmServerMethod.ActionHandler#executeAction(java.util.Map, java.io.OutputStream)
	 */
    public int executeAction(Map parameters, OutputStream output) {
    	if (Trace.WCMPAGEBUILDER)
		{
			Trace.println(theClass, "Begin managed links clean up job.");
		}

		IDfSession session = null;
        // Only the outer catch sets this, so errors caught per item still end in a return of 0.
        boolean thereIsError = false;
		IDfCollection targetObjs = null;
		IDfCollection parentObjCol = null;
		IDfSessionManager sessionMgr = null;
	
		try
		{
			sessionMgr = getWcmAppContext().getSessionManager();
			session = sessionMgr.getSession(getWcmAppContext().getDocbase());
			IDfQuery query = new DfQuery();
			// DATEDIFF counts whole days from r_modify_date to today, so a link modified 11 days
			// ago qualifies and one modified 10 days ago does not.
			String queryStr = "select r_object_id, object_name, location from wcm_managed_link where folder('/WebPublisher Configuration/Managed Links') AND DATEDIFF(day, r_modify_date, DATE(TODAY)) > 10";
			query.setDQL(queryStr);
	
			targetObjs = query.execute(session, IDfQuery.DF_QUERY);
			
			while (targetObjs.next()) {

				// Per-item try lets one bad link be traced without stopping the rest of the batch.
				try {
				
					String objectID = targetObjs.getString ("r_object_id");
					String name = targetObjs.getString ("object_name");
					String location = targetObjs.getString ("location");
					if (Trace.WCMPAGEBUILDER)
					{
						Trace.println(theClass, "Managed link name: " + name + " location: "
								+ location + " id: " + objectID);
					}
					
					IDfPersistentObject mlObj = session.getObject (new DfId (objectID));
					
					// check if location exists - if not, delete the managed link
					try
					{
						// A null lookup is turned into a DfException, so it and any DfException
						// thrown by the lookup itself both reach the catch below and destroy the
						// link.
						if (session.getObjectByPath(location) == null)
							throw new DfException("Location does not exist: " + location);
					}
					catch (DfException e)
					{
						if (Trace.WCMPAGEBUILDER)
						{
							Trace.error(theClass, "Location does not exist: " + location, e);
						}
	
						mlObj.destroy ();
						// The link is already destroyed, so the parent count is skipped.
						continue;
					}
					
					// if the managed link has no parent - delete it
					
					if (Trace.WCMPAGEBUILDER)
					{
						Trace.println(theClass, "Linked asset with location " + location + " exists");
					}
	
					// count(*) yields one row whose ct is the number of MANAGED_LINK relations
					// that have this link as child. A ct of 0 means no parent, so the link is
					// destroyed.
					String findParentQryStr = "select count (*) as ct from dm_relation where relation_name = '" + 
					WcmRelation.MANAGED_LINK.toString() + "' and child_id = '" + objectID + "'";
					
					IDfQuery parentQuery = new DfQuery();
					parentQuery.setDQL (findParentQryStr);
	
					parentObjCol = parentQuery.execute(session, IDfQuery.DF_QUERY);
					
					while (parentObjCol.next()) {
						int ct = parentObjCol.getInt ("ct");
						if (ct == 0) {
							if (Trace.WCMPAGEBUILDER)
							{
								Trace.println(theClass, "The managed link object has no parent. Delete it."); 
							}
							mlObj.destroy ();
						} else {
							if (Trace.WCMPAGEBUILDER)
							{
								Trace.println(theClass, "The managed link object has parent");
							}
						}
					}
					
					parentObjCol.close();
					// Nulled after closing so the finally block does not close this collection
					// again.
					parentObjCol = null;
				} catch (DfException eThisItem) {
					if (Trace.WCMPAGEBUILDER)
					{
						Trace.error(theClass, "clean up failed", eThisItem);
					}
				}
			}
			
			targetObjs.close();
			targetObjs = null;
		}
		catch (DfException e)
		{
			if (Trace.WCMDYNAMICCONTENTJOB)
			{
				Trace.error(theClass, "Clean up managed link error", e);
				Trace.println(theClass, "DocumentHandler: stack trace=" + e.getStackTraceAsString());
			}
			// Error text comes from the exception message; the title is a localized string looked
			// up from the app context.
			WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
					getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
					e.getMessage());
			thereIsError = true;
		}
		finally
		{
			try {
				if (targetObjs != null)
				{
					targetObjs.close();
				}
				
				if (parentObjCol != null)
				{
					parentObjCol.close();
				}
			}
			catch (DfException ignore){}
			// The session is released only if it was obtained, and identities are cleared on the
			// manager right after.
			if (session != null)
			{
				sessionMgr.release(session);
				sessionMgr.clearIdentities();
			}
		}
	
	
		// 10 signals a failure outside the per-item loop, and 0 means the run finished.
		if (thereIsError)
			return 10;
		else
			return 0;

    }
    
	private final static Class theClass = WcmCleanUpManagedLinkActionHandler.class;
	
}
