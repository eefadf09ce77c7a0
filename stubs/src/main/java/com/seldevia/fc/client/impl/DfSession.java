/*
 * Stand-in for the repository client library (see stubs/ in the README): a session with a docbase.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.client.IDfVersionTreeLabels;
import com.seldevia.fc.client.IDfWorkflowBuilder;
import com.seldevia.fc.client.impl.dql.DqlEngine;
import com.seldevia.fc.client.impl.dql.DqlResult;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;
import com.seldevia.fc.client.impl.server.ServerCalls;
import com.seldevia.fc.client.impl.server.Workflows;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

/**
 * A session of a user with a docbase's repository; it is also the DQL interpreter's view of the repository
 * (DqlStore, with the session's user). Objects it hands out are cached by id: fetching an object again gives
 * the same instance, read again from the repository unless it has unsaved changes. Stand-in code that needs
 * the store (server calls, lifecycles, workflows) casts an IDfSession to this class and uses
 * getRepository(), getUserName(), isSuperUser() and runDql().
 */
public class DfSession implements IDfSession
{
    private static final AtomicInteger s_count = new AtomicInteger();
    private static final Map<String, DfSession> s_sessions = new ConcurrentHashMap<String, DfSession>();

    private final String m_id;
    private final Repository m_repository;
    private final String m_user;
    private String m_message = "";
    private final IDfSessionManager m_manager;
    private final Map<String, DfPersistentObject> m_cache = new HashMap<String, DfPersistentObject>();
    private DfTypedRow m_sessionConfig;
    private boolean m_connected = true;
    private final DqlStore m_store = new SessionStore();

    /** A session of the user with the docbase; the user's dm_user is created on first login. */
    public DfSession(String docbase, String user, IDfSessionManager manager) throws DfException
    {
        try
        {
            m_repository = Repository.open(docbase);
        }
        catch (IllegalArgumentException e)
        {
            throw new DfException("Cannot open the docbase " + docbase + ": " + e.getMessage(), e);
        }
        m_user = user == null || user.length() == 0 ? Repository.OWNER : user;
        m_manager = manager;
        m_id = "s" + s_count.incrementAndGet();
        synchronized (m_repository)
        {
            if (userId(m_user) == null)
            {
                Repository.Obj u = m_repository.newObject("dm_user", Repository.OWNER);
                u.values.put("user_name", m_user);
                u.values.put("user_os_name", m_user);
                u.values.put("user_privileges", Integer.valueOf(0));
                m_repository.save(u.id);
            }
        }
        s_sessions.put(m_id, this);
    }

    /** An open session by its id, or null. */
    public static DfSession find(String sessionId)
    {
        return sessionId == null ? null : s_sessions.get(sessionId);
    }

    public Repository getRepository()
    {
        return m_repository;
    }

    public String getUserName()
    {
        return m_user;
    }

    private String userId(String user)
    {
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && o.type.equals("dm_user") && user.equals(o.values.get("user_name")))
            {
                return o.id;
            }
        }
        return null;
    }

    /** True when the session's user has superuser privileges (user_privileges 16 or more). */
    public boolean isSuperUser()
    {
        String id = userId(m_user);
        Object privileges = id == null ? null : m_repository.getValue(id, "user_privileges");
        return privileges instanceof Integer && ((Integer) privileges).intValue() >= 16;
    }

    /** True when the user is in the group (directly or through its groups). */
    public boolean isGroupMember(String user, String group)
    {
        return isGroupMember(user, group, 0);
    }

    private boolean isGroupMember(String user, String group, int depth)
    {
        if (depth > 20)
        {
            return false;
        }
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && o.type.equals("dm_group") && group.equals(o.values.get("group_name")))
            {
                if (Values.list(o.values.get("users_names")).contains(user))
                {
                    return true;
                }
                for (Object sub : Values.list(o.values.get("groups_names")))
                {
                    if (isGroupMember(user, (String) sub, depth + 1))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the session

    public String getSessionId()
    {
        return m_id;
    }

    public String getDocbaseName()
    {
        return m_repository.getName();
    }

    public String getDocbaseId()
    {
        return Integer.toString(m_repository.getDocbaseId());
    }

    public String getLoginUserName()
    {
        return m_user;
    }

    /** A ticket standing for the user's password (the stand-in accepts any password). */
    public String getLoginTicket()
    {
        return "DM_TICKET=" + m_id + "." + Long.toHexString(System.currentTimeMillis());
    }

    public String getServerVersion() throws DfException
    {
        return getServerConfig().getString("r_server_version");
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    void disconnect()
    {
        m_connected = false;
        s_sessions.remove(m_id);
    }

    public IDfSessionManager getSessionManager()
    {
        return m_manager;
    }

    /** The session's own settings (not stored): a typed object whose attributes the caller sets. */
    public synchronized IDfTypedObject getSessionConfig()
    {
        if (m_sessionConfig == null)
        {
            m_sessionConfig = new DfTypedRow(this);
            m_sessionConfig.define("_is_restricted_session", DqlStore.BOOLEAN, false, Boolean.FALSE);
            m_sessionConfig.define("application_code", DqlStore.STRING, true, new ArrayList<Object>());
            m_sessionConfig.define("user_name", DqlStore.STRING, false, m_user);
            m_sessionConfig.define("docbase_name", DqlStore.STRING, false, getDocbaseName());
        }
        return m_sessionConfig;
    }

    private IDfPersistentObject firstOfType(String type) throws DfException
    {
        Collection<String> ids = m_repository.objectIds(type, true);
        return ids.isEmpty() ? null : getObject(new DfId(ids.iterator().next()));
    }

    public IDfTypedObject getDocbaseConfig() throws DfException
    {
        return firstOfType("dm_docbase_config");
    }

    public IDfTypedObject getServerConfig() throws DfException
    {
        return firstOfType("dm_server_config");
    }

    /** The server's error messages of the last call that gave any (BATCH_PROMOTE). */
    public String getMessage(int severity)
    {
        // The severity argument is ignored in this stub, which always gives the last message set
        // through setMessage; the library's session gives only the messages at or above the
        // severity level passed.
        return m_message;
    }

    public void setMessage(String message)
    {
        m_message = message;
    }

    // ------------------------------------------------------------------ objects

    /** Forgets the cached objects (the repository was put back). */
    public synchronized void forgetAll()
    {
        m_cache.clear();
    }

    /** Forgets a cached object (destroyed). */
    public synchronized void forget(String id)
    {
        m_cache.remove(id);
    }

    public synchronized IDfPersistentObject getObject(IDfId id) throws DfException
    {
        if (id == null || id.isNull())
        {
            throw new DfException("[DM_API_E_BADID] Bad id " + id);
        }
        Repository.Obj o = m_repository.get(id.getId());
        if (o == null || (!o.saved && !m_cache.containsKey(o.id)))
        {
            throw new DfException("[DM_API_E_EXIST] The object " + id.getId() + " does not exist");
        }
        Class<?> cls = Registry.classFor(m_repository, o);
        DfPersistentObject cached = m_cache.get(o.id);
        if (cached != null && cached.getClass() == cls)
        {
            if (!cached.isDirty())
            {
                cached.reload();
            }
            return cached;
        }
        DfPersistentObject obj = Registry.instantiate(cls);
        obj.bindObject(this, o.id);
        m_cache.put(o.id, obj);
        return obj;
    }

    public IDfPersistentObject getObjectWithInterface(IDfId id, String interfaceName) throws DfException
    {
        IDfPersistentObject obj = getObject(id);
        if (!Registry.implementsInterface(obj.getClass(), interfaceName))
        {
            throw new DfException("The object " + id + " (" + obj.getClass().getName() + ") does not implement "
                + interfaceName);
        }
        return obj;
    }

    public synchronized IDfPersistentObject newObject(String typeName) throws DfException
    {
        Repository.Obj o;
        try
        {
            o = m_repository.newObject(typeName, m_user);
        }
        catch (IllegalArgumentException e)
        {
            throw new DfException("[DM_API_E_BADTYPE] " + e.getMessage(), e);
        }
        DfPersistentObject obj = Registry.instantiate(Registry.classFor(m_repository, o));
        obj.bindObject(this, o.id);
        m_cache.put(o.id, obj);
        return obj;
    }

    /** Id of the CURRENT sysobject at a path (a folder's path or a folder path and an object name), or null. */
    public String idByPath(String path)
    {
        String p = Repository.normalizePath(path);
        String folderId = m_repository.getFolderIdByPath(p);
        if (folderId != null)
        {
            return folderId;
        }
        int slash = p.lastIndexOf('/');
        if (slash <= 0)
        {
            return null;
        }
        String parentId = m_repository.getFolderIdByPath(p.substring(0, slash));
        String name = p.substring(slash + 1);
        if (parentId == null)
        {
            return null;
        }
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && m_repository.isCurrent(o) && name.equals(o.values.get("object_name"))
                && Values.list(o.values.get("i_folder_id")).contains(parentId))
            {
                return o.id;
            }
        }
        return null;
    }

    public IDfPersistentObject getObjectByPath(String path) throws DfException
    {
        String id = idByPath(path);
        return id == null ? null : getObject(new DfId(id));
    }

    public IDfFolder getFolderByPath(String path) throws DfException
    {
        String id = m_repository.getFolderIdByPath(path);
        return id == null ? null : (IDfFolder) getObject(new DfId(id));
    }

    public IDfId getIdByQualification(String qualification) throws DfException
    {
        DqlResult result = execute("SELECT r_object_id FROM " + qualification);
        if (result.rows.isEmpty())
        {
            return new DfId(IDfId.DF_NULLID_STR);
        }
        return new DfId(Values.asString(result.rows.get(0)[0]));
    }

    public IDfPersistentObject getObjectByQualification(String qualification) throws DfException
    {
        IDfId id = getIdByQualification(qualification);
        return id.isNull() ? null : getObject(id);
    }

    /** The paths of an object: each path of each folder it is linked to, with its name. */
    public IDfEnumeration getObjectPaths(IDfId id) throws DfException
    {
        Repository.Obj o = m_repository.getSaved(id.getId());
        if (o == null)
        {
            throw new DfException("[DM_API_E_EXIST] The object " + id.getId() + " does not exist");
        }
        final List<IDfObjectPath> paths = new ArrayList<IDfObjectPath>();
        for (Object folderId : Values.list(o.values.get("i_folder_id")))
        {
            Repository.Obj folder = m_repository.getSaved((String) folderId);
            if (folder == null)
            {
                continue;
            }
            for (Object folderPath : Values.list(folder.values.get("r_folder_path")))
            {
                // the path of the folder the object is linked in (callers append the object's name)
                final String path = (String) folderPath;
                final DfList folderIds = new DfList(DqlStore.ID);
                String p = (String) folderPath;
                while (p.length() > 0)
                {
                    String fid = m_repository.getFolderIdByPath(p);
                    if (fid != null)
                    {
                        folderIds.appendId(new DfId(fid));
                    }
                    p = p.substring(0, p.lastIndexOf('/'));
                }
                paths.add(new IDfObjectPath()
                {
                    public String getFullPath()
                    {
                        return path;
                    }

                    public boolean isPartial()
                    {
                        return false;
                    }

                    public IDfList getAccessibleFolderIds()
                    {
                        return folderIds;
                    }
                });
            }
        }
        final Iterator<IDfObjectPath> it = paths.iterator();
        return new IDfEnumeration()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public Object nextElement()
            {
                return it.next();
            }
        };
    }

    private String idWhere(String type, String attr, String value)
    {
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && m_repository.isSubtypeOf(o.type, type) && value.equals(o.values.get(attr)))
            {
                return o.id;
            }
        }
        return null;
    }

    /** The type, or null when the docbase has none of that name. */
    public IDfType getType(String typeName) throws DfException
    {
        Repository.TypeDef def = m_repository.getType(typeName);
        String id = def == null ? null : idWhere("dm_type", "name", def.name);
        return id == null ? null : (IDfType) getObject(new DfId(id));
    }

    public IDfUser getUser(String userName) throws DfException
    {
        String id = idWhere("dm_user", "user_name", userName == null ? m_user : userName);
        return id == null ? null : (IDfUser) getObject(new DfId(id));
    }

    public IDfFormat getFormat(String formatName) throws DfException
    {
        String id = formatName == null ? null : idWhere("dm_format", "name", formatName);
        return id == null ? null : (IDfFormat) getObject(new DfId(id));
    }

    /** The ACL of a name and domain (owner), or null. */
    public IDfACL findACL(String name, String domain) throws DfException
    {
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && o.type.equals("dm_acl") && name.equals(o.values.get("object_name"))
                && (domain == null || domain.length() == 0 || domain.equals(o.values.get("owner_name"))))
            {
                return (IDfACL) getObject(new DfId(o.id));
            }
        }
        return null;
    }

    /** The name of the format whose DOS extension the file has ("" when none has it). */
    public static String formatOfFile(IDfSession session, String fileName) throws DfException
    {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        Repository repository = ((DfSession) session).getRepository();
        for (Repository.Obj o : repository.objects())
        {
            if (o.saved && o.type.equals("dm_format") && ext.equalsIgnoreCase(Values.asString(o.values.get("dos_extension"))))
            {
                return Values.asString(o.values.get("name"));
            }
        }
        return ext;
    }

    public IDfVersionTreeLabels getVersionTreeLabels(IDfId chronicleId) throws DfException
    {
        final List<Repository.Obj> versions = m_repository.versions(chronicleId.getId());
        return new IDfVersionTreeLabels()
        {
            public IDfId getObjectIdFromVersionLabel(String label)
            {
                for (Repository.Obj v : versions)
                {
                    if (Values.list(v.values.get("r_version_label")).contains(label))
                    {
                        return new DfId(v.id);
                    }
                }
                return null;
            }
        };
    }

    /**
     * The value of an alias ("%name" or "%set.name"): from the named alias set, else the object's alias set,
     * else any alias set that has the name; "" when none has it.
     */
    public String resolveAlias(IDfId sysObjectId, String alias) throws DfException
    {
        String a = alias.startsWith("%") ? alias.substring(1) : alias;
        String setName = null;
        int dot = a.indexOf('.');
        if (dot > 0)
        {
            setName = a.substring(0, dot);
            a = a.substring(dot + 1);
        }
        List<Repository.Obj> sets = new ArrayList<Repository.Obj>();
        if (sysObjectId != null && !sysObjectId.isNull() && m_repository.getSaved(sysObjectId.getId()) != null)
        {
            Repository.Obj set = m_repository.getSaved(Values.asString(m_repository.getValue(sysObjectId.getId(), "r_alias_set_id")));
            if (set != null)
            {
                sets.add(set);
            }
        }
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && o.type.equals("dm_alias_set") && (setName == null || setName.equals(o.values.get("object_name"))))
            {
                sets.add(o);
            }
        }
        for (Repository.Obj set : sets)
        {
            List<Object> names = Values.list(set.values.get("alias_name"));
            List<Object> values = Values.list(set.values.get("alias_value"));
            int index = names.indexOf(a);
            if (index >= 0 && index < values.size())
            {
                return (String) values.get(index);
            }
        }
        return "";
    }

    public IDfCollection apply(String objectId, String method, IDfList argNames, IDfList argTypes, IDfList argValues)
        throws DfException
    {
        return ServerCalls.apply(this, objectId, method, argNames, argTypes, argValues);
    }

    /** Takes a queue item out of its inbox. */
    public void dequeue(IDfId queueItemId) throws DfException
    {
        IDfPersistentObject item = getObject(queueItemId);
        item.setString("dequeued_by", m_user);
        item.setTime("dequeued_date", new DfTime());
        item.setBoolean("delete_flag", true);
        item.save();
    }

    public IDfWorkflowBuilder newWorkflowBuilder(IDfId processId) throws DfException
    {
        return Workflows.newWorkflowBuilder(this, processId);
    }

    // ------------------------------------------------------------------ DQL

    private DqlResult execute(String dql) throws DfException
    {
        try
        {
            return DqlEngine.execute(m_store, dql);
        }
        catch (IllegalArgumentException e)
        {
            throw new DfException("[DM_QUERY_E_SYNTAX] " + e.getMessage(), e);
        }
    }

    /** Runs a DQL statement and answers its rows. */
    public IDfCollection runDql(String dql) throws DfException
    {
        return new DfCollection(this, execute(dql));
    }

    /** Ids of the relations of a name (any when null) with a parent and/or a child (any when null). */
    public List<String> relationIds(String relationName, String parentId, String childId)
    {
        List<String> ids = new ArrayList<String>();
        for (Repository.Obj o : m_repository.objects())
        {
            if (o.saved && m_repository.isSubtypeOf(o.type, "dm_relation")
                && (relationName == null || relationName.equals(o.values.get("relation_name")))
                && (parentId == null || parentId.equals(o.values.get("parent_id")))
                && (childId == null || childId.equals(o.values.get("child_id"))))
            {
                ids.add(o.id);
            }
        }
        return ids;
    }

    /** Rows for objects: the given attributes (comma separated) or, when null or empty, all of the first one's type. */
    public IDfCollection objectsCollection(List<String> ids, String attrNames)
    {
        DqlResult result = new DqlResult();
        List<String> names = new ArrayList<String>();
        if (attrNames != null && attrNames.trim().length() > 0)
        {
            for (String n : attrNames.split(","))
            {
                names.add(n.trim().toLowerCase());
            }
        }
        else if (!ids.isEmpty())
        {
            for (AttrDef a : m_repository.getAttrs(m_repository.get(ids.get(0)).type))
            {
                names.add(a.name);
            }
        }
        else
        {
            names.add("r_object_id");
        }
        String firstType = ids.isEmpty() ? "dm_persistent" : m_repository.get(ids.get(0)).type;
        for (String n : names)
        {
            AttrDef a = m_repository.getAttr(firstType, n);
            result.columns.add(n);
            result.datatypes.add(Integer.valueOf(a == null ? DqlStore.STRING : a.datatype));
            result.repeating.add(Boolean.valueOf(a != null && a.repeating));
        }
        for (String id : ids)
        {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = m_repository.getValue(id, names.get(i));
            }
            result.rows.add(row);
        }
        return new DfCollection(this, result);
    }

    // ------------------------------------------------------------------ DqlStore

    /** The DQL interpreter's view of the repository, with the session's user. */
    public DqlStore getDqlStore()
    {
        return m_store;
    }

    private final class SessionStore implements DqlStore
    {

        public boolean typeExists(String type)
        {
            return m_repository.getType(type) != null;
        }

        public AttrDef getAttr(String type, String attrName)
        {
            return m_repository.getAttr(type, attrName);
        }

        public List<AttrDef> getAttrs(String type)
        {
            return m_repository.getAttrs(type);
        }

        public void createType(String name, String superType, List<AttrDef> attrs)
        {
            m_repository.createType(name, superType, attrs);
        }

        public Collection<String> objectIds(String type, boolean allVersions)
        {
            return m_repository.objectIds(type, allVersions);
        }

        public String getTypeName(String objectId)
        {
            Repository.Obj o = m_repository.get(objectId);
            if (o == null)
            {
                throw new IllegalArgumentException("no object " + objectId);
            }
            return o.type;
        }

        public Object getValue(String objectId, String attrName)
        {
            return m_repository.getValue(objectId, attrName);
        }

        public String getFolderIdByPath(String path)
        {
            return m_repository.getFolderIdByPath(path);
        }

        public String newObject(String type)
        {
            return m_repository.newObject(type, m_user).id;
        }

        public void setValue(String objectId, String attrName, Object value)
        {
            m_repository.setValue(objectId, attrName, value);
        }

        public void appendValue(String objectId, String attrName, Object value)
        {
            m_repository.appendValue(objectId, attrName, value);
        }

        public void removeValue(String objectId, String attrName, int index)
        {
            m_repository.removeValue(objectId, attrName, index);
        }

        public void link(String objectId, String folderPath)
        {
            String folderId = m_repository.getFolderIdByPath(folderPath);
            if (folderId == null)
            {
                throw new IllegalArgumentException("no folder " + folderPath);
            }
            if (!Values.list(m_repository.getValue(objectId, "i_folder_id")).contains(folderId))
            {
                m_repository.appendValue(objectId, "i_folder_id", folderId);
            }
        }

        public void setFile(String objectId, String fileName, String format)
        {
            try
            {
                byte[] bytes = Files.readAllBytes(DocbaseScripts.scriptFile(fileName).toPath());
                String f = format == null || format.length() == 0 ? formatOfFile(DfSession.this, fileName) : format;
                if (Values.asString(m_repository.getValue(objectId, "a_content_type")).length() == 0)
                {
                    m_repository.setValue(objectId, "a_content_type", f);
                }
                m_repository.putContent(objectId, f, 0, bytes, 0, m_user);
                m_repository.setValue(objectId, "r_page_cnt", Integer.valueOf(1));
                m_repository.setValue(objectId, "r_content_size", Integer.valueOf(bytes.length));
                m_repository.setValue(objectId, "r_full_content_size", Double.valueOf(bytes.length));
            }
            catch (IOException | DfException e)
            {
                throw new IllegalArgumentException("cannot read " + fileName + ": " + e.getMessage(), e);
            }
        }

        public void save(String objectId)
        {
            m_repository.save(objectId);
        }

        public void destroy(String objectId)
        {
            m_repository.destroy(objectId);
            forget(objectId);
        }
    }

    /** The attribute description the API hands out for a type's attribute. */
    public static IDfAttr attrOf(final AttrDef a)
    {
        return new IDfAttr()
        {
            public String getName()
            {
                return a.name;
            }

            public int getDataType()
            {
                return a.datatype;
            }

            public boolean isRepeating()
            {
                return a.repeating;
            }
        };
    }

    /** A stored time value as the API hands it out (the null date for none). */
    public static IDfTime timeOf(Object value)
    {
        return value instanceof Date ? new DfTime((Date) value) : DfTime.DF_NULLDATE;
    }

    public String toString()
    {
        return "session " + m_id + " of " + m_user + " with " + getDocbaseName();
    }
}
