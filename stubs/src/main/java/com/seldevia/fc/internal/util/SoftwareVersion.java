/*
 * Stand-in for the repository client library (see stubs/ in the README): a software version number.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.internal.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers at the start of a version string ("5.3.0.125 ..."), compared number by number.
 */
public class SoftwareVersion implements Comparable<SoftwareVersion>
{
    private final List<Integer> m_numbers = new ArrayList<Integer>();

    public SoftwareVersion(String version)
    {
        String v = version == null ? "" : version.trim();
        int end = 0;
        while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.'))
        {
            end++;
        }
        for (String part : v.substring(0, end).split("\\."))
        {
            if (part.length() > 0)
            {
                m_numbers.add(Integer.valueOf(part));
            }
        }
    }

    public int compareTo(SoftwareVersion other)
    {
        int n = Math.max(m_numbers.size(), other.m_numbers.size());
        for (int i = 0; i < n; i++)
        {
            int a = i < m_numbers.size() ? m_numbers.get(i).intValue() : 0;
            int b = i < other.m_numbers.size() ? other.m_numbers.get(i).intValue() : 0;
            if (a != b)
            {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
