package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfAliasSet;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This utility class provides methods which are useful for writing server methods.
 */
public class WcmServerMethodUtil {

    /**
     * Invokes a server method through DO_METHOD, running it as the repository install owner.
     *
     * An "error_log" argument is added to the arguments. After the server method returns,
     * the error log document with that name is looked up; if it exists and has content,
     * the server method is considered to have failed and a WCM exception is thrown.
     * The error log document is destroyed afterwards.
     *
     * Important: this method can not be run while the client session is in a transaction.
     *
     * @param appContext
     *          The IWcmAppContext in which operations are executed. Can not be null.
     * @param methodName
     *          name of target method.
     * @param arguments
     *          map containing arguments to the method. Each element represents one argument.
     *          The key is a string representing the argument name. The value is a string
     *          representing the argument value. This parameter must not be null (but can be empty).
     * @throws WcmException
     *          if the server method reported an error.
     */
    static public void invokeServerMethodRunAsServer(IWcmAppContext appContext, String methodName, Map arguments)
            throws DfException {
        // The transaction check comes before the arguments map is touched, so a rejected call
        // leaves the caller's map unchanged.
        if (appContext.getSessionManager().isTransactionActive()) {
            throw new IllegalStateException(
                    "Error: try to invoke server method while the client session is currently in a transaction"
                    );
        }

        // The name is the prefix plus the current time in milliseconds. For example, a time of
        // 123456 gives "WCM_Server_Side_Error_123456".
        String errorLogName = getErrorLogName();
        // This writes into the caller's map, so the map must be mutable. Any existing "error_log"
        // entry is replaced, and the key then goes into the argument string with the others.
        arguments.put("error_log", errorLogName);

        IDfSession session = null;
        IDfCollection collection = null;
        try {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());

            IDfTypedObject serverConfig = session.getServerConfig();
            // The install owner is passed as -user so the server method runs as that account.
            String docbaseInstallOwner = serverConfig.getString("r_install_owner");

            // Build the argument string: "-name value " for each entry
            StringBuffer buf = new StringBuffer();
            Iterator iter = arguments.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String key =(String)entry.getKey();
                String value = (String)entry.getValue();
                // Keys and values go in unquoted and space-separated. parseInputParameters pairs
                // tokens by position, so each key and each value must stay a single token. The
                // entry order follows map iteration; the receiver looks arguments up by name.
                buf.append("-").append(key).append(" ").append(value).append(" ");
            }

            // docbase_name and user always come first. For example, {a=1} on repository "repo"
            // gives "-docbase_name repo -user <owner> -a 1 -error_log WCM_Server_Side_Error_... ",
            // with the last two pairs in map order.
            String argumentsString = new StringBuilder()
                    .append("-docbase_name ").append(session.getDocbaseName()).append(" ")
                    .append("-").append("user").append(" ").append(docbaseInstallOwner).append(" ")
                    .append(buf.toString()).toString();

            IDfList argList = new DfList();
            IDfList typeList = new DfList();
            IDfList valList = new DfList();

            // The three lists are parallel: entry n of each gives the name, type and value of
            // argument n. METHOD and ARGUMENTS must be appended to all three in the same order.
            argList.setElementType(2);
            argList.appendString("METHOD");
            typeList.setElementType(2);
            typeList.appendString("S");
            valList.setElementType(2);
            valList.appendString(methodName);
            argList.setElementType(2);
            argList.appendString("ARGUMENTS");
            typeList.setElementType(2);
            typeList.appendString("S");
            valList.setElementType(2);
            valList.appendString(argumentsString);

            if (Trace.WCMSERVERMETHODUTIL) {
                Trace.println("invokeServerMethodRunAsServer DO_METHOD, ARGUMENTS = " + argumentsString);
            }

            // DO_METHOD is applied against the "NULL" object id and takes the method name and
            // argument string from the lists.
            collection = session.apply("NULL", "DO_METHOD", argList, typeList, valList);

            // This traces only whether a collection came back, not what the server method did.
            if (Trace.WCMSERVERMETHODUTIL) {
                boolean applyStatus = false;
                if (collection != null) {
                    applyStatus = true;
                }
                else {
                    applyStatus = false;
                }
                Trace.println("invokeServerMethodRunAsServer: apply API return has been successfull: " + applyStatus);
            }

            // The error log is checked only after apply has returned. An exception from this check
            // still passes through the finally block below.
            checkServerSideError(appContext, errorLogName);

        }
        finally {
            // The session is released before the collection is closed. A failure to close is only
            // traced, so it cannot hide an exception thrown in the try block.
            appContext.getSessionManager().release(session);

            try {
                // close the collection
                if (collection != null) {
                    collection.close();
                }
            } catch (DfException ee) {
                Trace.println("Was not able to close the collection successfully");
            }
        }
    }

    /**
     * This method can be used by a server method to queue a report of an error
     * which has occured during its execution. A new error log name is generated
     * and the wcmerror_procedure_error event is used.
     *
     * @param appContext IWcmAppContext to use.
     * @param reportTitle report title
     * @param errMessage error message
     */
    static public void queueErrorReport(final IWcmAppContext appContext, String reportTitle, String errMessage) {
        // "__" is appended to the name from getErrorLogName, so report names never have the exact
        // form passed as error_log by invokeServerMethodRunAsServer.
        WcmUtil.queueErrorReport(appContext, getErrorLogName() + "__", reportTitle, errMessage, false, PROCEDURE_ERROR_EVENT, null);
    }

    /**
     * This method can be used by a server method to queue a report of an error
     * which has occured during its execution, using the wcmerror_procedure_error event.
     *
     * @param appContext IWcmAppContext to use.
     * @param errorLogName error log name (typically unique per error log)
     * @param reportTitle report title
     * @param errMessage error message
     * @param skipAlert whether the alert should be skipped
     */
    static public void queueErrorReport(final IWcmAppContext appContext, String errorLogName, String reportTitle, String errMessage, boolean skipAlert) {
        WcmUtil.queueErrorReport(appContext, errorLogName, reportTitle, errMessage, skipAlert, PROCEDURE_ERROR_EVENT, null);
    }

    /**
     * This method can be invoked by server methods in order to extract the command
     * line parameters from the arguments of the main() function.
     *
     * @param args The command line arguments passed to the main() function.
     * @return a map of name/value pairs, one for each parameter.
     */
    public static HashMap parseInputParameters(String[] args) {
        // Arguments are read as "-name value" pairs; i advances twice per pass. An empty array
        // gives an empty map, and a trailing token with no value is ignored. substring(1) drops
        // the first character whatever it is, and a repeated name keeps its last value. For
        // example, {"-docbase_name","repo.host","-user","x"} gives {docbase_name=repo, user=x}.
        HashMap retMap = new HashMap();

        // get input parameters and store them in a hash table
        for (int i=0; i < (args.length - 1); i++) {
            String arg = args[i];
            arg = arg.substring(1);
            String value = args[++i];

            if (Trace.WCMSERVERMETHOD_SESSION) {
                Trace.println(theClass, "parse: arg=" + arg + ", value=" + value);
            }

            // If this is -docbase_name then strip the host from it, if present
            if (arg.equals("docbase_name")) {
                // Only the text after the last dot is cut, so "a.b.c" becomes "a.b". A value with
                // no dot is kept as is.
                int inx = value.lastIndexOf(".");
                if (inx >= 0) {
                    value = value.substring(0, inx);
                }
            }

            retMap.put(arg, value);
        }

        return retMap;
    }

    /**
     * Resolves the ActiveACL or ExpiredACL alias for the given logical state and,
     * when folder security is off, applies the resolved ACL to the content.
     */
    public static void updateWithLifeCycleACL(IWcmAppContext appContext, IWcmContent wcmContent, String logicalState, String activeSymbol, String expiredSymbol) throws DfException
    {
        final String ACL_ROOT = "ACL";

        // If the state matches neither symbol, the method returns without changing anything. If
        // both symbols are equal, ActiveACL wins. logicalState must not be null.
        String targetAlias = logicalState.equals(activeSymbol) ? "ActiveACL" : logicalState.equals(expiredSymbol) ? "ExpiredACL" : null;

        if (Trace.WCMLIFECYCLESRVC)
        {
            Trace.println(theClass, "updateWithLifeCycleACL: targetAlias = " +targetAlias);
        }

        if (targetAlias == null)
        {
            return;
        }

        String aliasFullName = null;
        String resolvedACL = null;
        // Resolution order: the object's own alias set, then WebPublisherAliasSet, then ACL. The
        // last one is tried only when folder security is off. A DfException from the first two
        // lookups is traced and swallowed; one from the ACL lookup propagates.
        IDfId objAliassetId = wcmContent.getId("r_alias_set_id");

        IDfSession session = wcmContent.getSession();

        // check if default alias set exists in the object
        if ( objAliassetId != null && !objAliassetId.isNull())
        {
            IDfAliasSet aliasSet = (IDfAliasSet) session.getObject(objAliassetId);
            String objAliassetName = aliasSet.getString("object_name");

            if (Trace.WCMLIFECYCLESRVC)
            {
                Trace.println(theClass, "updateWithLifeCycleACL : Default Alias set = \"" + objAliassetName + "\"");
            }

            if (objAliassetName != null && objAliassetName.length() > 0)
            {
                // For example, alias set "MySet" with target ActiveACL gives "%MySet.ActiveACL".
                aliasFullName = "%" + objAliassetName + "." + targetAlias;

                if (objAliassetName != null && objAliassetName.length() > 0)
                {
                    try
                    {
                        if (Trace.WCMLIFECYCLESRVC)
                        {
                            Trace.println(theClass, "updateWithLifeCycleACL: Resolving alias "  +targetAlias+ " using Default Alias set "  + "\"" + objAliassetName + "\"");
                        }

                        resolvedACL = session.resolveAlias(null, aliasFullName);
                    }
                    catch (DfException d)
                    {
                        if (Trace.WCMLIFECYCLESRVC)
                        {
                            Trace.println(theClass, "updateWithLifeCycleACL: " +targetAlias+ " alias is not found in Default Alias set "+ "\"" + objAliassetName+ "\"");
                        }
                    }
                }
            }
        }

        // Fall back to the WebPublisherAliasSet alias set
        if (resolvedACL == null || resolvedACL.length() <= 0)
        {
            aliasFullName = "%" + "WebPublisherAliasSet" + "." +targetAlias;
            try
            {
                if (Trace.WCMLIFECYCLESRVC)
                {
                    Trace.println(theClass, new StringBuilder("updateWithLifeCycleACL: Resolving alias ").
                        append(targetAlias).
                        append(" using Alias set ").
                        append("\"").append("WebPublisherAliasSet").append("\"").toString() );
                }

                resolvedACL = session.resolveAlias(null, aliasFullName);
            }
            catch (DfException d)
            {
                if (Trace.WCMLIFECYCLESRVC)
                {
                    Trace.println(theClass, new StringBuilder("updateWithLifeCycleACL: ").
                        append(targetAlias).append(" alias is not found in Alias set ").
                        append("\"").append("WebPublisherAliasSet").append("\"").toString() );
                }
            }
        }

        // Now, get ACL with the ACL name
        if (WcmUtil.isFolderSecurityOff(appContext))
        {
            if (resolvedACL == null || resolvedACL.length() <= 0)
            {
                aliasFullName = "%" + ACL_ROOT + "." + targetAlias;
                Trace.println(theClass, new StringBuilder("updateWithLifeCycleACL: Resolving alias ").append(targetAlias).append("using Alias set ").append("\"").append(ACL_ROOT).append("\"").toString() );
                resolvedACL = session.resolveAlias(null, aliasFullName);
            }

            if (resolvedACL != null && resolvedACL.length() > 0)
            {
                // Now apply the resolved acl to the object
                IDfACL acl = (IDfACL) session.getObjectByQualification("dm_acl where object_name='" + resolvedACL.replace("'", "''") + "'");

                if (acl != null)
                {
                    if (Trace.WCMLIFECYCLESRVC)
                    {
                        Trace.println(theClass, "updateWithLifecycleACL: set \"" + resolvedACL + "\" ACL to the object");
                    }

                    wcmContent.setACL(acl);
                }
            }
        }
    }

    /**
     * This method is used to parse package repeating attributes and extract the attached IDs.
     */
    public static IDfList retrieveWorkItemAttachedIds(IWcmAppContext appContext, IDfId workItem) throws DfException {
        IDfList retList = new DfList();

        IDfSession session = null;
        try {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());

            //extract attachment identifiers from r_component_id
            if (Trace.WCMSERVERMETHOD_SESSION) {
                Trace.println(theClass, "retrieveAttachedIds: retrieved attachment from " + workItem);
            }

            IDfWorkitem dfWorkitem = (IDfWorkitem) session.getObject(workItem);

            // acquire the work item if it is still dormant
            if (dfWorkitem.getRuntimeState() == 0) {
                dfWorkitem.acquire();
            }

            IDfCollection packagesObj = dfWorkitem.getPackages("");

            // Each package row can hold several component ids. Every id is replaced by its current
            // version, and the list keeps package-row order, then index order.
            while (packagesObj.next()) {
                int componentCount = packagesObj.getValueCount("r_component_id");
                for (int indx = 0 ; indx < componentCount; indx++) {
                    String id = packagesObj.getRepeatingString("r_component_id", indx);
                    IDfId attachmentId = new DfId(id);

                    //this call gets the current version of the matching document.
                    attachmentId = WcmUtil.getCurrentObjectId(appContext, attachmentId);
                    retList.append(attachmentId);

                    if (Trace.WCMSERVERMETHOD_SESSION) {
                        Trace.println(theClass, "retrieveAttachedIds: retrieved attachment=" + attachmentId);
                    }
                }
            }

            packagesObj.close();
        }
        finally {
            appContext.getSessionManager().release(session);
        }

        return retList;
    }

    /**
     * Get the name of the error log to use. All server method should generally name
     * their error log this way.
     */
    synchronized protected static String getErrorLogName() {
        // The name depends only on the millisecond clock, so two calls in the same millisecond
        // return the same name.
        return ERROR_LOG_PREFIX +  String.valueOf(Calendar.getInstance().getTime().getTime());
    }

    /**
     * Check if server side error log exists. If it does and has content then an error
     * exception is thrown with the error log contents. The error log document is destroyed.
     * @param errorLogName error log name also expected to be in named object.
     * @throws WcmException if error log exists and has contents.
     */
    static protected void checkServerSideError(IWcmAppContext appContext, String errorLogName) throws DfException {
        IDfSession session = null;
        IDfDocument obj = null;
        
        try {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            

            // the error log document is looked up in this folder
            final String objSearch = WcmUtil.SERVER_METHOD_ERROR_LOG_LOCATION;
            // errorLogName is placed in the DQL literal without quote doubling. Names from
            // getErrorLogName contain only the prefix and digits.
            String queryStr = "dm_document where object_name='" + errorLogName + "' AND FOLDER('" + objSearch + "')";
            
            obj = (IDfDocument)session.getObjectByQualification(queryStr);

            if (obj != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                ByteArrayInputStream bais = obj.getContent();
                
                // Content is copied in 4096-byte chunks until read returns -1. Empty content
                // leaves errorMsg empty, so no exception is thrown.
                if (bais.available() > 0) {
                    byte[] b = new byte[4096];
                    
                    for (int n = bais.read(b, 0, 4096); n != -1; n = bais.read(b, 0, 4096))  {
                        baos.write(b, 0, n);
                    }
                }
                
                // toString decodes the bytes with the platform default charset.
                String errorMsg = baos.toString();
                
                // If there is some error message then consider execution a failure.
                if (errorMsg != null && errorMsg.length() > 0) {
                    throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_SERVER_SIDE_UTIL, errorMsg, null, null);
                }
            }
        }
        finally {
            if (obj != null) {
                // The log is destroyed whether or not the exception was thrown, so a later lookup
                // does not find this run's log.
                obj.destroy();
            }

            appContext.getSessionManager().release(session);
        }
    }

    // Error event to be used for queued error reports
    private static final String PROCEDURE_ERROR_EVENT = "wcmerror_procedure_error";

    // Prefix for server side error log.
    private static final String ERROR_LOG_PREFIX = "WCM_Server_Side_Error_";
    
    private static final Class theClass = WcmServerMethodUtil.class;
}
