/*
 * Stand-in for the repository client library (see stubs/ in the README): named values.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values in the order they were put; a value's type (IDfAttr constants) is from its Java class.
 */
public class DfProperties implements IDfProperties
{
    private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    public IDfList getProperties()
    {
        DfList names = new DfList(IDfAttr.DM_STRING);
        for (String name : m_values.keySet())
        {
            names.appendString(name);
        }
        return names;
    }

    public int getPropertyType(String name) throws DfException
    {
        Object value = m_values.get(name);
        if (value instanceof Boolean)
        {
            return IDfAttr.DM_BOOLEAN;
        }
        if (value instanceof Integer)
        {
            return IDfAttr.DM_INTEGER;
        }
        if (value instanceof IDfId)
        {
            return IDfAttr.DM_ID;
        }
        if (value instanceof IDfTime)
        {
            return IDfAttr.DM_TIME;
        }
        if (value instanceof Double)
        {
            return IDfAttr.DM_DOUBLE;
        }
        return IDfAttr.DM_STRING;
    }

    public Object get(String name)
    {
        return m_values.get(name);
    }

    public String getString(String name)
    {
        Object value = m_values.get(name);
        if (value == null)
        {
            return null;
        }
        return value instanceof IDfId ? ((IDfId) value).getId() : value.toString();
    }

    public boolean getBoolean(String name)
    {
        Object value = m_values.get(name);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : DfUtil.toBoolean(getString(name));
    }

    public IDfId getId(String name)
    {
        Object value = m_values.get(name);
        // a missing value is the null id, as callers test (MultiStepTransformer: "0000000000000000")
        if (value == null)
        {
            return new DfId("0000000000000000");
        }
        return value instanceof IDfId ? (IDfId) value : new DfId(value.toString());
    }

    public void putString(String name, String value)
    {
        m_values.put(name, value);
    }

    public void putInt(String name, int value)
    {
        m_values.put(name, Integer.valueOf(value));
    }

    public void putBoolean(String name, boolean value)
    {
        m_values.put(name, Boolean.valueOf(value));
    }
}
