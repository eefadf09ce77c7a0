package com.seldevia.wcm.pb.component;

/**
 * Escapes and unescapes the data of rich-text components the way the
 * ECMAScript <code>escape()</code> and <code>unescape()</code> functions of the
 * page builder client do: letters, digits and <code>@*_+-./</code> stay as they
 * are, other characters below 256 become <code>%XX</code> and all others
 * <code>%uXXXX</code> (upper case hexadecimal digits).
 */
public class EscapeUtil
{
    private static final String UNESCAPED_CHARS = "@*_+-./";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Escapes a string like ECMAScript <code>escape()</code>.
     * 
     * @param value the string to escape, may be null
     * @return the escaped string, or null for null
     */
    public static String escape(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length() * 2);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || UNESCAPED_CHARS.indexOf(c) >= 0)
            {
                sb.append(c);
            }
            else if (c < 256)
            {
                sb.append('%');
                sb.append(HEX_DIGITS[(c >> 4) & 0xF]);
                sb.append(HEX_DIGITS[c & 0xF]);
            }
            else
            {
                sb.append("%u");
                sb.append(HEX_DIGITS[(c >> 12) & 0xF]);
                sb.append(HEX_DIGITS[(c >> 8) & 0xF]);
                sb.append(HEX_DIGITS[(c >> 4) & 0xF]);
                sb.append(HEX_DIGITS[c & 0xF]);
            }
        }
        return sb.toString();
    }

    /**
     * Unescapes a string like ECMAScript <code>unescape()</code>: every
     * <code>%uXXXX</code> and <code>%XX</code> becomes the character it codes; a
     * '%' not followed by such a code is kept as it is.
     * 
     * @param value the string to unescape, may be null
     * @return the unescaped string, or null for null
     */
    public static String unescape(String value)
    {
        if (value == null)
        {
            return null;
        }
        int length = value.length();
        StringBuffer sb = new StringBuffer(length);
        int i = 0;
        while (i < length)
        {
            char c = value.charAt(i);
            if (c == '%')
            {
                if (i + 6 <= length && value.charAt(i + 1) == 'u' && isHex(value, i + 2, 4))
                {
                    sb.append((char)Integer.parseInt(value.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                }
                if (i + 3 <= length && isHex(value, i + 1, 2))
                {
                    sb.append((char)Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 3;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isHex(String value, int start, int count)
    {
        for (int i = start; i < start + count; i++)
        {
            if (Character.digit(value.charAt(i), 16) < 0)
            {
                return false;
            }
        }
        return true;
    }
}
