/*
 * Stand-in for the repository client library (see stubs/ in the README): a typed object that is not stored
 * (a query row, the session config). Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.impl.dql.DqlResult;
import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * Named attributes (with datatypes and repeating flags) and their values, as DqlStore describes values.
 */
public class DfTypedRow implements IDfTypedObject
{
    private final DfSession m_session;
    private final List<AttrDef> m_attrs = new ArrayList<AttrDef>();
    private final List<Object> m_values = new ArrayList<Object>();

    public DfTypedRow(DfSession session)
    {
        m_session = session;
    }

    /** A copy of a row of a DQL result. */
    public static DfTypedRow of(DfSession session, DqlResult result, int row)
    {
        DfTypedRow typed = new DfTypedRow(session);
        typed.setRow(result, row);
        return typed;
    }

    /** Takes the columns and the values of a row of a DQL result. */
    final void setRow(DqlResult result, int row)
    {
        m_attrs.clear();
        m_values.clear();
        for (int i = 0; i < result.columns.size(); i++)
        {
            define(result.columns.get(i), result.datatypes.get(i).intValue(), result.repeating.get(i).booleanValue(),
                row < 0 ? null : result.rows.get(row)[i]);
        }
    }

    /** Adds (or replaces) an attribute and its value. */
    public final void define(String name, int datatype, boolean repeating, Object value)
    {
        int index = indexOf(name);
        AttrDef a = new AttrDef(name.toLowerCase(), datatype, repeating);
        Object v = repeating ? Values.list(value) : value;
        if (index < 0)
        {
            m_attrs.add(a);
            m_values.add(v);
        }
        else
        {
            m_attrs.set(index, a);
            m_values.set(index, v);
        }
    }

    private int indexOf(String name)
    {
        for (int i = 0; i < m_attrs.size(); i++)
        {
            if (m_attrs.get(i).name.equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    private int index(String name) throws DfException
    {
        int index = indexOf(name);
        if (index < 0)
        {
            throw new DfException("[DM_API_E_BADATTRNAME] There is no attribute " + name + " (attributes: " + names() + ")");
        }
        return index;
    }

    private String names()
    {
        List<String> names = new ArrayList<String>();
        for (AttrDef a : m_attrs)
        {
            names.add(a.name);
        }
        return names.toString();
    }

    private Object first(String name) throws DfException
    {
        Object v = m_values.get(index(name));
        if (v instanceof List)
        {
            List<?> list = (List<?>) v;
            return list.isEmpty() ? null : list.get(0);
        }
        return v;
    }

    private List<Object> all(String name) throws DfException
    {
        return Values.list(m_values.get(index(name)));
    }

    private Object at(String name, int i) throws DfException
    {
        List<Object> list = all(name);
        if (i < 0 || i >= list.size())
        {
            throw new DfException("Index " + i + " is out of the range of " + name + " (" + list.size() + " values)");
        }
        return list.get(i);
    }

    public IDfSession getSession()
    {
        return m_session;
    }

    public IDfId getObjectId() throws DfException
    {
        return getId("r_object_id");
    }

    public boolean hasAttr(String attrName)
    {
        return indexOf(attrName) >= 0;
    }

    public int getAttrCount()
    {
        return m_attrs.size();
    }

    public IDfAttr getAttr(int index)
    {
        return DfSession.attrOf(m_attrs.get(index));
    }

    public boolean isAttrRepeating(String attrName) throws DfException
    {
        return m_attrs.get(index(attrName)).repeating;
    }

    public int getValueCount(String attrName) throws DfException
    {
        return isAttrRepeating(attrName) ? all(attrName).size() : 1;
    }

    public String getString(String attrName) throws DfException
    {
        return Values.asString(first(attrName));
    }

    public int getInt(String attrName) throws DfException
    {
        return ((Integer) Values.convert(first(attrName), DqlStore.INTEGER)).intValue();
    }

    public boolean getBoolean(String attrName) throws DfException
    {
        return ((Boolean) Values.convert(first(attrName), DqlStore.BOOLEAN)).booleanValue();
    }

    public IDfId getId(String attrName) throws DfException
    {
        return new DfId((String) Values.convert(first(attrName), DqlStore.ID));
    }

    public IDfTime getTime(String attrName) throws DfException
    {
        return DfSession.timeOf(Values.convert(first(attrName), DqlStore.TIME));
    }

    public String getRepeatingString(String attrName, int index) throws DfException
    {
        return Values.asString(at(attrName, index));
    }

    public IDfId getRepeatingId(String attrName, int index) throws DfException
    {
        return new DfId((String) Values.convert(at(attrName, index), DqlStore.ID));
    }

    public IDfTime getRepeatingTime(String attrName, int index) throws DfException
    {
        return DfSession.timeOf(Values.convert(at(attrName, index), DqlStore.TIME));
    }

    public String getAllRepeatingStrings(String attrName, String separator) throws DfException
    {
        return Values.join(all(attrName), separator);
    }

    public int findString(String attrName, String value) throws DfException
    {
        return Values.indexOf(all(attrName), value);
    }

    private int datatypeFor(String name, int kind)
    {
        int index = indexOf(name);
        return index < 0 ? kind : m_attrs.get(index).datatype;
    }

    private void set(String name, int kind, Object value)
    {
        int index = indexOf(name);
        boolean repeating = index >= 0 && m_attrs.get(index).repeating;
        int datatype = datatypeFor(name, kind);
        define(name, datatype, repeating, Values.convert(value, datatype));
    }

    private void setAt(String name, int kind, int i, Object value) throws DfException
    {
        int datatype = datatypeFor(name, kind);
        List<Object> list = indexOf(name) < 0 ? new ArrayList<Object>() : all(name);
        if (i == list.size())
        {
            list.add(Values.convert(value, datatype));
        }
        else if (i >= 0 && i < list.size())
        {
            list.set(i, Values.convert(value, datatype));
        }
        else
        {
            throw new DfException("Index " + i + " is out of the range of " + name + " (" + list.size() + " values)");
        }
        define(name, datatype, true, list);
    }

    public void setString(String attrName, String value)
    {
        set(attrName, DqlStore.STRING, value);
    }

    public void setInt(String attrName, int value)
    {
        set(attrName, DqlStore.INTEGER, Integer.valueOf(value));
    }

    public void setBoolean(String attrName, boolean value)
    {
        set(attrName, DqlStore.BOOLEAN, Boolean.valueOf(value));
    }

    public void setId(String attrName, IDfId value)
    {
        set(attrName, DqlStore.ID, value);
    }

    public void setTime(String attrName, IDfTime value)
    {
        set(attrName, DqlStore.TIME, value);
    }

    public void setRepeatingString(String attrName, int index, String value) throws DfException
    {
        setAt(attrName, DqlStore.STRING, index, value);
    }

    public void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException
    {
        setAt(attrName, DqlStore.TIME, index, value);
    }

    public void appendString(String attrName, String value) throws DfException
    {
        setAt(attrName, DqlStore.STRING, indexOf(attrName) < 0 ? 0 : all(attrName).size(), value);
    }

    public void appendId(String attrName, IDfId value) throws DfException
    {
        setAt(attrName, DqlStore.ID, indexOf(attrName) < 0 ? 0 : all(attrName).size(), value);
    }

    public void removeAll(String attrName) throws DfException
    {
        int index = index(attrName);
        define(attrName, m_attrs.get(index).datatype, true, new ArrayList<Object>());
    }

    public void remove(String attrName, int i) throws DfException
    {
        List<Object> list = all(attrName);
        if (i < 0 || i >= list.size())
        {
            throw new DfException("Index " + i + " is out of the range of " + attrName + " (" + list.size() + " values)");
        }
        list.remove(i);
        define(attrName, m_attrs.get(index(attrName)).datatype, true, list);
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < m_attrs.size(); i++)
        {
            buf.append(i == 0 ? "" : ", ").append(m_attrs.get(i).name).append('=').append(m_values.get(i));
        }
        return buf.toString();
    }
}
