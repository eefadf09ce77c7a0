/*
 * Expires content objects whose ids arrive as one colon-separated string. Each object gets the
 * expired label, loses any active, staging, wip or approved label, gets the lifecycle ACL for the
 * expired state, and is queued to be republished under the active, wip and staging labels.
 * expireNow runs this handler in process for a super user and hands the work to the "wcmExpireNow"
 * server method for anyone else; main runs the same handler standalone. Errors are gathered per
 * object and, depending on a side flag, either thrown as one WcmException or queued as an error
 * report. findAndSendNotificationtoLinkedObject separately queues expiry notices to the owners of
 * the given objects and of related parent objects.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchPublisher;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/** Object Expiration handler
 */
public class WcmExpireNowActionHandler
        extends WcmServerMethod.ActionHandler {

    public WcmExpireNowActionHandler() {
    }

    /**
     * The flag decides how executeAction reports collected errors: false throws a WcmException to
     * the caller, true queues an error report instead; the no-argument constructor keeps the
     * field's default of true.
     */
    public WcmExpireNowActionHandler(boolean onECSSide) {
        m_processOnContentServerSide = onECSSide;
    }

    public static void expireNow(IWcmAppContext appContext,
                                 String objectIds)
            throws DfException {
        Map arguments = new HashMap();
        arguments.put("object_ids", objectIds);
        // Super users run the handler directly in this process and its output goes to a discarded
        // byte stream. Other users send the same argument map to the "wcmExpireNow" server method
        // through invokeServerMethodRunAsServer.
        if (WcmUtil.isSuperUser(appContext)) {
            // Passing false means any collected error reaches this caller as a WcmException thrown
            // out of executeAction.
            WcmServerMethod.ActionHandler actionHandler = new WcmExpireNowActionHandler(false);
            actionHandler.initialize(appContext);
            actionHandler.executeAction(arguments, new ByteArrayOutputStream());
        }
        else {
            WcmServerMethodUtil.invokeServerMethodRunAsServer(appContext, "wcmExpireNow", arguments);
        }
    }

    public static void findAndSendNotificationtoLinkedObject(IWcmAppContext appContext,
                                                             String objectId)
            throws DfException {
        // Builds a message and an owner-to-ids map for the given ids, adds the owners of parent
        // objects found by a DQL query, then queues one notice per owner and id pair. A
        // DfException from the setup, the lookups or the query is traced and printed here, and it
        // is not rethrown.
        IDfCollection collection = null;
        IDfSessionManager sessionMgr = null;
        IDfSession session = null;
        try {
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "findAndSendNotificationtoLinkedObject: begin ");
            }
            IDfQuery query = new DfQuery();
            sessionMgr = appContext.getSessionManager();
            session = sessionMgr.getSession(appContext.getDocbase());

            String separator = ":";
            // For example "idA: :idB" splits into "idA", " " and "idB"; the blank token trims to
            // empty and is skipped below.
            String[] arrId = objectId.split(separator);
            // key: object id; value: message to be send
            HashMap<String, String> mapId2Message = new HashMap<String, String>();
            StringBuffer idListBuffer = new StringBuffer();
            HashMap<String, IWcmContent> mapId2WcmContent = new HashMap<String, IWcmContent>();
            // key: user_name; value: the list of object id whose content to be sent to the key user
            HashMap<String, HashSet<String>> mapOwner2IdSet = new HashMap<String, HashSet<String>>();
            IDfId dfId;
            IWcmContent wcmContent;
            for (int i = 0; i < arrId.length; i++) {
                String idStr = arrId[i].trim();
                if (idStr.length() == 0) {
                    continue;
                }
                // Builds a quoted, comma-separated list such as 'idA','idB'; it is passed as the
                // single argument of the DQL template.
                if (idListBuffer.length() == 0) {
                    idListBuffer.append("'").append(idStr).append("'");
                }
                else {
                    idListBuffer.append(",'").append(idStr).append("'");
                }
                dfId = new DfId(idStr);
                wcmContent = (IWcmContent)appContext.getObject(dfId, session);
                String name = wcmContent.getObjectName();
                String title = wcmContent.getString("title");
                // A missing or empty title falls back to the object name for the notice text.
                if (title == null || title.length() == 0) {
                    title = name;
                }
                String idMessage = appContext.getWcmNlsString("MSG_NOTICE_AUTHOR_EXPIRED_ADVISE_RELATED_OBJECT",
                                                              name, title, null);
                mapId2Message.put(idStr, idMessage);
                mapId2WcmContent.put(idStr, wcmContent);

                // Objects without an owner still keep their message and content entries, so the
                // parent query can still route a notice for them to a parent's owner.
                String owner = wcmContent.getOwnerName();
                if (owner == null || owner.trim().equals("")) {
                    continue;
                }
                // Groups ids by owner in a set, so an owner gets at most one notice per expiring
                // object.
                HashSet<String> ownerIdSet = mapOwner2IdSet.get(owner);
                if (ownerIdSet == null) {
                    ownerIdSet = new HashSet<String>();
                    ownerIdSet.add(idStr);
                    mapOwner2IdSet.put(owner, ownerIdSet);
                }
                else if (!ownerIdSet.contains(idStr)) {
                    ownerIdSet.add(idStr);
                    mapOwner2IdSet.put(owner, ownerIdSet);
                }
            }
            String[] objectIdList4DQL = new String[1];
            objectIdList4DQL[0] = idListBuffer.toString();

            // Each row of the "expirenow.parent.relations" query pairs an expiring object's
            // r_object_id with a parent_id; the parent's owner becomes another receiver of that
            // object's notice.
            String parentQueryString = WcmDQLUtil.getDQL("expirenow.parent.relations", objectIdList4DQL);
            String parentIdStr;
            String owner;
            IDfDocument messageReceiver;
            query.setDQL(parentQueryString);
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (collection.next()) {
                String idStr = collection.getString("r_object_id");
                parentIdStr = collection.getString("parent_id");
                dfId = new DfId(parentIdStr);
                // If the parent cannot be loaded or its owner cannot be read, only this row is
                // skipped and the loop goes on.
                try {
                    messageReceiver = (IDfDocument)(appContext.getObject(dfId, session));
                    owner = messageReceiver.getOwnerName();
                }
                catch (Exception e) {
                    // to be safe, skip the message if invalid object or other exception
                    Trace.println(e.getMessage());
                    continue;
                }
                if (owner == null || owner.trim().equals("")) {
                    continue;
                }
                // Same grouping as above, so an owner of both the object and one of its parents
                // still gets a single notice for that object.
                HashSet<String> ownerIdSet = mapOwner2IdSet.get(owner);
                if (ownerIdSet == null) {
                    ownerIdSet = new HashSet<String>();
                    ownerIdSet.add(idStr);
                    mapOwner2IdSet.put(owner, ownerIdSet);
                }
                else if (!ownerIdSet.contains(idStr)) {
                    ownerIdSet.add(idStr);
                    mapOwner2IdSet.put(owner, ownerIdSet);
                }
            }
            Set ownerSet = mapOwner2IdSet.keySet();
            Iterator itOwnerSet = ownerSet.iterator();
            final int type = 1;
            while (itOwnerSet.hasNext()) {
                owner = (String)itOwnerSet.next();
                HashSet<String> ownerIdSet = mapOwner2IdSet.get(owner);
                Iterator itIdListOfReceiver = ownerIdSet.iterator();
                while (itIdListOfReceiver.hasNext()) {
                    String idStr = (String)itIdListOfReceiver.next();
                    String ownerMessage = mapId2Message.get(idStr);

                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println(theClass, "sendMessage: notice to be sent to " + owner + ", ownerMessage=" + ownerMessage);
                    }
                    wcmContent = mapId2WcmContent.get(idStr);
                    // A failure to queue one notice is traced and printed, and the remaining owner
                    // and id pairs are still processed.
                    try {
                        wcmContent.queue(owner, EXPIRED_NOTICE_NAME, type, true, null, ownerMessage);
                    }
                    catch (DfException e) {
                        if (Trace.WCMLIFECYCLESRVC) {
                            Trace.println(theClass, "sendMessage: Failed to send the notice to " + owner + "because of " + e.toString());
                        }
                        e.printStackTrace();
                    }
                }
            }
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "findAndSendNotificationtoLinkedObject: done ");
            }
        }
        catch (DfException e) {
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "findAndSendNotificationtoLinkedObject: " + e.toString());
            }
            e.printStackTrace();
        }
        finally {
            // Runs whether the work succeeded or not: the query collection is closed, and the
            // session goes back to the manager it came from.
            if (collection != null) {
                collection.close();
            }
            if (session != null) {
                sessionMgr.release(session);
            }
        }
    }


    public static void main(String[] args) {
        // Standalone entry point; true makes executeAction queue an error report instead of
        // throwing.
        WcmExpireNowActionHandler actionHandler = new WcmExpireNowActionHandler(true);
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }

    /* (non-Javadoc)
      * @see com.seldevia.wcm.servermethod.WcmServerMethod$ActionHandler#executeAction(java.util.Map, java.io.OutputStream)
      */
    @Override
    public int executeAction(Map parameters,
                             OutputStream output)
            throws DfException {
        // Returns 0 when no error was collected and 10 otherwise. In client-side mode an error
        // ends in a thrown WcmException instead, and that happens only after the batch has been
        // published.
        if (Trace.WCMLIFECYCLESRVC) {
            Trace.println(WcmExpireNowActionHandler.class, "executeAction  begin");
        }
        IDfSession session = null;
        IDfSessionManager sessionMgr = null;
        // The publisher is created before the try block so that the finally block can publish
        // whatever the loop queued, even when a later object fails.
        WcmBatchPublisher.StatusBased batchPublisher = new WcmBatchPublisher.StatusBased(getWcmAppContext(), true,
                                                                                         false, false);
        // Errors from each object, from session setup and from publishing all go into this list,
        // so one bad id does not stop the others.
        WcmExceptionInfo.List retErrorList = new WcmExceptionInfo.List();
        try {
            sessionMgr = getWcmAppContext().getSessionManager();
            session = sessionMgr.getSession(getWcmAppContext().getDocbase());
            IWcmConfig config = getWcmAppContext().getConfig(session);
            String activeSymbol = config.getActiveSymbol();
            String expiredSymbol = config.getExpiredSymbol();
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "executeAction: expiredSymbol=" + expiredSymbol +
                                        "; activeSymbol=" + activeSymbol);
            }

            String objIds = (String)parameters.get("object_ids");
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "executeAction: ObjectIDs " + objIds);
            }
            //put the ObjectIDs in the tokenizer.
            StringTokenizer tokenizer = new StringTokenizer(objIds, ":");

            //loop thru the tokenizer.
            while (tokenizer.hasMoreTokens()) {
                String anObjIdStr = tokenizer.nextToken();
                try {
                    IDfId anObjId = new DfId(anObjIdStr);
                    IWcmContent wcmContent = (IWcmContent)getWcmAppContext().getObject(anObjId,
                                                                                       IWcmContent.class.getName(),
                                                                                       session);
                    // For a non-current version, the id used for tracing and publishing switches
                    // to the current version, but the labels below are still changed on the object
                    // loaded from the given id.
                    IDfId currentObjId = WcmUtil.getCurrentObjectId(getWcmAppContext(), anObjId);
                    boolean isCurrentVersion = wcmContent.isCurrentVersion();
                    if (!isCurrentVersion) {
                        anObjId = currentObjId;
                    }
                    // An object whose version status already equals the expired symbol is skipped
                    // entirely: it is not relabeled, its ACL is not changed and it is not
                    // published.
                    if (wcmContent.getVersionStatus().equals(expiredSymbol)) {
                        continue;
                    }
                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println(theClass, "executeAction: expire " + wcmContent.getObjectName() + " [" +
                                                anObjId + "]");
                    }
                    // The expired label is added first, then each of the other four lifecycle
                    // labels is removed only if the object carries it.
                    wcmContent.mark(config.getExpiredSymbol());
                    if (wcmContent.hasVersionLabel(config.getActiveSymbol())) {
                        wcmContent.unmark(config.getActiveSymbol());
                    }
                    if (wcmContent.hasVersionLabel(config.getStagingSymbol())) {
                        wcmContent.unmark(config.getStagingSymbol());
                    }
                    if (wcmContent.hasVersionLabel(config.getWipSymbol())) {
                        wcmContent.unmark(config.getWipSymbol());
                    }
                    if (wcmContent.hasVersionLabel(config.getApprovedSymbol())) {
                        wcmContent.unmark(config.getApprovedSymbol());
                    }
                    // The label changes are saved before updateWithLifeCycleACL runs, and the
                    // object is saved again afterwards to persist the ACL change.
                    wcmContent.save();
                    //set the permissions
                    IWcmAppContext appContext = getWcmAppContext();
                    WcmServerMethodUtil.updateWithLifeCycleACL(appContext, wcmContent,
                                                               expiredSymbol, activeSymbol, expiredSymbol);
                    //save the content object
                    wcmContent.save();
                    // Queues the id under the active, wip and staging labels for the single
                    // publish in the finally block; the approved label is not queued.
                    batchPublisher.addToBatch(anObjId, config.getActiveSymbol());
                    batchPublisher.addToBatch(anObjId, config.getWipSymbol());
                    batchPublisher.addToBatch(anObjId, config.getStagingSymbol());

                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println(theClass, "executeAction: expire processing done " + wcmContent.getObjectName() +
                                                " [" + anObjId + "]");
                    }
                }
                catch (DfException e) {
                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println(theClass, "executeAction: Error inside the while loop = " + e);
                        Trace.println(theClass, "executeAction: stack trace= " + e.getStackTraceAsString());
                    }
                    // Records the failure for this object and moves on to the next token.
                    retErrorList.add(new WcmExceptionInfo(null, e));
                }
            }
        }
        catch (DfException e) {
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println(theClass, "executeAction: Error= " + e);
                Trace.println(theClass, "executeAction: stack trace= " + e.getStackTraceAsString());
            }
            retErrorList.add(new WcmExceptionInfo(null, e));
        }
        finally {
            // Publishing happens only if a session was obtained. Its errors join retErrorList
            // before the size check below, so publish failures also produce the exception or
            // report and the return code 10.
            if (session != null) {
                try {
                    WcmExceptionInfo.List errorList = batchPublisher.publish();
                    //if error occured, add to return error list
                    if (!errorList.isEmpty()) {
                        if (Trace.WCMLIFECYCLESRVC) {
                            Trace.println(theClass, "executeAction: Error= " + errorList.asString(getWcmAppContext()));
                        }
                        retErrorList.addAll(errorList);
                    }
                }
                catch (DfException e) {
                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println(theClass, "executeAction: Error= " + e);
                        Trace.println(theClass, "executeAction: stack trace=" + e.getStackTraceAsString());
                    }
                    retErrorList.add(new WcmExceptionInfo(null, e));
                }
                sessionMgr.release(session);
            }
        }
        if (retErrorList.size() > 0) {
            String errMsg = retErrorList.asString(getWcmAppContext());
            // Client-side callers such as expireNow receive the joined error text as an exception.
            // Server-side runs queue it as an error report instead.
            if (!m_processOnContentServerSide) {
                WcmException retException = new WcmException(getWcmAppContext().getWcmResourceBundle(),
                                                             IWcmException.WCM_E_SERVER_SIDE_UTIL,
                                                             errMsg, null, null);
                throw retException;
            }
            else {
                // The final argument is true only when a non-empty "error_log" name was passed in.
                String errorLogName = (String)parameters.get("error_log");
                WcmServerMethodUtil.
                        queueErrorReport(getWcmAppContext(), errorLogName,
                                         getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
                                         errMsg, (errorLogName != null && errorLogName.length() > 0));
            }
        }
        return retErrorList.size() > 0 ? 10 : 0;
    }

    /**
     * Defaults to true, so handlers built without an argument report errors through the queue.
     */
    private boolean m_processOnContentServerSide = true;
    private static final Class theClass = WcmExpireNowActionHandler.class;
    private static final String EXPIRED_NOTICE_NAME = "Completed Expiration Notice";
}
