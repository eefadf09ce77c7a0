/*
 * Stand-in for the repository client library (see stubs/ in the README): string helpers.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DfUtil
{
    /** The text with each single quote doubled, as DQL string literals need. */
    public static String escapeQuotedString(String text)
    {
        return text == null ? "" : text.replace("'", "''");
    }

    /** The text as a DQL string literal. */
    public static String toQuotedString(String text)
    {
        return "'" + escapeQuotedString(text) + "'";
    }

    /** True for "true", "t", "yes", "y", "1" (any case). */
    public static boolean toBoolean(String text)
    {
        if (text == null)
        {
            return false;
        }
        String t = text.trim().toLowerCase();
        return t.equals("true") || t.equals("t") || t.equals("yes") || t.equals("y") || t.equals("1");
    }

    public static String toString(int value)
    {
        return Integer.toString(value);
    }

    /** The bundle's message for the key with {0}, {1}... filled from the arguments; the key and arguments when the bundle lacks it. */
    public static String getFormattedBundleString(ResourceBundle bundle, String key, Object[] args)
    {
        String pattern = null;
        try
        {
            pattern = bundle == null ? null : bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            pattern = null;
        }
        if (pattern == null)
        {
            StringBuilder buf = new StringBuilder("[" + key + "]");
            if (args != null)
            {
                for (Object arg : args)
                {
                    buf.append(' ').append(arg);
                }
            }
            return buf.toString();
        }
        return args == null ? pattern : MessageFormat.format(pattern.replace("'", "''"), args);
    }
}
