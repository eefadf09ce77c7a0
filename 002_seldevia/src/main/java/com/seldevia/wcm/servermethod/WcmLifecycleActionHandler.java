/*
 * Carries a content object through lifecycle promote and demote by setting version labels, the ACL
 * and effective dates to match the target state. Before each transition, userEntryCriteria runs
 * and allows it. userAction then reads the state symbols from a DQL row and calls the matching
 * per-state method, which marks and unmarks labels, applies the state's ACL from the JMS_ACL alias
 * set and saves. Afterwards, userPostProcessing reads the same row plus a delay-publish flag. For
 * WIP it may move the staging label back to the active version and republish that version through
 * the cache server; for Approved it may mark the object active. The static logger is shared and
 * reset at each entry point.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfAliasSet;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.lifecycle.IDfLifecycleUserAction;
import com.seldevia.fc.lifecycle.IDfLifecycleUserEntryCriteria;
import com.seldevia.fc.lifecycle.IDfLifecycleUserPostProcessing;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The lifecycle handler class that hooks into a content object's promote
 * and demote actions through the lifecycle user entry criteria, user action
 * and user post-processing interfaces.
 * <p>
 * The promote & demote action performed by this class will set the 
 * correct ACL on the content object and mark it with the correct
 * version label and symbol (as needed) according to the promotion
 * level.
 */
public class WcmLifecycleActionHandler implements IDfModule, IDfLifecycleUserEntryCriteria, IDfLifecycleUserAction, IDfLifecycleUserPostProcessing
{

    /*
     * (non-Javadoc)
     * @see com.seldevia.fc.lifecycle.IDfLifecycleUserEntryCriteria#userEntryCriteria(com.seldevia.fc.client.IDfSysObject, java.lang.String, java.lang.String)
     */
    public boolean userEntryCriteria( IDfSysObject obj, String userName, String targetState )
        throws DfException {
    	// The logger is static and named by logFile, so each entry point fetches it again by that
    	// name; log4j returns the same logger for the same name.
    	logger = Logger.getLogger(logFile);
    	logger.info("Enter WcmLifecycleActionHandler.userEntryCriteria()");
        // Always true, so this hook never blocks a promotion or demotion; all state handling
        // happens in userAction and userPostProcessing.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.seldevia.fc.lifecycle.IDfLifecycleUserAction#userAction(com.seldevia.fc.client.IDfSysObject, java.lang.String, java.lang.String)
     */
    public void userAction(IDfSysObject obj, String userName, String targetState)
        throws DfException	
    {
    	logger = Logger.getLogger(logFile);
    	logger.info("Enter WcmLifecycleActionHandler.userAction()");
    	
    	// Every query and object fetch below uses the session of the object being moved, so the
    	// work runs in the lifecycle's own repository session.
    	IDfSession session = obj.getSession();
        
    	// Find the values for the life cycle state symbols: WIP, Staging and Approved
        String wipSymbol = null;
        String stagingSymbol = null;
        String approvedSymbol = null;
        String activeSymbol = null;
        String expiredSymbol = null;
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        String strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.LifecycleSymbols", null);
        query.setDQL(strQuery);
        col = query.execute(session, IDfQuery.DF_READ_QUERY);
        if(col.next())
        {
        	wipSymbol = col.getString("wip_symbol");
            stagingSymbol = col.getString("staging_symbol");
            approvedSymbol = col.getString("approved_symbol");
            activeSymbol = col.getString("active_symbol");
            expiredSymbol = col.getString("expired_symbol");
            Date d = new Date();
            logger.info(d.toString() + ":: Symbols=" + wipSymbol + ","+stagingSymbol+","+approvedSymbol+","+activeSymbol+","+expiredSymbol);
        }	
        // The collection is closed before dispatch because the per-state methods mark, unmark and
        // save the object in the same session.
        col.close();
        col = null;

        // The branches are checked in order and the first equal symbol wins. For example, if the
        // WIP and staging symbols were both "Draft", a move to "Draft" would only run the WIP
        // branch. targetState must be non-null here, because equals is called on it.
        if(targetState.equals(wipSymbol))
        	userActionWip(obj, wipSymbol, stagingSymbol, approvedSymbol, activeSymbol, expiredSymbol);
        else if(targetState.equals(stagingSymbol))
        	userActionStaging(obj, wipSymbol, stagingSymbol, approvedSymbol, activeSymbol, expiredSymbol);
        else if(targetState.equals(approvedSymbol))
        	userActionApproved(obj, wipSymbol, stagingSymbol, approvedSymbol, activeSymbol, expiredSymbol);
        else
        	userActionOther(obj, wipSymbol, stagingSymbol, approvedSymbol, activeSymbol, expiredSymbol);
    	logger.info("...Exiting WcmLifecycleActionHandler.userAction()");
    }

    /**
     * Runs after the state change. Only the WIP and Approved targets get follow-up work; any other
     * target only logs.
     */
    public void userPostProcessing(IDfSysObject myObj, String userName, String targetState) throws DfException {
    	Trace.println(theClass, "Entering WcmLifecycleActionHandler.userPostProcessing()...");
    	logger = Logger.getLogger(logFile);
    	logger.info("Entering WcmLifecycleActionHandler.userPostProcessing()...");
    	logger.info("   objID=" + myObj.getObjectId().toString() + " userName="+userName + " targetState="+targetState);
    	IDfSession session = myObj.getSession();
    	String objID = myObj.getObjectId().toString();
        // Find the values for the life cycle state symbols: WIP, Staging and Approved
        String wipSymbol = null;
        String stagingSymbol = null;
        String approvedSymbol = null;
        String activeSymbol = null;
        // If the symbols query returns no row, autoPubActive stays false, so the Approved path is
        // not held back by the delay-publish setting.
        boolean autoPubActive = false;
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        String strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.LifecycleSymbols", null);
        logger.info("ServerMethodPostLifecycle.LifecycleSymbols=" + strQuery);
        query.setDQL(strQuery);
        col = query.execute(session, IDfQuery.DF_READ_QUERY);
        if(col.next())
        {
        	wipSymbol = col.getString("wip_symbol");
            stagingSymbol = col.getString("staging_symbol");
            approvedSymbol = col.getString("approved_symbol");
            activeSymbol = col.getString("active_symbol");
            // This is read from the same row as the symbols, so one query gives both the labels
            // and whether activation on approval is deferred.
            autoPubActive = col.getBoolean("delay_publish_active");
            logger.info("Symbols=" + wipSymbol + ","+stagingSymbol+","+approvedSymbol+","+activeSymbol + ", and autoPubActive is "+autoPubActive);
        }
        col.close();
        col = null;
        if(targetState.equals(wipSymbol)) {
        	// The WIP symbol is passed as the targetState argument; userPostProcessingWip uses
        	// only the staging and active symbols.
        	userPostProcessingWip(myObj, wipSymbol, stagingSymbol, activeSymbol);
        } else if( targetState.equals(approvedSymbol) ) {
        	userPostProcessingApproved(myObj, approvedSymbol, autoPubActive, activeSymbol);
        }
        logger.info("...Exiting WcmLifecycleActionHandler.userPostProcessing()");
    }
    
    /**
     * Handles a demotion to WIP. If the object is found by the staging label, the staging label
     * moves back to the active version of the same version tree and that version is republished.
     * If there is no active version, the staging label is simply removed from this object.
     */
    private void userPostProcessingWip(IDfSysObject obj, String targetState, String stagingSymbol, String activeSymbol) throws DfException {
    	logger.info("Entering WcmLifecycleActionHandler.userPostProcessingWip()...");
    	IDfSession session = obj.getSession();
    	String objID = obj.getObjectId().toString();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
        
		// find the staging symbol
        String strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.FindVersionLabel", new String[]{objID, stagingSymbol});

        logger.info("ServerMethodPostLifecycle.FindVersionLabel=" + strQuery);
        query.setDQL(strQuery);
        col = query.execute(session, IDfQuery.DF_READ_QUERY);       
        String objName = null;
        // The chronicle id starts empty and is replaced only when the label query finds the
        // object. It groups all versions of one document for the active-version lookup.
        String chronId = "";
        if(col.next()) {
        	objName = col.getString("object_name");
        	chronId = col.getString("i_chronicle_id");
        	logger.info(objName + " is demoted from Staging with chronicle ID="+chronId);
        }
        col.close();
        col = null;
        // A null name means the FindVersionLabel query found no row for this object and the
        // staging symbol, so no staging label needs to be moved.
        if( objName == null ) {
        	// not found
        	logger.info("Promote to WIP. Done.");
        	return;
        }

    	// search for Active version
        strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.FindActiveVersion", new String[]{chronId, activeSymbol});
        logger.info("ServerMethodPostLifecycle.FindActiveVersion=" + strQuery);
        query.setDQL(strQuery);
        col = query.execute(session, IDfQuery.DF_READ_QUERY);       
        String activeObjId = null;
        if(col.next()) {
        	activeObjId = col.getString("r_object_id");
        	// An empty id is treated the same as no active version: the staging label is removed
        	// from this object instead.
        	if( activeObjId.length() > 0 ) {
            	IDfSysObject activeObj = (IDfSysObject)session.getObject(new DfId(activeObjId));
            	// The active object is labelled and saved before callCacheServer runs, so the
            	// publish sees the restored staging label.
            	activeObj.mark( stagingSymbol );
        		logger.info("Restoring Staging symbol back to active object "+activeObj.getObjectId().toString());
            	activeObj.save();
            	
            	callCacheServer(session, activeObj, stagingSymbol);
        	} else {
        		logger.info("userPostProcessingWip: The Active object cannot be found. Unmark Staging. Done");
    	    	obj.unmark(stagingSymbol );
    	    	obj.save();
        	}
        } else {
        	// no active version in the version tree
    		logger.info("userPostProcessingWip: No Active version in the version tree. Unmark Staging. Done");
	    	// With no active version, no version in the tree keeps the staging label after this
	    	// object loses it.
	    	obj.unmark(stagingSymbol );
	    	obj.save();
        }
        // In the active-version branch this collection stays open while callCacheServer runs its
        // own queries, and it is closed only here.
        col.close();
        logger.info("...Exiting userPostProcessingWip()");
    }
    
    /**
     * Decides whether an approved object becomes active now. Activation needs either no effective
     * dates, a null date, or a date at or before now, and it must not be deferred by
     * autoPubActive. Activation sets the active ACL, the active label and any missing effective
     * dates in one save.
     */
    private void userPostProcessingApproved(IDfSysObject obj, String targetState, boolean autoPubActive, String activeSymbol) throws DfException {
    	logger = Logger.getLogger(logFile);
    	logger.info("Entering WcmLifecycleActionHandler.userPostProcessingApproved()...");
    	IDfSession session = obj.getSession();
        IDfQuery query = new DfQuery();
        IDfCollection col = null;
    	boolean setToActive = false;
    	boolean setEffective = false;
    	int curEffectiveDateCnt = obj.getValueCount("a_effective_date");
    	IDfTime currentTime = new DfTime();
    	logger.info("currentTime=" + currentTime + "; curEffectiveDateCnt=" + curEffectiveDateCnt);
    	// The scan stops at the first null date and sets both flags. Otherwise any past or present
    	// date sets only setToActive. Example: dates [tomorrow, yesterday] give setToActive true
    	// and setEffective false. Dates [yesterday, null] break at index 1 with both flags true.
    	if( curEffectiveDateCnt != 0 ) {
    		for(int i=0; i < curEffectiveDateCnt; i++) {
        		IDfTime effDate = obj.getRepeatingTime("a_effective_date", i);
        		if( effDate == null || effDate.isNullDate() ) {
        			logger.info("a_effective_date["+i+"] is null or nulldate. setToActive & setEffective = true");
        			setToActive = true;
        			setEffective = true;
        			break;
        		} else {
        	    	logger.info("a_effective_date["+i+"] = " + effDate.toString() + " and Now() is "+currentTime.toString());
        			if( effDate.compareTo(currentTime) <= 0 ) {
        				logger.info("effDate="+effDate +  "is at or before " + " currentTime="+currentTime);
        				setToActive = true;
        			}
        		}
        	}
    	} else {
    		// An object with no effective dates becomes active at once and gets the current time
    		// as its effective date.
    		setToActive = true;
    		setEffective = true;
    	}
    	logger.info("setToActive="+setToActive+"; setEffective="+setEffective+"; autoPubActive="+autoPubActive);
    	// When autoPubActive is true, nothing is changed here even if the dates are due.
    	if( setToActive &&(autoPubActive == false) ) {
		   	// Reloads the object from the repository so these edits start from its latest saved
		   	// state, not from the copy used during the lifecycle step.
		   	obj.fetch(null);
	   	    String activeAcl="";
	   	    IDfId objAliassetId = obj.getAliasSetId();
	   	    String objAliassetName = "";
	   	    if(objAliassetId.getId().length() > 0 && !objAliassetId.getId().equals("0000000000000000"))
	   	    {	    	    	
	   	    	IDfAliasSet objAlias=(IDfAliasSet) session.getObject(objAliassetId);
	   	    	objAliassetName =objAlias.getString("object_name");
		   	    if(objAliassetName.length() > 0)
		   	    {
		   	    	// The scope is built from the alias set's name. For example, a set named
		   	    	// "SiteA" gives "%SiteA.ActiveACL", which is resolved against the object's
		   	    	// alias set id.
		   	    	String scopeAlias="%"+objAliassetName+".ActiveACL";
		   	    	logger.info("scopeAlias="+scopeAlias);
		   	       	activeAcl = session.resolveAlias(objAliassetId,scopeAlias);
		   	    }	    	
		   	 // If the alias set has an empty name, activeAcl stays empty and the ACL is left
		   	 // unchanged below.
		   	 logger.info("active ACL from object's aliasset="+activeAcl);
	   	    }
	   	    else
	   	    {
	   	    	activeAcl = session.resolveAlias(null, "%JMS_ACL.ActiveACL");
	   	    }

		    // An empty resolution skips the ACL change, but the object is still marked active and
		    // saved.
		    if( activeAcl.length() > 0 ) {
		    	// Single quotes are doubled for the DQL string literal, so "a'b" becomes "a''b" in
		    	// the qualification.
		    	IDfId aclID = session.getIdByQualification("dm_acl where object_name = '" + activeAcl.replace("'", "''") + "'");
		    	
		    	// get the owner name
		    	String strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.GetACLOwner", new String[]{aclID.toString()});

		        // The ACL's owner is read so it can be used as the ACL domain. If no row comes
		        // back, ownerName stays null.
		        logger.info("ServerMethodPostLifecycle.GetACLOwner=" + strQuery);
		        query.setDQL(strQuery);
		        col = query.execute(session, IDfQuery.DF_READ_QUERY);       
		        String ownerName = null;
		        if(col.next()) {
		        	ownerName = col.getString("owner_name");
		        }
		        col.close();
		        col = null;
		    	// The name and the domain together choose the ACL that will be applied on save.
		    	obj.setACLName(activeAcl);
		    	obj.setACLDomain(ownerName);
		    	logger.info("acl name is set to " + activeAcl + ". domain is set to " + ownerName);
		    }		    
    		obj.mark(activeSymbol);
    		if( setEffective ) {
    			// With no prior dates the current time is stored as the single value. Otherwise
    			// only the null entries are filled and existing real dates are kept.
    			if( curEffectiveDateCnt == 0 ) {
        			obj.setTime("a_effective_date", currentTime);
        	    	logger.info("a_effective_date=" + currentTime.toString());
    			} else {
        			for(int i=0; i < curEffectiveDateCnt; i++) {
                		IDfTime effDate = obj.getRepeatingTime("a_effective_date", i);
                		if( effDate == null || effDate.isNullDate() ) {        			
                			obj.setRepeatingTime("a_effective_date", i, currentTime);
                	    	logger.info("a_effective_date["+i+"]=" + currentTime);
                		}
        			}

    			}
    		}
			// One save commits the ACL, the active label and the effective dates together.
			obj.save();
			logger.info("set to Active success");
    	}
        logger.info("...Exiting userPostProcessingApproved()");
    }
    
    /**
     * Publishes an object to the web cache for one lifecycle state. If the object has a
     * dynamic-content parent, the wcm_utils method runs first. Then, for each top channel of the
     * object, every cache configuration that matches the state and that channel gets a
     * WEBCACHE_PUBLISH call with the object id as source.
     */
    public void callCacheServer(IDfSession session, IDfSysObject obj, String lifeCycleState) throws DfException
    {
    	logger.info("Entering WcmLifecycleActionHandler.callCacheServer()...");
    	String objId = obj.getObjectId().toString();
		String parentId=null;
		IDfQuery query = new DfQuery();
        IDfCollection col = null;
        String strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.QueryDynamicContent", new String[]{objId});

        logger.info("ServerMethodPostLifecycle.QueryDynamicContent=" + strQuery);
        query.setDQL(strQuery);

        col = query.execute(session, IDfQuery.DF_READ_QUERY);       
        if(col.next()) {
			parentId = col.getString("parent_id");
            logger.info("parentId="+parentId);
		}
    	col.close();
        col = null;

        // The wcm_utils step runs only when the QueryDynamicContent query returns a non-empty
        // parent id.
        if((parentId!=null)&&(parentId.length() > 0))
    	{
            IDfList args = new DfList();
            IDfList dataType = new DfList();
            IDfList values = new DfList();
        
            args.append("METHOD"); dataType.append("String"); values.append("wcm_utils");
            // The argument string is built from the repository name, the server install owner and
            // action 20 for this object id.
            args.append("ARGUMENTS"); dataType.append("String"); values.append("-docbase_name "+session.getDocbaseName()+" -user "+session.getServerConfig().getString("r_install_owner")+" -action 20 -object_id "+objId);
            logger.info("DO_METHOD: args=" + args.toString() + "; dataType="+dataType+"values="+values);
        
            // A null id means DO_METHOD runs at the session level and is not bound to an object.
            col = session.apply(null, "DO_METHOD",args,dataType,values);
            col.close();
            col = null; 
            // The object is reloaded because the server method may have changed it in the
            // repository.
            obj.fetch(null);
    	}
    	 strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.ObjectTopChannelsAll", new String[]{objId});

         logger.info("ServerMethodPostLifecycle.ObjectTopChannelsAll=" + strQuery);
         query.setDQL(strQuery);

         col = query.execute(session, IDfQuery.DF_READ_QUERY);
         IDfQuery query2 = new DfQuery();
         IDfCollection col2 = null;
         // Each row is a channel cabinet. query2 is reused for every cabinet, and col2 is closed
         // at the end of each pass before the next query.
         while(col.next()) {
        	String cabinetID = col.getString("r_object_id");
    		String cabinetName=col.getString("object_name");
        	strQuery = WcmDQLUtil.getDQL("ServerMethodPostLifecycle.LifecycleCacheServer", new String[]{lifeCycleState, cabinetID});

            logger.info("ServerMethodPostLifecycle.LifecycleCacheServer=" + strQuery);
            query2.setDQL(strQuery);
            col2=query2.execute(session, IDfQuery.DF_READ_QUERY);
            
            while(col2.next())
            {
                String cacheConfigID = col2.getString("r_object_id");
        		String cacheConfigName=col2.getString("object_name");
                IDfList args = new DfList();
                IDfList dataType = new DfList();
                IDfList values = new DfList();
            
                args.append("ARGUMENTS"); dataType.append("String"); values.append("-source_object_id "+objId);
                logger.info("WEBCACHE_PUBLISH: args=" + args.toString() + "; dataType="+dataType+"values="+values);
            
                // One publish runs per matching cache configuration, so a cabinet with several
                // configurations for this state publishes the object several times.
                session.apply(cacheConfigID,"WEBCACHE_PUBLISH",args,dataType,values);
            }
            col2.close();
            col2 = null;
        }  
        col.close();
        col = null;
        logger.info("...Exiting WcmLifecycleActionHandler.callCacheServer()");
    }
    
    private void userActionWip(IDfSysObject obj, 
    							String wipSymbol, 
                                String stagingSymbol, 
                                String approvedSymbol, 
                                String activeSymbol,
                                String expiredSymbol)
        throws DfException
    {
    	logger.info("userAction() - WIP - wipSymbol=" + wipSymbol + "; approvedSymbol="+approvedSymbol + "; activeSymbol="+activeSymbol + "; expiredSymbol="+expiredSymbol);
        // Marking WIP keeps any staging label. userPostProcessingWip later decides where the
        // staging label should go.
        obj.mark(wipSymbol);
        // Labels from later states are removed so a demoted object no longer shows as approved,
        // active or expired.
        String[] symbols = new String[] { approvedSymbol, activeSymbol, expiredSymbol };
        unmarkVersionLabels(obj, symbols);
    	updateACL(obj, WIP_ACL_ALIAS);
    	
        obj.save();
    }
    
    private void userActionStaging(IDfSysObject obj, 
									String wipSymbol, 
									String stagingSymbol, 
									String approvedSymbol, 
				                    String activeSymbol,
				                    String expiredSymbol)
    	throws DfException
    {
    	// Only the approved label is removed on the way to Staging; active and expired labels
    	// stay.
    	logger.info("    userAction() - Staging - stagingSymbol=" + stagingSymbol + "; approvedSymbol="+approvedSymbol);
        obj.mark(stagingSymbol);
        String[] symbols = new String[] { approvedSymbol };
        unmarkVersionLabels(obj, symbols);
    	updateACL(obj, STAGING_ACL_ALIAS);

        obj.save();
    }
    
    private void userActionApproved(IDfSysObject obj, 
									String wipSymbol, 
									String stagingSymbol, 
									String approvedSymbol, 
									String activeSymbol, 
                                    String expiredSymbol)
    throws DfException
    {
    	logger.info("    userAction() - Approved - approvedSymbol=" + approvedSymbol);
        // Nothing is unmarked here. Whether the object also becomes active is decided in
        // userPostProcessingApproved.
        obj.mark(approvedSymbol);        
        updateACL(obj, APPROVED_ACL_ALIAS);
        obj.save();
    }

    private void userActionOther(IDfSysObject obj, 
									String wipSymbol, 
									String stagingSymbol, 
									String approvedSymbol, 
									String activeSymbol, 
									String expiredSymbol)
    throws DfException
    {
    	// This branch only logs. The object is neither changed nor saved, and that includes the
    	// case where no symbols were found.
    	logger.info("    userAction() - Other");
    }

    /**
     * Unmark the version label
     * @param obj
     * @param labels
     */
    private void unmarkVersionLabels(IDfSysObject obj, String[] labels)
    	throws DfException
    {
        // Labels are joined with a multi-character separator and searched as ",,,label,,,". This
        // keeps "Approved" from matching inside "Approved2". A null entry becomes the text "null"
        // in the list.
        String SEPERATOR = ",,,";
        String labelList = SEPERATOR;
        for(int i=0; i < labels.length; i++)
        {
            labelList += labels[i] + SEPERATOR;
        }
        // The loop runs from the last index down because unmark removes labels and shifts the
        // indices of the ones after it.
        for(int i=obj.getVersionLabelCount() - 1; i >= 0; i--)
        {
            String label = obj.getVersionLabel(i);
            if(labelList.indexOf(SEPERATOR+label+SEPERATOR) != -1)
            {
            	obj.unmark(label);
            }
        }
    }

    
    
    /**
     * Function used to update ACL (permission_set) on a WCM content item. This method takes the alias name to the target ACL
     * as input and tries to resolve the name using the JMS_ACL alias set.
     */
    private void updateACL(IDfSysObject wcmContent, String targetAlias) throws DfException {
    	// Only the object in memory is changed here; each caller saves it afterwards.
    	logger = Logger.getLogger(logFile);
    	logger.info("Enter updateACL() targetAlias = " + targetAlias);
        if (Trace.WCMLIFECYCLESRVC) {
            Trace.println(this.theClass, "updateACL: targetAlias = " + targetAlias);
        }

        // A null or empty alias leaves the ACL unchanged.
        if (targetAlias != null && targetAlias.length() > 0) {
	        String aliasFullName = null;
	    	String resolvedACL = null;
	        IDfSession session = wcmContent.getSession();
	        // try to resolve the target alias in the JMS_ACL alias set
    		aliasFullName = "%JMS_ACL." + targetAlias;
            Trace.println(this.theClass, "updateACL: Resolving alias " + targetAlias + 
            					" using Alias set \"" + JMS_ACL_ALIAS_SET + "\"");
		    resolvedACL = session.resolveAlias(null, aliasFullName);

		    logger.info("After using JMS ACL alias set,  resolvedACL = " + resolvedACL);

	        // An unresolved alias, null or empty, leaves the current ACL in place and raises no
	        // error.
	        if (resolvedACL != null && resolvedACL.length() > 0) {
	        	// this is the JMS_ACL alias set. We have resolved, and continue the processing
	        	IDfACL acl = (IDfACL) session.getObjectByQualification("dm_acl where object_name='" + resolvedACL.replace("'", "''") + "'");
	        	if (acl != null) {
	                if (Trace.WCMLIFECYCLESRVC) {
	                    Trace.println(this.theClass, "updateACL: set \"" + resolvedACL + "\" ACL to the object");
	                }
	        		// Setting the ACL object applies its name and its domain together.
	        		wcmContent.setACL(acl);    // set ACL
	            	logger.info("Successfully set ACL: " + acl.getObjectName());
	        	}	        		
	        }
        }
    }

    /**
	 * The trace class.
	 */
	private static final Class theClass = WcmLifecycleActionHandler.class;

    // Alias names are used to represent the ACL settings defined at the corresponding life-cycle state.
    private static Logger logger;
	/**
	 * This is the log4j logger name that every entry point passes to Logger.getLogger.
	 */
	private static String logFile="WcmLifecycle";
	/**
	 * Each alias name is appended to the JMS_ACL set name by updateACL; the ActiveACL name is also
	 * built directly in userPostProcessingApproved.
	 */
	public static final String EXPIRED_ACL_ALIAS = "ExpiredACL";
    public static final String ACTIVE_ACL_ALIAS = "ActiveACL";
    public static final String WIP_ACL_ALIAS = "WipACL";
    public static final String STAGING_ACL_ALIAS = "StagingACL";
    public static final String APPROVED_ACL_ALIAS = "ApprovedACL";
    // Alias set used to represent a set of predefined ACLs (primary alias set)
    public static final String JMS_ACL_ALIAS_SET = "JMS_ACL";
}
