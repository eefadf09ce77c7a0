/*
 * Presents a user's workflow inbox for the content-management layer, handing context, resource
 * bundle and session work to a composed WcmService and wrapping framework Task objects in
 * WCM-specific task classes. getItems ties the parts together: it takes the inbox query, finds the
 * repositories that hold the user's tasks (getTaskDocbases), and builds a set of workflow ids
 * linked by the wcm_process_workflow relation (getWcmWorkflowLookup). It passes all three to
 * WcmInboxCollection. isWcmTask, isRouterTask and isWcmWorkflow classify an id by its type part
 * and a relation query. The docbase is always read from the app context set by init, so setDocbase
 * has no effect.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.common.WfUtil;
import com.seldevia.services.workflow.inbox.IInboxCollection;
import com.seldevia.services.workflow.inbox.IInboxQuery;
import com.seldevia.services.workflow.inbox.ITask;
import com.seldevia.services.workflow.inbox.Inbox;
import com.seldevia.services.workflow.inbox.Task;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.services.IWcmService;
import com.seldevia.wcm.services.WcmService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Implements an Inbox object.  Extends Inbox and deals with the subtleties of
 * showing Content Manager WorkFlow tasks.
 */
public class WcmInbox extends Inbox implements IWcmInbox, IWcmService
{
    
    // Member Variables
    private WcmService      m_baseService   = new WcmService();
    /**
     * Built lazily by getInternalInboxQuery with the docbase current at that moment, then reused
     * for the life of this inbox.
     */
    private IInboxQuery     m_inboxQuery    = null;

	/**
	 *	Construct a WcmInbox.
	 */
	public WcmInbox()
	{
        super();
	}
    
	/**
	 * @see com.seldevia.wcm.services.IWcmService#getServiceResourceBundle()
	 */
	public ResourceBundle getServiceResourceBundle()
	{
	    return m_baseService.getServiceResourceBundle();
	}

	/**
	 *	Get the WcmAppContext for this service.
	 *	@return The WcmAppContext.
	 */
	public IWcmAppContext getWcmAppContext()
	{
	    return m_baseService.getWcmAppContext();
	}
    
	/**
	 * 	Set up the application context.
	 *	@param wcmAppContext App context.
	 *	@param resourceBundle Resource bundle for exceptions.
	 */
	public void init(IWcmAppContext wcmAppContext, ResourceBundle resourceBundle)
	{
	    m_baseService.init(wcmAppContext, resourceBundle);
	}



    /**
     * Release the session.
     * @param session Session to release.
     */
    public void releaseDfSession(IDfSession session)
    {
        m_baseService.releaseDfSession(session);
    }	

    /**
     * Get a session from the base service.
     * @return The session.
     * @throws DfException
     */
    public IDfSession getDfSession()
    throws DfException
    {
        return m_baseService.getDfSession();
    }
    
    /**
     * Factory method to create <code>IWcmTask</code> instance.
     * @param queueItemID dormant task ID.
     * @param enforceValidState fetch the task object.
     * @return <code>IWcmTask</code> instance
     * @throws DfException
     */
    public IWcmTask getWcmTask(IDfId queueItemID, boolean enforceValidState)
    throws DfException
	{
    	IDfSession session = null;
    	try
    	{
    		// The repository name is taken from the id itself, so the task is loaded from the
    		// docbase that owns it rather than from the inbox's own docbase.
    		IDfClient localClient = DfClient.getLocalClient();
    		String docbaseName = localClient.getDocbaseNameFromId(queueItemID);
    		// This session is held only while the task is built and is released in the finally
    		// block, including when an unknown type throws.
    		session = getSessionManager().getSession(docbaseName);
    		
    		// create concrete task instance and out
	    	class TaskFriend extends Task 
	    	{
				protected TaskFriend(IDfId workitemId, IDfSessionManager sessionManager, String docbase)
				throws DfException 
				{
					super(workitemId, sessionManager, docbase);
				}    		
	    	}
	    	// TaskFriend is a local subclass whose only job is to reach Task's protected
	    	// constructor from here.
	    	Task task = new TaskFriend(queueItemID, getSessionManager(), docbaseName);
	    	
	    	// create WCM specific task instance: "wrapper"
	    	IWcmTask wcmTask;
            // Type codes are single bits: 1 notification, 2 queued, 4 workflow, 8 router. Any
            // other value, such as 3, reaches default and throws. Only the workflow and router
            // wrappers receive enforceValidState.
            int taskType = task.getType();
            switch (taskType)
            {
	            case 1 :
	                wcmTask = new WcmNotificationTask(task, getWcmAppContext());
	            	break;
	            case 2 :
	                wcmTask = new WcmQueuedTask(task, getWcmAppContext());
	            	break;
	            case 4 :
	                wcmTask = new WcmWorkflowTask(task, getWcmAppContext(), enforceValidState);
	            	break;
	            case 8 :
	                wcmTask = new WcmRouterTask(task, getWcmAppContext(), enforceValidState);
	            	break;
	            default:
	                throw new DfException("Unknown task type: " + taskType);
            }
            return wcmTask;
    	}
    	finally
    	{
    		if (session != null)
    		{
    			getSessionManager().release(session);
    		}
    	}
    }
    
    /* (non-Javadoc)
     * @see com.seldevia.services.workflow.inbox.Inbox#getTask(com.seldevia.fc.common.IDfId, boolean)
     */
    public ITask getTask(IDfId queueItemID, boolean enforceValidState)
    throws DfException
    {
    	// Callers of the generic Inbox API receive the WCM wrapper chosen by getWcmTask.
    	return getWcmTask(queueItemID, enforceValidState);
    }
    
    public boolean isWcmTask(IDfId queueItemId)
    throws DfException
    {
        boolean iswcmTask = false;

        IDfSession dfsession = null;
        try
        {
            dfsession = getDfSession();
            IDfId routerId = null;
            
	        // 77 (0x4d) is the workflow id type part
	        if(queueItemId.getTypePart() == 77)
	        {
	            // A workflow id is already the router id, so no object fetch is needed.
	            routerId = queueItemId;
	        } 
	        // 74 (0x4a) is the work item id type part
	        else if(queueItemId.getTypePart() == 74)
	        {
	            IDfWorkitem witem = (IDfWorkitem) dfsession.getObject(queueItemId);
	            routerId = witem.getWorkflowId();
	        } 
	        else
	        {
	            // Any other id is treated as a queue item, and its router id names the owning
	            // workflow or router.
	            IDfQueueItem qitem = (IDfQueueItem) dfsession.getObject(queueItemId);
	            routerId = qitem.getRouterId();
	        }
	        
	        // The short-circuit skips the relation query when the router id is not of the workflow
	        // type. For example, a router id with type part 74 yields false without a database
	        // call.
	        iswcmTask = 
	            routerId.getTypePart() == 77 && isWcmWorkflow(routerId);
        }
        finally
        {
            if (dfsession != null)
            {
                releaseDfSession(dfsession);
            }
        }
        
        return iswcmTask;
   }
    
    /* (non-Javadoc)
     * @see com.seldevia.wcm.services.inbox.IWcmInbox#isRouterTask(com.seldevia.fc.common.IDfId)
     */
    public boolean isRouterTask(IDfId queueItemId)
    throws DfException
    {
        boolean isControllerTask = false; 
        IDfSession dfsession = null;
        try
        {
            dfsession = getDfSession();
            IDfQueueItem qitem = (IDfQueueItem) dfsession.getObject(queueItemId);
            IDfId routerId = qitem.getRouterId();
            // Integer.toHexString(77) is "4d", so this compares the id's leading hex text instead
            // of calling getTypePart. Unlike isWcmTask, the id passed in must be a queue item.
            isControllerTask = (routerId.toString().startsWith(Integer.toHexString(77)) && isWcmWorkflow(qitem.getRouterId()));

        }
        finally
        {
            if (dfsession != null)
            {
                releaseDfSession(dfsession);
            }
        }
        return isControllerTask;
    }

	/* (non-Javadoc)
	 * @see com.seldevia.wcm.services.inbox.IWcmInbox#isWcmWorkflow(com.seldevia.fc.common.IDfId)
	 */
	public boolean isWcmWorkflow(com.seldevia.fc.common.IDfId workflowId)
	throws DfException
	{
	    IDfCollection coll = null;
        IDfSession dfsession = null;
        try
        {
            dfsession = getDfSession();
            final String relationQuery = "SELECT child_id FROM dm_relation WHERE relation_name='wcm_process_workflow'";
            // This is only an initial capacity; StringBuffer grows if the workflow id makes the
            // query longer.
            final int bufferSize = 100 + relationQuery.length();
            
            StringBuffer qryBuf = new StringBuffer(bufferSize); 
            // Produces: SELECT r_object_id FROM dm_workflow WHERE r_object_id='<id>' AND
            // r_object_id IN (SELECT child_id FROM dm_relation WHERE
            // relation_name='wcm_process_workflow').
            qryBuf.append("SELECT r_object_id FROM dm_workflow WHERE r_object_id='")
                    .append(workflowId.toString())
                    .append("' AND r_object_id IN (")
                    .append(relationQuery)
                    .append(')');
    
            DfQuery query = new DfQuery();
            query.setDQL(qryBuf.toString());
            coll = query.execute(dfsession, IDfQuery.DF_READ_QUERY);
            // True exactly when the query returns at least one row, meaning the workflow is the
            // child of such a relation.
            return coll.next();
        } 
        finally
        {
            // The collection is closed before the session is released, and a failed close is
            // swallowed so it cannot hide the result or an earlier exception.
            if (coll != null) 
            {
                try
                {
                    coll.close();
                }
                catch (DfException ignore) 
                {
                }
            }
            if (dfsession != null)
            {
                releaseDfSession(dfsession);
            }
        }
	}
	
    /* (non-Javadoc)
     * @see com.seldevia.services.workflow.inbox.Inbox#getInternalInboxQuery()
     */
    protected IInboxQuery getInternalInboxQuery()
    {
        if (m_inboxQuery == null)
        {
        	// The cast in buildWcmWorkflowLookupQuery relies on this field holding a
        	// WcmInboxQuery.
        	m_inboxQuery = new WcmInboxQuery(getSessionManager(), getDocbase());
        }
        return m_inboxQuery;
    }
	
    /**
     * Get list of WCM based workflows, store in map. The workflows are found from each
     * docbase in the list, or from this inbox's own docbase if the list is empty.
     * 
     * @return java.util.Map
     */
    private Map getWcmWorkflowLookup(IDfList docbaseList)
    throws DfException
    {
        if (isWorkflowDisabled())
        {
            // A user with workflow disabled gets an immutable empty map and no queries are run.
            return Collections.EMPTY_MAP;
        }
        
        IDfSession dfsession = null;
        IDfCollection coll = null;
        Map map;
        try
        {
            dfsession = getSessionManager().getSession(getDocbase());
            // Load factor 1.0 lets the map hold 20 ids before it resizes.
            map = new HashMap(20, 1.0f);

            // with no docbases given, look for the wcm_process_workflow
            // relation objects in this docbase
            if (docbaseList.getCount() == 0)
            {
                // Falling back to this inbox's own docbase changes the caller's list.
                docbaseList.appendString(getDocbase());
            }
            for (int i=0; i < docbaseList.getCount(); i++)
            {
                String docbaseScope = docbaseList.getString(i);
                // Each docbase is queried on its own, so one that fails is skipped and the others
                // still contribute ids.
                try
                {
	                String wcmWFlookupQueryStr = buildWcmWorkflowLookupQuery();
	                // The query is issued from this inbox's docbase and scoped to docbaseScope,
	                // the repository that sourced the tasks.
	                coll = WfUtil.runQuery(getSessionManager(), getDocbase(), docbaseScope,
	                        wcmWFlookupQueryStr);
	                while (coll.next())
	                {
	                    String id = coll.getString("child_id");
	                    // The id maps to itself so the map acts as a set; duplicates from UNION
	                    // ALL or from several docbases collapse to one entry.
	                    map.put(id, id);
	                }	                
                }
                catch (DfException exception)
                {
                    // skip docbases that cannot be queried
                }
                finally 
                {
                    WfUtil.closeCollection(coll);
                    // Nulling the collection stops the outer finally from closing it a second
                    // time.
                    coll = null;
                }
            }
        }
        finally
        {
            if (dfsession != null)
            {
                getSessionManager().release(dfsession);
            }            
            if (coll != null)
            {
                try
                {
                    coll.close();
                }
                catch (DfException ignore)
                {
                }
            }
        }
        return map;
    }
 
    /** 
     * DQL to find all the WCM workflows that exist in source docbases.
     * @return String DQL query.
     * @throws DfException
     */
	private String buildWcmWorkflowLookupQuery()
	throws DfException
	{
	    final String qRelationBase = "SELECT child_id FROM dm_relation WHERE relation_name='wcm_process_workflow' AND child_id IN ";
	    
        final String qWFBase = "SELECT router_id FROM dmi_queue_item";
	    final String quotedUserName = DfUtil.toQuotedString(getUserName());
	    
	    // Filter 4 is set only long enough to obtain its clause from the query object, then the
	    // previous filter is restored so later inbox queries keep the user's setting.
	    int currentFilter = getFilter();
	    setFilter(4);	    
	    String filterClause = ((WcmInboxQuery) getInternalInboxQuery()).getFilterClause();
	    setFilter(currentFilter);

        StringBuffer sbuf = new StringBuffer(1024);
       	// First branch: relation children whose id is the router of a queue item addressed to the
       	// user by name and matching the filter clause.
       	sbuf.append(qRelationBase).append('(').append(qWFBase);
        sbuf.append(" WHERE name=").append(quotedUserName);
        sbuf.append(" AND ").append(filterClause).append(')');
        
        // include any group tasks
        sbuf.append(" UNION ALL ").append(qRelationBase).append('(');
        // Second branch: the same, for queue items addressed to any group whose i_all_users_names
        // contains the user.
        sbuf.append(qWFBase).append(" WHERE name IN (SELECT ALL group_name FROM dm_group WHERE ANY i_all_users_names = ");
        sbuf.append(quotedUserName).append(") AND ").append(filterClause).append(')');

        return sbuf.toString();
	}
	
	private boolean isWorkflowDisabled()
	throws DfException
	{
		boolean wfDisabled = false;
		
		// get user in WCM docbase
		IDfSession dfsession = null;
		try
		{
			// The session comes from the inherited getSession but is returned through the session
			// manager.
			dfsession = getSession(getDocbase());
			IDfUser user = dfsession.getUser(getUserName());
			// The flag is read from the user object in the inbox's own docbase, not in the task
			// source docbases.
			wfDisabled = user.isWorkflowDisabled();
		}
		finally
		{
			if (dfsession != null)
			{
				getSessionManager().release(dfsession);
			}
		}
		
		return wfDisabled;
	}

    /**
     * Get all of the WCM Workflows for all currently supported docbases
     * 
     * @return IInboxCollection
     * @throws DfException
     */
    public IInboxCollection getItems()
    throws DfException
    {
        String strQuery = getInboxQuery();
        // The docbases are found first because the workflow lookup is scoped to exactly these
        // repositories.
        IDfList docbaseList = getTaskDocbases();
        return new WcmInboxCollection(strQuery,
                getWcmWorkflowLookup(docbaseList), isQueryDocInfo(), getWcmAppContext());
    }

    /**
     * On first sweep, discover all of the supported docbase from the work items
     * 
     * @return list of docbase names
     */
    private IDfList getTaskDocbases()
    {
        IDfList docbases = new DfList();

        IDfCollection collection = null;
        String currectDocbase = getDocbase();
        IDfSession session = null;
        // Keeps only undeleted queue items in an active state, with a non-blank source docbase and
        // a router id starting with "4d", the workflow type prefix.
        String filterStr = " AND delete_flag=0 AND (" + "task_state = 'dormant' OR "
                + "task_state = 'acquired' OR " + "task_state = 'paused' OR "
                + "task_state = 'ready') AND NOT " + "source_docbase=' ' AND "
                + "router_id like '4d%'";

        try
        {
            // add at least one docbase, the local one
            docbases.appendString(currectDocbase);
            
            // get other docbases as source of content
            String userName = getUserName();
            String quotedUserName = DfUtil.toQuotedString(userName);
            // Combines items addressed to the user with items addressed to any group containing
            // the user, so group tasks contribute their source docbases too.
            String queryStr = 
            	"Select delete_flag, source_docbase, task_state from dmi_queue_item where name=" 
            	+ quotedUserName + filterStr 
                + " UNION ALL"
            	+ " select delete_flag, source_docbase, task_state from dmi_queue_item" 
            	+ " where  name in (select all group_name from dm_group where any i_all_users_names ="
            	+ quotedUserName + ")" + filterStr;
            
            IDfQuery query = new DfQuery();
            query.setDQL(queryStr);

            session = getSessionManager().getSession(currectDocbase);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);

            String source_docbase;
            while (collection.next())
            {
                source_docbase = collection.getString("source_docbase");
                // findStringIndex returns a negative value when the name is absent, so each
                // docbase appears once and the local docbase stays first.
                if ((docbases != null) && (docbases.findStringIndex(source_docbase) < 0))
                {
                    docbases.appendString(source_docbase);
                }
            }
        }

        catch (DfException e)
        {
            // return the docbases found so far
        }
        finally
        {
            try
            {
                if (collection != null)
                    collection.close();
            }
            catch (DfException e)
            {
            	// ignore
            }
            if (session != null)
            {
                getSessionManager().release(session);
            }
        }
        // On a query failure the list still holds the local docbase and any names read before the
        // error.
        return docbases;
    }
    
	/* (non-Javadoc)
	 * @see com.seldevia.wcm.services.IWcmService#setDocbase(java.lang.String)
	 */
	public void setDocbase(String docbase)
	throws DfException
	{
	    // should not set the docbase, but instead should fetch it from the wcm app
	    // context object
	}
	
	/* (non-Javadoc)
	 * @see com.seldevia.services.workflow.inbox.Inbox#getDocbase()
	 */
	protected String getDocbase()
	{
	    // The docbase always comes from the app context, which is why setDocbase ignores its
	    // argument.
	    return getWcmAppContext().getDocbase();
	}
}
