/*
 * Stand-in for the repository client library (see stubs/ in the README): one search result, the
 * values of a row of the query's collection.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search.impl.result;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.search.IDfResultEntry;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DfResultEntry implements IDfResultEntry
{
    /** The current row of a collection. */
    public DfResultEntry(IDfCollection row) throws DfException
    {
        for (int i = 0; i < row.getAttrCount(); i++)
        {
            IDfAttr attr = row.getAttr(i);
            String name = attr.getName().toLowerCase();
            List<String> values = new ArrayList<String>();
            if (attr.isRepeating())
            {
                for (int v = 0; v < row.getValueCount(name); v++)
                {
                    values.add(row.getRepeatingString(name, v));
                }
            }
            else
            {
                values.add(row.getString(name));
            }
            m_types.put(name, attr.getDataType());
            m_repeating.put(name, attr.isRepeating());
            m_values.put(name, values);
            if (!attr.isRepeating() && attr.getDataType() == IDfAttr.DM_TIME)
            {
                m_times.put(name, row.getTime(name));
            }
            if (!attr.isRepeating() && attr.getDataType() == IDfAttr.DM_BOOLEAN)
            {
                m_booleans.put(name, row.getBoolean(name));
            }
        }
    }

    public boolean hasAttr(String attrName)
    {
        return m_values.containsKey(attrName.toLowerCase());
    }

    public boolean isAttrRepeating(String attrName)
    {
        return Boolean.TRUE.equals(m_repeating.get(attrName.toLowerCase()));
    }

    public int getAttrDataType(String attrName)
    {
        Integer type = m_types.get(attrName.toLowerCase());
        return type == null ? IDfAttr.DM_STRING : type;
    }

    public String getString(String attrName)
    {
        List<String> values = m_values.get(attrName.toLowerCase());
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    public boolean getBoolean(String attrName)
    {
        Boolean value = m_booleans.get(attrName.toLowerCase());
        return value != null ? value : Boolean.parseBoolean(getString(attrName));
    }

    public IDfTime getTime(String attrName)
    {
        IDfTime value = m_times.get(attrName.toLowerCase());
        return value != null ? value : new DfTime(getString(attrName));
    }

    public String getAllRepeatingStrings(String attrName, String separator)
    {
        List<String> values = m_values.get(attrName.toLowerCase());
        return values == null ? "" : String.join(separator == null ? "," : separator, values);
    }

    private final Map<String, List<String>> m_values = new LinkedHashMap<String, List<String>>();
    private final Map<String, Integer> m_types = new LinkedHashMap<String, Integer>();
    private final Map<String, Boolean> m_repeating = new LinkedHashMap<String, Boolean>();
    private final Map<String, IDfTime> m_times = new LinkedHashMap<String, IDfTime>();
    private final Map<String, Boolean> m_booleans = new LinkedHashMap<String, Boolean>();
}
