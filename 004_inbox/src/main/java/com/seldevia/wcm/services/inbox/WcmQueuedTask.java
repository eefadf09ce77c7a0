package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.QueuedTask;
import com.seldevia.services.workflow.inbox.Task;
import com.seldevia.wcm.IWcmAppContext;

/**
 * A queued task whose WCM check is delegated to WcmTaskHelper. The result is computed once per
 * helper.
 */
public class WcmQueuedTask extends QueuedTask implements IWcmTask
{	
	private final WcmTaskHelper m_helper;
	
	/**
	 * Initializes a new instance of the WcmQueuedTask class.
	 * 
	 * @param workItemId
	 * 		the work item id.
	 * @param context
	 * 		the application context.
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 */
	public WcmQueuedTask(IDfId workItemId, IWcmAppContext context) throws DfException
	{
		// A null context fails here; the helper would reject it anyway.
		super(workItemId, context.getSessionManager(), context.getDocbase());
		m_helper = new WcmTaskHelper(this, context);
	}

	/**
	 * Initializes a new instance of the WcmQueuedTask class.
	 * 
	 * @param task
	 * 		the source task.
	 * @param context
	 * 		the application context.
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 */
	public WcmQueuedTask(Task task, IWcmAppContext context) throws DfException
	{
		// Only the helper checks for a null context on this path.
		super(task);
		m_helper = new WcmTaskHelper(this, context);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isWcmTask() throws DfException 
	{
		// The first call may ask the inbox service; later calls return the cached value.
		return m_helper.isWcmTask();
	}
}
