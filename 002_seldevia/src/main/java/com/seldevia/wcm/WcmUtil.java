package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.operations.IDfOperationMonitor;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * WcmUtil provides the static helper methods shared by the WCM types, services
 * and server methods: the kind of a repository object, ACLs and permissions,
 * unique names within a folder, the flags kept in a_special_app, resource
 * bundles and property files, temporary directories, operation errors and the
 * error reports queued to the inbox.
 */
public class WcmUtil
{
  /**
   * Folder in which error logs are kept. A server method writes its error log
   * here (see queueErrorReport), and the client reads it back by name
   * (see WcmServerMethodUtil.checkServerSideError).
   */
  public static final String SERVER_METHOD_ERROR_LOG_LOCATION =
          IWcmConstant.WCM_SYSTEM_CABINET + "/Error Logs";

  // =========================================================================
  // Object classification
  // =========================================================================

  /**
   * Determines the WCM kind of a repository object from its type, its
   * template flag and the folders it is linked to.
   *
   * @param appContext application context
   * @param objectId id of the object
   * @return the object kind
   * @throws DfException if the object cannot be fetched
   */
  public static WcmObjectKind getObjectKind(IWcmAppContext appContext, IDfId objectId)
          throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(objectId);
      WcmObjectKind kind;
      // The id tag, not the fetched object, decides the cast. Only ids starting "0b" or "0c" are
      // cast to IDfFolder; every other id is read as a sysobject.
      if (isFolderId(objectId))
      {
        kind = getFolderKind(session, (IDfFolder) sysObj);
      }
      else
      {
        kind = getDocumentKind(session, sysObj);
      }
      if (Trace.WCMUTIL)
      {
        Trace.println(theClass, "getObjectKind: " + objectId.getId() + " is " + kind);
      }
      return kind;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the object is a change set.
   */
  public static boolean isChangeSet(IWcmAppContext appContext, IDfId objectId)
  {
    return isOfAnyType(appContext, objectId, new String[] { IWcmConstant.OBJECT_TYPE_CHANGE_SET });
  }

  /**
   * Tests whether a change set with the given name already exists.
   *
   * @param appContext application context
   * @param name change set name
   * @return true if a change set of that name exists
   * @throws DfException if the query fails
   */
  public static boolean isChangeSetExist(IWcmAppContext appContext, String name) throws DfException
  {
    return hasQueryResult(appContext, "select r_object_id from " + IWcmConstant.OBJECT_TYPE_CHANGE_SET
            + " where object_name='" + escapeQuotes(name, "'") + "'");
  }

  /**
   * Tests whether the object is a channel (web cabinet).
   */
  public static boolean isChannel(IWcmAppContext appContext, IDfId objectId)
  {
    return isOfAnyType(appContext, objectId, new String[] { IWcmConstant.OBJECT_TYPE_CHANNEL });
  }

  /**
   * Tests whether the object is a channel or a channel folder.
   */
  public static boolean isChannelFolder(IWcmAppContext appContext, IDfId objectId)
  {
    return isOfAnyType(appContext, objectId,
            new String[] { IWcmConstant.OBJECT_TYPE_CHANNEL, IWcmConstant.OBJECT_TYPE_CHANNEL_FLD });
  }

  /**
   * Tests whether the object is an edition or a folder of an edition.
   */
  public static boolean isEdition(IWcmAppContext appContext, IDfId objectId)
  {
    return isOfAnyType(appContext, objectId, new String[] { OBJECT_TYPE_EDITION, OBJECT_TYPE_EDITION_FLD });
  }

  /**
   * Tests whether the id is the id of a document (its type tag is 09).
   */
  public static boolean isDocument(IDfId objectId)
  {
    return objectId.getId().startsWith(DOCUMENT_ID_TAG);
  }

  /**
   * Tests whether the object has its template flag (a_is_template) set.
   */
  public static boolean isTemplate(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfPersistentObject obj = session.getObject(objectId);
      return obj.getBoolean(ATTR_IS_TEMPLATE);
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the object is WCM web content.
   */
  public static boolean isWebDoc(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    return getObjectKind(appContext, objectId) == WcmObjectKind.CONTENT;
  }

  /**
   * Tests whether the template is linked to the user's My Templates folder.
   *
   * @param appContext application context
   * @param templateId template id
   * @return true if the template is in My Templates
   * @throws DfException if the template cannot be fetched
   */
  public static boolean isInMyTemplates(IWcmAppContext appContext, IDfId templateId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      String myTemplatesFolderId = appContext.getUserMyTemplatesFolderId(session);
      IDfSysObject template = (IDfSysObject) session.getObject(templateId);
      int count = template.getFolderIdCount();
      for (int i = 0; i < count; i++)
      {
        // Ids are compared as strings, so a null My Templates folder id never matches.
        if (template.getFolderId(i).getId().equals(myTemplatesFolderId))
        {
          return true;
        }
      }
      return false;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether an object (any version) with the given id exists.
   */
  public static boolean doesObjectExist(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    return hasQueryResult(appContext, "select r_object_id from dm_sysobject (all) where r_object_id='"
            + objectId.getId() + "'");
  }

  /**
   * Gets the id of the CURRENT version of the version tree the given object
   * (or chronicle) id belongs to.
   *
   * @param appContext application context
   * @param objectId id of any version, or the chronicle id
   * @return id of the current version; the given id if none is found
   * @throws DfException if the object cannot be fetched
   */
  public static IDfId getCurrentObjectId(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    IDfCollection collection = null;
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(objectId);
      String chronicleId = sysObj.getChronicleId().getId();
      IDfQuery query = new DfQuery();
      // Unlike doesObjectExist, this query has no "(all)", so it reads current versions only. The
      // first row is taken, and the given id is returned when no row comes back.
      query.setDQL("select r_object_id from dm_sysobject where i_chronicle_id='" + chronicleId + "'");
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      if (collection.next())
      {
        return new DfId(collection.getString("r_object_id"));
      }
      return objectId;
    }
    finally
    {
      if (collection != null)
      {
        collection.close();
      }
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Gets the names of the super types of a type, nearest first.
   *
   * @param appContext application context
   * @param typeName type name
   * @return List of String super type names (empty for a root type)
   * @throws DfException if the type cannot be read
   */
  public static List getSuperTypes(IWcmAppContext appContext, String typeName) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      List superTypes = getTypeChain(session.getType(typeName));
      // The chain starts with the type itself, which is dropped here.
      superTypes.remove(0);
      return superTypes;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the object belongs to the docbase of the session.
   *
   * @param session session on the docbase
   * @param objectId object id
   * @return true if the docbase part of the id is the session's docbase
   * @throws DfException if the docbase id cannot be read
   */
  public static boolean isObjectLocal(IDfSession session, String objectId) throws DfException
  {
    // the id holds the docbase id as hex digits 3 to 8; the session gives it in decimal
    long objectDocbase = Long.parseLong(objectId.substring(2, 8), 16);
    // The parsed id part is hex and the session gives decimal. For example, an id with "0003e8" at
    // offset 2 is docbase 1000 and matches a session docbase id of "1000".
    return objectDocbase == Long.parseLong(session.getDocbaseId());
  }

  /**
   * Tests whether the object belongs to the docbase of the application context.
   */
  public static boolean isObjectLocalEx(IWcmAppContext appContext, String objectId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      return new DfId(objectId).getDocbaseId().equals(appContext.getDocbaseId(session));
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Decides whether a presentation template is applied to the content as a
   * layout template or as a publishing template.
   *
   * @param content content the template applies to
   * @param templateId template id
   * @return IWcmConstant.APPLY_LAYOUT, APPLY_PUBLISHING or APPLY_UNDECIDED
   * @throws DfException if the template relations cannot be read
   */
  public static int getWhatToApply(IWcmContent content, String templateId) throws DfException
  {
    IDfPersistentObject template = content.getSession().getObject(new DfId(templateId));
    String chronicleId = template.getString("i_chronicle_id");
    // Layout is checked first, so a template in both lists is applied as a layout template.
    // Matching the chronicle id lets a list entry that names the version tree match any version of
    // it.
    if (containsTemplate(content.getApplicableLayoutTemplateInfo(), templateId, chronicleId))
    {
      return IWcmConstant.APPLY_LAYOUT;
    }
    if (containsTemplate(content.getApplicablePublishingTemplateInfo(), templateId, chronicleId))
    {
      return IWcmConstant.APPLY_PUBLISHING;
    }
    return IWcmConstant.APPLY_UNDECIDED;
  }

  // =========================================================================
  // Security
  // =========================================================================

  /**
   * Sets the ACL of an object. The object is saved.
   *
   * @param appContext application context
   * @param objectId object id
   * @param acl the new ACL
   * @throws DfException if the ACL cannot be set
   */
  public static void setACL(IWcmAppContext appContext, IDfId objectId, IDfACL acl) throws DfException
  {
    WcmServerSideUtilActionHandler.setACL(appContext, objectId, acl.getObjectId());
  }

  /**
   * Sets the default ACL of the WCM configuration on an object.
   *
   * @param appContext application context
   * @param objectId object id
   * @throws DfException if there is no default ACL or it cannot be set
   */
  public static void setDefaultACL(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    IDfACL defaultACL;
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      // The config is read in its own session, which is released before the ACL is set. A missing
      // default ACL throws WcmException and changes nothing.
      defaultACL = appContext.getConfig(session).getDefaultACLObject();
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
    if (defaultACL == null)
    {
      throw new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_DEFAULT_ACL_NOT_SET);
    }
    setACL(appContext, objectId, defaultACL);
  }

  /**
   * Tests whether the current user is a superuser.
   */
  public static boolean isSuperUser(IWcmAppContext appContext) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    IDfCollection collection = null;
    try
    {
      IDfQuery query = new DfQuery();
      query.setDQL("select user_privileges from dm_user where user_name='"
              + escapeQuotes(session.getLoginUserName(), "'") + "'");
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      // No row for the user counts as not a superuser.
      return collection.next() && collection.getInt("user_privileges") >= SUPERUSER_PRIVILEGE;
    }
    finally
    {
      if (collection != null)
      {
        collection.close();
      }
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the current user owns the object.
   */
  public static boolean isOwner(IWcmAppContext appContext, IDfId objectId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(objectId);
      return session.getLoginUserName().equals(sysObj.getOwnerName());
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the current user holds at least the given permit on the object.
   *
   * @param appContext application context
   * @param objectId object id
   * @param permit basic permit level (e.g. 6 write, 7 delete)
   * @return true if the user's permit is at least that level
   * @throws DfException if the object cannot be fetched
   */
  public static boolean hasPermission(IWcmAppContext appContext, IDfId objectId, int permit)
          throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(objectId);
      // Basic permits are ordered levels, so holding a higher level includes the lower ones.
      return sysObj.getPermit() >= permit;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the current user holds an extended permit (e.g.
   * CHANGE_PERMIT) on the object, as the object's ACL gives it (the owner
   * and superusers hold them all).
   */
  public static boolean hasXPermission(IWcmAppContext appContext, IDfId objectId, String xpermit)
          throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(objectId);
      // The list and the permit are padded with spaces so that only a whole word matches. A permit
      // whose name is the start of another permit in the list is not found by accident.
      return (" " + sysObj.getXPermitList() + " ").indexOf(" " + xpermit + " ") != -1;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether folder security (site protection) is turned off in the
   * WCM configuration.
   */
  public static boolean isFolderSecurityOff(IWcmAppContext appContext) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IWcmConfig config = appContext.getConfig(session);
      // Any setting other than SITE_PROTECTION_TURNED_ON counts as off.
      return config.getSiteProtectionSetting() != IWcmConfig.SITE_PROTECTION_TURNED_ON;
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  // =========================================================================
  // Folders and names
  // =========================================================================

  /**
   * Tests whether no other object in the folder has the given name.
   *
   * @param folder the folder
   * @param name object name
   * @param ignoreThisId an object (any of its versions) not counted; may be null
   * @return true if the name is unique within the folder
   * @throws DfException if the query fails
   */
  public static boolean isNameUniqueWithinFolder(IDfFolder folder, String name, IDfId ignoreThisId)
          throws DfException
  {
    IDfSession session = folder.getSession();
    String ignoreId = null;
    String ignoreChronicleId = null;
    // A null id and a null-valued id are both treated as "ignore nothing", and then no object is
    // fetched.
    if (ignoreThisId != null && !ignoreThisId.isNull())
    {
      ignoreId = ignoreThisId.getId();
      ignoreChronicleId = ((IDfSysObject) session.getObject(ignoreThisId)).getChronicleId().getId();
    }
    IDfCollection collection = null;
    try
    {
      IDfQuery query = new DfQuery();
      query.setDQL("select r_object_id, i_chronicle_id from dm_sysobject where object_name='"
              + escapeQuotes(name, "'") + "' and FOLDER(ID('" + folder.getObjectId().getId() + "'))");
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (collection.next())
      {
        String id = collection.getString("r_object_id");
        String chronicleId = collection.getString("i_chronicle_id");
        // A row is skipped when it is the ignored object or any version of it, matched by
        // chronicle id. Any other row with the name makes the name not unique, and with no ignored
        // object every row does.
        if (ignoreId == null || !(id.equals(ignoreId) || chronicleId.equals(ignoreChronicleId)))
        {
          return false;
        }
      }
      return true;
    }
    finally
    {
      if (collection != null)
      {
        collection.close();
      }
    }
  }

  /**
   * Gets a document name unique within the folder: the name itself, or the
   * name with _1, _2, ... inserted before its extension.
   */
  public static String getUniqueNewDocNameWithinFolder(IDfFolder folder, String name) throws DfException
  {
    String base = name;
    String extension = "";
    // "dot > 0" keeps a name that starts with its only dot, such as ".htaccess", as the whole base
    // with no extension.
    int dot = name.lastIndexOf('.');
    if (dot > 0)
    {
      base = name.substring(0, dot);
      extension = name.substring(dot);
    }
    String newName = name;
    for (int i = 1; !isNameUniqueWithinFolder(folder, newName, null); i++)
    {
      // Each candidate is built from the original base, not the previous candidate. "page.html" is
      // tried as "page_1.html" and then "page_2.html", never "page_1_2.html". Each try runs one
      // query.
      newName = base + "_" + i + extension;
    }
    return newName;
  }

  /**
   * Gets a folder name unique within the folder: the name itself, or the
   * name followed by _1, _2, ...
   */
  public static String getUniqueNewFolderNameWithinFolder(IDfFolder folder, String name) throws DfException
  {
    String newName = name;
    for (int i = 1; !isNameUniqueWithinFolder(folder, newName, null); i++)
    {
      newName = name + "_" + i;
    }
    return newName;
  }

  /**
   * Tests whether a name can be used as it is in a URL and as a file name on
   * the web server: no control characters and none of
   * <code>" # % &lt; &gt; \ ^ [ ] { } | ` ? / * :</code>.
   */
  public static boolean isNameURLSafe(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      // Control characters below 0x20 and DEL (0x7f) are refused as well; a space is allowed.
      if (c < 0x20 || c == 0x7f || URL_UNSAFE_CHARS.indexOf(c) >= 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Unlinks every object (all versions) from the folder; the objects and the
   * folder are kept.
   *
   * @param appContext application context
   * @param folderId folder id
   * @throws DfException if an object cannot be unlinked
   */
  public static void unlinkFolderContentsOnly(IWcmAppContext appContext, String folderId) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      List ids = new ArrayList();
      IDfQuery query = new DfQuery();
      query.setDQL("select r_object_id from dm_sysobject (all) where FOLDER(ID('" + folderId + "'))");
      // The ids are all read and the collection closed before any object is changed, so no object
      // is saved while the query result is still open. "(all)" includes the non-current versions
      // linked here.
      IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      try
      {
        while (collection.next())
        {
          ids.add(collection.getString("r_object_id"));
        }
      }
      finally
      {
        collection.close();
      }
      for (int i = 0; i < ids.size(); i++)
      {
        IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId((String) ids.get(i)));
        sysObj.unlink(folderId);
        // A checked-out object is saved with saveLock so that its checkout is kept. Objects
        // unlinked before a failing save stay unlinked.
        if (sysObj.isCheckedOut())
        {
          sysObj.saveLock();
        }
        else
        {
          sysObj.save();
        }
      }
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Gets the names of all channels.
   *
   * @param appContext application context
   * @return IDfList of channel names
   * @throws DfException if the query fails
   */
  public static IDfList getChannelNames(IWcmAppContext appContext) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    IDfCollection collection = null;
    try
    {
      IDfList names = new DfList();
      IDfQuery query = new DfQuery();
      // The names come back sorted; the list is empty when there is no channel.
      query.setDQL("select object_name from " + IWcmConstant.OBJECT_TYPE_CHANNEL + " order by object_name");
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      while (collection.next())
      {
        names.appendString(collection.getString("object_name"));
      }
      return names;
    }
    finally
    {
      if (collection != null)
      {
        collection.close();
      }
      appContext.getSessionManager().release(session);
    }
  }

  // =========================================================================
  // Flags kept in a_special_app
  //
  // a_special_app holds one character per flag, at a fixed position:
  //   0  associated with a workflow      '0' or '1'
  //   1  part of a change set            '0' or '1'
  //   2  HTML (webview) rendition state  WcmWebviewRenditionState.asInt()
  // A missing position reads as '0'. The string never contains ':', the
  // separator of the server-side batch calls.
  // =========================================================================

  /**
   * Sets the associated-with-workflow flag in an a_special_app value.
   */
  public static String encodeAssociateWithWorkflowFlag(String specialApp, boolean associated)
  {
    return setFlag(specialApp, FLAG_WORKFLOW, associated ? '1' : '0');
  }

  /**
   * Reads the associated-with-workflow flag from an a_special_app value.
   */
  public static boolean decodeAssociateWithWorkflowFlag(String specialApp)
  {
    return getFlag(specialApp, FLAG_WORKFLOW) == '1';
  }

  /**
   * Sets the part-of-change-set flag in an a_special_app value.
   */
  public static String encodePartOfChangeSetFlag(String specialApp, boolean partOfChangeSet)
  {
    return setFlag(specialApp, FLAG_CHANGE_SET, partOfChangeSet ? '1' : '0');
  }

  /**
   * Reads the part-of-change-set flag from an a_special_app value.
   */
  public static boolean decodePartOfChangeSetFlag(String specialApp)
  {
    return getFlag(specialApp, FLAG_CHANGE_SET) == '1';
  }

  /**
   * Sets the HTML rendition state in an a_special_app value.
   */
  public static String encodeHTMLRenditionStateFlag(String specialApp, WcmWebviewRenditionState state)
  {
    // forDigit with radix 10 gives a digit only for 0 to 9. The state's asInt must stay in that
    // range to fit its one character.
    return setFlag(specialApp, FLAG_HTML_RENDITION, Character.forDigit(state.asInt(), 10));
  }

  /**
   * Reads the HTML rendition state from an a_special_app value (NOT_READY
   * when unset).
   */
  public static WcmWebviewRenditionState decodeHTMLRenditionStateFlag(String specialApp)
  {
    // Character.digit gives -1 for a character that is not a decimal digit, and that -1 is passed
    // to getState.
    return WcmWebviewRenditionState.getState(Character.digit(getFlag(specialApp, FLAG_HTML_RENDITION), 10));
  }

  // =========================================================================
  // Strings, resources and configuration
  // =========================================================================

  /**
   * Escapes a quote character in a string by doubling it, as DQL literals
   * need ("'" becomes "''").
   *
   * @param str the string; may be null
   * @param quote the quote character(s)
   * @return the escaped string
   */
  public static String escapeQuotes(String str, String quote)
  {
    // Every occurrence is doubled. For example, "it's" becomes "it''s", which DQL reads back as
    // one quote inside a '...' literal.
    return replaceString(str, quote, quote + quote);
  }

  /**
   * Replaces every occurrence of a substring.
   *
   * @param src source string; may be null
   * @param from substring to replace
   * @param to replacement
   * @return the new string
   */
  public static String replaceString(String src, String from, String to)
  {
    // An empty "from" returns src unchanged. String.replace with an empty target would insert "to"
    // between every character.
    if (src == null || from == null || from.length() == 0)
    {
      return src;
    }
    return src.replace(from, to);
  }

  /**
   * Gets a string from a resource bundle; the key itself if it is missing.
   */
  public static String getBundleString(ResourceBundle bundle, String key)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  /**
   * Gets a string from a resource bundle with {0}, {1}, ... replaced by the
   * arguments.
   */
  public static String getFormattedBundleString(ResourceBundle bundle, String key, String[] args)
  {
    // MessageFormat treats a single quote as the start of quoted text, so bundle strings need "''"
    // to show one quote.
    return MessageFormat.format(getBundleString(bundle, key), (Object[]) args);
  }

  /**
   * Loads a property file from the classpath.
   *
   * @param fileName resource name of the property file
   * @param defaults properties used for keys the file does not set; may be null
   * @return the properties, or null if the file is not on the classpath
   */
  public static Properties getProperties(String fileName, Properties defaults)
  {
    // Trace is not used here: Trace's static initialiser calls this method.
    InputStream in = WcmUtil.class.getClassLoader().getResourceAsStream(fileName);
    // Returns null both when the file is not found and when it cannot be read. The defaults are
    // only seen through getProperty, not through get or keySet.
    if (in == null)
    {
      return null;
    }
    try
    {
      Properties prop = new Properties(defaults);
      prop.load(in);
      return prop;
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Gets the version of the installed WCM library: the jar manifest's
   * implementation version, else the wcm-version application setting, else
   * the service version.
   */
  public static String getWcmJarVersion()
  {
    Package pkg = WcmUtil.class.getPackage();
    // getPackage can be null, and the implementation version is null without a manifest entry.
    String version = (pkg == null) ? null : pkg.getImplementationVersion();
    if (version == null || version.length() == 0)
    {
      version = WcmApplicationConfig.getSetting(WCM_VERSION_SETTING);
    }
    if (version == null || version.length() == 0)
    {
      version = IWcmConstant.SERVICE_VERSION;
    }
    return version;
  }

  // =========================================================================
  // File system
  // =========================================================================

  /**
   * Creates a new, uniquely named directory below the base path (which is
   * created if missing).
   *
   * @param basePath parent directory
   * @return path of the new directory
   * @throws IOException if the directory cannot be created
   */
  public static String createTemporaryDirectory(String basePath) throws IOException
  {
    File base = new File(basePath);
    base.mkdirs();
    // The name is TEMP_DIR_PREFIX followed by a generated part, so repeated calls never reuse a
    // directory. The result of mkdirs is not checked; createTempDirectory throws when the base is
    // still missing.
    return Files.createTempDirectory(base.toPath(), TEMP_DIR_PREFIX).toString();
  }

  /**
   * Deletes a directory with everything below it. Files that cannot be
   * deleted are left.
   */
  public static void deleteDirectoryTree(String path)
  {
    deleteFileTree(new File(path));
  }

  // =========================================================================
  // Operations
  // =========================================================================

  /**
   * Gets the operation monitor given to the operations of the WCM code. It
   * traces each error and lets the operation go on, so that every error is
   * collected in the operation's error list.
   */
  public static IDfOperationMonitor getDFCXMLOperationMonitor()
  {
    return s_operationMonitor;
  }

  /**
   * Gets the messages of the errors of an operation, separated by "; ".
   *
   * @param operation an executed operation
   * @return the error messages
   * @throws DfException if the errors cannot be read
   */
  public static String getOperationErrorMsg(IDfOperation operation) throws DfException
  {
    StringBuffer buf = new StringBuffer();
    IDfList errors = operation.getErrors();
    // Returns an empty string when the operation has no errors.
    for (int i = 0; i < errors.getCount(); i++)
    {
      IDfOperationError error = (IDfOperationError) errors.get(i);
      if (buf.length() > 0)
      {
        buf.append("; ");
      }
      buf.append(error.getMessage());
    }
    return buf.toString();
  }

  // =========================================================================
  // Error reports and notifications
  // =========================================================================

  /**
   * Gets a new name for the log of a publishing (SCS) run.
   */
  public static String getSCSLogFileName()
  {
    // Two calls within the same millisecond give the same name.
    return SCS_LOG_PREFIX + System.currentTimeMillis();
  }

  /**
   * Writes an error report to the error log document of the given name in
   * SERVER_METHOD_ERROR_LOG_LOCATION (the message is appended if the log
   * exists) and, unless skipAlert, queues the log to the administrator's
   * inbox under the given event. Failures are traced, not thrown.
   *
   * @param appContext application context
   * @param logName error log name; a new name is made if null
   * @param title report title
   * @param message error message
   * @param skipAlert true to only write the log (the caller reads it back)
   * @param eventName event of the queued inbox item
   * @param format content format of a new log; "crtext" if null
   */
  public static void queueErrorReport(IWcmAppContext appContext, String logName, String title,
                                      String message, boolean skipAlert, String eventName, String format)
  {
    if (logName == null || logName.length() == 0)
    {
      logName = ERROR_REPORT_PREFIX + System.currentTimeMillis();
    }
    IDfSession session = null;
    try
    {
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      // The folder is made first so that a new log can be linked to
      // SERVER_METHOD_ERROR_LOG_LOCATION. Its return value is not needed.
      getErrorLogFolder(session);

      ByteArrayOutputStream content = new ByteArrayOutputStream();
      IDfDocument log = (IDfDocument) session.getObjectByQualification("dm_document where object_name='"
              + escapeQuotes(logName, "'") + "' AND FOLDER('" + SERVER_METHOD_ERROR_LOG_LOCATION + "')");
      if (log == null)
      {
        log = (IDfDocument) session.newObject("dm_document");
        log.setObjectName(logName);
        log.setString("title", title);
        log.setContentType(format == null ? DEFAULT_LOG_FORMAT : format);
        log.link(SERVER_METHOD_ERROR_LOG_LOCATION);
      }
      else
      {
        // An existing log keeps its old text: old content, a newline, then the new message. A new
        // log holds just the message, and a null message writes nothing new.
        ByteArrayInputStream oldContent = log.getContent();
        if (oldContent != null)
        {
          content.write(oldContent.readAllBytes());
          content.write('\n');
        }
      }
      // getBytes uses the platform's default charset.
      content.write((message == null ? "" : message).getBytes());
      log.setContent(content);
      log.save();

      if (!skipAlert)
      {
        // The log is queued to ERROR_REPORT_RECEIVER with priority 1 and the title as the message.
        // With skipAlert the caller reads the log back by its name instead.
        log.queue(ERROR_REPORT_RECEIVER, eventName, 1, true, null, title);
      }
      if (Trace.WCMUTIL)
      {
        Trace.println(theClass, "queueErrorReport: " + logName + " (" + eventName + "): " + message);
      }
    }
    catch (DfException e)
    {
      Trace.error(theClass, "queueErrorReport: cannot report '" + title + "': " + message, e);
    }
    catch (IOException e)
    {
      Trace.error(theClass, "queueErrorReport: cannot report '" + title + "': " + message, e);
    }
    finally
    {
      // The session may be null when getSession itself failed, which the catch above also covers.
      if (session != null)
      {
        appContext.getSessionManager().release(session);
      }
    }
  }

  /**
   * Notifies the owners of the objects linking to an object that the object
   * was acted on (moved, deleted): a notice is queued on each linking object
   * to its owner.
   *
   * @param appContext application context
   * @param objectId id of the object acted on
   * @param action the action, as displayed
   * @param parents ids (strings) of the objects linking to it
   * @throws DfException if an object cannot be fetched or a notice cannot be queued
   */
  public static void findAndSendNotificationtoLinkedObject(IWcmAppContext appContext, String objectId,
                                                           String action, IDfList parents)
          throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    try
    {
      IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(objectId));
      // The title and message are built once, from the acted-on object's name, and are the same
      // for every linking object.
      String noticeName = appContext.getWcmNlsString("MSG_NOTIFICATION_TITLE", action, null, null);
      String message = appContext.getWcmNlsString("MSG_NOTIFY_AUTHOR_DELETED", sysObj.getObjectName(),
              action, null);
      for (int i = 0; i < parents.getCount(); i++)
      {
        IDfSysObject parent = (IDfSysObject) session.getObject(new DfId(parents.getString(i)));
        String owner = parent.getOwnerName();
        // Objects with no owner, or an owner of blanks only, get no notice; the others are still
        // notified.
        if (owner == null || owner.trim().length() == 0)
        {
          continue;
        }
        if (Trace.WCMUTIL)
        {
          Trace.println(theClass, "findAndSendNotificationtoLinkedObject: notice to " + owner + ": " + message);
        }
        parent.queue(owner, noticeName, 1, true, null, message);
      }
    }
    finally
    {
      appContext.getSessionManager().release(session);
    }
  }

  // =========================================================================
  // iMarkup
  // =========================================================================

  /**
   * Tests whether the iMarkup annotation SDK is installed.
   */
  public static boolean isIMarkupEnabled(IWcmAppContext appContext)
  {
    try
    {
      // The class is looked up on every call; appContext is not used.
      Class.forName(IMARKUP_SDK_CLASS);
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Gets the iMarkup id of a rendition: the docbase name (at most
   * MAX_IMARKUP_DOCBASE_NAME characters), the object id and the format.
   *
   * @return the id, or null if there is no format
   */
  public static String getIMarkupId(IWcmAppContext appContext, String docbaseName, String objectId,
                                    String format)
  {
    if (format == null || format.length() == 0)
    {
      return null;
    }
    // The docbase name is cut to its first MAX_IMARKUP_DOCBASE_NAME characters; the object id and
    // format are kept whole.
    if (docbaseName.length() > IWcmConstant.MAX_IMARKUP_DOCBASE_NAME)
    {
      docbaseName = docbaseName.substring(0, IWcmConstant.MAX_IMARKUP_DOCBASE_NAME);
    }
    return docbaseName + "_" + objectId + "_" + format;
  }

  // =========================================================================
  // Private helpers
  // =========================================================================

  /**
   * Kind of a folder or cabinet: by type first, then by where it is.
   */
  private static WcmObjectKind getFolderKind(IDfSession session, IDfFolder folder) throws DfException
  {
    List typeChain = getTypeChain(folder.getType());
    // The chain runs from the folder's own type up to its root type. A mapping for the nearest
    // type therefore wins over one for a super type.
    for (int i = 0; i < typeChain.size(); i++)
    {
      String typeName = (String) typeChain.get(i);
      // The supporting type is tested before the table because its kind depends on the folder's
      // parents and paths, not on the type alone.
      if (typeName.equals(IWcmConstant.OBJECT_TYPE_SUPPORTING_DOC))
      {
        return getSupportingFolderKind(session, folder);
      }
      for (int j = 0; j < s_typeKinds.length; j++)
      {
        if (typeName.equals(s_typeKinds[j][0]))
        {
          return (WcmObjectKind) s_typeKinds[j][1];
        }
      }
    }

    // Type wins over location: location is only looked at when no type in the chain matched. Each
    // row here uses index 2, the kind of a folder under that root.
    int pathCount = folder.getFolderPathCount();
    for (int i = 0; i < pathCount; i++)
    {
      String path = folder.getFolderPath(i);
      // The exact CATEGORIES_FOLDER path is tested before the location table. The table's last row
      // is CATEGORIES_FOLDER too, so the folder itself is a system folder and only the folders
      // below it are WCM_CATEGORY.
      if (path.equals(IWcmConstant.CATEGORIES_FOLDER))
      {
        return WcmObjectKind.WCM_SYSTEM_FOLDER;
      }
      for (int j = 0; j < s_locationKinds.length; j++)
      {
        if (isPathUnder(path, (String) s_locationKinds[j][0]))
        {
          return (WcmObjectKind) s_locationKinds[j][2];
        }
      }
    }
    // This runs as a second pass so that a table root under WCM_SYSTEM_CABINET keeps its own kind.
    // A path under both only falls back to WCM_SYSTEM_FOLDER when no table root matched on any
    // path.
    for (int i = 0; i < pathCount; i++)
    {
      if (isPathUnder(folder.getFolderPath(i), IWcmConstant.WCM_SYSTEM_CABINET))
      {
        return WcmObjectKind.WCM_SYSTEM_FOLDER;
      }
    }
    return WcmObjectKind.NON_WCM_FOLDER;
  }

  /**
   * Kind of a supporting files folder: below a change set, the public one,
   * or a user's private one.
   */
  private static WcmObjectKind getSupportingFolderKind(IDfSession session, IDfFolder folder)
          throws DfException
  {
    // Only the first parent, folder id 0, is checked for a change set.
    if (folder.getFolderIdCount() > 0)
    {
      IDfPersistentObject parent = session.getObject(folder.getFolderId(0));
      if (getTypeChain(parent.getType()).contains(IWcmConstant.OBJECT_TYPE_CHANGE_SET))
      {
        return WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER;
      }
    }
    for (int i = 0; i < folder.getFolderPathCount(); i++)
    {
      if (folder.getFolderPath(i).equals(IWcmConstant.PUBLIC_SUPPORTING_FOLDER))
      {
        return WcmObjectKind.PUBLIC_SUPPORTING_FOLDER;
      }
    }
    return WcmObjectKind.PRIVATE_SUPPORTING_FOLDER;
  }

  /**
   * Kind of a document: a template by the folder it is in (a category or a
   * supporting templates folder), else a template if flagged, else WCM
   * content if WCM controls it.
   */
  private static WcmObjectKind getDocumentKind(IDfSession session, IDfSysObject sysObj) throws DfException
  {
    int folderCount = sysObj.getFolderIdCount();
    for (int i = 0; i < folderCount; i++)
    {
      IDfFolder folder = (IDfFolder) session.getObject(sysObj.getFolderId(i));
      // Being linked to a category folder decides before any location or flag. A document in a
      // category is a content template even when a_is_template is false.
      if (getTypeChain(folder.getType()).contains(OBJECT_TYPE_CATEGORY))
      {
        return WcmObjectKind.CONTENT_TEMPLATE;
      }
      for (int p = 0; p < folder.getFolderPathCount(); p++)
      {
        String path = folder.getFolderPath(p);
        for (int j = 0; j < s_locationKinds.length; j++)
        {
          if (isPathUnder(path, (String) s_locationKinds[j][0]))
          {
            // Index 1 is the kind of a document under that root; getFolderKind reads index 2 for
            // folders.
            return (WcmObjectKind) s_locationKinds[j][1];
          }
        }
      }
    }
    // The template flag only counts when no folder placed the document. A flagged document in a
    // presentations folder stays a LAYOUT_TEMPLATE.
    if (sysObj.getBoolean(ATTR_IS_TEMPLATE))
    {
      return WcmObjectKind.CONTENT_TEMPLATE;
    }
    if (IWcmConstant.APPLICATION_CODE.equals(sysObj.getString(ATTR_CONTROLLING_APP)))
    {
      return WcmObjectKind.CONTENT;
    }
    return WcmObjectKind.NON_WCM_CONTENT;
  }

  /**
   * Names of a type and its super types, the type first.
   */
  private static List getTypeChain(IDfType type) throws DfException
  {
    List chain = new ArrayList();
    // The name check stops the walk if a name repeats, so a super type chain that leads back to
    // itself ends instead of looping. A null type gives an empty list.
    while (type != null && !chain.contains(type.getName()))
    {
      chain.add(type.getName());
      type = type.getSuperType();
    }
    return chain;
  }

  /**
   * Tests whether the object's type is, or is below, one of the given types.
   * False if the object cannot be read.
   */
  private static boolean isOfAnyType(IWcmAppContext appContext, IDfId objectId, String[] typeNames)
  {
    IDfSession session = null;
    try
    {
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      // Read failures are traced and answered false, so isChangeSet, isChannel, isChannelFolder
      // and isEdition never throw.
      List typeChain = getTypeChain(session.getObject(objectId).getType());
      for (int i = 0; i < typeNames.length; i++)
      {
        if (typeChain.contains(typeNames[i]))
        {
          return true;
        }
      }
      return false;
    }
    catch (DfException e)
    {
      if (Trace.WCMUTIL)
      {
        Trace.println(theClass, "isOfAnyType: cannot read " + objectId + ": " + e.getMessage());
      }
      return false;
    }
    finally
    {
      if (session != null)
      {
        appContext.getSessionManager().release(session);
      }
    }
  }

  /**
   * Tests whether a query returns at least one row.
   */
  private static boolean hasQueryResult(IWcmAppContext appContext, String dql) throws DfException
  {
    IDfSession session = appContext.getSessionManager().getSession(appContext.getDocbase());
    IDfCollection collection = null;
    try
    {
      IDfQuery query = new DfQuery();
      query.setDQL(dql);
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      return collection.next();
    }
    finally
    {
      if (collection != null)
      {
        collection.close();
      }
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Tests whether the id is the id of a folder or cabinet.
   */
  private static boolean isFolderId(IDfId objectId)
  {
    String id = objectId.getId();
    // Cabinets count as folders here, so they are classified by getFolderKind too.
    return id.startsWith(FOLDER_ID_TAG) || id.startsWith(CABINET_ID_TAG);
  }

  /**
   * Tests whether a path is the root path or below it.
   */
  private static boolean isPathUnder(String path, String root)
  {
    // The "/" is appended so that a sibling whose name shares the prefix is not under root. For
    // example, "/Sys/Rules2" is not under "/Sys/Rules".
    return path.equals(root) || path.startsWith(root + "/");
  }

  /**
   * Tests whether a template relation list holds the template (by object or
   * chronicle id).
   */
  private static boolean containsTemplate(WcmTemplateRelationInfo.List list, String templateId,
                                          String chronicleId)
  {
    if (list == null)
    {
      return false;
    }
    for (int i = 0; i < list.size(); i++)
    {
      String id = list.getInfo(i).getId().getId();
      if (id.equals(templateId) || id.equals(chronicleId))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the error log folder, creating it if missing.
   */
  private static IDfFolder getErrorLogFolder(IDfSession session) throws DfException
  {
    IDfFolder folder = session.getFolderByPath(SERVER_METHOD_ERROR_LOG_LOCATION);
    if (folder == null)
    {
      folder = (IDfFolder) session.newObject("dm_folder");
      // The folder's name is the last segment of SERVER_METHOD_ERROR_LOG_LOCATION, "Error Logs",
      // and it is linked into WCM_SYSTEM_CABINET.
      folder.setObjectName(SERVER_METHOD_ERROR_LOG_LOCATION.substring(
              SERVER_METHOD_ERROR_LOG_LOCATION.lastIndexOf('/') + 1));
      folder.link(IWcmConstant.WCM_SYSTEM_CABINET);
      folder.save();
    }
    return folder;
  }

  /**
   * Reads one flag character of an a_special_app value ('0' if unset).
   */
  private static char getFlag(String specialApp, int position)
  {
    // A null value or a value too short to hold the position reads as '0'. This makes unset flags
    // false and the rendition state digit 0.
    if (specialApp == null || specialApp.length() <= position)
    {
      return '0';
    }
    return specialApp.charAt(position);
  }

  /**
   * Sets one flag character of an a_special_app value, padding with '0'.
   */
  private static String setFlag(String specialApp, int position, char value)
  {
    StringBuffer buf = new StringBuffer(specialApp == null ? "" : specialApp);
    // Padding to FLAG_COUNT makes every flag position valid for setCharAt. For example, null with
    // the change set flag set gives "010". Characters past position 2 are kept.
    while (buf.length() < FLAG_COUNT)
    {
      buf.append('0');
    }
    buf.setCharAt(position, value);
    return buf.toString();
  }

  private static void deleteFileTree(File file)
  {
    // listFiles is null for a plain file or an unreadable directory, which is then deleted
    // directly. Children go first because a directory must be empty to be deleted.
    File[] children = file.listFiles();
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
      {
        deleteFileTree(children[i]);
      }
    }
    // A failure is only traced when the file still exists, so a file removed meanwhile is not
    // reported.
    if (!file.delete() && file.exists() && Trace.WCMUTIL)
    {
      Trace.println(theClass, "deleteDirectoryTree: cannot delete " + file.getPath());
    }
  }

  /**
   * Operation monitor that traces errors and lets the operation continue.
   */
  private static class OperationMonitor implements IDfOperationMonitor
  {
    public boolean reportError(IDfOperationError error) throws DfException
    {
      if (Trace.WCMUTIL)
      {
        Trace.println(theClass, "operation error: " + error.getMessage());
      }
      // Returning true lets the operation go on after the error, so every error ends up in its
      // error list.
      return true;
    }
  }

  private static final Class theClass = WcmUtil.class;

  private static final IDfOperationMonitor s_operationMonitor = new OperationMonitor();

  private static final String OBJECT_TYPE_CATEGORY = "wcm_category";
  private static final String OBJECT_TYPE_EDITION = "wcm_edition";
  private static final String OBJECT_TYPE_EDITION_FLD = "wcm_edition_fld";
  private static final String OBJECT_TYPE_TAXONOMY = "dm_taxonomy";
  private static final String OBJECT_TYPE_TAXONOMY_CATEGORY = "dm_category";

  private static final String ATTR_IS_TEMPLATE = "a_is_template";
  private static final String ATTR_CONTROLLING_APP = "a_controlling_app";

  private static final String DOCUMENT_ID_TAG = "09";
  private static final String FOLDER_ID_TAG = "0b";
  private static final String CABINET_ID_TAG = "0c";

  /** Folder kinds by type name. */
  private static final Object[][] s_typeKinds = {
    { IWcmConstant.OBJECT_TYPE_CHANGE_SET, WcmObjectKind.CHANGE_SET_FOLDER },
    { IWcmConstant.OBJECT_TYPE_CHANNEL, WcmObjectKind.CHANNEL },
    { IWcmConstant.OBJECT_TYPE_CHANNEL_FLD, WcmObjectKind.CHANNEL_FOLDER },
    { OBJECT_TYPE_CATEGORY, WcmObjectKind.WCM_CATEGORY },
    { OBJECT_TYPE_EDITION, WcmObjectKind.EDITION },
    { OBJECT_TYPE_EDITION_FLD, WcmObjectKind.EDITION_FOLDER },
    { OBJECT_TYPE_TAXONOMY, WcmObjectKind.TAXONOMY },
    { OBJECT_TYPE_TAXONOMY_CATEGORY, WcmObjectKind.CATEGORY },
  };

  /** Configuration folders: root path, kind of the documents in it, kind of its folders. */
  private static final Object[][] s_locationKinds = {
    { IWcmConstant.RULES_FOLDER, WcmObjectKind.RULES_TEMPLATE, WcmObjectKind.RULES_TEMPLATE_FOLDER },
    { IWcmConstant.PRENSENTATIONS_FOLDER, WcmObjectKind.LAYOUT_TEMPLATE, WcmObjectKind.LAYOUT_TEMPLATE_FOLDER },
    { IWcmConstant.PUB_TEMPLATES_FOLDER_NEW, WcmObjectKind.PUBLISHING_TEMPLATE, WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER },
    { IWcmConstant.THUMBNAILS_FOLDER, WcmObjectKind.PREVIEW_TEMPLATE, WcmObjectKind.PREVIEW_TEMPLATE_FOLDER },
    { IWcmConstant.INSTRUCTIONS_FOLDER, WcmObjectKind.WCM_INSTRUCTIONS, WcmObjectKind.WCM_INSTRUCTIONS_FOLDER },
    { IWcmConstant.COMMON_FOLDER, WcmObjectKind.WCM_FOLDER_MAP, WcmObjectKind.FOLDER_MAP_FOLDER },
    { IWcmConstant.CATEGORIES_FOLDER, WcmObjectKind.CONTENT_TEMPLATE, WcmObjectKind.WCM_CATEGORY },
  };

  /**
   * Positions must stay below FLAG_COUNT. setFlag only pads up to FLAG_COUNT characters.
   */
  private static final int FLAG_WORKFLOW = 0;
  private static final int FLAG_CHANGE_SET = 1;
  private static final int FLAG_HTML_RENDITION = 2;
  private static final int FLAG_COUNT = 3;

  private static final int SUPERUSER_PRIVILEGE = 16;

  private static final String URL_UNSAFE_CHARS = "\"#%<>\\^[]{}|`?/*:";

  private static final String WCM_VERSION_SETTING = "wcm-version";
  private static final String TEMP_DIR_PREFIX = "wcm";

  private static final String SCS_LOG_PREFIX = "WCM_SCS_Log_";
  private static final String ERROR_REPORT_PREFIX = "WCM_Error_Report_";
  private static final String DEFAULT_LOG_FORMAT = "crtext";
  /** Receiver of queued error reports (the inbox WcmSystemService lists). */
  private static final String ERROR_REPORT_RECEIVER = "dm_dbo";

  private static final String IMARKUP_SDK_CLASS = "imarkup.sdk.base";
}
