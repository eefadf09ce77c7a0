package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmBatchExpirer;
import com.seldevia.wcm.WcmBatchPromoter;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.services.WcmService;
import com.seldevia.wcm.type.IWcmConfig;

/**
 * Implementation of service to process lifecycle operations on PCM portlet and portet folder objects.
 */
public class PcmLifecycleService extends WcmService implements IPcmLifecycleService
{		
	
	/**
	 * All IDs in the IDList must be Portlets or Portlet Folders. For portlet folders, WCM sets 
	 * all the portlets  within that folder to the next state.
	 * 
	 * @see IPcmLifecycleService#promote(IDfList)
	 */
	public WcmExceptionInfo.List promote(IDfList objIdList)
	{	
		WcmExceptionInfo.List exceptionList = new WcmExceptionInfo.List();
		IDfSession session = null;
		try {
			session = getDfSession();
			// expand objIds
			IDfList portletIDList = getPortletIDs(objIdList, session);
			
			// promote each portlet
			for (int i = 0; i< portletIDList.getCount(); i++){
				IDfId portletId = null;
				try{
					portletId = portletIDList.getId(i);
					// each portlet must be promoted in a batch
					WcmExceptionInfo.List portletErrList = promotePortlet(portletId, session);
					// Null means the portlet and its children were promoted.
					if (portletErrList != null)
						exceptionList.addAll(portletErrList);
				}catch (DfException dfe){
					if (Trace.LIFECYCLE){
						Trace.println(dfe.toString());
					}
					// A failure on one portlet is recorded under its id and the loop goes on with
					// the next portlet.
					exceptionList.add(new WcmExceptionInfo(portletId, dfe));	
				}// end each portlet
			}
		}catch (DfException e){
			if (Trace.LIFECYCLE){
				Trace.println(e.toString());
			}
			// A failure while getting the session or expanding the ids is recorded with a null id
			// and ends the operation. The finally block still releases the session.
			exceptionList.add(new WcmExceptionInfo(null, e));
			return exceptionList;			
		}finally{
			releaseDfSession(session);
		}
		return exceptionList;
	}



	/**
	 * All IDs in the IDList must be Portlets or Portlet Folders. For portlet folders, WCM Server sets 
	 * all the portlets within that folder to the previous state.	 
	 * @see IPcmLifecycleService#demote(IDfList)
	 */
	public WcmExceptionInfo.List demote(IDfList objIdList)
	{
		WcmExceptionInfo.List exceptionList = new WcmExceptionInfo.List();
		IDfSession session = null;
		try {
			session = getDfSession();
			// expand objIds
			IDfList portletIDList = getPortletIDs(objIdList, session);
			// demote each portlet
			for (int i = 0; i< portletIDList.getCount(); i++)
			{
				IDfId portletID = null;
				try{
					portletID = portletIDList.getId(i);
					demotePortlet(portletID, session);
				}catch (DfException dfe){
					if (Trace.LIFECYCLE){
						Trace.println(dfe.toString());
					}
					exceptionList.add(new WcmExceptionInfo(portletID, dfe));
				}
			} // end each portlet
		}catch (DfException e){
			if (Trace.LIFECYCLE){
				Trace.println(e.toString());
			}
			exceptionList.add(new WcmExceptionInfo(null, e));
			return exceptionList;
		}finally{
			releaseDfSession(session);
		}
		return exceptionList;
	}



	/**
	 * All IDs in the IDList must be Portlets or Portlet Folders. For portlet folders, WCM Server sets 
	 * all the portlets within that folder to the next state.	 
	 * @see IPcmLifecycleService#powerPromote(IDfList)
	 */
	public WcmExceptionInfo.List powerPromote(IDfList objIdList)
	{
		WcmExceptionInfo.List exceptionList = new WcmExceptionInfo.List();
		IDfSession session = null;
		try{
			session = getDfSession();
			// expand objIds
			IDfList portletIDList = getPortletIDs(objIdList, session);
			// power set each portlet
			for (int i = 0; i< portletIDList.getCount(); i++){
				IDfId portletID = null;
				try{
					portletID = portletIDList.getId(i);
					// power promote for each portlet
					WcmExceptionInfo.List portletErrList = powerPromotePortlet(portletID, session);
					if (portletErrList != null)
						exceptionList.addAll(portletErrList);
				}catch (DfException dfe){
					if (Trace.LIFECYCLE){
						Trace.println(dfe.toString());
					}
					exceptionList.add(new WcmExceptionInfo(portletID, dfe));
				}
			} // end each portlet
		}catch (DfException e){
			if (Trace.LIFECYCLE){
				Trace.println(e.toString());
			}
			exceptionList.add(new WcmExceptionInfo(null, e));
			return exceptionList;
		}finally{
			releaseDfSession(session);
		}
		return exceptionList;
	}



	/**
	 * Expires the portlets immediately.
	 * 
	 * @see IPcmLifecycleService#expireNow(IDfList)
	 */
	public WcmExceptionInfo.List expireNow(IDfList objIdList)
	{
		WcmExceptionInfo.List exceptionList = new WcmExceptionInfo.List();		
		IDfSession session = null;
		try{
		   session = getDfSession();
		   // expand objIds	
		   IDfList portletIDList = getPortletIDs(objIdList, session);
		   // expire each portlet
		   for (int i = 0; i< portletIDList.getCount(); i++){
				IDfId portletID = null;
				try{
					portletID = portletIDList.getId(i);
					// expire now for each portlet
					WcmExceptionInfo.List portletErrList = expireNowPortlet(portletID, session);
				if (portletErrList != null)
					exceptionList.addAll(portletErrList);
				}catch (DfException dfe){
					if (Trace.LIFECYCLE){
					  Trace.println(dfe.toString());
					}
				  exceptionList.add(new WcmExceptionInfo(portletID, dfe));
				}
		   } // end each portlet
		}catch (DfException e){
			if (Trace.LIFECYCLE){
				Trace.println(e.toString());
			}
			exceptionList.add(new WcmExceptionInfo(null, e));
			return exceptionList;
		}finally{
			releaseDfSession(session);
		}
		return exceptionList;
	}



	/**
	 * Promote a single portlet object to the next state.
	 * All the portlet children of this portlet are promoted first.
	 * 
	 * @param portletID
	 * @return errors of the children promotion, or null on success
	 * @throws DfException
	 */
	protected WcmExceptionInfo.List promotePortlet(IDfId portletID, IDfSession session)
	throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext(); 
		IPcmPortlet portlet = 
			(IPcmPortlet)appContext.getObject(portletID, IPcmPortlet.class.getName(), session);
		
		// The next state number decides which children move with the portlet. For current state 2
		// this is 3, so children still at state 2 or lower are batch promoted.
		int portletNextState = portlet.getCurrentState() + 1;
		String strNextState = portlet.getNextStateName();
		// A null or empty next state name means the portlet is already in its last state, so it is
		// rejected before any child is touched.
		if (strNextState == null || strNextState.length() == 0){
			throw new PcmException(appContext.getLocale(), IPcmException.PCM_PROMOTE_FAIL_LAST_STATE, portlet.getObjectName(), null, null);
		}
		if (Trace.LIFECYCLE){
			Trace.println("Promote portlet '"+portlet.getObjectName()+"' to state '"+strNextState+"'");
		}
		
		WcmBatchPromoter batchPromoter = new WcmBatchPromoter(getWcmAppContext());
		// get all it children based on the dm_relation table with relation name like 'pcm_portlet_%'
		// and r_current_state < portlet's next state number
		IDfList childIds = getPortletChildIds(portlet, " AND r_current_state < " + portletNextState);
		// add each child to the batch promoter as the portlet is promoted
		for (int i = 0; i<childIds.getCount(); i++){
			IDfId childId = childIds.getId(i);	
			batchPromoter.addToBatch(childId, false);
			if (Trace.LIFECYCLE){
			  Trace.println("  Promote '"+childId.toString()+"'");
			}
		}
		// With no matching children the batch is never started and the portlet is promoted
		// directly.
		if (childIds.getCount() > 0)
		{
			// start promote all objects in the batch
			if (Trace.LIFECYCLE){
				Trace.println("Start batch promoter...");
			}
			WcmExceptionInfo.List errList = batchPromoter.promote();
			// If any child fails, the portlet itself stays in its current state and the child
			// errors are returned instead of thrown.
			if (errList.size() > 0){
			  if (Trace.LIFECYCLE){
				Trace.println("Promote fail:");
				// print error infos
				for (int k = 0; k<errList.size(); k++){
					Trace.println("  "+errList.getInfoId(k).getId()+"-"+errList.getInfoException(k).getMessage());
				}
			  }
	          // return the failures; the portlet itself is not promoted
		      return errList; 
			}
		}
	  // promote the portlet must be after all the children are promoted successfully.
	  portlet.promote(strNextState, false, false);
	  if (Trace.LIFECYCLE){
		Trace.println("Promoted portlet '"+portlet.getObjectName()+"' success");
	  }
	  return null;
	}



	/**
	 * Demote a single portlet to the pervious state
	 * @param portletID
	 * @throws DfException
	 */
	protected void demotePortlet(IDfId portletID, IDfSession session)
	throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext(); 
		IPcmPortlet portlet = 
			(IPcmPortlet)appContext.getObject(portletID, IPcmPortlet.class.getName(), session);
		
		// Demotion is refused when the previous state number is 0 or less, so a portlet in state 1
		// or lower cannot be demoted. For state 3 the previous number is 2, and children above
		// state 2 are demoted.
		int portletPrevState = portlet.getCurrentState() - 1;
		if (portletPrevState <= 0) {
			throw new PcmException(appContext.getLocale(), IPcmException.PCM_DEMOTE_FAIL_FIRST_STATE, portlet.getObjectName(), null, null);
		}
        String strPrevState = portlet.getPreviousStateName();
        if (Trace.LIFECYCLE){
		  Trace.println("Demote portlet '"+portlet.getObjectName()+"' to state '"+strPrevState+"'.");
        }
  	    // get all it children based on the dm_relation table with relation_name LIKE 'pcm_portlet_%'
  	    // and r_current_state > portlet's previous state number
		IDfList childIds = getPortletChildIds(portlet, " AND r_current_state > " + portletPrevState);
		// demote each child before the portlet is demoted
		for (int i = 0; i<childIds.getCount(); i++){
			IDfId childId = childIds.getId(i);
			IDfSysObject childObj = (IDfSysObject)session.getObject(childId);
			// Every child goes to the portlet's previous state name, whatever state the child is
			// in.
			childObj.demote(strPrevState, false);
			if (Trace.LIFECYCLE){
			  Trace.println("  Demoted '"+childObj.getObjectName()+"'");
			}
		}
		portlet.demote(strPrevState, false);
		if (Trace.LIFECYCLE){
		  Trace.println("Demoted portlet '"+portlet.getObjectName()+"' success");
		}
	}



  /**
   * Power promotes a single portlet to the next state until there is no next state
   * or a failure happened.
   * @param portletID
   * @return errInfo occurred during the promotion process
   * @throws DfException
   */
   protected WcmExceptionInfo.List powerPromotePortlet(IDfId portletID, IDfSession session)
   throws DfException
   {
  	  IWcmAppContext appContext = getWcmAppContext(); 
  	  WcmExceptionInfo.List errList = null;
  	  IPcmPortlet portlet = (IPcmPortlet)appContext.getObject(portletID, IPcmPortlet.class.getName(), session);
  	  // Loop to check there is a next state, if yes do promote by calling promotePortlet method
	  while(portlet.getNextStateName() != null && portlet.getNextStateName().length() > 0 && errList == null){
			// promote a single portlet
		    errList = promotePortlet(portletID, session);
	  }
	  return errList;
   }



  /**
   * Expire now a single portlet. The portlet must be in the active state; the portlet
   * and all its children are expired in one batch.
   * @param portletID
   * @throws DfException
   */
   protected WcmExceptionInfo.List expireNowPortlet(IDfId portletID, IDfSession session)
   throws DfException
   {
  	  IWcmAppContext appContext = getWcmAppContext(); 
  	  IPcmPortlet portlet = (IPcmPortlet)appContext.getObject(portletID, IPcmPortlet.class.getName(), session);
  	  if (Trace.LIFECYCLE){
  		 Trace.println("Expire portlet '"+portlet.getObjectName()+"'.");
  	  }
  	  // check if the portlet is in production
  	  IWcmConfig wcmConfig = appContext.getConfig(session);
  	  // Only portlets whose publish state equals the configured active symbol can be expired;
  	  // anything else is rejected before a batch is built.
  	  if (!portlet.getPublishState().equals(wcmConfig.getActiveSymbol())){
  		  	throw new PcmException(appContext.getLocale(), IPcmException.PCM_EXPIRE_NOT_ALLOWED, portlet.getObjectName(), wcmConfig.getActiveSymbol(), null);
  	  }
  	  WcmBatchExpirer batchExpirer = new WcmBatchExpirer(getWcmAppContext());
      // get all it children based on the dm_relation table with relation name like 'pcm_portlet_%'
      IDfList childIds = getPortletChildIds(portlet, null);
  	  // add each child to the batch expirer as the portlet is expired
  	  for (int i = 0; i<childIds.getCount(); i++){
  		IDfId childId = childIds.getId(i);	
  		// The child object is loaded only to name it in the trace output.
  		IDfSysObject childObj = (IDfSysObject)session.getObject(childId);
		batchExpirer.addToBatch(childId);
		if (Trace.LIFECYCLE){
		   Trace.println("  Add '"+childObj.getObjectName()+"'");
		}
  	  }
  	  // add the portlet to the batch expirer
  	  batchExpirer.addToBatch(portlet.getObjectId());
  	  if (Trace.LIFECYCLE){
  		  Trace.println("  Add portlet");
  	  }
  		 
  	  // start expire all objects in the batch
  	  if (Trace.LIFECYCLE){
  		  Trace.println("Start batch expirer...");
  	  }
  	  WcmExceptionInfo.List errList = batchExpirer.expire();
  	  // A non-empty error list is returned, not thrown; null means the whole batch succeeded.
  	  if (errList.size() > 0){
  		if (Trace.LIFECYCLE){
  			Trace.println("Expire now fail:");
  			// print error infos
  			for (int k = 0; k<errList.size(); k++){
  				Trace.println("  "+errList.getInfoId(k).getId()+"-"+errList.getInfoException(k).getMessage());
  			}
  		}
  		return errList;
  	  }
  	  if (Trace.LIFECYCLE){
  		  Trace.println("Expire now success");
  	  }
  	  return null;
   }



   /**
	 * A helper function to get IDs, for each input ID: if the input ID is of Portlet folder
	 * type, get all the portlet ids in that folder. If the input ID is of Portlet type, add 
	 * the portlet ID to the returned ID list.
	 * @param objIdList
	 * @param session IDfSession
	 * @return portletIdList
	 * @throws DfException
	 */
	protected IDfList getPortletIDs(IDfList objIdList, IDfSession session)
	throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext(); 
		IDfList list = new DfList(3);
		
		// Ids of any other kind are skipped without an error, and duplicates are kept. A portlet
		// named directly and also held in a listed portal is therefore processed twice.
		for (int i=0; i<objIdList.getCount(); i++) {
			IDfId objId = objIdList.getId(i);
			PcmObjectKind objKind = PcmUtil.getObjectKind(appContext, objId);
			if (objKind == PcmObjectKind.PCM_PORTLET) {
				list.appendId(objId);
			}
			else if (objKind == PcmObjectKind.PCM_PORTAL) {
				IPcmPortalFolder portal = (IPcmPortalFolder)appContext.getObject(objId, 
					IPcmPortalFolder.class.getName(), session);
				IDfList portlets = portal.getPortlets(null);
				list.appendList(portlets);
			}
		}
		return list;
	}
	

	
	/**
	 * Get the children of the portlet
	 * @param portlet
	 * @param qualification
	 * @return list of child object ids
	 * @throws DfException
	 */
	protected IDfList getPortletChildIds(IPcmPortlet portlet, String qualification)
  	throws DfException
  	{
		IDfList ids = new DfList(3);
		StringBuffer qry = new StringBuffer(256);
			// Only dm_document children linked by a relation name starting with pcm_portlet_ and
			// whose r_policy_id differs from the fixed id below are returned.
			qry.append("SELECT r_object_id FROM dm_document WHERE ")
		       .append("r_object_id IN (SELECT child_id FROM dm_relation WHERE relation_name LIKE 'pcm_portlet_%' AND parent_id='")
		       .append(portlet.getObjectId())
		       .append("') AND r_policy_id <> '0000000000000000'");
		// The qualification is appended unchanged, so it must begin with a separator such as " AND
		// ".
		if (qualification != null) {
			qry.append(qualification);
		}
		IDfQuery iDfquery = new DfQuery();
		iDfquery.setDQL(qry.toString());
		
		// The query runs on the portlet's own session, not on the session the caller holds.
		IDfCollection col = iDfquery.execute(portlet.getSession(), IDfQuery.DF_READ_QUERY);
		try {
			while (col.next()) {				
				IDfId objId = col.getId("r_object_id");
				ids.appendId(objId);
			}
		}
		finally {
			// The collection is closed even when reading a row fails.
			if (col != null) {
				col.close();
			}
		}
		return ids;
  	}



}
