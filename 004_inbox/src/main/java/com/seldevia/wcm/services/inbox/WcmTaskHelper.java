package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.services.workflow.inbox.ITask;
import com.seldevia.wcm.IWcmAppContext;

/**
 * Shared by inbox items and tasks. It caches, per task, whether the task is a WCM task.
 */
public class WcmTaskHelper
{
	private final IWcmAppContext m_context;
	private final ITask m_task;
	/**
	 * null means not yet determined; TRUE or FALSE is the cached answer.
	 */
	private Boolean m_bWcmTask;

    /**
     * Initializes a new instance of the WcmTaskHelper class.
     * 
     * @param task
     * 		the underlying task.
     * @param context 
     * 		the application context.
     * @throws NullPointerException where any of the passed in arguments is null.
     */
	public WcmTaskHelper(ITask task, IWcmAppContext context) 
	{
		//validate input arguments
		if (context == null || task == null) {
			throw new NullPointerException();
		}

		m_context = context;
		m_task = task;
	}
	
	/**
	 * Indicates if this task is a Web Content Management task.
	 * 
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 * @return
	 * 		<code>true</code> if this item is a Web Content task;
	 * 		<code>false</code> otherwise.
	 */ 
	public boolean isWcmTask() throws DfException 
	{
		// Computed once and reused until reset() clears it or setIsWcmTask() overrides it.
		if (m_bWcmTask == null) 
		{
			if (m_task.getType() == 4) 
			{
		    	// The service is looked up on each computation. It is asked only for type 4 tasks,
		    	// using the task's r_object_id.
		    	IWcmInbox inboxService = 
		    		(IWcmInbox) m_context.getService(IWcmInbox.class.getName()); 
		    	m_bWcmTask = (inboxService.isWcmTask(m_task.getId("r_object_id")))? 
		    			Boolean.TRUE : Boolean.FALSE;
			} 
			else 
			{
		    	m_bWcmTask = Boolean.FALSE;
			}
	
		}

		return m_bWcmTask.booleanValue();
	}

	/**
	 * Obtains the underlying context
	 * 
	 * @return
	 * 		the underlying context
	 */
	protected IWcmAppContext getAppContext() 
	{
		return m_context;
	}

	/**
	 * Overrides whether the underlying task is treated as a Web Content task.
	 * 
	 * @param isWcmTask
	 * 		(true, false)
	 */
	protected void setIsWcmTask(boolean isWcmTask) 
	{
		m_bWcmTask = (isWcmTask)? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Reset the m_bWcmTask flag to its initial value
	 */
	protected void reset() 
	{
		m_bWcmTask = null;
	}
	
	/**
	 * Retrieve the changeset contents language code for the current work item.
	 * This is obtained from the locale code of the parent activity's subject.  
	 * For example, if the activity's subject is trans_internal:(xx-XX), 
	 * the locale code xx-XX is returned  
	 * @param activity
	 * 		the related activity for a given wcm workflow task.
	 * @return
	 * 		the language code.
	 * @throws DfException
	 * 		where there is an interaction problem with the repository.
	 * @see #getLocaleCode(String)
	 */
	public String getChangeSetContentsLanguageCode(IDfTypedObject activity) throws DfException 
	{
		// Return value from the "subject" column in dm_activity 
		String retval = null;
		String subject = activity.getString("subject");
		// Only subjects starting with "trans_internal:" yield a code; all others give null.
		if(subject != null && subject.startsWith("trans_internal:"))
			retval = getLocaleCode(subject);
		return retval;
	}

	/**
	 * Parse and return the locale code from a string.  
	 * For example, if the string is trans_internal:(xx-XX), the locale code xx-XX is returned  
	 * 
	 * @param value	the string to parse for the locale code. 
	 * @return	returns the locale code from the string. 
	 */
	protected String getLocaleCode(String value) 
	{
		String retval = null;
		// Takes the text between the first '(' and the first ')'. For example,
		// "trans_internal:(xx-XX)" gives "xx-XX" and "()" gives an empty string. With either
		// parenthesis missing, the result is null.
		int start = value.indexOf('(');
		int end = value.indexOf(')');
		if(start != -1 && end != -1)
			retval = value.substring(start + 1, end);
		return retval;
	}
}
