/*
 * Runs as a workflow step. It reads a work item id from the "packageId" parameter, writes that
 * item's workflow id onto each attached object whose id starts with "09", saves each such object,
 * and then completes the work item. Any DfException is traced, queued as an error report and
 * returned as code 10; success returns 0. main runs the handler standalone.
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
import com.seldevia.wcm.type.IWcmContent;

import java.io.OutputStream;
import java.util.Map;

public class WcmInitializeProcessWorkflowActionHandler
        extends WcmServerMethod.ActionHandler {

    public static void main(String[] args) {
        WcmInitializeProcessWorkflowActionHandler actionHandler = new WcmInitializeProcessWorkflowActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

    /* (non-Javadoc)
      * @see com.seldevia.wcm.servermethod.WcmServerMethod$ActionHandler#executeAction(java.util.Map, java.io.OutputStream)
      */
    @Override
    public int executeAction(Map parameters, OutputStream output) {
        IDfSession session = null;
        IDfSessionManager sessionMgr = null;
        try {
            sessionMgr = getWcmAppContext().getSessionManager();
            session = sessionMgr.getSession(getWcmAppContext().getDocbase());

            IDfId workItemId = new DfId((String)parameters.get("packageId"));
            IDfList idList = WcmServerMethodUtil.retrieveWorkItemAttachedIds(getWcmAppContext(), workItemId);
            for (int i = 0; i < idList.getCount(); i++) {
                IDfId id = idList.getId(i);
                // Only attached ids with the "09" prefix are loaded as content and updated; all
                // other attachments are left unchanged.
                if (id.getId().startsWith("09")) {
                    IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(id, IWcmContent.class.getName(), session);
                    // The work item is loaded again for each matching attachment to read its
                    // r_workflow_id.
                    IDfWorkitem dfWorkitem = (IDfWorkitem)session.getObject(workItemId);
                    IDfId workflowID = dfWorkitem.getId("r_workflow_id");
                    if (Trace.WCMPROCESSWORKFLOW) {
                        Trace.println(theClass, "executeAction: associate workflow " + workflowID +
                                                " to " +
                                                doc.getObjectName() + "[" + id.getId() + "]");
                    }
                    doc.setProcessWorkflowId(workflowID);
                    doc.save();
                }
            }
            // The work item is completed only after every matching attachment has been saved, so
            // an exception earlier in the loop leaves it uncompleted.
            IDfWorkitem dfWorkitem = (IDfWorkitem)session.getObject(workItemId);
            dfWorkitem.complete();
        }
        catch (DfException e) {
            if (Trace.WCMPROCESSWORKFLOW) {
                Trace.println(theClass, "executeAction: Error= " + e);
                Trace.println(theClass, "executeAction: stack trace= " + e.getStackTraceAsString());
            }
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
                                                 getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
                                                 e.getMessage());
            return 10;
        }
        finally {
            // The session is released and the manager's identities are cleared only when a session
            // was obtained.
            if (session != null) {
                sessionMgr.release(session);
                sessionMgr.clearIdentities();
            }
        }
        return 0;
    }

    private static final Class theClass = WcmInitializeProcessWorkflowActionHandler.class;
}
