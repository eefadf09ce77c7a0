package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.services.workflow.inbox.IInboxCollection;
import com.seldevia.services.workflow.inbox.IInboxItem;
import com.seldevia.wcm.IWcmAppContext;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * The collection is also an inbox item. The superclass wraps the query's result collection as its
 * typed object, so inherited accessors such as getType() and getString() read whatever row the
 * cursor is on.
 */
public class WcmInboxCollection extends WcmInboxItem implements IInboxCollection 
{
	private final IDfCollection m_collection;
	private IDfSession m_session;
	private boolean m_bQueryDocInfo;
	private Map m_wcmWfLookup;

	/**
     * Initializes a new instance of the WcmInboxCollection class.
     * 
     * @param inboxQuery
     *           the DQL query configured for the inbox.
     * @param wcmWfLookup
     *           the map lookup of Web Content workflow router ids.
     * @param queryDocInfo
     *           indicates if initialized queries for any changeset contents info.
     * @param context
     *           the application context.
     * @throws DfException
     *           where there is an interaction problem with the repository.
     */
	protected WcmInboxCollection(String inboxQuery, Map wcmWfLookup, boolean queryDocInfo, IWcmAppContext context) throws DfException
	{
		// initialize() is static because it has to run before super(). The session it opens stays
		// open for the life of the cursor and is released only in close().
		super(initialize(inboxQuery, context), new Hashtable(), queryDocInfo, context);		
		m_collection = (IDfCollection)getInternalTypedObject();
		m_session = m_collection.getSession();
		m_bQueryDocInfo = queryDocInfo;
		m_wcmWfLookup = wcmWfLookup;
	}
	
	/**
     * Creates the IDfCollection instance used internally.
     * 
     * @param inboxQuery
     *           the DQL query configured for the inbox.
	 * @param context
	 *           the application context.
     * @throws DfException
     *           where there is an interaction problem with the repository.
	 * @return
	 *           the target IDfCollection instance.
     */
	private static IDfTypedObject initialize(String inboxQuery, IWcmAppContext context) throws DfException
	{		
		IDfSessionManager smgr = context.getSessionManager();
		// Client control begins here and ends only in close(), so every collection that is
		// constructed must be closed.
		smgr.beginClientControl();
		IDfSession session = smgr.getSession(context.getDocbase());
		
		DfQuery query = new DfQuery();
		query.setDQL(inboxQuery);
		return query.execute(session, IDfQuery.DF_READ_QUERY);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws DfException 
	{
		try
		{
			// The session release sits in finally, so it runs even when closing the collection
			// throws.
			m_collection.close();
		}
		finally
		{
			if(m_session != null)
			{
				IDfSessionManager sessMgr = getSessionManager();
				sessMgr.release(m_session);
				sessMgr.endClientControl();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ByteArrayInputStream getBytesBuffer(String cmd, String buf, String buflen, int length) throws DfException 
	{
		return m_collection.getBytesBuffer(cmd, buf, buflen, length);
	}

	/**
	 * {@inheritDoc}
	 */
	public IInboxItem getInboxItem() throws DfException 
	{
		// Each call builds a new item from the current row. Cached values on that item do not move
		// with the cursor.
		IDfTypedObject tobj = (IDfTypedObject)m_collection.getTypedObject();
		WcmInboxItem item = new WcmInboxItem(tobj, m_bQueryDocInfo, m_helper.getAppContext());
		
		//propagate any user specified isWcmTask flag
		item.setIsWcmTask(isWcmTask());
		return item;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDfTypedObject getTypedObject() throws DfException 
	{
		return getInboxItem();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState() 
	{
		return m_collection.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getStateEx() 
	{
		return m_collection.getStateEx();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean next() throws DfException 
	{
		boolean next = m_collection.next();
		// reInit() runs only when a row exists. It clears cached document info and the WCM flag,
		// so the new row's values are computed afresh.
		if(next)
			reInit();
		return next;
	}


	//--------------------------------------------------------------------------
	//
	// Public Overide Member Function(s)
	//
	//--------------------------------------------------------------------------		

	/**
	 * {@inheritDoc}
	 * <p>
	 * When a lookup of Web Content workflow router ids is available, this version 
	 * determines the result from that lookup: the item must be a queued task whose 
	 * router id is contained in the lookup.  Otherwise the inherited check is used.
	 * 
	 * @throws DfException 
	 * 		where there is an interaction problem with the repository.
	 * @see WcmInboxItem#isWcmTask()
	 */
	public boolean isWcmTask() throws DfException
	{
		// A null or empty lookup falls back to the per-item check done by the helper.
		if(m_wcmWfLookup == null || m_wcmWfLookup.isEmpty())
			return super.isWcmTask();
		
		// Only the keys of the lookup are tested; its values are ignored.
		return getType() == 4 
			   && m_wcmWfLookup.containsKey(getString("router_id"));					       
	}	
}
