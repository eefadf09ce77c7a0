/*
 * Runs repository maintenance operations: ACL changes, folder link and unlink, policy attach,
 * version labels, a_special_app updates, template reapplication, moves, edition-cache target
 * settings, post-checkin, version deletion, job copying and category duplicate checks. Each public
 * static entry point packs string arguments into a map keyed by a numeric "action" code. Based on
 * the caller's rights, it then either runs a fresh handler in-process through
 * executeActionOnClientSide or invokes the "wcm_utils" server method run as the server.
 * executeAction maps the code to the matching protected *OnServerSide method, which reads the map
 * and changes objects in a session it acquires and releases. Multi-object actions carry
 * ':'-separated id lists, and dispatchServerMethodInvocation cuts these into batches with any
 * parallel value lists kept aligned.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmObjectKind;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.services.IWcmCheckinService;
import com.seldevia.wcm.services.IWcmDeleteService;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;
import com.seldevia.wcm.type.IWcmDoc;
import com.seldevia.wcm.type.IWcmLayoutTemplate;
import com.seldevia.wcm.type.IWcmPreviewTemplate;
import com.seldevia.wcm.type.IWcmPublishingTemplate;
import com.seldevia.wcm.type.IWcmRulesTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One handler class serves both execution modes, and the mode is chosen per instance through
 * m_processOnContentServerSide rather than by subclassing.
 */
public class WcmServerSideUtilActionHandler extends WcmServerMethod.ActionHandler
{
  /**
   * True when the instance runs as the server method, and false when executeActionOnClientSide
   * creates it. executeAction reads it in both catch blocks: true queues an error report and
   * returns 10, false rethrows so the in-process caller sees the failure.
   */
  private boolean m_processOnContentServerSide = true;

  /**
   * Leaves the mode flag at its default of true, the same mode main selects explicitly.
   */
  public WcmServerSideUtilActionHandler() {}

  /**
   * Pass false to have errors thrown back to the caller instead of being queued as an error
   * report.
   */
  public WcmServerSideUtilActionHandler(boolean onECSSide)
  {
    m_processOnContentServerSide = onECSSide;
  }

  /**
   * Stand-alone entry point: wraps a server-mode handler in a WcmServerMethod and hands the raw
   * command-line arguments to its stand-alone execution.
   */
  public static void main(String[] args)
  {
    WcmServerSideUtilActionHandler actionHandler = new WcmServerSideUtilActionHandler(true);
    WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
    serverMethod.executeInStandAloneMode(args);
  }

  /**
   * Acquires a session for the context's docbase, parses the "action" parameter as an int and
   * calls the matching operation. A code that matches no case does nothing and returns 0. In
   * server mode any failure is reported through WcmServerMethodUtil.queueErrorReport and 10 is
   * returned. In client mode a DfException is rethrown as is and any other exception is wrapped in
   * a WcmException. The session is released in every case.
   */
  public int executeAction(Map parameters, OutputStream output)
    throws DfException
  {
    boolean thereIsError = false;
    IDfSession session = null;
    try
    {
      // The session is taken before the action is parsed, so even a bad action code goes through
      // the finally block that releases it.
      session = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
      String actionName = (String)parameters.get("action");
      if (Trace.WCMSERVERSIDEUTIL) {
        Trace.println(theClass, "executeAction: actionName=" + actionName);
      }

      // A missing or non-numeric "action" makes the Integer constructor throw
      // NumberFormatException, which is handled by the generic Exception branch below.
      int actionCode = new Integer(actionName).intValue();
      switch (actionCode) {
      case SETACL_METHOD:
        setACLOnServerSide(session, parameters, output);
        break;
      case LINKOBJECT_METHOD:
        linkObjectOnServerSide(session, parameters, output);
        break;
      case UNLINKOBJECT_METHOD:
        unlinkObjectOnServerSide(session, parameters, output);
        break;
      case ATTACHPOLICY_METHOD:
        attachPolicyOnServerSide(session, parameters, output);
        break;
      case MARKVERSION_METHOD:
        markVersionOnServerSide(session, parameters, output);
        break;
      case SETSPECIALAPP_METHOD:
        setSpecialAppOnServerSide(session, parameters, output);
        break;
      case POSTPROCESSAPPROVEDCS_METHOD:
        postProcessApprovedCSOnServerSide(session, parameters, output);
        break;
      case RESTARTCS_METHOD:
        restartCSOnServerSide(session, parameters, output);
        break;
      case SETCREATOR_METHOD:
        setCreatorOnServerSide(session, parameters, output);
        break;
      case ADDFILESTOCS_METHOD:
        addFileToCSOnServerSide(session, parameters, output);
        break;
      case REMOVEFILEFROMCS_METHOD:
        removeFileFromCSOnServerSide(session, parameters, output);
        break;
      case APPLY_LAYOUT_METHOD:
        applyLayoutOnServerSide(session, parameters, output);
        break;
      case APPLY_PUBLISHING_METHOD:
        applyPublishingOnServerSide(session, parameters, output);
        break;
      case MOVE_ALL_VERSIONS_METHOD:
        moveAllVersionsOnServerSide(session, parameters, output);
        break;
      case MODIFY_EDITION_CACHE_OBJECT_METHOD:
        modifySCSObjectsForExoprtEditionOnServerSide(session, parameters, output);
        break;
      case POSTCHECKIN_METHOD:
        performPostCheckinOnServerSide(session, parameters, output);
        break;
      case DELETE_VERSION_METHOD:
        deleteVersionOnServerSide(session, parameters, output);
        break;
      case CREATE_JOB_METHOD:
        createJobOnServerSide(session, parameters, output);
        break;
      case CATEGORY_EXIST_METHOD:
        isCategoryExistOnServerSide(session, parameters, output);
        break;
      // Code 20 has no named constant. It creates a dynamic-content job handler, initializes it
      // with this handler's app context, and refreshes the object named by "object_id" in the same
      // session.
      case 20:
        WcmDynamicContentJobActionHandler dynamicContent = new WcmDynamicContentJobActionHandler();
        dynamicContent.initialize(getWcmAppContext());
        dynamicContent.refreshDynamicContent(session, (String)parameters.get("object_id"));
      }
    }
    catch (DfException e)
    {
      // getMessage is captured before tracing so the same text can go into the queued error
      // report.
      String errMsg = e.getMessage();
      if (Trace.WCMSERVERSIDEUTIL) {
        Trace.println(theClass, "executeAction: Error=" + errMsg);
        Trace.println(theClass, "WcmServerSideUtilActionHandler: stack trace=" + e.getStackTraceAsString());
      }

      // Client mode rethrows here, before thereIsError is set, so the return value of 10 is only
      // ever produced in server mode.
      if (!m_processOnContentServerSide) {
        throw e;
      }
      // The error log name comes from the caller's "error_log" parameter. The final argument is
      // true only when that name is non-empty, so a null or "" name still queues the report but
      // with the flag off.
      String errorLogName = (String)parameters.get("error_log");
      WcmServerMethodUtil.queueErrorReport(getWcmAppContext(), errorLogName, 
        getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), 
        errMsg, 
        (errorLogName != null) && (errorLogName.length() > 0));

      thereIsError = true;
    }
    catch (Exception e)
    {
      if (Trace.WCMSERVERSIDEUTIL) {
        Trace.println(theClass, "executeAction: Error=" + e);
        // PipeToTrace turns the printed stack trace into Trace output, so it is only emitted while
        // Trace.WCMSERVERSIDEUTIL is on.
        e.printStackTrace(new PrintWriter(new PipeToTrace()));
      }

      if (!m_processOnContentServerSide) {
        // Non-Df exceptions, such as NumberFormatException from a bad action code or
        // NoSuchElementException from short value lists, reach the client caller as a WcmException
        // with code WCM_E_SERVER_SIDE_UTIL and the exception's toString text.
        throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_SERVER_SIDE_UTIL, e.toString(), null, null);
      }

      String errorLogName = (String)parameters.get("error_log");
      WcmServerMethodUtil.queueErrorReport(getWcmAppContext(), errorLogName, 
        getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), 
        e.toString(), 
        (errorLogName != null) && (errorLogName.length() > 0));

      thereIsError = true;
    }
    finally
    {
      // Release happens in finally, so it also runs when client mode rethrows. A session that
      // could not be obtained stays null and is skipped.
      if (session != null)
        getWcmAppContext().getSessionManager().release(session);
    }
    if (thereIsError) return 10;
    return 0;
  }

  /**
   * Runs in the caller's session when the caller owns the object, or holds permission level 6
   * together with the CHANGE_PERMIT extended permission. Otherwise it runs as the server method.
   * Both ids travel as strings because every argument in the map is a string.
   */
  public static void setACL(IWcmAppContext appContext, IDfId id, IDfId aclId)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(SETACL_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    arguments.put("acl_id", aclId.toString());

    if ((WcmUtil.isOwner(appContext, id)) || ((WcmUtil.hasPermission(appContext, id, 6)) && (WcmUtil.hasXPermission(appContext, id, "CHANGE_PERMIT"))))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Looks up the ACL and the target object by the id strings in the map, assigns the ACL and saves
   * once. The trace message reads the ACL's object name after the save.
   */
  protected void setACLOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String aclId = (String)parameters.get("acl_id");
    IDfACL aclObj = (IDfACL)session.getObject(new DfId(aclId));
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
    sysObjId.setACL(aclObj);
    sysObjId.save();
    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "New ACL '" + aclObj.getObjectName() + "' is set for the object " + objectId);
  }

  /**
   * Sends the ':'-separated objectIds in batches of at most BATCH_ITEM_LIMIT, each with the same
   * folder id. The superuser check is repeated for every batch. For example, 200 ids with the
   * default limit of 85 give three calls carrying 85, 85 and 30 ids.
   */
  public static void linkObject(final IWcmAppContext appContext, String objectIds, final IDfId folderId)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, null, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(LINKOBJECT_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_ids", val1);
        arguments.put("folder_id", folderId.toString());
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Each object is linked and saved on its own, so an exception part-way through the list leaves
   * the earlier objects already linked and saved.
   */
  protected void linkObjectOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectIds = (String)parameters.get("object_ids");
    // The token count is fixed before the loop. StringTokenizer skips empty tokens, so "a::b" is
    // processed as two ids, not three.
    StringTokenizer ids = new StringTokenizer(objectIds, ":");
    int count = ids.countTokens();
    String folderId = (String)parameters.get("folder_id");

    for (int i = 0; i < count; i++) {
      String objectId = ids.nextToken();
      IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
      sysObjId.link(folderId);
      sysObjId.save();

      if (Trace.WCMSERVERSIDEUTIL)
        Trace.println(theClass, "Object " + objectId + "is linked to folder  " + folderId);
    }
  }

  /**
   * Mirror of linkObject for removing a folder link, with the same batching and the same per-batch
   * choice between in-process execution and the server method.
   */
  public static void unlinkObject(final IWcmAppContext appContext, String objectIds, final IDfId folderId)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, null, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(UNLINKOBJECT_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_ids", val1);
        arguments.put("folder_id", folderId.toString());
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Unlinks and saves each listed object in turn. Objects handled before a failure stay unlinked.
   */
  protected void unlinkObjectOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectIds = (String)parameters.get("object_ids");
    StringTokenizer ids = new StringTokenizer(objectIds, ":");
    int count = ids.countTokens();
    String folderId = (String)parameters.get("folder_id");

    for (int i = 0; i < count; i++) {
      String objectId = ids.nextToken();
      IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
      sysObjId.unlink(folderId);
      sysObjId.save();

      if (Trace.WCMSERVERSIDEUTIL)
        Trace.println(theClass, "Object " + objectId + "is unlinked from folder  " + folderId);
    }
  }

  /**
   * Single-object operation without batching. The state name is forwarded unchanged, and only
   * superusers run it in their own session.
   */
  public static void attachPolicy(IWcmAppContext appContext, IDfId id, IDfId policyId, String stateName)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(ATTACHPOLICY_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    arguments.put("policy_id", policyId.toString());
    arguments.put("policy_state", stateName);
    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Attaches the lifecycle identified by "policy_id" in the named state and saves the object.
   */
  protected void attachPolicyOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String policyId = (String)parameters.get("policy_id");
    String stateName = (String)parameters.get("policy_state");
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
    // An empty string is passed as the third argument of attachPolicy.
    sysObjId.attachPolicy(new DfId(policyId), stateName, "");
    sysObjId.save();

    if (Trace.WCMSERVERSIDEUTIL) {
      Trace.println(theClass, "Object " + objectId + "is attched to the policy object " + policyId);

      Trace.println(theClass, "Object " + objectId + "is in " + stateName + " state");
    }
  }

  /**
   * Runs in-process for superusers or callers with permission level 6 on the object. Everyone else
   * goes through the server method.
   */
  public static void markVersion(IWcmAppContext appContext, IDfId id, String versionLabel)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(MARKVERSION_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    arguments.put("version_label", versionLabel);

    if ((WcmUtil.isSuperUser(appContext)) || (WcmUtil.hasPermission(appContext, id, 6)))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Adds the given version label with mark and then saves, because the label only becomes
   * persistent on save.
   */
  protected void markVersionOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String versionLabel = (String)parameters.get("version_label");
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
    sysObjId.mark(versionLabel);
    sysObjId.save();

    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "Object " + objectId + "is marked with a versionlabel " + versionLabel);
  }

  /**
   * specialAppValues is a ':'-separated list parallel to objectIds, where the i-th value belongs
   * to the i-th id. The dispatcher splits both lists in step, so every batch keeps its pairs
   * aligned.
   */
  public static void setSpecialApp(final IWcmAppContext appContext, String objectIds, String specialAppValues)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, specialAppValues, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(SETSPECIALAPP_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_ids", val1);
        arguments.put("specialapp_values", val2);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Walks the id list and consumes one special-app value per id. Each object is fetched, updated
   * and saved individually.
   */
  protected void setSpecialAppOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String docIds = (String)parameters.get("object_ids");
    String specialAppValues = (String)parameters.get("specialapp_values");
    StringTokenizer strTokens = new StringTokenizer(docIds, ":");
    // The value list must have at least as many tokens as the id list. Otherwise nextToken throws
    // NoSuchElementException, which executeAction handles as a generic error.
    StringTokenizer specialAppTokens = new StringTokenizer(specialAppValues, ":");
    int count = strTokens.countTokens();
    for (int i = 0; i < count; i++) {
      String objectId = strTokens.nextToken();
      IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
      String specialAppVal = specialAppTokens.nextToken();
      sysObjId.setSpecialApp(specialAppVal);
      sysObjId.save();
      if (Trace.WCMSERVERSIDEUTIL)
        Trace.println(theClass, "a_special_app '" + specialAppVal + "' set for object " + objectId);
    }
  }

  /**
   * Batches objectIds and specialAppValues in step. The content-set id is attached to every batch
   * as "object_id".
   */
  public static void postProcessApprovedCS(final IWcmAppContext appContext, final IDfId csId, String objectIds, final String specialAppValues)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, specialAppValues, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();

        String actionName = new Integer(POSTPROCESSAPPROVEDCS_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_id", csId.toString());
        arguments.put("object_ids", val1);
        arguments.put("specialapp_values", val2);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Assigns each listed object its matching special-app value and saves it. This is the same
   * per-object work as setSpecialAppOnServerSide, without tracing.
   */
  protected void postProcessApprovedCSOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String docIds = (String)parameters.get("object_ids");
    String specialAppValues = (String)parameters.get("specialapp_values");

    StringTokenizer strTokens = new StringTokenizer(docIds, ":");
    StringTokenizer specialAppTokens = new StringTokenizer(specialAppValues, ":");
    int count = strTokens.countTokens();
    for (int i = 0; i < count; i++) {
      String id = strTokens.nextToken();
      String specialapp = specialAppTokens.nextToken();
      IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(id));
      sysObjId.setSpecialApp(specialapp);
      sysObjId.save();
    }
  }

  /**
   * Uses three parallel lists (ids, special-app values and link instructions) and the separate
   * RESTART_CS_BATCH_ITEM_LIMIT, which defaults to 50. All three lists are cut at the same
   * positions, so every batch keeps its triples aligned.
   */
  public static void restartCS(final IWcmAppContext appContext, final IDfId csId, String objectIds, String specialAppValues, String linkInstructions)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, specialAppValues, 
      linkInstructions, RESTART_CS_BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();

        String actionName = new Integer(RESTARTCS_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_id", csId.toString());
        arguments.put("object_ids", val1);
        arguments.put("specialapp_values", val2);
        arguments.put("link_flag", val3);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * For each id it sets the matching special-app value, links the object into the content-set
   * folder when its instruction is "link", and saves once.
   */
  protected void restartCSOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String csId = (String)parameters.get("object_id");
    String docIds = (String)parameters.get("object_ids");
    String specialAppValues = (String)parameters.get("specialapp_values");
    String linkInstrctions = (String)parameters.get("link_flag");

    StringTokenizer strTokens = new StringTokenizer(docIds, ":");
    StringTokenizer spcialAppTokens = new StringTokenizer(specialAppValues, ":");
    // "link_flag" is tokenized without a null check, so this action needs all three lists to be
    // present and of matching length.
    StringTokenizer linkInstTokens = new StringTokenizer(linkInstrctions, ":");
    int count = strTokens.countTokens();
    for (int i = 0; i < count; i++) {
      String id = strTokens.nextToken();
      String specialAppVal = spcialAppTokens.nextToken();
      IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(id));
      sysObjId.setSpecialApp(specialAppVal);
      String instruction = linkInstTokens.nextToken();
      // Only the exact token "link" causes a link. For example, ids "A:B", values "x:y" and flags
      // "link:none" give A the value x plus a link to csId, while B only gets y.
      if (instruction.equals("link")) {
        sysObjId.link(csId);
      }
      // One save persists both the special-app change and any new link.
      sysObjId.save();
    }
  }

  /**
   * For non-superusers the creator name is wrapped in double quotes before it is sent to the
   * server method. Superusers run in-process with the raw name, so a name such as alice goes out
   * as alice or as "alice" depending on the path.
   */
  public static void setCreator(IWcmAppContext appContext, IDfId id, String creatorName)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(SETCREATOR_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());

    // isSuperUser is evaluated here and again on the next statement. Both calls decide the same
    // branch, so quoting and execution path stay consistent only as long as the two calls return
    // the same result.
    arguments.put("creator", WcmUtil.isSuperUser(appContext) ? creatorName : '"' + creatorName + '"');

    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Writes the owner name and saves, then sets r_creator_name and r_creation_date (to a new
   * DfTime) and saves a second time. The creator fields are therefore written only after the owner
   * change has already been stored.
   */
  protected void setCreatorOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String creatorName = (String)parameters.get("creator");
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));

    sysObjId.setOwnerName(creatorName);
    sysObjId.save();
    sysObjId.setString("r_creator_name", creatorName);

    IDfTime now = new DfTime();
    sysObjId.setTime("r_creation_date", now);
    sysObjId.save();
  }

  /**
   * Single-object operation that assigns a special-app value and links the object into a folder.
   * Only superusers run it in their own session.
   */
  public static void addFileToCS(IWcmAppContext appContext, IDfId id, String specialApp, IDfId folderId)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(ADDFILESTOCS_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    arguments.put("specialapp", specialApp);
    arguments.put("folder_id", folderId.toString());

    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Both changes, the special app and the link, are made before one save, so they are persisted
   * together.
   */
  protected void addFileToCSOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String specialApp = (String)parameters.get("specialapp");
    String folderId = (String)parameters.get("folder_id");
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
    sysObjId.setSpecialApp(specialApp);
    sysObjId.link(folderId);
    sysObjId.save();
  }

  /**
   * Counterpart of addFileToCS: it assigns the special-app value and removes the folder link
   * instead of adding it.
   */
  public static void removeFileFromCS(IWcmAppContext appContext, IDfId id, String specialApp, IDfId folderId)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(REMOVEFILEFROMCS_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    arguments.put("specialapp", specialApp);
    arguments.put("folder_id", folderId.toString());

    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Sets the special app and unlinks the object, then stores both changes with a single save.
   */
  protected void removeFileFromCSOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String objectId = (String)parameters.get("object_id");
    String specialApp = (String)parameters.get("specialapp");
    String folderId = (String)parameters.get("folder_id");
    IDfSysObject sysObjId = (IDfSysObject)session.getObject(new DfId(objectId));
    sysObjId.setSpecialApp(specialApp);
    sysObjId.unlink(folderId);
    sysObjId.save();
  }

  /**
   * The template id is sent as "object_id" with each batch of content ids. The server side then
   * reapplies it as a layout template.
   */
  public static void applyLayout(final IWcmAppContext appContext, final IDfId templateId, String objectIds)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, null, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(APPLY_LAYOUT_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_id", templateId.toString());
        arguments.put("object_ids", val1);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Passes true so the selected objects get the layout template. The reapply-all path chooses
   * layout or publishing on its own.
   */
  protected void applyLayoutOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String docIds = (String)parameters.get("object_ids");
    String templateId = (String)parameters.get("object_id");
    __applyPresentationOnServerSide(session, docIds, templateId, true);
  }

  /**
   * Same batching as applyLayout. The template is applied as a publishing template on the server
   * side.
   */
  public static void applyPublishing(final IWcmAppContext appContext, final IDfId templateId, String objectIds)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, null, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(APPLY_PUBLISHING_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("object_id", templateId.toString());
        arguments.put("object_ids", val1);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Passes false so individually listed objects get the publishing template.
   */
  protected void applyPublishingOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String docIds = (String)parameters.get("object_ids");
    String templateId = (String)parameters.get("object_id");
    __applyPresentationOnServerSide(session, docIds, templateId, false);
  }

  /**
   * Works in two modes. When the list holds exactly one id equal to the template id, it queries
   * every content object tied to that template and reapplies to all of them. Otherwise it applies
   * the template to each listed object, as layout or publishing according to isLayout. Per-item
   * DfExceptions are collected and thrown together at the end as a single WcmException.
   */
  private void __applyPresentationOnServerSide(IDfSession session, String docIds, String templateIdStr, boolean isLayout)
    throws DfException
  {
    IDfId templateId = new DfId(templateIdStr);
    IWcmAppContext appContext = getWcmAppContext();
    WcmExceptionInfo.List errorList = new WcmExceptionInfo.List();

    StringTokenizer strTokens = new StringTokenizer(docIds, ":");
    int count = strTokens.countTokens();

    for (int i = 0; i < count; i++) {
      String idStr = strTokens.nextToken();
      IDfId id = new DfId(idStr);

      // The reapply-all mode requires count == 1. With template T, the list "T" triggers it, while
      // "T:X" processes both T and X as ordinary selected objects.
      if ((count == 1) && (idStr.equals(templateIdStr))) {
        if (Trace.WCMSERVERSIDEUTIL) {
          Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply all for presentation: " + templateIdStr);
        }

        IDfCollection collection = null;
        try {
          String tContentId = null;
          String strQuery = null;
          IDfQuery qry = new DfQuery();

          IWcmConfig config = appContext.getConfig(session);
          String wip = config.getWipSymbol();
          String staging = config.getStagingSymbol();
          String active = config.getActiveSymbol();
          String approve = config.getApprovedSymbol();
          // -1 means "not yet decided". The choice is computed from the first query result by
          // WcmUtil.getWhatToApply and reused for every later row, and isLayout is not consulted
          // in this mode.
          int whatToApply = -1;

          // Builds a quoted, comma-separated status list in the order wip, staging, approved,
          // active. Symbols W, S, A and V become 'W','S','A','V'.
          String statusClause = "'" + wip + "'" + "," + "'" + staging + "'" + "," + "'" + approve + "'" + "," + "'" + active + "'";

          IDfPersistentObject obj = session.getObject(new DfId(templateIdStr));

          // The template's chronicle id, not its object id, is the third value given to the
          // "applypresentation" query, together with the column name "r_object_id" and the status
          // list.
          String chronicalId = obj.getString("i_chronicle_id");

          strQuery = WcmDQLUtil.getDQL("applypresentation", 
            new String[] { "r_object_id", statusClause, chronicalId });

          qry.setDQL(strQuery);
          collection = qry.execute(session, IDfQuery.DF_QUERY);
          while (collection.next()) {
            // The inner try lets one failing row be recorded while the remaining rows are still
            // processed.
            try {
              tContentId = collection.getString("r_object_id");
              IDfId idObj = new DfId(tContentId);
              IWcmContent perObj = (IWcmContent)appContext.getObject(idObj, IWcmContent.class.getName(), session);

              if (whatToApply == -1) {
                whatToApply = WcmUtil.getWhatToApply(perObj, templateIdStr);
              }

              // A value of 1 selects the layout template. Every other value, including the -1
              // sentinel, selects the publishing template.
              if (whatToApply == 1) {
                if (Trace.WCMSERVERSIDEUTIL) {
                  Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply layout for all object. this id:" + perObj.getObjectId());
                }

                perObj.applyLayoutTemplate(templateId, true);
              }
              else {
                if (Trace.WCMSERVERSIDEUTIL) {
                  Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply publish for all object. this id:" + perObj.getObjectId());
                }

                perObj.applyPublishingTemplate(templateId, true);
              }
            } catch (DfException eProcessAll) {
              // Errors here are recorded under the template id, not under the id of the content
              // row that failed.
              errorList.add(new WcmExceptionInfo(id, eProcessAll));
            }
          }
        } catch (DfException eQry) {
          // A failure while reading the config, loading the template or running the query is
          // recorded under the template id. The finally block then closes whatever collection was
          // opened.
          errorList.add(new WcmExceptionInfo(id, eQry));
        } finally {
          if (collection != null) {
            collection.close();
            collection = null;
          }
        }

      }
      else
      {
        if (Trace.WCMSERVERSIDEUTIL) {
          Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply selected object for presentation: " + templateIdStr);
        }

        // The object is fetched outside the try, so a DfException from getObject leaves the method
        // at once instead of joining errorList.
        IWcmContent perObj = (IWcmContent)appContext.getObject(id, IWcmContent.class.getName(), session);
        try
        {
          if (isLayout) {
            if (Trace.WCMSERVERSIDEUTIL) {
              Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply layout selected object - id:" + perObj.getObjectId());
            }

            perObj.applyLayoutTemplate(templateId, true);
          } else {
            if (Trace.WCMSERVERSIDEUTIL) {
              Trace.println("WcmServerSideUtilActionHandler::__applyPresentationOnServerSide - Reapply publish selected object - id:" + perObj.getObjectId());
            }

            perObj.applyPublishingTemplate(templateId, true);
          }
        } catch (DfException e) {
          errorList.add(new WcmExceptionInfo(id, e));
        }
      }
    }

    // All collected failures are joined into one message through errorList.asString, so one
    // exception reports every failed item.
    if (errorList.size() > 0)
      throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_SERVER_SIDE_UTIL, 
        errorList.asString(appContext), 
        null, 
        null);
  }

  /**
   * Sends each batch of ids with the source folder as "folder_id" and the target folder as
   * "folder_id2".
   */
  public static void moveAllVersions(final IWcmAppContext appContext, final IDfId sourceFolder, final IDfId targetFolder, String objectIds)
    throws DfException
  {
    dispatchServerMethodInvocation(objectIds, null, null, BATCH_ITEM_LIMIT, 
      new InvokeServerMethodCallBack() {
      public void invokeServerMethod(String val1, String val2, String val3) throws DfException {
        Map arguments = new HashMap();
        String actionName = new Integer(MOVE_ALL_VERSIONS_METHOD).toString();
        arguments.put("action", actionName);
        arguments.put("folder_id", sourceFolder.toString());
        arguments.put("folder_id2", targetFolder.toString());
        arguments.put("object_ids", val1);
        if (WcmUtil.isSuperUser(appContext))
          WcmServerSideUtilActionHandler.executeActionOnClientSide(appContext, arguments);
        else
          WcmServerSideUtilActionHandler.__invokeServerMethodRunAsServer(appContext, arguments);
      }
    });
  }

  /**
   * Resolves each id to a typed document through getMoveObject and calls move with the source
   * folder, the target folder and true. Per-id DfExceptions are collected and thrown together
   * after the loop.
   */
  protected void moveAllVersionsOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String docIds = (String)parameters.get("object_ids");
    String sourceFolderId = (String)parameters.get("folder_id");
    String targetFolderId = (String)parameters.get("folder_id2");
    IWcmAppContext appContext = getWcmAppContext();
    WcmExceptionInfo.List errorList = new WcmExceptionInfo.List();

    StringTokenizer strTokens = new StringTokenizer(docIds, ":");
    int count = strTokens.countTokens();

    for (int i = 0; i < count; i++) {
      IDfCollection versions = null;
      IDfId id = new DfId(strTokens.nextToken());
      // The lookup sits outside the try. getMoveObject returns null for kinds it does not list,
      // and the NullPointerException raised by move on null is not collected here but reaches
      // executeAction's generic handler.
      IWcmDoc perObj = getMoveObject(session, id);

      try
      {
        if (Trace.WCMSERVERSIDEUTIL) {
          Trace.println("moving object " + id.toString() + " from " + sourceFolderId + " to " + targetFolderId);
        }
        perObj.move(new DfId(sourceFolderId), new DfId(targetFolderId), true);
      } catch (DfException e) {
        errorList.add(new WcmExceptionInfo(id, e));
      } finally {
        if (versions != null) {
          versions.close();
        }
      }
    }

    if (errorList.size() > 0)
      throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_SERVER_SIDE_UTIL, 
        errorList.asString(appContext), 
        null, 
        null);
  }

  /**
   * Asks WcmUtil for the object kind and loads the object through the interface for that kind:
   * content, content, layout, publishing, rules or preview template. Any other kind leaves o null,
   * and null is returned.
   */
  private IWcmDoc getMoveObject(IDfSession session, IDfId objectId)
    throws DfException
  {
    Object o = null;
    WcmObjectKind contentKind = WcmUtil.getObjectKind(getWcmAppContext(), objectId);

    if (contentKind == WcmObjectKind.CONTENT) {
      IWcmContent newContentObj = (IWcmContent)getWcmAppContext().getObject(objectId, IWcmContent.class.getName(), session);

      o = newContentObj;
    }
    else if (contentKind == WcmObjectKind.CONTENT_TEMPLATE) {
      IWcmContentTemplate newContentTemplateObj = (IWcmContentTemplate)getWcmAppContext().getObject(objectId, IWcmContentTemplate.class.getName(), session);

      o = newContentTemplateObj;
    }
    else if (contentKind == WcmObjectKind.LAYOUT_TEMPLATE) {
      IWcmLayoutTemplate newLayoutTemplateObj = (IWcmLayoutTemplate)getWcmAppContext().getObject(objectId, IWcmLayoutTemplate.class.getName(), session);

      o = newLayoutTemplateObj;
    }
    else if (contentKind == WcmObjectKind.PUBLISHING_TEMPLATE) {
      IWcmPublishingTemplate newPubTemplateObj = (IWcmPublishingTemplate)getWcmAppContext().getObject(objectId, IWcmPublishingTemplate.class.getName(), session);

      o = newPubTemplateObj;
    }
    else if (contentKind == WcmObjectKind.RULES_TEMPLATE) {
      IWcmRulesTemplate newRulesTemplateObj = (IWcmRulesTemplate)getWcmAppContext().getObject(objectId, IWcmRulesTemplate.class.getName(), session);

      o = newRulesTemplateObj;
    }
    else if (contentKind == WcmObjectKind.PREVIEW_TEMPLATE) {
      IWcmPreviewTemplate newPubTemplateObj = (IWcmPreviewTemplate)getWcmAppContext().getObject(objectId, IWcmPreviewTemplate.class.getName(), session);

      o = newPubTemplateObj;
    }

    return (IWcmDoc)o;
  }

  /**
   * Single-call operation that sends the edition cache config id, the new source folder id and the
   * three target settings as strings. Only superusers run it in-process.
   */
  public static void modifySCSObjectsForExoprtEdition(IWcmAppContext appContext, IDfId editionCacheConfigId, String objectId, String targetHost, String targetVirDir, String targetRootDir)
    throws DfException
  {
    Map arguments = new HashMap();
    String actionName = new Integer(MODIFY_EDITION_CACHE_OBJECT_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("edition_cache_config_id", editionCacheConfigId.getId());
    arguments.put("object_id", objectId);
    arguments.put("target_host", targetHost);
    arguments.put("target_root_dir", targetRootDir);
    arguments.put("target_virtual_dir", targetVirDir);
    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * First points the cache config at the new source folder and saves it. It then follows the
   * config's "target_id" to the target object and writes the host, virtual directory and root
   * directory there with a second save.
   */
  protected void modifySCSObjectsForExoprtEditionOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String editionCacheConfigId = (String)parameters.get("edition_cache_config_id");

    String objectId = (String)parameters.get("object_id");

    String targetHost = (String)parameters.get("target_host");

    String targetRootDir = (String)parameters.get("target_root_dir");

    String targetVirDir = (String)parameters.get("target_virtual_dir");

    IDfPersistentObject cacheConfig = session.getObject(new DfId(editionCacheConfigId));

    cacheConfig.setString("source_folder_id", objectId);

    cacheConfig.save();

    // target_id is read from the config after the save, so the target object found is whatever the
    // stored config references.
    IDfId cacheTargetId = cacheConfig.getId("target_id");

    IDfPersistentObject cacheTarget = session.getObject(cacheTargetId);

    cacheTarget.setString("target_host", targetHost);

    cacheTarget.setString("target_virtual_dir", targetVirDir);

    cacheTarget.setString("target_root_dir", targetRootDir);

    cacheTarget.save();
  }

  /**
   * Unlike most entry points this never runs in-process: post-checkin always goes through the
   * run-as-server method.
   */
  public static void performPostCheckin(IWcmAppContext appContext, IDfId id)
    throws DfException
  {
    Map arguments = new HashMap(2);
    String actionName = new Integer(POSTCHECKIN_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", id.toString());
    __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Resolves the checkin service from the app context by interface name and delegates the whole
   * post-checkin step for the one object id.
   */
  protected void performPostCheckinOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String strObjectId = (String)parameters.get("object_id");
    IDfId objId = new DfId(strObjectId);
    IWcmCheckinService checkinService = 
      (IWcmCheckinService)getWcmAppContext().getService(IWcmCheckinService.class.getName());

    checkinService.performPostCheckin(objId);
    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "Perform post Check In for " + strObjectId);
  }

  /**
   * Runs in the caller's session only when the caller has permission level 7 on the object.
   * Otherwise it goes through the server method.
   */
  public static void deleteVersion(IWcmAppContext appContext, IDfId objId)
    throws DfException
  {
    Map arguments = new HashMap(2);
    String actionName = new Integer(DELETE_VERSION_METHOD).toString();
    arguments.put("action", actionName);
    arguments.put("object_id", objId.toString());
    if (WcmUtil.hasPermission(appContext, objId, 7))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * validateDeleteVersion runs before deleteVersion, so if validation throws, the version is not
   * deleted and the exception propagates to executeAction.
   */
  protected void deleteVersionOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String strObjectId = (String)parameters.get("object_id");
    IDfId objId = new DfId(strObjectId);
    IWcmDeleteService deleteService = 
      (IWcmDeleteService)getWcmAppContext().getService(IWcmDeleteService.class.getName());

    deleteService.validateDeleteVersion(objId);
    deleteService.deleteVersion(objId);
    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "Delete version: " + strObjectId);
  }

  /**
   * Always runs as the server. The literal 18 matches CREATE_JOB_METHOD, so the request lands in
   * createJobOnServerSide.
   */
  public static void createJob(IWcmAppContext appContext, String strJobName, IDfId jobId, IDfId folderId)
    throws DfException
  {
    Map arguments = new HashMap(2);
    String actionName = Integer.toString(18);
    arguments.put("action", actionName);
    arguments.put("object_name", strJobName);
    arguments.put("object_id", jobId.toString());
    arguments.put("folder_id", folderId.toString());
    __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * Loads the existing job object and copies it under the new name into the target folder using
   * PcmUtil.performCopyOperation, then traces the id of the copy.
   */
  protected void createJobOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String strJobName = (String)parameters.get("object_name");
    String strJobId = (String)parameters.get("object_id");
    String strFolderId = (String)parameters.get("folder_id");

    IDfSysObject jobObj = (IDfSysObject)session.getObject(new DfId(strJobId));
    IDfId newJobId = PcmUtil.performCopyOperation(getWcmAppContext(), strJobName, jobObj, new DfId(strFolderId), null, null);

    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "Created job: " + newJobId.getId());
  }

  /**
   * Runs an action in the current process: it builds a handler in client mode (flag false),
   * initializes it with the caller's app context and executes the map directly. Any output is
   * written into a throwaway ByteArrayOutputStream. Because client mode rethrows errors, a normal
   * return is 0.
   */
  protected static int executeActionOnClientSide(IWcmAppContext appContext, Map arguments)
    throws DfException
  {
    if (Trace.WCMSERVERSIDEUTIL) {
      Trace.println(" ");
      Trace.println("executeActionOnClientSide: with arguments");
      Iterator iter = arguments.entrySet().iterator();
      Map.Entry entry;
      String value;
      while (iter.hasNext()) {
        entry = (Map.Entry)iter.next();
        // Null argument values are printed as empty strings so the trace loop never calls toString
        // on null.
        value = entry.getValue() == null ? "" : entry.getValue().toString();

        Trace.println(entry.getKey().toString() + "=" + value);
      }

      Trace.println(" ");
    }

    WcmServerMethod.ActionHandler actionHandler = new WcmServerSideUtilActionHandler(false);

    actionHandler.initialize(appContext);
    return actionHandler.executeAction(arguments, new ByteArrayOutputStream());
  }

  /**
   * Existence is reported only through an exception: a duplicate makes the server-side check throw
   * a WcmException with code WCM_E_CATEGORY_EXIST, and a normal return means the name is free.
   * In-process that exception reaches the caller directly.
   */
  public static void isCategoryExist(IWcmAppContext appContext, String strCategoryName, String parentClId)
    throws DfException
  {
    Map arguments = new HashMap(2);
    String actionName = Integer.toString(19);
    arguments.put("action", actionName);
    arguments.put("object_name", strCategoryName);
    arguments.put("object_id", parentClId);
    if (WcmUtil.isSuperUser(appContext))
      executeActionOnClientSide(appContext, arguments);
    else
      __invokeServerMethodRunAsServer(appContext, arguments);
  }

  /**
   * The category name is quoted with DfUtil.toQuotedString before it goes into the
   * "category.duplicate.check" query, while the parent id is inserted as given. Any single result
   * row counts as a duplicate.
   */
  protected void isCategoryExistOnServerSide(IDfSession session, Map parameters, OutputStream output)
    throws DfException
  {
    String strCategoryName = (String)parameters.get("object_name");
    String strParentClassId = (String)parameters.get("object_id");
    String qryString = WcmDQLUtil.getDQL("category.duplicate.check", 
      new String[] { 
      DfUtil.toQuotedString(strCategoryName), 
      strParentClassId });

    IDfQuery query = new DfQuery();
    query.setDQL(qryString);
    // DF_READ_QUERY is used because the check only reads.
    IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
    try {
      if (col.next()) {
        if (Trace.WCMSERVERSIDEUTIL)
          Trace.println(theClass, "Category '" + strCategoryName + "' already exists.");

        throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_CATEGORY_EXIST, 
          strCategoryName, 
          null, 
          null);
      }
    }
    catch (DfException e)
    {
      // This message is printed without checking Trace.WCMSERVERSIDEUTIL, for every DfException
      // raised in the block, and the exception is then rethrown unchanged.
      Trace.println("Exception thrown from isCategoryExistOnServerSide(). Category you are trying to create already exists. ");
      throw e;
    } finally {
      // The collection is closed on every exit path, including the duplicate-found throw.
      col.close();
    }

    if (Trace.WCMSERVERSIDEUTIL)
      Trace.println(theClass, "Category '" + strCategoryName + "' does not exist.");
  }

  // Splits the ':'-separated lists into batches of at most batchLimit items and invokes the callback once per batch.
  private static void dispatchServerMethodInvocation(String inList1, String inList2, String inList3, int batchLimit, InvokeServerMethodCallBack callBack)
    throws DfException
  {
    // A null or empty first list returns without invoking the callback, so the action does nothing
    // at all.
    if ((inList1 == null) || (inList1.length() <= 0)) return;
    StringTokenizer strToken1 = new StringTokenizer(inList1, ":");
    int count = strToken1.countTokens();
    // At or below the limit the original strings are passed through untouched in a single call.
    // For example, 85 ids with a limit of 85 give exactly one call.
    if (count > batchLimit) {
      // The second and third lists are optional. When one is null or empty its tokenizer stays
      // null and every batch passes null in that position.
      StringTokenizer strToken2 = (inList2 != null) && (inList2.length() > 0) ? new StringTokenizer(inList2, ":") : null;
      StringTokenizer strToken3 = (inList3 != null) && (inList3.length() > 0) ? new StringTokenizer(inList3, ":") : null;

      int tempCount = 0;
      StringBuffer tempList1 = null;
      StringBuffer tempList2 = null;
      StringBuffer tempList3 = null;
      while (strToken1.hasMoreTokens()) {
        // A null buffer marks the start of a new batch, so the first token is appended without a
        // leading ':'.
        if (tempList1 == null) {
          tempList1 = new StringBuffer().append(strToken1.nextToken());
          if (strToken2 != null) {
            // Each present secondary list must have at least as many tokens as the first list.
            // Otherwise nextToken throws NoSuchElementException while a batch is being built.
            tempList2 = new StringBuffer().append(strToken2.nextToken());
          }
          if (strToken3 != null) {
            tempList3 = new StringBuffer().append(strToken3.nextToken());
          }
        }
        else
        {
          tempList1.append(":").append(strToken1.nextToken());
          if (strToken2 != null) {
            tempList2.append(":").append(strToken2.nextToken());
          }
          if (strToken3 != null) {
            tempList3.append(":").append(strToken3.nextToken());
          }
        }
        ++tempCount;
        // The callback fires when tempCount reaches batchLimit. With 200 ids and a limit of 85 it
        // fires after items 85 and 170 and resets the buffers each time. A limit of 0 or below
        // sends every item on its own, because 1 < limit is already false.
        if (tempCount < batchLimit) {
          continue;
        }
        callBack.invokeServerMethod(tempList1.toString(), strToken2 == null ? null : 
          tempList2
          .toString(), strToken3 == null ? null : tempList3.toString());
        tempCount = 0;
        tempList1 = null;
        tempList2 = null;
        tempList3 = null;
      }
      // Sends the final partial batch, which holds 30 items in the 200-item, limit-85 example. It
      // is skipped when the total is an exact multiple of the limit.
      if (tempCount > 0) {
        callBack.invokeServerMethod(tempList1.toString(), strToken2 == null ? null : tempList2.toString(), strToken3 == null ? null : tempList3.toString());
      }
    }
    else
    {
      callBack.invokeServerMethod(inList1, inList2, inList3);
    }
  }

  /**
   * Every run-as-server call from this class targets the "wcm_utils" server method, whose handler
   * is this class in server mode.
   */
  protected static void __invokeServerMethodRunAsServer(IWcmAppContext appContext, Map arguments) throws DfException {
    WcmServerMethodUtil.invokeServerMethodRunAsServer(appContext, "wcm_utils", arguments);
  }

  /**
   * The name is a fixed prefix plus the current time in milliseconds, so two calls within the same
   * millisecond return the same name.
   */
  protected static synchronized String getErrorLogName(){
    String errorLogName = "WCM_Server_Side_Util_Error_" + String.valueOf(Calendar.getInstance().getTime().getTime());
    return errorLogName;
  }

  /**
   * Used as the source class in trace messages, including those written by PipeToTrace.
   */
  private static final Class theClass = WcmServerSideUtilActionHandler.class;
  /**
   * Action codes: these values must match both the switch labels in executeAction and the strings
   * the entry points send. Code 20 is handled by a bare literal case.
   */
  private static final int SETACL_METHOD = 1;
  private static final int LINKOBJECT_METHOD = 2;
  private static final int UNLINKOBJECT_METHOD = 3;
  private static final int ATTACHPOLICY_METHOD = 4;
  private static final int MARKVERSION_METHOD = 5;
  private static final int SETSPECIALAPP_METHOD = 6;
  private static final int POSTPROCESSAPPROVEDCS_METHOD = 7;
  private static final int RESTARTCS_METHOD = 8;
  private static final int SETCREATOR_METHOD = 9;
  private static final int ADDFILESTOCS_METHOD = 10;
  private static final int REMOVEFILEFROMCS_METHOD = 11;
  private static final int APPLY_LAYOUT_METHOD = 12;
  private static final int APPLY_PUBLISHING_METHOD = 13;
  private static final int MOVE_ALL_VERSIONS_METHOD = 14;
  private static final int MODIFY_EDITION_CACHE_OBJECT_METHOD = 15;
  private static final int POSTCHECKIN_METHOD = 16;
  private static final int DELETE_VERSION_METHOD = 17;
  private static final int CREATE_JOB_METHOD = 18;
  private static final int CATEGORY_EXIST_METHOD = 19;

  /**
   * Parameter keys of the argument map. The methods above use the same literal strings, so any
   * rename here must be made there as well.
   */
  private static final String UTILACTION_PARAM = "action";
  private static final String OBJECT_ID_PARAM = "object_id";
  private static final String OBJECT_IDS_PARAM = "object_ids";
  private static final String SPECIALAPP_PARAM = "specialapp";
  private static final String SPECIALAPP_VALUES_PARAM = "specialapp_values";
  private static final String FOLDER_ID_PARAM = "folder_id";
  private static final String FOLDER_ID2_PARAM = "folder_id2";
  private static final String ACL_ID_PARAM = "acl_id";
  private static final String POLICY_ID_PARAM = "policy_id";
  private static final String POLICY_STATE_PARAM = "policy_state";
  private static final String VERSION_LABEL_PARAM = "version_label";
  private static final String LINKFLAG_PARAM = "link_flag";
  private static final String CREATOR_PARAM = "creator";
  private static final String LINK_PARAM = "link";
  private static final String OBJECT_NAME_PARAM = "object_name";
  private static final String EDITION_CACHECONFIG_ID_PARAM = "edition_cache_config_id";
  private static final String TARGET_HOST = "target_host";
  private static final String TARGET_VIR_DIR = "target_virtual_dir";
  private static final String TARGET_ROOT_DIR = "target_root_dir";
  private static final String UTILMETHOD_NAME = "wcm_utils";
  /**
   * Maximum number of ids per server-method call for most batched actions. It is set once in the
   * static initializer.
   */
  private static int BATCH_ITEM_LIMIT;
  /**
   * Separate, smaller default batch size for restartCS, which sends three parallel lists per call.
   */
  private static int RESTART_CS_BATCH_ITEM_LIMIT;
  /**
   * Matches the ':' literal that the tokenizers and the batch builder use.
   */
  public static final String SERVER_MTHD_ITEM_DELIMETER = ":";
  public static final String EXPIREMETHOD_NAME = "wcmExpireNow";

  /**
   * Reads both batch limits from application settings at class load, falling back to 85 and 50
   * when a setting is absent or empty. A non-numeric value makes Integer.parseInt throw during
   * class initialization, which leaves the class unusable.
   */
  static
  {
    String strNum = WcmApplicationConfig.getSetting("batch-promote.batch_item_limit");
    if ((strNum != null) && (strNum.length() > 0))
      BATCH_ITEM_LIMIT = Integer.parseInt(strNum);
    else {
      BATCH_ITEM_LIMIT = 85;
    }
    strNum = WcmApplicationConfig.getSetting("batch-restart-cs.batch_item_limit");
    if ((strNum != null) && (strNum.length() > 0))
      RESTART_CS_BATCH_ITEM_LIMIT = Integer.parseInt(strNum);
    else
      RESTART_CS_BATCH_ITEM_LIMIT = 50;
  }

  /**
   * Writer adapter that lets printStackTrace output go to Trace. Each write call becomes one trace
   * line, and nothing is buffered, so flush and close have nothing to do.
   */
  static class PipeToTrace extends Writer
  {
    public void write(char[] cbuf, int off, int len)
      throws IOException
    {
      if (Trace.WCMSERVERSIDEUTIL) {
        String msg = new String(cbuf, off, len);
        Trace.println(WcmServerSideUtilActionHandler.theClass, msg);
      }
    }

    public void flush() throws IOException
    {
    }

    public void close() throws IOException
    {
    }
  }

  /**
   * Callback used by dispatchServerMethodInvocation. It receives one batch as three ':'-joined
   * strings, and list2 and list3 are null when the corresponding input list was absent.
   */
  private static abstract interface InvokeServerMethodCallBack
  {
    public abstract void invokeServerMethod(String list1, String list2, String list3)
      throws DfException;
  }
}
