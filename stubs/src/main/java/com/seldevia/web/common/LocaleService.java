/*
 * Stand-in for the web layer of the same maker (see stubs/ in the README): the locale of the
 * current user. Here there is no web session: it is the JVM's default locale.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.web.common;

import java.util.Locale;

public class LocaleService
{
    public static Locale getLocale()
    {
        return Locale.getDefault();
    }
}
