package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.workflow.inbox.RouterTask;
import com.seldevia.services.workflow.inbox.Task;
import com.seldevia.wcm.IWcmAppContext;

/**
 * A router task whose WCM check is delegated to WcmTaskHelper. fetchType is passed through to the
 * superclass unchanged.
 */
public class WcmRouterTask extends RouterTask implements IWcmTask
{
	private final WcmTaskHelper m_helper;
	
	/**
	 * Initializes a new instance of the WcmRouterTask class.
	 * 
	 * @param workItemId
	 * 		the work item id.
	 * @param context
	 * 		the application context.
	 * @param fetchType
	 * 		the fetch type
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 */
	protected WcmRouterTask(IDfId workItemId, IWcmAppContext context, boolean fetchType) throws DfException
	{
		// A null context fails here before the helper exists.
		super(workItemId, context.getSessionManager(), context.getDocbase(), fetchType);
		m_helper = new WcmTaskHelper(this, context);
	}

	/**
	 * Initializes a new instance of the WcmRouterTask class.
	 * 
	 * @param task
	 * 		the source task.
	 * @param context
	 * 		the application context.
	 * @param fetchType
	 * 		the fetch type
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 */
	protected WcmRouterTask(Task task, IWcmAppContext context, boolean fetchType) throws DfException
	{
		// With this constructor, a null context is caught only by the helper.
		super(task, fetchType);
		m_helper = new WcmTaskHelper(this, context);
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean isWcmTask() throws DfException 
	{
		// The first call may query the inbox service; after that the cached flag is returned until
		// the helper is reset.
		return m_helper.isWcmTask();
	}
}
