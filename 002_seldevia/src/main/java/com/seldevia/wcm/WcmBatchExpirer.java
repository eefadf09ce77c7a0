/*
 * Collects content ids and expires them through a shared concurrent task queue, which turns the
 * collected set into ExpireTask instances and returns the merged error list. Each task keeps only
 * objects whose publish state equals the configured active symbol, joins their ids with colons,
 * notifies linked objects, expires the whole string in one call, then refetches every id so cached
 * objects show the new state. Ids must be added before expire() is called.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.servermethod.WcmExpireNowActionHandler;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collects content object ids and expires them in concurrent batches.
 *
 */
public class WcmBatchExpirer
{
	public WcmBatchExpirer(IWcmAppContext appContext)
	{
		m_origAppContext = appContext;
	}

	/**
	 * Null ids are ignored, and an id added twice is stored once because m_batch is a set.
	 */
	public void addToBatch(IDfId id)
	{
		if (id == null)
			return;

		m_batch.add(id);

		if (Trace.WCMLIFECYCLESRVC)
		{
			Trace.println("WcmBatchExpirer.addToBatch: " + id.getId());
		}
	}

	/**
	 * An empty batch returns an empty error list without getting the queue.
	 */
	public WcmExceptionInfo.List expire()
	{
		if (m_batch.isEmpty())
			return new WcmExceptionInfo.List();

		WcmConcurrentTaskQueue queue = WcmConcurrentTaskQueue.get(m_origAppContext);

		// The queue calls back with each subset of m_batch it forms; how the set is split is up to
		// the queue.
		queue.generateTaskFromSet(m_batch, new WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack()
		{
			public WcmConcurrentTaskQueue.Task generateTask(Set batchOfItem) {
				return new ExpireTask(batchOfItem);
			}
			
		});

		return queue.startProcess(); // execute all tasks in queue
	}

	private Set					m_batch			= new HashSet();
	private IWcmAppContext 	m_origAppContext	= null;

	private class ExpireTask extends WcmConcurrentTaskQueue.Task
	{
		ExpireTask(Set ids) {
			m_ids = ids;
		}

		@Override
		public WcmExceptionInfo.List execute(IWcmAppContext appContext)
		{
			IDfSession session = null;
			try{
				session = appContext.getSessionManager().getSession(appContext.getDocbase());

				IWcmConfig config = (IWcmConfig)appContext.getConfig(session);				

				// Take out the objects that is not in Active state
				StringBuffer buf = null;				
				// Objects that are not active are logged as errors and left out; for example, with
				// A and B active and C not, buf becomes "A:B" and C gets one error.
				for (Iterator iter=m_ids.iterator(); iter.hasNext();)
				{
					IDfId objId = (IDfId)iter.next();
					
					IWcmContent wcmContent = (IWcmContent)appContext.getObject(objId, IWcmContent.class.getName(), session);
					if (wcmContent.getPublishState().equals(config.getActiveSymbol()))
					{
						String strObjId = objId.getId();
						if (buf == null)
						{
							buf = new StringBuffer().append(strObjId);
						}
						else
						{
							buf.append(":").append(strObjId);
						}
					}
					else
					{
						// prepare an exception for the logging purpose
						WcmException e = new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_EXPIRE_NOT_ALLOWED, 
							config.getActiveSymbol(), "", "");
							addToErrorList(objId, e);
					}
				}
				// When no object is active, nothing is expired and only the per-id errors are
				// returned.
				if (buf == null)
				{
					return getErrorList();
				}
				
				try
				{
					// Both calls take the same colon-joined string; if the notification throws,
					// expireNow is skipped, but the refetch loop below still runs.
					WcmExpireNowActionHandler.findAndSendNotificationtoLinkedObject(appContext, buf.toString());
					WcmExpireNowActionHandler.expireNow(appContext, buf.toString());
				}
				catch (DfException e)
				{
					// the failure concerns the whole batch, so no single id is attached
					addToErrorList(null, e);
				}
				
				// fetch again to pick up the changes made by expireNow()
				for (Iterator iter=m_ids.iterator(); iter.hasNext();)
				{
					// This loop covers every id, including the ones that were skipped as not
					// active.
					IDfId objId = (IDfId)iter.next();
					IWcmContent contentObj = (IWcmContent)appContext.getObject(objId, IWcmContent.class.getName(), session);					
					contentObj.fetch("");
				}
			}
			catch (DfException e)
			{
				// no single id is attached here
				addToErrorList(null, e);
			}
			finally{
				appContext.getSessionManager().release(session);
			}
			WcmExceptionInfo.List retErrorList = getErrorList();
			if (Trace.WCMLIFECYCLESRVC && !retErrorList.isEmpty())
	        {
				Trace.println("ExpireTask.execute: retErrorList = "+retErrorList.asString(appContext));
	        }
			return retErrorList;
		}

		private Set	m_ids	= null;
	}
}
