package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.InboxItem;
import com.seldevia.wcm.IWcmAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Inbox item wrapper class that adds support for WCM-specific task routines.   
 *
 */
public class WcmInboxItem extends InboxItem implements IWcmInboxItem 
{
	protected final WcmTaskHelper m_helper; // Reference is populated by the constructor
	/**
	 * Kept so the subclass collection can reach the cursor it was built from.
	 */
	private IDfTypedObject m_typedObj;
	private boolean m_bDocumentInfoInitialized = false;
	private List m_docInfos = null;
	

	/**
	 * Initializes a new instance of the WcmInboxItem class
	 * 
     * @param context
     * 		inbox context.
     * @param typedObj
	 * 		typed object converted into an inbox item.
     * @throws DfException 
     * 		where there is an interaction problem with the repository.
     * @see #WcmInboxItem(IDfTypedObject typedObj, Map invalidObjectTypes, boolean queryDocInfo, IWcmAppContext context)
     */
	protected WcmInboxItem(IDfTypedObject typedObj, IWcmAppContext context) throws DfException
	{
		super(typedObj, context.getSessionManager(), context.getDocbase(), true /*always query document info*/);
		m_helper = new WcmTaskHelper(this, context);
		m_typedObj = typedObj;
	}
	
	/**
	 * Initializes a new instance of the WcmInboxItem class
	 * 
     * @param context
     * 		inbox context.
     * @param typedObj
	 * 		typed object converted into an inbox item.
     * @param queryDocInfo
     * 		specified whether the object document information should be fetched.
     * @throws DfException 
     * 		where there is an interaction problem with the repository.
     * @see #WcmInboxItem(IDfTypedObject typedObj, Map invalidObjectTypes, boolean queryDocInfo, IWcmAppContext context)
     */
	protected WcmInboxItem(IDfTypedObject typedObj, boolean queryDocInfo, IWcmAppContext context) throws DfException
	{
		super(typedObj, context.getSessionManager(), context.getDocbase(), true /*always query document info*/);
		m_helper = new WcmTaskHelper(this, context);
		m_typedObj = typedObj;
	}	
	

	/**
	 * Initializes a new instance of the WcmInboxItem class
	 * 
     * @param context
     * 		inbox context.
     * @param typedObj
	 * 		typed object converted into an inbox item.
     * @param invalidObjectTypes
     * 		the lookup of invalid workflow object types
     * @param queryDocInfo
     * 		specified whether the object document information should be fetched.
     * @throws DfException 
     * 		where there is an interaction problem with the repository.
     * @see #WcmInboxItem(IDfTypedObject typedObj, boolean queryDocInfo, IWcmAppContext context)
     */
	protected WcmInboxItem(IDfTypedObject typedObj, Map invalidObjectTypes, boolean queryDocInfo, IWcmAppContext context) throws DfException
	{
		super(typedObj, context.getSessionManager(), context.getDocbase(), invalidObjectTypes, true /*always query document info*/);
		m_helper = new WcmTaskHelper(this, context);
		m_typedObj = typedObj;
	}

	/**
	 * Indicates if this item is a Web Content task.
	 * 
	 * @throws DfException
	 *    where there is an interaction problem with the repository.
	 * @return
	 *    <code>true</code> if this item is a Web Content task;
	 *    <code>false</code> otherwise.
	 */
	public boolean isWcmTask() throws DfException
	{
		return m_helper.isWcmTask();
	}
	
	/**
	 * Overrides whether this item is treated as a Web Content task.
	 * 
	 * @param isWcmTask
	 * 		(true, false)
	 */
	protected void setIsWcmTask(boolean isWcmTask)
	{
		m_helper.setIsWcmTask(isWcmTask);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDocumentCount() throws DfException 
	{
		// Only WCM tasks and type 2 items use the lazily loaded list. Every other item answers
		// from the inherited document info.
		if (!(isWcmTask() || getType() == 2))		
			return super.getDocumentCount();		
		
		initDocumentInfo();
		return m_docInfos.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDocumentContentType(int index) throws DfException
	{
		if (!(isWcmTask() || getType() == 2))		
			return super.getDocumentContentType(index);		
		
		// The index goes straight to List.get, so an index outside the loaded list throws
		// IndexOutOfBoundsException.
		InboxItem.DocInfo docinfo = getDocumentInfo(index);
		return docinfo.getContentType();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDfId getDocumentObjectId(int index) throws DfException
	{
		if (!(isWcmTask() || getType() == 2))		
			return super.getDocumentObjectId(index);		
		
		InboxItem.DocInfo docinfo = getDocumentInfo(index);
		return docinfo.getId();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDocumentObjectName(int index) throws DfException
	{
		if (!(isWcmTask() || getType() == 2))		
			return super.getDocumentObjectName(index);		
		
		InboxItem.DocInfo docinfo = getDocumentInfo(index);
		return docinfo.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDocumentObjectType(int index) throws DfException
	{
		if (!(isWcmTask() || getType() == 2))		
			return super.getDocumentObjectType(index);		
		
		InboxItem.DocInfo docinfo = getDocumentInfo(index);
		return docinfo.getType();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDfId getChangeSetId() throws DfException 
	{
		// The changeset is read from the inherited document info, not the WCM list: its first
		// document is taken. With no documents this returns DF_NULLID, and getChangeSetName()
		// returns null.
		if(super.getDocumentCount() > 0)
			return super.getDocumentObjectId(0);
		else
			return DfId.DF_NULLID;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getChangeSetName() throws DfException 
	{
		if(super.getDocumentCount() > 0)
			return super.getDocumentObjectName(0);
		else
			return null;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void reInit()
	{
		// Both reInit() and fetch() clear the WCM caches, so data from the previous row or fetch
		// is never reused.
		super.reInit();
		reInit0();
	}


	/**
	 * {@inheritDoc}
	 */	
	protected void fetch() throws DfException 
	{
		super.fetch();
		reInit0();
	}

	/**
	 * Resets all items to their initialize state
	 */
	private void reInit0()
	{
		// The list is cleared rather than replaced, so the query methods append into the same
		// instance.
		if (m_docInfos != null)
			m_docInfos.clear();

		m_helper.reset();
		m_bDocumentInfoInitialized = false;		
	}

	/**
	 * Obtains the internal typed object
	 * 
	 * @return
	 * 		the internal typed object
	 */
	protected IDfTypedObject getInternalTypedObject()
	{
		return m_typedObj;
	}

	//--------------------------------------------------------------------------
	//
	// Private Helper Function(s)
	//
	//--------------------------------------------------------------------------

	/**
	 * Document info helper function
	 */
	private InboxItem.DocInfo getDocumentInfo(int index) throws DfException
	{
		initDocumentInfo();
		return (InboxItem.DocInfo)m_docInfos.get(index);
	}

	/**
	 * Initialize document info for current work item
	 */
	private void initDocumentInfo() throws DfException
	{
		if (!m_bDocumentInfoInitialized)
		{
			if(getType() == 2)
				initNotificationContentsInfo();
			else
				initChangeSetContentsInfo();

			// The flag is set even when no query ran. Later calls therefore do not retry until
			// reInit0() resets it.
			m_bDocumentInfoInitialized = true;
		}
	}

	/**
	 * Initialize notification contents info for current work item
	 */	
	private void initNotificationContentsInfo() throws DfException
	{
		//get the target objects. 
		if(getType() == 2)
		{
			// The current list is passed in so the results are added to it.
			m_docInfos = queryNotificationContentsInfo(m_docInfos);
		}
	}

	/**
	 * Initialize changeset contents info for current work item
	 */
	private void initChangeSetContentsInfo() throws DfException
	{
		if (getType() == 4)
		{
			if(isWcmTask())
				m_docInfos = queryChangeSetContentsInfo(super.getString("router_id"), super.getInt("task_number"), m_docInfos);
		}
	}

	/**
	 * Initialize notification contents information
	 * @param docInfos			the list to fill, or null to create a new one
	 */
	protected List queryNotificationContentsInfo(List docInfos) throws DfException
	{
		IDfSession dfSession = null;
		IDfCollection coll = null;

		try
		{
			dfSession = getSessionManager().getSession(getDocbaseName());

			// A caller may pass an existing list; results are appended to it, never replacing its
			// contents.
			if (docInfos == null)
				docInfos = new ArrayList(5);

			StringBuffer sbuf = new StringBuffer(200);
			// The query is by a single object id, so only the first row is read.
			sbuf.append("SELECT object_name,r_object_id,r_object_type,a_content_type FROM dm_sysobject (ALL) WHERE r_object_id='")
			.append(getString("item_id")).append('\'');
			DfQuery query = new DfQuery();
			query.setDQL(sbuf.toString());
			coll = query.execute(dfSession, IDfQuery.DF_READ_QUERY);
			if (coll.next())
			{
				InboxItem.DocInfo docinfo = new InboxItem.DocInfo(coll.getId("r_object_id"), coll.getString("object_name"), coll.getString("r_object_type"), coll.getString("a_content_type"));
				docInfos.add(docinfo);
			}

			return docInfos;
		}
		finally
		{
			if (coll != null)
			{
				try
				{
					// Errors on close are swallowed, so a close failure cannot replace the result
					// or an exception from the try block.
					coll.close();
				}
				catch (DfException ignore)
				{
					// ignore
				}
			}
			// The session goes back to the same manager it came from.
			if (dfSession != null)
				getSessionManager().release(dfSession);
		}
	}


	/**
	 * Initialize changeset contents information
	 * @param routerId			Work item router ID
	 */
	protected List queryChangeSetContentsInfo(String routerId, int seqNo, List docInfos) throws DfException
	{
		IDfSession dfSession = null;
		IDfCollection coll = null;
		try
		{
			dfSession = getSessionManager().getSession(getDocbaseName());

			if (docInfos == null)
				docInfos = new ArrayList(5);

			// The language code comes from a separate query with its own session, run before this
			// DQL is built.
			String langCode = getChangeSetContentsLanguageCode();
			
			StringBuffer sbuf = new StringBuffer(200);
			// Lists the documents filed in the folder whose id is the inherited first document,
			// which is the changeset.
			sbuf.append("SELECT object_name,r_object_id,r_object_type,a_content_type FROM dm_document WHERE FOLDER (ID('")
				.append(super.getDocumentObjectId(0).toString())
				.append("'))");
			// A null or empty code adds no language filter, so documents in all languages are
			// listed.
			if(langCode != null && langCode.length() > 0)
				sbuf.append(" AND language_code='").append(langCode.replace("'", "''")).append('\'');
			// Hidden and archived documents are excluded. ORDER BY 1 sorts by object_name, the
			// first selected column.
			sbuf.append(" AND a_is_hidden=0 AND a_archive=0 ORDER BY 1");
			DfQuery query = new DfQuery();
			query.setDQL(sbuf.toString());
			coll = query.execute(dfSession, IDfQuery.DF_READ_QUERY);
			while (coll.next())
			{
				InboxItem.DocInfo docinfo = new InboxItem.DocInfo(coll.getId("r_object_id"), coll.getString("object_name"), coll.getString("r_object_type"), coll.getString("a_content_type"));
				docInfos.add(docinfo);
			}
			
			return docInfos;
		}
		finally
		{
			if (coll != null)
			{
				try
				{
					coll.close();
				}
				catch (DfException ignore)
				{
					// ignore
				}
			}
			if (dfSession != null)
				getSessionManager().release(dfSession);
		}
	}
	

	/**
	 * Retrieve the changeset contents language code for the current work item.
	 * This is obtained from the locale code of the parent activity's subject.  
	 * For example, if the activity's subject is trans_internal:(xx-XX), 
	 * the locale code xx-XX is returned  
	 */
	public String getChangeSetContentsLanguageCode() throws DfException
	{
		String retval = null;
		IDfCollection coll = null;
		IDfSession dfSession = null;
		try
		{
			dfSession = getSessionManager().getSession(getDocbaseName());

			StringBuffer sbuf = new StringBuffer(145);
			// The join finds the activity definition behind this work item.
			sbuf.append("SELECT a.subject AS subject FROM dm_activity a, dmi_workitem w ")
				.append("WHERE w.r_object_id='")
				.append(getString("item_id"))
				.append("' AND w.r_act_def_id = a.r_object_id");
			DfQuery query = new DfQuery();
			query.setDQL(sbuf.toString());
			coll = query.execute(dfSession, IDfQuery.DF_READ_QUERY);
			// Only the first row is used. The result is null when there is no row or the subject
			// has no code.
			if (coll.next())
				retval = m_helper.getChangeSetContentsLanguageCode(coll);
			
			return retval;
		}
		finally
		{
			if (coll != null)
			{
				try
				{
					coll.close();
				}
				catch (DfException ignore)
				{
					// ignore
				}
			}
			if (dfSession != null)
				getSessionManager().release(dfSession);
		}
	}
}
