package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmAppContext;
import com.seldevia.wcm.WcmSessionManagerEventListener;

import java.util.Hashtable;
import java.util.Locale;

/**
 **************************************************************************************************
 * This class provides way to create an application context, which is a simple information header
 * that enables the notion of docbase various WCM functions.
 *
 **************************************************************************************************
 */
public class WcmServerMethodAppContext
{
    /**
     * Creates and returns an IWcmAppContext object for the given DocBase and
     * User Name
     * 
     * @param docbase
     * @param userName
     * @param password
     * @return IWcmAppContext object, whose session manager gives access
     *         to the docbase, or null if no session could be created
     */
    public static IWcmAppContext getAppContext(String docbase, String userName, String password)
    {
        // Only null is rejected here; empty strings go on to the login attempt.
        if (docbase == null || userName == null)
        {
            if (Trace.WCMSERVERMETHOD_SESSION)
            {
                Trace.println("WcmServerMethodAppContext: Error; docbase or user names are not specified.");
            }
            return null;
        }

        IDfSessionManager dfSessionManager = null;
        IDfSession dfSession = null;
        try
        {
            IDfClient dfClient = new DfClient();
            dfSessionManager = dfClient.newSessionManager();
            dfSessionManager.setLocale(Locale.getDefault().toString());

            DfLoginInfo loginInfo = new DfLoginInfo();
            loginInfo.setUser(userName);
            loginInfo.setPassword(password);

            dfSessionManager.setIdentity(docbase, loginInfo);
            dfSessionManager.setListener(new WcmSessionManagerEventListener());

            // This session only proves that the login works. The finally block releases it on
            // every path, including success, and the returned context keeps the session manager
            // with the identity set for later sessions.
            dfSession = dfSessionManager.getSession(docbase);

            // Returning null here makes the caller use return code 100.
            if (dfSession == null || !dfSession.isConnected())
            {
                if (Trace.WCMSERVERMETHOD_SESSION)
                {
                    Trace.println("WcmServerMethodAppContext: failed to create a session to access " + docbase + " for user " + userName);
                }
                return null;
            }

            IWcmAppContext appContext = new WcmAppContext(dfSessionManager, docbase, Locale.getDefault(), new Hashtable(),
                    System.getProperty("java.io.tmpdir"), null);

            // Copies the current trace settings into the new context.
            Trace.Context.get().applyToAppContext(appContext);

            return appContext;
        }
        catch (DfException e)
        {
            if (Trace.WCMSERVERMETHOD_SESSION)
            {
                Trace.println("WcmServerMethodAppContext: exception=" + e);
            }
        }
        finally
        {
            if (dfSession != null)
            {
                dfSessionManager.release(dfSession);
            }
        }
        return null;
    }
}
