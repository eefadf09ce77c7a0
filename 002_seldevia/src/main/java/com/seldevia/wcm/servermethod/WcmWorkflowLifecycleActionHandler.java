/*
 * Moves the objects attached to a workflow work item through their lifecycle, forward or back,
 * either by one step or until a named state is reached. Each nested entry class holds a promote
 * flag and a target label, and its main passes these to initializeAction on a
 * WorkflowLifecycleActionHandler before running it through WcmServerMethod. At run time,
 * executeAction turns the target label into the repository's configured state symbol. It wraps
 * each attached id in a document or change-set LifecycleHandler and calls actOnObject on it. Once
 * every object succeeds it completes the work item; otherwise it queues an error report and
 * returns 10.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmChangeSet;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class WcmWorkflowLifecycleActionHandler {
   public static class Promote extends WorkflowLifecycleActionHandler {
      /**
       * A null target makes actOnObject do a single promote step instead of promoting toward a
       * state.
       */
      private static final boolean PROMOTE_FLAG = true;
      private static final String TARGET_STATE  = null;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         // main builds a base WorkflowLifecycleActionHandler and configures it with this class's
         // constants, so the subclass only supplies the flag and target.
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         // initializeAction must run before execution, because executeAction and actOnObject read
         // the fields it sets.
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class PromoteToStaging extends WorkflowLifecycleActionHandler {
      private static final boolean PROMOTE_FLAG = true;
      /**
       * Holds the "Staging" label; executeAction later swaps it for the configured staging symbol.
       */
      private static final String TARGET_STATE  = WcmWorkflowLifecycleActionHandler.WorkflowLifecycleActionHandler.STAGING_STATE;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class PromoteToApproved extends WorkflowLifecycleActionHandler {
      private static final boolean PROMOTE_FLAG = true;
      private static final String TARGET_STATE  = WcmWorkflowLifecycleActionHandler.WorkflowLifecycleActionHandler.APPROVED_STATE;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class Demote extends WorkflowLifecycleActionHandler {
      /**
       * false selects demotion; with a null target, each object is demoted exactly one step.
       */
      private static final boolean PROMOTE_FLAG = false;
      private static final String TARGET_STATE  = null;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class DemoteToWIP extends WorkflowLifecycleActionHandler {
      private static final boolean PROMOTE_FLAG = false;
      /**
       * A target of WIP makes each object demote repeatedly until its state matches the WIP symbol
       * or comes before it.
       */
      private static final String TARGET_STATE  = WcmWorkflowLifecycleActionHandler.WorkflowLifecycleActionHandler.WIP_STATE;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class DemoteToStaging extends WorkflowLifecycleActionHandler {
      private static final boolean PROMOTE_FLAG = false;
      private static final String TARGET_STATE  = WcmWorkflowLifecycleActionHandler.WorkflowLifecycleActionHandler.STAGING_STATE;

      /**
       * Stand alone invocation.
       */
      public static void main(String[] args) {
         WorkflowLifecycleActionHandler actionHandler = new WorkflowLifecycleActionHandler();
         actionHandler.initializeAction(PROMOTE_FLAG, TARGET_STATE);

         WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
      }
   }

   public static class WorkflowLifecycleActionHandler extends WcmServerMethod.ActionHandler {
      /**
       * Constructor
       */
      public WorkflowLifecycleActionHandler() {
         super();
      }

      /**
       * Sets the direction and target for later executeAction calls; a null or empty target means
       * one step.
       */
      public void initializeAction(boolean isPromote, String target) {
            m_promoteAction = isPromote;
            m_targetState = target;
      }

      /**
       * Main method that represent the action taking place.
       */
      public int executeAction(Map params, OutputStream out) {
         IDfSession session = null;
         IDfSessionManager sessionMgr = null;

         try {
            sessionMgr = getWcmAppContext().getSessionManager();
            session = sessionMgr.getSession(getWcmAppContext().getDocbase());

            // Replaces the label with its configured symbol, so "Staging" becomes
            // config.getStagingSymbol(). Any other string is kept as it is. Because the field is
            // overwritten, later runs on the same instance compare the symbol rather than the
            // label.
            if ((m_targetState != null) && (m_targetState.length() > 0)) {
               IWcmConfig config = getWcmAppContext().getConfig(session);
               if (m_targetState.equals(WIP_STATE)) {
                  m_targetState = config.getWipSymbol();
               } else if (m_targetState.equals(STAGING_STATE)) {
                  m_targetState = config.getStagingSymbol();
               } else if (m_targetState.equals(APPROVED_STATE)) {
                  m_targetState = config.getApprovedSymbol();
               }
            }

            // Get the ids attached to the work item
            IDfId workItemId = new DfId((String) params.get("packageId"));
            IDfList idList = WcmServerMethodUtil.retrieveWorkItemAttachedIds(getWcmAppContext(), workItemId);
            for (int i = 0; i < idList.getCount(); i++) {
               IDfId id = idList.getId(i);
               // Returns null for ids that are neither change sets nor "09" ids; those ids are
               // only traced and the loop moves on.
               LifecycleHandler handler = getHandler(getWcmAppContext(), session, id);

               if (handler != null) {
                  actOnObject(getWcmAppContext(), handler);
               } else {
                  if (Trace.WCMLIFECYCLESRVC) {
                     Trace.println(theClass, "executeAction: Encounter unknow object type=" + id.getId());
                  }
               }
            }
            // Completes the work item only after every handler finished without throwing.
            IDfWorkitem dfWorkitem = (IDfWorkitem) session.getObject(workItemId);
            dfWorkitem.complete();
         } catch (DfException ex) {
            if (Trace.WCMLIFECYCLESRVC) {
               Trace.println(theClass, "executeAction: Error= " + ex);
               Trace.println(theClass, "executeAction: stack trace= " + ex.getStackTraceAsString());
            }
            // Queue an error report
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
               getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
               ex.getMessage());

            return 10;
         } catch (IOException io) {
            if (Trace.WCMLIFECYCLESRVC) {
               Trace.println(theClass, "executeAction: Error= " + io);
            }
            // Queue an error report
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
               getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
               io.getMessage());

            return 10;
         } finally {
            // Releases the session and clears identities only when getSession succeeded, on both
            // the success and error paths.
            if (session != null) {
               sessionMgr.release(session);
               sessionMgr.clearIdentities();
            }
         }

         return 0;
      }

      /**
       * This method actually execute the requested action on the specific object.
       */
      protected void actOnObject(
         IWcmAppContext appContext,
         LifecycleHandler handler) throws DfException, IOException {
         try {
            if (Trace.WCMLIFECYCLESRVC) {
               Trace.println(theClass, "actOnObject: About to process '" + handler.getObjectName() + "' at current state='" + handler.getCurrentStateName());
            }

            // Four cases follow from the flag and the target. For example, flag true with target
            // "Approved" calls promoteToState, while flag false with a null target calls demote
            // once.
            if (m_promoteAction) {
               if ((m_targetState != null) && (m_targetState.length() > 0)) {
                  handler.promoteToState(m_targetState);
               } else {
                  handler.promote();
               }
            } else {
               if ((m_targetState != null) && (m_targetState.length() > 0)) {
                  handler.demoteToState(m_targetState);
               } else {
                  handler.demote();
               }
            }
         } catch (DfException ex) {
            if (Trace.WCMLIFECYCLESRVC) {
               Trace.println(theClass, "actOnObject: Error= " + ex);
            }
            // Rethrows after tracing, so executeAction still queues the error report and returns
            // 10.
            throw ex;
         } catch (IOException io) {
            if (Trace.WCMLIFECYCLESRVC) {
               Trace.println(theClass, "actOnObject: Error= " + io);
            }
            throw io;
         }
      }

      /**
       * Instantiates the handler matching the object's type; null when the type is not handled.
       */
      protected LifecycleHandler getHandler(
         IWcmAppContext appContext,
         IDfSession session,
         IDfId id) throws DfException {
         LifecycleHandler handler = null;

         // The change-set test comes first, so an id that passes both checks is handled as a
         // change set.
         if (WcmUtil.isChangeSet(appContext, id)) {
            handler = (LifecycleHandler) new ChangeSetHandler(appContext, session, id);
         } else if (id.getId().startsWith("09")) {
            handler = (LifecycleHandler) new DocumentHandler(appContext, session, id);
         }

         return handler;
      }

      /**
       * A common view of content and change sets, so actOnObject can step either one without
       * knowing its type.
       */
      static interface LifecycleHandler {
         public boolean isStateBefore(String stateName) throws DfException;
         public void promote() throws DfException, IOException;
         public void promoteToState(String targetStateName) throws DfException, IOException;
         public void demote() throws DfException;
         public void demoteToState(String targetStateName) throws DfException ;
         public String getObjectName() throws DfException;
         public String getCurrentStateName() throws DfException;
      }

      private static class DocumentHandler implements LifecycleHandler {

         /**
          * Loads the object as IWcmContent; a load failure is traced with its stack and then
          * rethrown to getHandler's caller.
          */
         DocumentHandler(IWcmAppContext appContext, IDfSession session, IDfId id) throws DfException {
            try {
               m_doc = (IWcmContent) appContext.getObject(id, IWcmContent.class.getName(), session);
            } catch (DfException ex) {
               if (Trace.WCMLIFECYCLESRVC) {
                  Trace.println(DocumentHandler.class, "DocumentHandler: Error=" + ex);
                  Trace.println(DocumentHandler.class, "DocumentHandler: stack trace=" + ex.getStackTraceAsString());
               }
               throw ex;
            }
         }

         public boolean isStateBefore(String stateName) throws DfException {
            return m_doc.isStateBefore(stateName);
         }

         public void promoteToState(String targetStateName) throws DfException, IOException {
            // Promotes one step at a time while the current state is before the target. Nothing
            // happens if the object is already at or past the target. The loop ends only if each
            // promote moves the state forward.
            while (isStateBefore(targetStateName)) {
               promote();
            }
         }

         public void promote() throws DfException, IOException {
            WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
            // Marks each lifecycle step as running inside a workflow; promote and demote each
            // build a fresh context per call.
            invokeCtx.withinWorkflow(true);
            m_doc.promoteWithin(invokeCtx);
         }

         public void demote() throws DfException {
            WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
            invokeCtx.withinWorkflow(true);
            m_doc.demoteWithin(invokeCtx);
         }

         public void demoteToState(String targetStateName) throws DfException {
            // Demotes until the state is before the target or equals it, ignoring case. For
            // example, from Approved toward a WIP target it steps to Staging, then to WIP, and
            // stops there.
            while (!isStateBefore(targetStateName) && !getCurrentStateName().equalsIgnoreCase(targetStateName)) {
               demote();
            }
         }

         public String getObjectName() throws DfException {
            return m_doc.getObjectName();
         }

         public String getCurrentStateName() throws DfException {
            // For documents, the current state is the publish state, and demoteToState compares it
            // with the target.
            return m_doc.getPublishState();
         }

         private IWcmContent m_doc = null;
      }

      private static class ChangeSetHandler implements LifecycleHandler {

         ChangeSetHandler(IWcmAppContext appContext, IDfSession session, IDfId id) throws DfException {
            try {
               // Loads the id as an IWcmChangeSet; a failure is traced and rethrown, just as in
               // DocumentHandler.
               m_cs = (IWcmChangeSet) appContext.getObject(id, IWcmChangeSet.class.getName(),session);
            } catch (DfException ex) {
               if (Trace.WCMLIFECYCLESRVC) {
                  Trace.println(ChangeSetHandler.class, "ChangeSetHandler: Error= " + ex);
                  Trace.println(ChangeSetHandler.class, "ChangeSetHandler: stack trace= " + ex.getStackTraceAsString());
               }
               throw ex;
            }
         }

         public boolean isStateBefore(String stateName) throws DfException {
            return m_cs.isStateBefore(stateName);
         }

         public void promote() throws DfException, IOException {
            WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
            invokeCtx.withinWorkflow(true);
            m_cs.promoteWithin(invokeCtx);
         }

         public void promoteToState(String targetStateName) throws DfException, IOException {
            // Special case is changeset has no file under it
            if(!m_cs.hasAnyFile()){
               if (Trace.WCMLIFECYCLESRVC) {
                  Trace.println("WcmWorkflowLifecycleActionHandler.ChangeSetHandler" + "." + "promoteToState: change set has no file.");
               }
               m_cs.setStatus(targetStateName);
               m_cs.save();
            }else{
               // With files present, the change set goes through the same step-by-step loop as a
               // document.
               while (isStateBefore(targetStateName)) {
                  promote();
               }
            }
         }

         public void demote() throws DfException {
            WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
            invokeCtx.withinWorkflow(true);
            m_cs.demoteWithin(invokeCtx);
         }

         public void demoteToState(String targetStateName) throws DfException {
            // An empty change set has its status set directly here as well, but without a trace
            // line.
            if(!m_cs.hasAnyFile()){
               m_cs.setStatus(targetStateName);
               m_cs.save();
            }else{
               // Stops once the status equals the target, ignoring case, or falls before it.
               while (!isStateBefore(targetStateName) && !getCurrentStateName().equalsIgnoreCase(targetStateName)) {
                  demote();
               }
            }
         }

         public String getObjectName() throws DfException {
            return m_cs.getObjectName();
         }

         public String getCurrentStateName() throws DfException {
            // For change sets, the state is the status field, the same value that setStatus writes
            // in the empty case.
            return m_cs.getStatus();
         }

         private IWcmChangeSet m_cs = null;
      }

      //
      // Private variables
      //
      private String  m_targetState = null;
      /**
       * true selects promotion and false selects demotion; initializeAction sets it.
       */
      private boolean m_promoteAction = false;

      /**
       * The labels executeAction accepts and maps to configured symbols; other strings pass
       * through unchanged.
       */
      private static final String WIP_STATE            = "WIP";
      private static final String STAGING_STATE        = "Staging";
      private static final String APPROVED_STATE       = "Approved";
   }

   /**
    * The class used as the trace source by executeAction and actOnObject in the nested handler.
    */
   private static final Class theClass = WcmWorkflowLifecycleActionHandler.class;
}
