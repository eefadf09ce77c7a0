/*
 * Detaches process workflows from the objects attached to a workflow work item, then completes
 * that work item. It opens a repository session from the app context and asks WcmServerMethodUtil
 * for the work item's attached ids. Each id goes down one of two branches: content has its
 * workflow id cleared and saved, and a change set has its current workflow id removed. The work
 * item is completed only when the whole loop runs without a DfException. Failures are traced,
 * queued as an error report and returned as 10, and the session is released in every case.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmContent;

import java.io.OutputStream;
import java.util.Map;

/**
* Defines action handler to remove all Process Workflow associated
* with targets(s) attach to workitem
*/
public class WcmTerminateProcessWorkflowActionHandler extends WcmServerMethod.ActionHandler {
   /**
   * Default constructor.
   */
   public WcmTerminateProcessWorkflowActionHandler() {
      super();
   }

  /**
   * Stand alone invocation.
   */
   public static void main(String[] args) {
      // Runs the handler outside the method server by wrapping it in a WcmServerMethod that parses
      // the command-line arguments.
      WcmTerminateProcessWorkflowActionHandler actionHandler = new WcmTerminateProcessWorkflowActionHandler();

      WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
     serverMethod.executeInStandAloneMode(args);
   }

   /**
    * Main method that represent the action taking place.
    */
   public int executeAction(Map params, OutputStream out) {

      // Both start as null so the finally block can tell whether a session was ever obtained.
      IDfSession session = null;
      IDfSessionManager sessionMgr = null;

      try {
         sessionMgr = getWcmAppContext().getSessionManager();
         session = sessionMgr.getSession(getWcmAppContext().getDocbase());

         // Get the ids attached to the work item
         IDfId workItemId = new DfId((String) params.get("packageId"));
         // The "packageId" parameter is taken as the work item id; a missing parameter reaches the
         // DfId constructor as null.
         IDfList idList = WcmServerMethodUtil.retrieveWorkItemAttachedIds(getWcmAppContext(), workItemId);
         for (int i = 0; i < idList.getCount(); i++) {
            IDfId id = idList.getId(i);

            // Ids whose string starts with "09" are loaded as content; other ids are tested for
            // being a change set, and anything else is skipped without a trace.
            if (id.getId().startsWith("09")) {
               IWcmContent doc = (IWcmContent) getWcmAppContext().getObject(
                     id,
                     IWcmContent.class.getName(),
                     session);
               if (Trace.WCMPROCESSWORKFLOW) {
                  Trace.println(theClass, "executeAction: disassociate any workflow from " + doc.getObjectName() + "[" + id.getId() + "]");
               }

               // Clearing the workflow id changes only the loaded object, so save() is needed for
               // it to persist.
               doc.setProcessWorkflowId(null);
               doc.save();

            } else if (WcmUtil.isChangeSet(getWcmAppContext(), id)) {
               IWcmChangeSet cs = (IWcmChangeSet) getWcmAppContext().getObject(
                     id,
                     IWcmChangeSet.class.getName(),
                     session);
               if (Trace.WCMPROCESSWORKFLOW) {
                  Trace.println(theClass, "executeAction: disassociate any workflow from " + cs.getObjectName() + "[" + id.getId() + "]");
               }

               // Passes the change set's own current workflow id back to it, so whichever workflow
               // it holds now is the one removed; this branch calls no explicit save.
               cs.removeProcessWorkflowId(cs.getProcessWorkflowId());
            }
         }
         // Runs only after every attached object was handled; any DfException in the loop leaves
         // the work item open.
         IDfWorkitem dfWorkitem = (IDfWorkitem) session.getObject(workItemId);
         dfWorkitem.complete();
      } catch (DfException ex) {
         if (Trace.WCMPROCESSWORKFLOW) {
            Trace.println(theClass, "executeAction: Error= " + ex);
            Trace.println(theClass, "executeAction: stack trace= " + ex.getStackTraceAsString());
         }
         // Queue an error report
         WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
            getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
            ex.getMessage());

         // A nonzero code marks failure to the caller; the finally block still runs before the
         // return.
         return 10;
      } finally {
         if (session != null) {
            // Releases the session and then clears the manager's identities, but only if
            // getSession succeeded.
            sessionMgr.release(session);
            sessionMgr.clearIdentities();
         }
      }

      return 0;
   }

   private static final Class  theClass = WcmTerminateProcessWorkflowActionHandler.class;
}
