/*
 * Stand-in for the repository client library (see stubs/ in the README): the base class of every object
 * a session hands out. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.impl.DfSession;
import com.seldevia.fc.client.impl.Registry;
import com.seldevia.fc.client.impl.Repository;
import com.seldevia.fc.client.impl.Values;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

/**
 * An object of the repository as its session sees it: a working copy of its attribute values, read from
 * the repository when bound or fetched and written back by save(). Subclasses (the stand-in's own and the
 * classes the registry names) are created with their public no-arg constructor and then bound to their
 * object by the session (bindObject). Classes that need the repository itself reach it through
 * {@link #getSession()}: the session is a {@link DfSession}, whose getRepository() is the store.
 */
public class DfPersistentObject implements IDfPersistentObject, IDfTypedObject, IPersistentObjectInternal
{
    private DfSession m_session;
    private String m_id;
    private String m_type;
    private Map<String, Object> m_values = new LinkedHashMap<String, Object>();
    private boolean m_dirty;

    /** Stand-in plumbing, called by the session once after creating the instance: the object it stands for. */
    public final void bindObject(DfSession session, String objectId) throws DfException
    {
        m_session = session;
        m_id = objectId;
        reload();
    }

    /** Reads the working copy again from the repository, dropping unsaved changes. */
    public final void reload() throws DfException
    {
        Repository repository = getRepository();
        synchronized (repository)
        {
            Repository.Obj o = repository.get(m_id);
            if (o == null)
            {
                throw new DfException("The object " + m_id + " does not exist");
            }
            m_type = o.type;
            m_values = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : o.values.entrySet())
            {
                Object v = e.getValue();
                m_values.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
            }
        }
        m_dirty = false;
        afterReload();
    }

    /** Hook for the stand-in's subclasses: pending changes beside the attributes are dropped. */
    void afterReload()
    {
    }

    protected final Repository getRepository()
    {
        return m_session.getRepository();
    }

    final DfSession getDfSession()
    {
        return m_session;
    }

    final String getIdString()
    {
        return m_id;
    }

    final void markDirty()
    {
        m_dirty = true;
    }

    /** A copy of the working values (for new versions and copies). */
    final Map<String, Object> copyValues()
    {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : m_values.entrySet())
        {
            Object v = e.getValue();
            copy.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
        }
        return copy;
    }

    // ------------------------------------------------------------------ identity

    public IDfSession getSession()
    {
        return m_session;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_session.getSessionManager();
    }

    public IDfId getObjectId()
    {
        return new DfId(m_id);
    }

    public String getTypeName()
    {
        return m_type;
    }

    public int getAttrDataType(String attrName) throws DfException
    {
        AttrDef a = attr(attrName);
        if (a == null)
        {
            throw new DfException("[DM_API_E_BADATTRNAME] " + m_type + " has no attribute " + attrName);
        }
        return a.datatype;
    }

    public void setSessionManager(IDfSessionManager sessionManager) throws DfException
    {
        m_session = (DfSession) sessionManager.getSession(m_session.getDocbaseName());
    }

    public IDfType getType() throws DfException
    {
        return m_session.getType(m_type);
    }

    public boolean isDirty()
    {
        return m_dirty;
    }

    public boolean isReplica() throws DfException
    {
        return getBoolean("i_is_replica");
    }

    // ------------------------------------------------------------------ attributes

    private AttrDef attr(String name)
    {
        return getRepository().getAttr(m_type, name);
    }

    /** The stored value of an attribute of the working copy (the type's empty value when never set). */
    final Object value(String attrName)
    {
        String name = attrName.toLowerCase();
        if (m_values.containsKey(name))
        {
            return m_values.get(name);
        }
        AttrDef a = attr(name);
        // An attribute the type lacks reads as an empty string in this stub. The library throws a
        // DfException ([DM_API_E_BADATTRNAME]) instead.
        if (a == null)
        {
            return "";
        }
        return a.repeating ? new ArrayList<Object>() : Repository.emptyValue(a.datatype);
    }

    private List<Object> values(String attrName)
    {
        return Values.list(value(attrName));
    }

    private Object valueAt(String attrName, int index) throws DfException
    {
        List<Object> list = values(attrName);
        if (index < 0 || index >= list.size())
        {
            throw new DfException("Index " + index + " is out of the range of " + attrName + " (" + list.size() + " values)");
        }
        return list.get(index);
    }

    /** The attribute's definition, added to the type (kind from the value) when the type lacks it. */
    private AttrDef defFor(String name, Object sample, boolean repeating)
    {
        AttrDef a = attr(name);
        // Setting an attribute the type lacks adds it to the type here, with its kind taken from
        // the value. The library throws a DfException ([DM_API_E_BADATTRNAME]) and leaves the type
        // as it is.
        if (a == null)
        {
            Object v = sample instanceof IDfTime ? ((IDfTime) sample).getDate() : sample;
            int kind = sample instanceof IDfId ? DqlStore.ID : v instanceof Boolean ? DqlStore.BOOLEAN
                : v instanceof Integer ? DqlStore.INTEGER : v instanceof Double ? DqlStore.DOUBLE
                : sample instanceof IDfTime ? DqlStore.TIME : DqlStore.STRING;
            a = getRepository().addAttr(m_type, name, kind, repeating);
        }
        return a;
    }

    /** Sets a stored value in the working copy (the repository's value form, a List for a repeating one). */
    final void put(String attrName, Object value)
    {
        String name = attrName.toLowerCase();
        AttrDef a = defFor(name, value, value instanceof List);
        if (a.repeating)
        {
            List<Object> list = new ArrayList<Object>();
            for (Object v : Values.list(value))
            {
                list.add(Values.convert(v, a.datatype));
            }
            m_values.put(name, list);
        }
        else
        {
            m_values.put(name, Values.convert(value, a.datatype));
        }
        m_dirty = true;
    }

    private void setAt(String attrName, int index, Object value) throws DfException
    {
        String name = attrName.toLowerCase();
        AttrDef a = defFor(name, value, true);
        List<Object> list = values(name);
        Object v = Values.convert(value, a.datatype);
        if (index == list.size())
        {
            list.add(v);
        }
        else if (index >= 0 && index < list.size())
        {
            list.set(index, v);
        }
        else
        {
            throw new DfException("Index " + index + " is out of the range of " + attrName + " (" + list.size() + " values)");
        }
        m_values.put(name, a.repeating ? list : v);
        m_dirty = true;
    }

    private void append(String attrName, Object value)
    {
        String name = attrName.toLowerCase();
        AttrDef a = defFor(name, value, true);
        List<Object> list = values(name);
        list.add(Values.convert(value, a.datatype));
        m_values.put(name, list);
        m_dirty = true;
    }

    public boolean hasAttr(String attrName)
    {
        return attr(attrName) != null;
    }

    public int getAttrCount()
    {
        return getRepository().getAttrs(m_type).size();
    }

    public IDfAttr getAttr(int index)
    {
        final AttrDef a = getRepository().getAttrs(m_type).get(index);
        return DfSession.attrOf(a);
    }

    public boolean isAttrRepeating(String attrName)
    {
        AttrDef a = attr(attrName);
        return a != null && a.repeating;
    }

    public int getValueCount(String attrName)
    {
        return isAttrRepeating(attrName) ? values(attrName).size() : 1;
    }

    public String getString(String attrName) throws DfException
    {
        return Values.asString(value(attrName));
    }

    public int getInt(String attrName) throws DfException
    {
        return ((Integer) Values.convert(firstOf(value(attrName)), DqlStore.INTEGER)).intValue();
    }

    public boolean getBoolean(String attrName) throws DfException
    {
        return ((Boolean) Values.convert(firstOf(value(attrName)), DqlStore.BOOLEAN)).booleanValue();
    }

    public IDfId getId(String attrName) throws DfException
    {
        return new DfId((String) Values.convert(firstOf(value(attrName)), DqlStore.ID));
    }

    public IDfTime getTime(String attrName) throws DfException
    {
        return DfSession.timeOf(Values.convert(firstOf(value(attrName)), DqlStore.TIME));
    }

    private static Object firstOf(Object value)
    {
        if (value instanceof List)
        {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    public String getRepeatingString(String attrName, int index) throws DfException
    {
        return Values.asString(valueAt(attrName, index));
    }

    public IDfId getRepeatingId(String attrName, int index) throws DfException
    {
        return new DfId((String) Values.convert(valueAt(attrName, index), DqlStore.ID));
    }

    public IDfTime getRepeatingTime(String attrName, int index) throws DfException
    {
        return DfSession.timeOf(Values.convert(valueAt(attrName, index), DqlStore.TIME));
    }

    public String getAllRepeatingStrings(String attrName, String separator) throws DfException
    {
        return Values.join(values(attrName), separator);
    }

    public int findString(String attrName, String value) throws DfException
    {
        return Values.indexOf(values(attrName), value);
    }

    public int findId(String attrName, IDfId value) throws DfException
    {
        return findString(attrName, value == null ? null : value.getId());
    }

    public void setString(String attrName, String value) throws DfException
    {
        put(attrName, value == null ? "" : value);
    }

    public void setInt(String attrName, int value) throws DfException
    {
        put(attrName, Integer.valueOf(value));
    }

    public void setBoolean(String attrName, boolean value) throws DfException
    {
        put(attrName, Boolean.valueOf(value));
    }

    public void setId(String attrName, IDfId value) throws DfException
    {
        defFor(attrName.toLowerCase(), value == null ? DfId.DF_NULLID : value, false);
        put(attrName, value == null ? DfId.DF_NULLID : value);
    }

    public void setTime(String attrName, IDfTime value) throws DfException
    {
        defFor(attrName.toLowerCase(), value == null ? DfTime.DF_NULLDATE : value, false);
        put(attrName, value == null ? null : value.getDate());
    }

    public void setRepeatingString(String attrName, int index, String value) throws DfException
    {
        setAt(attrName, index, value == null ? "" : value);
    }

    public void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException
    {
        setAt(attrName, index, value == null ? DfTime.DF_NULLDATE : value);
    }

    public void appendString(String attrName, String value) throws DfException
    {
        append(attrName, value == null ? "" : value);
    }

    public void appendId(String attrName, IDfId value) throws DfException
    {
        append(attrName, value == null ? DfId.DF_NULLID : value);
    }

    public void remove(String attrName, int index) throws DfException
    {
        String name = attrName.toLowerCase();
        List<Object> list = values(name);
        if (index < 0 || index >= list.size())
        {
            throw new DfException("Index " + index + " is out of the range of " + attrName + " (" + list.size() + " values)");
        }
        list.remove(index);
        m_values.put(name, list);
        m_dirty = true;
    }

    public void removeAll(String attrName) throws DfException
    {
        m_values.put(attrName.toLowerCase(), new ArrayList<Object>());
        m_dirty = true;
    }

    // ------------------------------------------------------------------ storage

    /** Writes the working copy to the repository and marks the object saved. */
    public void save() throws DfException
    {
        Repository repository = getRepository();
        synchronized (repository)
        {
            Repository.Obj o = repository.get(m_id);
            if (o == null)
            {
                throw new DfException("The object " + m_id + " was destroyed");
            }
            beforeSave();
            o.values.clear();
            o.values.putAll(copyValues());
            afterStore();
            repository.save(m_id);
        }
        reload();
    }

    /** Hook for the stand-in's subclasses: changes to the working copy made by every save. */
    void beforeSave() throws DfException
    {
    }

    /** Hook for the stand-in's subclasses: pending changes beside the attributes, once they are stored. */
    void afterStore() throws DfException
    {
    }

    public void destroy() throws DfException
    {
        try
        {
            getRepository().destroy(m_id);
        }
        catch (IllegalArgumentException e)
        {
            throw new DfException(e.getMessage());
        }
        m_session.forget(m_id);
    }

    public boolean fetch(String typeNameIgnored) throws DfException
    {
        boolean wasDirty = m_dirty;
        // as the server's fetch: a changed working copy of an object nobody saved since is kept as it is
        if (wasDirty && getRepository().get(m_id) != null
            && String.valueOf(getRepository().get(m_id).values.get("i_vstamp")).equals(String.valueOf(m_values.get("i_vstamp"))))
        {
            return false;
        }
        reload();
        return wasDirty;
    }

    public void revert() throws DfException
    {
        reload();
    }

    // ------------------------------------------------------------------ relations

    public IDfRelation addChildRelative(String relationName, IDfId childId, String childLabel, boolean permanentLink,
        String description) throws DfException
    {
        IDfRelation relation = (IDfRelation) m_session.newObject("dm_relation");
        relation.setRelationName(relationName);
        relation.setParentId(getObjectId());
        relation.setChildId(childId);
        relation.setString("child_label", childLabel == null ? "" : childLabel);
        relation.setPermanentLink(permanentLink);
        relation.setString("description", description == null ? "" : description);
        relation.save();
        return relation;
    }

    public void removeChildRelative(String relationName, IDfId childId, String childLabel) throws DfException
    {
        removeRelations(relationName, m_id, childId == null ? null : childId.getId(), childLabel);
    }

    public void removeParentRelative(String relationName, IDfId parentId, String childLabel) throws DfException
    {
        removeRelations(relationName, parentId == null ? null : parentId.getId(), m_id, childLabel);
    }

    private void removeRelations(String relationName, String parentId, String childId, String childLabel)
        throws DfException
    {
        for (String id : m_session.relationIds(relationName, parentId, childId))
        {
            if (childLabel == null || childLabel.equals(getRepository().getValue(id, "child_label")))
            {
                m_session.getObject(new DfId(id)).destroy();
            }
        }
    }

    public IDfCollection getChildRelatives(String relationName) throws DfException
    {
        return m_session.objectsCollection(m_session.relationIds(relationName, m_id, null), null);
    }

    public IDfCollection getParentRelatives(String relationName) throws DfException
    {
        return m_session.objectsCollection(m_session.relationIds(relationName, null, m_id), null);
    }

    // ------------------------------------------------------------------ aspects

    public void attachAspect(String aspectName) throws DfException
    {
        if (Registry.aspectClassName(aspectName) == null)
        {
            DfException e = new DfException("Unknown aspect " + aspectName);
            e.setMessageId("DFC_BOF_UNKNOWN_ASPECT");
            throw e;
        }
        if (findString("r_aspect_name", aspectName) < 0)
        {
            appendString("r_aspect_name", aspectName);
        }
    }

    public void detachAspect(String aspectName) throws DfException
    {
        int index = findString("r_aspect_name", aspectName);
        if (index >= 0)
        {
            remove("r_aspect_name", index);
        }
    }

    public IDfList getAspects() throws DfException
    {
        DfList aspects = new DfList(DqlStore.STRING);
        for (Object name : values("r_aspect_name"))
        {
            aspects.appendString((String) name);
        }
        return aspects;
    }

    public String toString()
    {
        return m_type + " " + m_id;
    }
}
