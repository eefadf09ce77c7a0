package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmLocale;

import java.io.OutputStream;
import java.util.Map;

/**
 * A server method used to start a Translation Workflow for a Web object
 * that is result of localization.
*/
public class WcmStartTranslationWorkflowActionHandler extends WcmServerMethod.ActionHandler {

    /**
     * Entry point when the server method is run on its own. The command-line arguments are handed
     * to WcmServerMethod, which calls executeAction.
     */
    public static void main(String[] args) {

        WcmStartTranslationWorkflowActionHandler actionHandler = new WcmStartTranslationWorkflowActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod( actionHandler );
        serverMethod.executeInStandAloneMode( args );
    }

    /**
     * Start a Translation workflow for localized objects for a specific Language
     * @param parameters A map containing one entry for each parameter that was specified when calling the server method.
     * Each entry is a String built from the name of the parameter and its value: "paramName" = "paramValue".
     */
    public int executeAction(   Map parameters,   OutputStream output )
    {
            IDfSession session = null;
            IDfSessionManager sessionMgr = null;
            try {
         
                sessionMgr = getWcmAppContext().getSessionManager();

                session = sessionMgr.getSession(getWcmAppContext().getDocbase());

                // The "packageId" parameter carries the work item id, not a package id.
                IDfId workItemId = new DfId((String)parameters.get("packageId"));
                IDfWorkitem workItemObj = (IDfWorkitem)session.getObject(workItemId);

                /* Retrieve the activity object associated with the workitem and name and id of the translation activity */
                workItemObj.acquire();
                // The activity's subject is expected to carry the target locale code; see
                // getDefaultWorkflowForLocale.
                IDfActivity activityObj = workItemObj.getActivity();
                String activityId = activityObj.getObjectId().toString();
                String subject = activityObj.getSubject();

                if(Trace.WCMSTRATTRANSLATIONWF)
                {
                    Trace.println(theClass,"executeAction: Translation Activity subject: "+ subject);
                    Trace.println(theClass,"executeAction: Translation Activity id: "+ activityId);
                }

                /* Find out the default Translation Workflow of the locale for which Translation activity has been defined */
                String translationWFId = getDefaultWorkflowForLocale(session,subject);

                /* Launch the new translation workflow here directly */
                launchTranslationWF(session, workItemObj, translationWFId, activityId );

                /* Completes the current workflow for localized objects - where translation activity is a step of this workflow */
                workItemObj.complete();
                if(Trace.WCMSTRATTRANSLATIONWF)
                {
                    Trace.println(theClass,"executeAction: Complete original workflow succeed.");
                    Trace.println(theClass,"executeAction: Successful completion. - start translation workflow");
                }
            } catch (DfException e) {
                if(Trace.WCMSTRATTRANSLATIONWF)
                {
                    Trace.println(theClass,"executeAction: Error= "+ e);
                    Trace.println(theClass,"executeAction: stack trace= "+ e.getStackTraceAsString());
                }

                // Write queued error report
                WcmServerMethodUtil.queueErrorReport(getWcmAppContext(), getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), e.getMessage());
                return 10; 
            } finally {
                // Identities are cleared only when a session was obtained. 0 below means success.
                if (session != null) {
                    sessionMgr.release(session);
                    sessionMgr.clearIdentities();
                }
            }
            return 0;
    }

    /**
     * Accepts subject of translation Activity, parses the locale code between the parentheses and returns
     * the id of the default Translation Workflow of that locale.
     * If the subject is not a translation activity subject, the locale is not found, or no Translation workflow
     * exists for the locale, returns an empty string.
     * @param session A valid CMS session.
     * @param subject Subject of the translation activity, containing the locale code.
     */
    private String getDefaultWorkflowForLocale (     IDfSession   session,
                                                     String       subject )
            throws DfException {

                    IDfCollection localeColl = null;
                    String transLocaleCode = null;
                    String translationWFId =""; 
            try{

                    // The subject must contain "trans_launch_wf:" and a "(" before the first ")",
                    // or substring throws. For example, "trans_launch_wf: (fr_FR)" yields "fr_FR".
                    // Any other subject returns "".
                    if(subject.indexOf(TRANSLATIONACTIVITY_SUBJECT)>=0){

                                    int firstIndx = subject.indexOf('(');
                                    int closeIndx = subject.indexOf(')');

                                    transLocaleCode = subject.substring(firstIndx+1,closeIndx);

                                    IDfQuery query = new DfQuery();
                                    String queryStr = WcmDQLUtil.getDQL("start-translation-workflow.tranlationlocalecode",new String[] {transLocaleCode});

                                    query.setDQL(queryStr);
                                    localeColl = query.execute(session, IDfQuery.DF_READ_QUERY);

                                    String tranalstionLocaleId = "";

                                    // If no locale row matches, the id stays empty and "" is
                                    // returned.
                                    if (localeColl.next()) {
                                            tranalstionLocaleId = localeColl.getString("r_object_id");
                                            localeColl.close();
                                    }

                                    if(tranalstionLocaleId == "0000000000000000"  || tranalstionLocaleId.length() == 0)
                                    {
                                            if(Trace.WCMSTRATTRANSLATIONWF)
                                            {
                                                    Trace.println(theClass,"getDefaultWorkflowForLocale: "+ transLocaleCode + " is not a valid locale name");
                                            }
                                            return translationWFId;//return empty
                                    }
					/* Get default translation workflow Id of a Locale. */
					IWcmLocale localeObj = (IWcmLocale)getWcmAppContext().getObject(new DfId(tranalstionLocaleId), IWcmLocale.class.getName(), session);
					// The default_workflow value is returned as read. An empty value is only
					// traced.
					translationWFId = localeObj.getString("default_workflow");

				if(Trace.WCMSTRATTRANSLATIONWF && (translationWFId.equals("0000000000000000") || translationWFId.length() == 0))
				{
					Trace.println(theClass,"getDefaultWorkflowForLocale: No Default translation workflow exist for "+"'"+transLocaleCode +"'");
				}
		     	}else {
  				if(Trace.WCMSTRATTRANSLATIONWF)
                                {
                                    Trace.println(theClass,"getDefaultWorkflowForLocale: Not a translation activity ");
                                }    
	            }

	            return translationWFId;
	        }catch (DfException e){
			if(localeColl != null) {
				localeColl.close();
			}
			throw e;
		}
	}

        /**
         * Starts the translation workflow for the changeset of the component attached to the work item,
         * using the supervisor of the original workflow.
         */
        public void launchTranslationWF( IDfSession session, IDfWorkitem workItemObj, String translationWFId, String activityId ) throws DfException {

		//Retrieved the component Id attached within the workitem.
		IDfCollection origPackagesObj = workItemObj.getPackages("");

		// Only the first package row and its first component id are used.
		origPackagesObj.next(); //It is expected to have only one component  so need not be in a WHILE loop.

		String componentId = origPackagesObj.getRepeatingString("r_component_id",0);
		IDfId componentIdObj = new DfId(componentId);
		IDfSysObject componentObj = (IDfSysObject)session.getObject(componentIdObj);

                /* Retrieve the original workflow to get the supervisor name, which is used for the new translation workflow. */
                IDfId origWFIdObj = workItemObj.getWorkflowId();
                IDfWorkflow origWFObj = (IDfWorkflow) session.getObject(origWFIdObj );
                String workflowOwnerName = origWFObj.getSupervisorName();


		//Reads the value count of the translation_ids repeating attribute of the component object.
		componentObj.getValueCount("translation_ids");
		origPackagesObj.close();

  		//Retrieved the change_set associated with the component id and activity.
  		//After retrieving, the hidden attribute of this changeset is set to false.
		IDfCollection foldersCol = null;
		IDfQuery query = new DfQuery();
		String queryStr = WcmDQLUtil.getDQL("start-translation-workflow.tranlationcs",new String[] {componentId,activityId} );
		query.setDQL(queryStr);
		// The query must return a changeset tied to both this component and this activity. Only
		// the first row is used.
		foldersCol = query.execute(session, IDfQuery.DF_QUERY);
		foldersCol.next();
		String newChangeSetObjectId = foldersCol.getString("r_object_id");
		IDfId newChangeSetObjectIdObj = new DfId(newChangeSetObjectId);
		IWcmChangeSet newChangeSetObject = (IWcmChangeSet)getWcmAppContext().getObject(newChangeSetObjectIdObj, IWcmChangeSet.class.getName(), session);

		//Remove the component Id attached to this change set.
                newChangeSetObject.unlink(componentId);

		//Converting the changeset to normal (not hidden).
		newChangeSetObject.setHidden(false);
		foldersCol.close();

		if(Trace.WCMSTRATTRANSLATIONWF)
		{
			Trace.println(theClass,"launchTranslationWF: Entry into launch translation workflow");
		}

		IDfId processIdObj = new DfId(translationWFId);
		IDfWorkflowBuilder workflowBuilder = session.newWorkflowBuilder(processIdObj);

		if(Trace.WCMSTRATTRANSLATIONWF)
		{
			Trace.println(theClass,"launchTranslationWF: Create workflow builder succeed Added Before..");
		}

		//Setting the workflow supervisor name for the new workflow.
                  IDfWorkflow newWorkflow = workflowBuilder.getWorkflow();
                  // The new workflow takes the original workflow's supervisor.
                  newWorkflow.setSupervisorName(workflowOwnerName);

		  if(Trace.WCMSTRATTRANSLATIONWF)
		  {
			Trace.println(theClass,"launchTranslationWF: process workflow id " +newWorkflow.getString("r_object_id"));
		   }
		IDfId workflowIdObj = workflowBuilder.initWorkflow();
		// The id returned by runWorkflow replaces the one from initWorkflow. That id is what gets
		// stored on the changeset.
		workflowIdObj = workflowBuilder.runWorkflow();
                  /* Retrieving the Start Activity Ids. */
                  IDfList activityList = workflowBuilder.getStartActivityIds();
                  IDfList idList  = new DfList();

		//Attachment of the changeset to the input port of the start activities
                  int actCount = activityList.getCount();
		String actvityName = null, portName = null, pkgName = null, pkgType = null;

                  if ( actCount>0){
                  for(int i=0; i<actCount; i++) {
                        IDfId tempId = (IDfId)activityList.getId( i );
            		IDfActivity activity = (IDfActivity)session.getObject(tempId);

			for(int indx =0;indx<activity.getPackageCount();indx++){
	       			// Only INPUT ports get a package. Each one gets a fresh one-element list
	       			// holding the changeset id.
	       			if (activity.getPortType(indx).equals(PORT_TYPE)) {
		        		actvityName = activity.getObjectName();
			             	portName = activity.getPortName(indx);
			             	pkgName = activity.getPackageName(indx);
			             	pkgType = activity.getPackageType(indx);
			                	idList = new DfList();
			                	idList.appendId(newChangeSetObjectIdObj);
			                	workflowBuilder.addPackage( actvityName, portName, pkgName, pkgType, "", true, idList);
		      		}
	        		}
		}

		//Associate the newly started workflow with the new changeset.
		newChangeSetObject.setProcessWorkflowId(workflowIdObj );

		if(Trace.WCMSTRATTRANSLATIONWF)
		{
			Trace.println(theClass,"launchTranslationWF: Launch translation workflow succeed.");
                  }
                  // Saving is the last step, so it happens only after the workflow has run and
                  // every start activity's input ports have their packages.
                  newChangeSetObject.save();
		if(Trace.WCMSTRATTRANSLATIONWF)
		{
			Trace.println(theClass,"launchTranslationWF: Set object succeed.");
                  }
            }
    }

    private static final Class theClass = WcmStartTranslationWorkflowActionHandler.class;
    private static final String PORT_TYPE  = "INPUT";
    private static final String TRANSLATIONACTIVITY_SUBJECT = "trans_launch_wf:";
  }
