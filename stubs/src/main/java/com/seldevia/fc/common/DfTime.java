/*
 * Stand-in for the repository client library (see stubs/ in the README): a point in time.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time, or the null date (no time). Patterns are the repository's (mm/dd/yyyy hh:mi:ss: mm is the
 * month, mi the minutes, hh the 24-hour hour) or, when they hold none of those, SimpleDateFormat's.
 */
public class DfTime implements IDfTime
{
    public static final IDfTime DF_NULLDATE = new DfTime((Date) null);

    /** The pattern of the repository's default time strings. */
    public static final String DEFAULT_PATTERN = "mm/dd/yyyy hh:mi:ss";

    private final Date m_date;

    /** Now. */
    public DfTime()
    {
        m_date = new Date();
    }

    public DfTime(Date date)
    {
        m_date = date == null ? null : new Date(date.getTime());
    }

    /** A time string in the default pattern, yyyy-mm-dd[ hh:mi:ss], or a number of milliseconds; the null date when unreadable. */
    public DfTime(String value)
    {
        m_date = parse(value, null);
    }

    public DfTime(String value, String pattern)
    {
        m_date = parse(value, pattern);
    }

    public static Date parse(String value, String pattern)
    {
        if (value == null || value.trim().length() == 0 || value.trim().equalsIgnoreCase("nulldate"))
        {
            return null;
        }
        value = value.trim();
        String[] patterns = pattern != null ? new String[] {pattern}
            : new String[] {DEFAULT_PATTERN, "mm/dd/yyyy", "yyyy-mm-dd hh:mi:ss", "yyyy-mm-dd", "yyyy/mm/dd hh:mi:ss", "yyyy/mm/dd"};
        for (String p : patterns)
        {
            SimpleDateFormat format = new SimpleDateFormat(toJavaPattern(p));
            format.setLenient(false);
            try
            {
                return format.parse(value);
            }
            catch (ParseException e)
            {
                // try the next
            }
        }
        return null;
    }

    /** The repository's pattern letters as SimpleDateFormat's. */
    public static String toJavaPattern(String pattern)
    {
        String p = pattern.toLowerCase();
        if (!p.contains("mm") && !p.contains("mi") && !p.contains("hh") && !p.contains("yyyy") && !p.contains("yy"))
        {
            return pattern;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < p.length(); )
        {
            if (p.startsWith("yyyy", i))
            {
                out.append("yyyy");
                i += 4;
            }
            else if (p.startsWith("yy", i))
            {
                out.append("yy");
                i += 2;
            }
            else if (p.startsWith("mm", i))
            {
                out.append("MM");
                i += 2;
            }
            else if (p.startsWith("mi", i))
            {
                out.append("mm");
                i += 2;
            }
            else if (p.startsWith("dd", i))
            {
                out.append("dd");
                i += 2;
            }
            else if (p.startsWith("hh", i))
            {
                out.append("HH");
                i += 2;
            }
            else if (p.startsWith("ss", i))
            {
                out.append("ss");
                i += 2;
            }
            else
            {
                char c = p.charAt(i++);
                out.append(Character.isLetter(c) ? "'" + c + "'" : String.valueOf(c));
            }
        }
        return out.toString();
    }

    public Date getDate()
    {
        return m_date == null ? null : new Date(m_date.getTime());
    }

    public boolean isNullDate()
    {
        return m_date == null;
    }

    public String asString(String pattern)
    {
        if (m_date == null)
        {
            return "";
        }
        return new SimpleDateFormat(toJavaPattern(pattern == null ? DEFAULT_PATTERN : pattern)).format(m_date);
    }

    public int compareTo(IDfTime other)
    {
        Date o = other == null ? null : other.getDate();
        if (m_date == null || o == null)
        {
            return m_date == null ? (o == null ? 0 : -1) : 1;
        }
        return m_date.compareTo(o);
    }

    public boolean equals(Object other)
    {
        return other instanceof IDfTime && compareTo((IDfTime) other) == 0;
    }

    public int hashCode()
    {
        return m_date == null ? 0 : m_date.hashCode();
    }

    public String toString()
    {
        return asString(DEFAULT_PATTERN);
    }
}
