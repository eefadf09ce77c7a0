/*
 * Stand-in for the repository client library (see stubs/ in the README): a list of search results
 * with a cursor.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search.impl.result;

import com.seldevia.fc.client.search.IDfResultEntry;
import com.seldevia.fc.client.search.IDfResultsSet;

import java.util.ArrayList;
import java.util.List;

public class DfResultsSet implements IDfResultsSet
{
    public void add(IDfResultEntry entry)
    {
        m_entries.add(entry);
    }

    public int size()
    {
        return m_entries.size();
    }

    public void reset()
    {
        m_index = -1;
    }

    public boolean next()
    {
        if (m_index + 1 < m_entries.size())
        {
            m_index++;
            return true;
        }
        return false;
    }

    public IDfResultEntry getResult()
    {
        return m_index >= 0 && m_index < m_entries.size() ? m_entries.get(m_index) : null;
    }

    private final List<IDfResultEntry> m_entries = new ArrayList<IDfResultEntry>();
    private int m_index = -1;
}
