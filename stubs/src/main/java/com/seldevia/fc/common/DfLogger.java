/*
 * Stand-in for the repository client library (see stubs/ in the README): logging through log4j.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs through the log4j logger named after the source (its class name; a String or Class source names
 * it directly). A message is either text or a message id of a registered bundle, formatted with its
 * arguments.
 */
public class DfLogger
{
    private static final List<ResourceBundle> s_bundles = new CopyOnWriteArrayList<ResourceBundle>();

    public static void registerResourceBundle(ResourceBundle bundle)
    {
        if (bundle != null && !s_bundles.contains(bundle))
        {
            s_bundles.add(bundle);
        }
    }

    public static Logger getLogger(Object source)
    {
        String name;
        if (source == null)
        {
            name = "com.seldevia.fc";
        }
        else if (source instanceof String)
        {
            name = (String) source;
        }
        else if (source instanceof Class)
        {
            name = ((Class<?>) source).getName();
        }
        else
        {
            name = source.getClass().getName();
        }
        return Logger.getLogger(name);
    }

    /** The text of a message id from the registered bundles, formatted with the arguments; the id itself (with the arguments) when no bundle has it. */
    static String formatMessage(String message, Object[] args)
    {
        for (ResourceBundle bundle : s_bundles)
        {
            try
            {
                String pattern = bundle.getString(message);
                return args == null ? pattern : MessageFormat.format(pattern.replace("'", "''"), args);
            }
            catch (MissingResourceException e)
            {
                // the next bundle
            }
        }
        if (args == null || args.length == 0)
        {
            return message;
        }
        StringBuilder buf = new StringBuilder(message);
        for (Object arg : args)
        {
            buf.append(' ').append(arg);
        }
        return buf.toString();
    }

    private static void log(Object source, Level level, String message, String[] args, Throwable t)
    {
        Logger logger = getLogger(source);
        if (logger.isEnabledFor(level))
        {
            logger.log(level, formatMessage(message, args), t);
        }
    }

    public static boolean isTraceEnabled(Object source)
    {
        return getLogger(source).isTraceEnabled();
    }

    public static void trace(Object source, String message, String[] args, Throwable t)
    {
        log(source, Level.TRACE, message, args, t);
    }

    public static void debug(Object source, String message, String[] args, Throwable t)
    {
        log(source, Level.DEBUG, message, args, t);
    }

    public static void fatal(Object source, String message, String[] args, Throwable t)
    {
        log(source, Level.FATAL, message, args, t);
    }
}
