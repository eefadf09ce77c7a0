package com.seldevia.wp.app;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmAppContext;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 **************************************************************************************************
 * This class provides the application context of a web application user: the IWcmAppContext of
 * the docbase the user currently works in, kept in the user's HTTP session.
 *
 * The login of the web application puts into the HTTP session:
 * <ul>
 * <li>SESSION_MANAGER_ATTR: the IDfSessionManager holding the user's identity</li>
 * <li>CURRENT_DOCBASE_ATTR: the name of the docbase the user currently works in</li>
 * <li>LOCALE_ATTR (optional): the user's Locale; the default locale otherwise</li>
 * </ul>
 * The app contexts are created on first use, one per docbase, and kept in the app context
 * table of the HTTP session (APP_CONTEXT_TABLE_ATTR), where WcmAppContext registers itself.
 **************************************************************************************************
 */
public class WcmHttpAppContext
{
    public static final String SESSION_MANAGER_ATTR   = "com.seldevia.wp.app.sessionManager";
    public static final String CURRENT_DOCBASE_ATTR   = "com.seldevia.wp.app.currentDocbase";
    public static final String LOCALE_ATTR            = "com.seldevia.wp.app.locale";
    public static final String APP_CONTEXT_TABLE_ATTR = "com.seldevia.wp.app.appContextTable";

    /**
     * Returns the application context of the docbase the user of the HTTP session currently
     * works in.
     *
     * @param httpSession the user's HTTP session
     * @return IWcmAppContext object whose session manager gives access to the current docbase,
     *         or null if the user has not logged in to a docbase
     */
    public static IWcmAppContext getCurrentDocbaseAppContext(HttpSession httpSession)
    {
        if (httpSession == null)
        {
            return null;
        }

        String docbase = (String) httpSession.getAttribute(CURRENT_DOCBASE_ATTR);
        if (docbase == null)
        {
            if (Trace.WCMAPPCONTEXT)
            {
                Trace.println("WcmHttpAppContext: no current docbase in HTTP session " + httpSession.getId());
            }
            return null;
        }

        synchronized (httpSession)
        {
            Hashtable appContextTable = (Hashtable) httpSession.getAttribute(APP_CONTEXT_TABLE_ATTR);
            if (appContextTable == null)
            {
                appContextTable = new Hashtable();
                httpSession.setAttribute(APP_CONTEXT_TABLE_ATTR, appContextTable);
            }

            IWcmAppContext appContext = (IWcmAppContext) appContextTable.get(docbase);
            if (appContext != null)
            {
                return appContext;
            }

            IDfSessionManager dfSessionManager = (IDfSessionManager) httpSession.getAttribute(SESSION_MANAGER_ATTR);
            if (dfSessionManager == null)
            {
                if (Trace.WCMAPPCONTEXT)
                {
                    Trace.println("WcmHttpAppContext: no session manager in HTTP session " + httpSession.getId()
                                  + " for docbase " + docbase);
                }
                return null;
            }

            Locale locale = (Locale) httpSession.getAttribute(LOCALE_ATTR);
            if (locale == null)
            {
                locale = Locale.getDefault();
            }

            // the new app context registers itself in the table under the docbase name
            appContext = new WcmAppContext(dfSessionManager, docbase, locale, appContextTable,
                    getTempDirectoryPath(httpSession), null);

            Trace.Context.get().applyToAppContext(appContext);

            return appContext;
        }
    }

    /*
     * The temporary directory the servlet container provides for the web application.
     */
    private static String getTempDirectoryPath(HttpSession httpSession)
    {
        ServletContext servletContext = httpSession.getServletContext();
        if (servletContext != null)
        {
            Object tempDir = servletContext.getAttribute(ServletContext.TEMPDIR);
            if (tempDir instanceof File)
            {
                return ((File) tempDir).getAbsolutePath();
            }
        }
        return System.getProperty("java.io.tmpdir");
    }
}
