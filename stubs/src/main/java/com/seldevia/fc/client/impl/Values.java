/*
 * Stand-in for the repository server (see stubs/ in the README): conversions between attribute values.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.seldevia.fc.client.impl.dql.DqlStore;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * Stored values are as DqlStore describes them: String, Integer, Boolean, Double, Date (null: no time)
 * and String ids.
 */
public final class Values
{
    private Values()
    {
    }

    /** A copy of a repeating value as a list (an empty one for none, a one-element one for a single value). */
    public static List<Object> list(Object value)
    {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof List)
        {
            list.addAll((List<?>) value);
        }
        else if (value != null)
        {
            list.add(value);
        }
        return list;
    }

    /** A value as stored for a datatype. */
    public static Object convert(Object value, int datatype)
    {
        if (value instanceof IDfId)
        {
            value = ((IDfId) value).getId();
        }
        else if (value instanceof IDfTime)
        {
            value = ((IDfTime) value).getDate();
        }
        switch (datatype)
        {
            case DqlStore.BOOLEAN:
                if (value instanceof Boolean)
                {
                    return value;
                }
                if (value instanceof Number)
                {
                    return Boolean.valueOf(((Number) value).intValue() != 0);
                }
                return Boolean.valueOf(value != null && DfUtil.toBoolean(value.toString()));
            case DqlStore.INTEGER:
                if (value instanceof Number)
                {
                    return Integer.valueOf(((Number) value).intValue());
                }
                if (value instanceof Boolean)
                {
                    return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
                }
                return Integer.valueOf(parseDouble(value).intValue());
            case DqlStore.DOUBLE:
                if (value instanceof Number)
                {
                    return Double.valueOf(((Number) value).doubleValue());
                }
                return parseDouble(value);
            case DqlStore.TIME:
                if (value == null || value instanceof Date)
                {
                    return value;
                }
                return DfTime.parse(value.toString(), null);
            case DqlStore.ID:
                return value == null || value.toString().length() == 0 ? "0000000000000000" : value.toString();
            default:
                if (value instanceof Date)
                {
                    return new DfTime((Date) value).toString();
                }
                return value == null ? "" : value.toString();
        }
    }

    private static Double parseDouble(Object value)
    {
        try
        {
            return Double.valueOf(value == null || value.toString().trim().length() == 0 ? "0" : value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return Double.valueOf(0);
        }
    }

    /** A value as the string the typed getters answer. */
    /** The values as strings, joined by the separator (a comma when null). */
    public static String join(List<Object> values, String separator)
    {
        StringBuilder buf = new StringBuilder();
        for (Object v : values)
        {
            if (buf.length() > 0)
            {
                buf.append(separator == null ? "," : separator);
            }
            buf.append(asString(v));
        }
        return buf.toString();
    }

    /** The index of the first value whose string is the given one, or -1. */
    public static int indexOf(List<Object> values, String value)
    {
        for (int i = 0; i < values.size(); i++)
        {
            if (asString(values.get(i)).equals(value))
            {
                return i;
            }
        }
        return -1;
    }

    public static String asString(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof Date)
        {
            return new DfTime((Date) value).toString();
        }
        if (value instanceof List)
        {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? "" : asString(list.get(0));
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value).booleanValue() ? "T" : "F";
        }
        return value.toString();
    }
}
