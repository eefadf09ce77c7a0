/*
 * Runs a pluggable ActionHandler as a server method, either from a command line or from a server
 * call. In standalone mode, command-line arguments are parsed into a parameter map and tracing is
 * configured from it. executeTheMethod then reads the docbase and login values from the map and
 * builds an application context. It passes that context to the handler's initialize before calling
 * executeAction. The outcome of each step is kept in m_returnCode, so the handler's own return
 * value becomes the method's result.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 **************************************************************************************************
 * This class provides basic mechanism to execute a custom WCMS execution method.
 * The method can be executed both in server and standalone modes.
 * 
 * An implementation of this class needs to provide a subclass of ActionHandler that implements executeAction method.
 *
 **************************************************************************************************
 */
public class WcmServerMethod
{
    /**
     * Creates a server method that delegates its work to the given action handler
     */
    public WcmServerMethod(ActionHandler actionHandler)
    {
        m_actionHandler = actionHandler;
    }

    /**
     * Execute the method as a separate java application
     */
    public void executeInStandAloneMode(String[] args)
    {
        // Tracing is configured before the start banner is printed; setting m_standAloneMode below
        // stops executeTheMethod from configuring it a second time.
        HashMap parameters = WcmServerMethodUtil.parseInputParameters(args);
        setUpTracing(parameters);
        if (Trace.WCMSERVERMETHOD_SESSION)
        {
            Trace.println(WcmServerMethod.class," ");
            Trace.println(WcmServerMethod.class," ");
            Trace.println(WcmServerMethod.class," ");
            Trace.println(WcmServerMethod.class,"----------------------------------------------------");
            Trace.println(WcmServerMethod.class,"execute: invoke at " + java.util.Calendar.getInstance().getTime());
            if (m_actionHandler != null)
            {
                Trace.println(WcmServerMethod.class,"execute: ActionHandler class = " + m_actionHandler.getClass().getName());
            }
        }

        m_standAloneMode = true;
        OutputStream output = new ByteArrayOutputStream();
        try
        {
            executeTheMethod(parameters, output);
        }
        catch (Exception e)
        {
            if (Trace.WCMSERVERMETHOD_SESSION)
            {
                Trace.println(WcmServerMethod.class,"execute: Error=" + e);
                Trace.println(WcmServerMethod.class,"stack trace=" + getStackTrace(e));
            }
            // Any exception escaping the run becomes return code 10, the same code handlers return
            // for their own failures.
            m_returnCode = 10;
        }

        if (Trace.WCMSERVERMETHOD_SESSION)
        {
            Trace.println(WcmServerMethod.class," ");
            Trace.println(WcmServerMethod.class,"m_returnCode ="+m_returnCode);
            Trace.println(WcmServerMethod.class,"execute: exit at " + java.util.Calendar.getInstance().getTime());
            Trace.println(WcmServerMethod.class,"----------------------------------------------------");
            Trace.println(WcmServerMethod.class," ");
        }
    }

    /**
     * Turn exception stack trace to a string
     */
    private String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }

    /**
     * Execute the method
     */
    private void executeTheMethod(Map parameters, OutputStream output) throws Exception
    {
        // In server mode tracing is configured on each call here, because no standalone entry
        // point has done it first.
        if (!m_standAloneMode)
        {
            setUpTracing(parameters);
        }

        // Reset on every run so that a run which fails early does not keep a context built by an
        // earlier call.
        m_appContext = null;
        try
        {
            // Return codes set here are 10 for no parameters and 100 when no context can be built;
            // otherwise the handler's own value is kept.
            if (parameters == null || parameters.isEmpty())
            {
                // Cannot do work
                m_returnCode = 10;
                return;
            }

            if (Trace.WCMSERVERMETHOD_SESSION)
            {
                Iterator iter = parameters.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iter.next();
                    String value = entry.getValue() == null ? "" : entry.getValue().toString();
                    // credentials are never written to the trace
                    String key = entry.getKey().toString();
                    // Only the values of the keys password and ticket are masked; other values are
                    // printed as they are, and a null value prints as an empty string.
                    if ("password".equals(key) || "ticket".equals(key))
                        value = "********";
                    Trace.println(WcmServerMethod.class, entry.getKey().toString() + "=" + value);
                }
                Trace.println(WcmServerMethod.class," ");
            }
            
            // get user name and password
            String docBase = (String) parameters.get("docbase_name");
            // Credential lookup order is user, then user_name, then the empty string; for the
            // password it is password, then ticket, then the empty string. For example, the map
            // {user_name=editor, ticket=T} logs in as editor with T as the password.
            String userName = (String) parameters.get("user");
            String password = (String) parameters.get("password");
            
            if (userName == null)
            {
                userName = (String) parameters.get("user_name");
                if (userName == null)
                    userName = "";
            }
            
            if (password == null)
            {
                password = (String) parameters.get("ticket");
                if (password == null)
                    password = "";
            }

            // get application context
            m_appContext = WcmServerMethodAppContext.getAppContext(docBase, userName, password);
            if (m_appContext == null)
            {
                m_returnCode = 100; // cant' get app context
                return;
            }

            // initialize must come before executeAction, because the handler's getWcmAppContext
            // returns the context stored by this call and is null until then.
            m_actionHandler.initialize(m_appContext);
            m_returnCode = m_actionHandler.executeAction(parameters, output);
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Configure tracing flags from the method_trace_level parameter
     */
    private static void setUpTracing(Map parameters)
    {
        // Trace settings change only for a numeric method_trace_level; a missing or non-numeric
        // value leaves the current settings untouched.
        if (!parameters.containsKey("method_trace_level"))
            return;

        String traceLevelStr = (String) parameters.get("method_trace_level");
        int traceLevel;
        try
        {
            traceLevel = Integer.parseInt(traceLevelStr);
        }
        catch (NumberFormatException ignore)
        {
            return; // ignore
        }

        Trace.Context tContext = Trace.Context.get();

        // Level 0 turns tracing off and the odd levels 1, 3, 5 and 7 turn it on; any other number,
        // such as 2 or 9, falls through the switch and changes nothing.
        switch (traceLevel)
        {
        case 0:
            tContext.init(new Boolean(false));
            break;
        case 1:
        case 3:
        case 5:
        case 7:
            tContext.init(new Boolean(true));
            break;
        }
    }

    // //////////////////////////////////////////////////////////
    // private data members
    // //////////////////////////////////////////////////////////
    private IWcmAppContext m_appContext = null;
    /**
     * Starts at 0 and is overwritten by each run with 10, 100 or the handler's result.
     */
    private int m_returnCode = 0;
    private boolean m_standAloneMode = false;           // set to true if the method is executed as a stand-alone java application

    // //////////////////////////////////////////////////////////
    // inner class to give implementers a way to customize the behavior of this class;
    // subclasses override executeAction, as WcmObjectBagJobActionHandler does
    // //////////////////////////////////////////////////////////
    public static abstract class ActionHandler
    {
        public ActionHandler()
        {
        }

        public void initialize(IWcmAppContext appContext)
        {
            m_appContext = appContext;
        }

        public IWcmAppContext getWcmAppContext()
        {
            return m_appContext;
        }

        /**
         * Fallback for subclasses that do not override this method: it queues a localized error
         * report saying the action is not defined, then returns 10. It needs initialize to have
         * been called first, since it dereferences the stored context.
         */
        public int executeAction(Map parameters, OutputStream output) throws DfException
        {
            if (Trace.WCMSERVERMETHOD_SESSION)
            {
                Trace.println(ActionHandler.class, "execute: Error; action is not defined or recognized");
            }
            WcmServerMethodUtil.queueErrorReport(m_appContext, 
                        m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"), 
                        m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_ACTION_NOT_DEFINED","", null, null));
            return 10;
        }

        private IWcmAppContext m_appContext = null;
    }

    private ActionHandler m_actionHandler;              // the customized actionHandler for the method
}
