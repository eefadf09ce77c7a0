/*
 * Stand-in for the repository client library (see stubs/ in the README): a list of values.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of values of any kind (strings, ids, typed objects...); the element type is only remembered.
 */
public class DfList implements IDfList
{
    private final List<Object> m_values = new ArrayList<Object>();
    private int m_elementType;

    public DfList()
    {
    }

    public DfList(int elementType)
    {
        m_elementType = elementType;
    }

    public DfList(int elementType, int capacity)
    {
        m_elementType = elementType;
    }

    public DfList(Object[] values)
    {
        m_values.addAll(Arrays.asList(values));
    }

    public int getCount()
    {
        return m_values.size();
    }

    public Object get(int index)
    {
        return m_values.get(index);
    }

    public String getString(int index)
    {
        Object value = m_values.get(index);
        if (value == null)
        {
            return null;
        }
        return value instanceof IDfId ? ((IDfId) value).getId() : value.toString();
    }

    public IDfId getId(int index)
    {
        Object value = m_values.get(index);
        if (value == null || value instanceof IDfId)
        {
            return (IDfId) value;
        }
        return new DfId(value.toString());
    }

    public void append(Object value)
    {
        m_values.add(value);
    }

    public void appendString(String value)
    {
        m_values.add(value);
    }

    public void appendId(IDfId value)
    {
        m_values.add(value);
    }

    public void appendList(IDfList list)
    {
        m_values.addAll(((DfList) list).m_values);
    }

    public int findStringIndex(String value)
    {
        for (int i = 0; i < m_values.size(); i++)
        {
            String s = getString(i);
            if (s == null ? value == null : s.equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    public Object remove(int index)
    {
        return m_values.remove(index);
    }

    public void removeAll()
    {
        m_values.clear();
    }

    public void setElementType(int type)
    {
        m_elementType = type;
    }

    public String toString()
    {
        return m_values.toString();
    }
}
