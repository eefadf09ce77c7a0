/*
 * Runs lifecycle operations (promote, power promote, demote and expire) on a list of repository
 * object ids, and also attaches lifecycle policies and switches template availability. The batch
 * methods split the ids into change sets and regular content. Change sets are handled one at a
 * time through the change-set object. Regular ids, together with the linked contents returned by
 * WcmLifecycleUtil.getLinkIdsToPromote, go to WcmLifecycleUtil in one batch. Each batch method
 * takes a session from getDfSession, releases it in finally, and reports problems in a
 * WcmExceptionInfo.List instead of throwing. The single-object methods trace a DfException and
 * rethrow it.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchExpirer;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;

import java.util.ArrayList;
import java.util.List;

public class WcmLifecycleService
extends WcmService
implements IWcmLifecycleService
{

    /**
     * Returns every collected error instead of throwing. A DfException that reaches this method,
     * such as one from isChangeSet while ids are being classified, stops the whole call and is
     * recorded once with a null id. Ids not yet classified are then neither promoted nor reported
     * one by one.
     */
    public WcmExceptionInfo.List promote(IDfList objIdList)
    {
		final WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();

		final IWcmAppContext appContext = getWcmAppContext();
		// Holds PromoteCandidate objects rather than ids; the raw List becomes an array only at
		// the batch call.
		final List regularObjPromoteCandidates=new ArrayList();
		final IDfList changeSetObjList=new DfList();
		// Mirrors the regular candidates as plain ids so getLinkIdsToPromote can look up the
		// contents linked to them.
		final IDfList baseObjList=new DfList();

		// Failures while collecting linked contents go here and are only traced; they never reach
		// the returned list.
		WcmExceptionInfo.List linkedDocErrorList=new WcmExceptionInfo.List();

		IDfSession session=null;

		try
		{
			session=getDfSession();			

			// collect regular content objects and change sets
			final WcmLifecycleUtil.InvocationContext invokeCtx=new WcmLifecycleUtil.InvocationContext();
			for(int i=0; i < objIdList.getCount(); i++)
			{
				IDfId objId=objIdList.getId(i);

				if(WcmUtil.isChangeSet(appContext, objId))
				{
					changeSetObjList.appendId(objId);
				}
				else
				{
					// Every candidate built in this call gets the same invokeCtx instance along
					// with the arguments 1 and false as given.
					regularObjPromoteCandidates.add(new WcmLifecycleUtil.PromoteCandidate(objId, 1, invokeCtx, false));
					baseObjList.appendId(objId);
				}
			}

			// now get linked contents and add to regular object list
			WcmLifecycleUtil.PromoteCandidate[] childCandidateList=WcmLifecycleUtil.getLinkIdsToPromote(getWcmAppContext(), baseObjList, null, linkedDocErrorList);
			// Linked children are appended after the selected objects, so the batch gets the
			// selected ones first. With three selected ids and two linked contents, the array
			// holds five candidates in that order.
			final int childCount=childCandidateList.length;
			for(int ii=0; ii < childCount; ii++)
			{
				regularObjPromoteCandidates.add(childCandidateList[ii]);
			}

			// Change sets are promoted before the regular batch. batchPromoteChangeSet opens and
			// releases its own session for them.
			if(changeSetObjList.getCount() > 0)
			{
				WcmExceptionInfo.List errMsgList=batchPromoteChangeSet(changeSetObjList);
				exceptionList.addAll(errMsgList);
			}

			// The batch call is skipped when nothing is left for it, for example when every
			// selected id was a change set and no links were found.
			if(regularObjPromoteCandidates.size()>0)
			{
				WcmExceptionInfo.List tempErrorList=WcmLifecycleUtil.performBatchPromote(appContext, asPromoteCandidateArray(regularObjPromoteCandidates));
				exceptionList.addAll(tempErrorList);
			}

			if(Trace.WCMLIFECYCLESRVC && linkedDocErrorList.size()>0)
			{
				Trace.println("promote:: warning - failed to get linked contents to promote; error: "+linkedDocErrorList.asString(getWcmAppContext()));
			}
		}
		catch(DfException e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println(e.toString());
			}
			// A null id marks a failure that belongs to the whole call rather than to one object.
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
			// Returning from the catch still runs the finally block, so the session is released on
			// both paths.
			return exceptionList;
		}
		finally
		{
			releaseDfSession(session);
		}

		return exceptionList;
	}

    
    /**
     * Demotes each object by one call to its demote method. Unlike promote, this collects no
     * linked contents. Each id has its own try, so a failure is recorded under that id and the
     * loop goes on. The outer catch covers getting the session and reading the list.
     */
    public WcmExceptionInfo.List demote(IDfList objIdList)
	{
		IDfSession session=null;
		WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();

		try
		{
			session=getDfSession();

			for(int i=0; i < objIdList.getCount(); i++)
			{
				IDfId objId=objIdList.getId(i);

				try
				{
					if(WcmUtil.isChangeSet(getWcmAppContext(), objId))
					{
						IWcmChangeSet changeSetObj=(IWcmChangeSet)getWcmAppContext().getObject(objId, IWcmChangeSet.class.getName(), session);
						changeSetObj.demote();
					}
					else
					{
						IWcmContent contentObj=(IWcmContent)getWcmAppContext().getObject(objId, IWcmContent.class.getName(), session);
						// The state is read before and after demote only for the trace message; it
						// has no effect on the result.
						String curState=contentObj.getPublishState();

						if(Trace.WCMLIFECYCLESRVC)
						{
							Trace.println("Current state of "+contentObj.getObjectName()+" - "+curState);
						}
						contentObj.demote();

						String demoteState=contentObj.getPublishState();
						if(Trace.WCMLIFECYCLESRVC)
						{
							Trace.println("demoted "+contentObj.getObjectName()+" from "+curState+" to "+demoteState);
						}
					}
				}
				catch(Exception e)
				{
					// The catch takes any Exception, not only DfException, so a runtime error such
					// as a failed cast is also recorded under its id.
					WcmExceptionInfo expinfo=new WcmExceptionInfo(objId, e);
					exceptionList.add(expinfo);
					if(Trace.WCMLIFECYCLESRVC)
					{
						Trace.println(e.toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println(e.toString());
			}
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
			return exceptionList;
		}
		finally
		{
			releaseDfSession(session);
		}

		return exceptionList;
	}


    /**
     * Follows the same path as promote but calls the power-promote variants. Classifying each id
     * has its own try, so a DfException from isChangeSet records that id and skips it instead of
     * ending the call. Change sets are loaded on this method's own session.
     */
    public WcmExceptionInfo.List powerPromote(IDfList objIdList)
	{
		IDfSession session=null;
		getWcmAppContext();
		WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();
		final IDfList changeSetObjList=new DfList();
		final IDfList baseObjList=new DfList();

		try
		{
			session=getDfSession();

			int count=objIdList.getCount();
			// build list of PromoteCandidates to promote
			final List batchPromoteList=new ArrayList();
			final WcmExceptionInfo.List linkedDocErrorList=new WcmExceptionInfo.List();
			final WcmLifecycleUtil.InvocationContext invokeCtx=new WcmLifecycleUtil.InvocationContext();

			for(int i=0; i < count; i++)
			{
				IDfId objId=objIdList.getId(i);

				try
				{
					if(WcmUtil.isChangeSet(getWcmAppContext(), objId))
					{
						changeSetObjList.appendId(objId);	
					}
					else
					{
						batchPromoteList.add(new WcmLifecycleUtil.PromoteCandidate(objId, 1, invokeCtx, false));
                        baseObjList.appendId(objId);
					}
				}
				catch(DfException e)
				{
					WcmExceptionInfo expinfo=new WcmExceptionInfo(objId, e);
					exceptionList.add(expinfo);
				}
			}

			// now get linked contents and add to batchPromoteList
			WcmLifecycleUtil.PromoteCandidate[] childCandidateList=WcmLifecycleUtil.getLinkIdsToPromote(getWcmAppContext(), baseObjList, null, linkedDocErrorList);
			int childCount=childCandidateList.length;
			for(int ii=0; ii < childCount; ii++)
			{
				batchPromoteList.add(childCandidateList[ii]);
			}

			if(changeSetObjList.getCount() > 0)
			{
				// Passing the open session keeps every change-set load on the session acquired
				// above. The helper never releases it; the finally block below does.
				WcmExceptionInfo.List errMsgList=batchPowerPromoteChangeSet(session, changeSetObjList);
				exceptionList.addAll(errMsgList);
			}

			if(batchPromoteList.size() > 0)
			{
				// Candidates are in the same order as in promote: selected objects first, then
				// linked children.
				WcmExceptionInfo.List errMsgList= WcmLifecycleUtil.performBatchPowerPromote(getWcmAppContext(), asPromoteCandidateArray(batchPromoteList));

				exceptionList.addAll(errMsgList);
			}

			if(Trace.WCMLIFECYCLESRVC && linkedDocErrorList.size() > 0)
			{
				Trace.println("powerPromote:: warning - failed to get linked contents to promote; error: "+linkedDocErrorList.asString(getWcmAppContext()));
			}
		}
		catch(Exception e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println(e.toString());
			}
			// Any exception outside the per-id handling, runtime ones included, ends the call with
			// one entry carrying a null id.
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
			return exceptionList;
		}
		finally
		{
			releaseDfSession(session);
		}

		return exceptionList;
	}

    	
    /**
     * Adds every id to one WcmBatchExpirer and expires them with a single expire call. Change sets
     * and regular content are not separated here. The expirer's errors are merged into the
     * returned list.
     */
    public WcmExceptionInfo.List expireNow(IDfList objIdList)
	{
		IDfSession session=null;
		WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();

		try
		{
			session=getDfSession();

			WcmBatchExpirer batchExpirer=new WcmBatchExpirer(getWcmAppContext());
			int count=objIdList.getCount();
			for(int i=0; i < count; i++)
			{
				batchExpirer.addToBatch(objIdList.getId(i));
			}

			WcmExceptionInfo.List errMsgList=batchExpirer.expire();

			exceptionList.addAll(errMsgList);
		}
		catch(Exception e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println(e.toString());
			}
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
			return exceptionList;
		}
		finally
		{
			releaseDfSession(session);
		}

		return exceptionList;
	}
    

    /**
     * Attaches the policy to a template or to plain content, loading the object through the
     * matching interface. objName is set before applyLifecycle so a failure there is traced with
     * the object's name; if loading itself fails, the trace shows null. The DfException is
     * rethrown, and finally releases the session.
     */
    public void applyLifecycle(IDfId objId, IDfId policyId)
            throws DfException
	{
		IDfSession session=null;
		String objName=null;

		try
		{
			session=getDfSession();

			if(WcmUtil.isTemplate(getWcmAppContext(), objId))
			{
				IWcmContentTemplate templateObj=(IWcmContentTemplate)getWcmAppContext().getObject(objId, IWcmContentTemplate.class.getName(), session);
				objName=templateObj.getObjectName();
				templateObj.applyLifecycle(policyId);
			}
			else
			{
				IWcmContent contentObj=(IWcmContent)getWcmAppContext().getObject(objId, IWcmContent.class.getName(), session);
				objName=contentObj.getObjectName();
				contentObj.applyLifecycle(policyId);
			}
		}
		catch(DfException e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println(objName+" - "+e.toString());
			}
			throw e;
		}
		finally
		{
			releaseDfSession(session);
		}
	}

    
    /**
     * Returns true when the template does not yet carry the approved version label from the app
     * config, so a template that already has the label gives false. The config label and the
     * template are both read within the session.
     */
    public boolean canMakeTemplateAvailable(IDfId objId)
            throws DfException
	{
		IDfSession session=null;
		IWcmContentTemplate contentTemplateObj=null;
		IWcmConfig wcmConfig=null;
		String approvedLable=null;

		try
		{
			session=getDfSession();

			wcmConfig=getWcmAppContext().getConfig(session);

			approvedLable=wcmConfig.getApprovedSymbol();

			contentTemplateObj=(IWcmContentTemplate)getWcmAppContext().getObject(objId, IWcmContentTemplate.class.getName(), session);
		}
		catch(DfException e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println((contentTemplateObj != null ? contentTemplateObj.getObjectName() : null)+" - "+e.toString());
			}
			throw e;
		}
		finally
		{
			releaseDfSession(session);
		}

		return(!(contentTemplateObj.hasVersionLabel(approvedLable)));
	}

    
    /**
     * Loads the template and delegates to makeAvailable. A DfException is traced, with the
     * template name once loading has succeeded, and then rethrown.
     */
    public void makeTemplateAvailable(IDfId objId)
            throws DfException
	{
		IDfSession session=null;
		IWcmContentTemplate contentTemplateObj=null;

		try
		{
			session=getDfSession();
			contentTemplateObj=(IWcmContentTemplate)getWcmAppContext().getObject(objId, IWcmContentTemplate.class.getName(), session);
			contentTemplateObj.makeAvailable();
		}
		catch(DfException e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println((contentTemplateObj != null ? contentTemplateObj.getObjectName() : null)+" - "+e.toString());
			}
			throw e;
		}
		finally
		{
			releaseDfSession(session);
		}
	}

    
    /**
     * Mirrors makeTemplateAvailable but calls makeUnavailable.
     */
    public void makeTemplateUnavailable(IDfId objId)
            throws DfException
	{
		IDfSession session=null;
		IWcmContentTemplate contentTemplateObj=null;

		try
		{
			session=getDfSession();
			contentTemplateObj=(IWcmContentTemplate)getWcmAppContext().getObject(objId, IWcmContentTemplate.class.getName(), session);
			contentTemplateObj.makeUnavailable();
		}
		catch(DfException e)
		{
			if(Trace.WCMLIFECYCLESRVC)
			{
				Trace.println((contentTemplateObj != null ? contentTemplateObj.getObjectName() : null)+" - "+e.toString());
			}
			throw e;
		}
		finally
		{
			releaseDfSession(session);
		}
	}

	/**
	 * Promotes each change set separately under a session of its own, so one failure is recorded
	 * with its id and later change sets still run. Only DfException is caught for each id. The
	 * outer catch adds a null-id entry if the session cannot be obtained or the list cannot be
	 * read.
	 */
	private WcmExceptionInfo.List batchPromoteChangeSet(IDfList objIdList)
	{
        IDfSession session=null;
        IWcmChangeSet changeSetObj=null;
        WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();

		try
		{
			session=getDfSession();

			for(int i=0; i < objIdList.getCount(); i++)
			{
				IDfId objId=objIdList.getId(i);

				try
				{
					changeSetObj=(IWcmChangeSet)getWcmAppContext().getObject(objId, IWcmChangeSet.class.getName(), session);
					changeSetObj.promote();
					if(Trace.WCMLIFECYCLESRVC)
					{
						Trace.println("promoted "+changeSetObj.getObjectName());
					}
				}
				catch(DfException e)
				{
					WcmExceptionInfo expinfo=new WcmExceptionInfo(objId, e);
					exceptionList.add(expinfo);
				}
			}
		}
		catch(DfException e)
		{
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
			return exceptionList;
		}
		finally
		{
			releaseDfSession(session);
		}

		return exceptionList;
	}

	/**
	 * Runs the same per-id loop as batchPromoteChangeSet, but on the caller's session, which it
	 * leaves open. An outer failure is recorded and the list is still returned.
	 */
	private WcmExceptionInfo.List batchPowerPromoteChangeSet(IDfSession session, IDfList objIdList)
	{
		IWcmChangeSet changeSetObj=null;
        WcmExceptionInfo.List exceptionList=new WcmExceptionInfo.List();

		try
		{
			for(int i=0; i < objIdList.getCount(); i++)
			{
				IDfId objId=objIdList.getId(i);

				try
				{
					changeSetObj=(IWcmChangeSet)getWcmAppContext().getObject(objId, IWcmChangeSet.class.getName(), session);
					changeSetObj.powerPromote();
					if(Trace.WCMLIFECYCLESRVC)
					{
						Trace.println("power promoted "+changeSetObj.getObjectName());
					}
				}
				catch(DfException e)
				{
					WcmExceptionInfo expinfo=new WcmExceptionInfo(objId, e);
					exceptionList.add(expinfo);
				}
			}
		}
		catch(DfException e)
		{
			WcmExceptionInfo expinfo=new WcmExceptionInfo(null, e);
			exceptionList.add(expinfo);
		}
		return exceptionList;
	}

    /**
     * The target array is sized to the list, so toArray fills it directly. An element that is not
     * a PromoteCandidate would raise ArrayStoreException.
     */
    private WcmLifecycleUtil.PromoteCandidate[] asPromoteCandidateArray(List asList)
	{
		return((WcmLifecycleUtil.PromoteCandidate[])asList.toArray(new WcmLifecycleUtil.PromoteCandidate[asList.size()]));
	}
    
}
