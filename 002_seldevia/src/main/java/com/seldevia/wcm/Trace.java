package com.seldevia.wcm;

import com.seldevia.fc.common.DfLogger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * The Trace class is created to encapsulate WCM tracing codes. In order to trace for a class,
 * There are three steps to go through. <br>
 * 1) add a debug key into WcmTraceProp.properties file if not added already. A debug key
 *    is in a format of [ClassName].traceFlagName=true/false. <br>
 * 2) add a public flag into this class called traceFlagName <br>
 * 3) add the following segment of codes into the class with a proper message.
 * <pre>
 *      if (Trace.traceFlagName)
 *      {
 *            Trace.println(this, "DQL:" + dqlToUse);
 *      }
 * </pre>
 *
 * Trace.println logs at debug level, Trace.trace(Object, String) at trace level.<br>
 * Both check for the user session trace flag and if not set default to the global trace flag.<br>
 *
 * There is an inner class Trace.Context used to store user session trace related information.
 *
 */
public class Trace implements Serializable
{
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Global Trace flags
	// Each key in WcmTraceProp.properties has the form package.ClassName.flagName=true/false;
	// initTraceFlags() sets the public static boolean field flagName of that class.
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	//Adding global trace flags goes here
  //-------------------------------------------------------------
  // Wcm Core functionality
  //-------------------------------------------------------------
	/// Determines if tracing is to be enabled at the session level by default, when no
	/// user session trace flag has been set through Trace.Context.
	public static boolean WCMSESSIONENABLEDBYDEFAULT 	   = false;
  /**
   * Each flag must stay public, static, non-final and boolean, because initTraceFlags finds it by
   * name with getField and sets it with setBoolean.
   */
  public static boolean WCMCONTENT                       = false;
  public static boolean WCMDQLUTIL                       = false;
  public static boolean WCMUTIL                          = false;
  public static boolean WCMPARSERERROR                   = false;
  public static boolean WCMSERVERMETHODUTIL              = false;
  public static boolean WCMDELETEOBJECT                  = false;
  public static boolean WCMCHECKINSRVC                   = false;
  public static boolean WCMCHECKOUTSRVC                  = false;
  public static boolean WCMCANCELCHECKOUTSRVC            = false;
  public static boolean WCMEDITSRVC                      = false;
  public static boolean WCMSESSIONLIFECYCLEEVENT         = false;
  public static boolean WCMASYNCTASK                     = false;
  public static boolean WCMPUBLISH                       = false;
  public static boolean WCMCHANGESET                     = false;
  public static boolean WCMAPPCONFIG                     = false;
  public static boolean WCMSERVERMETHOD_SESSION          = false;
  public static boolean WCMCLIPBOARDSRVC                 = false;
  public static boolean WCMTRACE                         = false;
  public static boolean WCMMONITORJOB                    = false;
  public static boolean WCMPROCESSWORKFLOW               = false;
  public static boolean WCMDYNAMICCONTENTJOB             = false;
  public static boolean WCMDYNAMICCONTENTJOB_ERROR       = false;
  public static boolean WCMOBJECTBAGJOB                  = false;
  public static boolean WCMOBJECTBAGJOB_DETAIL           = false;
  public static boolean WCMSTRATTRANSLATIONWF            = false;
  public static boolean WCMSERVERSIDEUTIL                = false;
  public static boolean WCMLIFECYCLESRVC                 = false;
  public static boolean WCMAPPCONTEXT                    = false;
  public static boolean WCMUPDATEXMLCONTENT              = false;
  public static boolean WCMADDEDITION                    = false;
  public static boolean WCMVERSIONINFO                   = false;
  public static boolean WCMPOSTREPLICATION               = false;
  public static boolean WCMPOSTREPLICATION_SAVE          = false;
  public static boolean WCMPAGEBUILDER                   = false;
  public static boolean WCMTRANSFORMATION                = false;
  public static boolean WCMXSLTUTIL                   	 = false;

	public static final String TRACE_FILE_NAME = "WcmTraceProp.properties";
	/**
	 * This map is created lazily by whichever synchronized method runs first. It is keyed by
	 * thread name with the value equal to the key, so a non-null get means suspended.
	 */
	private static HashMap m_suspendedThreads; // a set of threads that trace will be suspended

	/**
	 * This block must stay below the flag declarations. Static initializers run in textual order,
	 * so an "= false" placed after it would reset what the file set.
	 */
	static
	{
		//import trace properties file
		Properties traceProperties = WcmUtil.getProperties(TRACE_FILE_NAME, null);
		// A null Properties, or a flag the file does not name, leaves the default. The "Trace
		// initialization" lines reach the log only if tracing is already enabled. That depends on
		// the session flag or on an earlier key having set WCMSESSIONENABLEDBYDEFAULT, and
		// Properties enumerates keys in no fixed order.
		initTraceFlags(traceProperties);
	}


  /**
   * overload method
   * Tracing codes at debug level, attributed to the Trace class.
   * @param strMessage trace message
   */
  public static void trace(String strMessage)
  {
    // Despite its name, this overload logs at DEBUG, unlike trace(Object, String), which logs at
    // TRACE.
    println(Trace.class, strMessage);
  }//end trace

  /**
   * overload method
   * Tracing codes at trace level, attributed to the given object.
   * @param obj the strMessage related object
   * @param strMessage trace message
   */
  public static void trace(Object obj, String strMessage)
  {
		if (!isSuspended() && isTracingEnabled())
		{
			DfLogger.getLogger(obj).log(Level.TRACE, strMessage);
		}
  }//end trace

	/**
	* overload method
	* Tracing codes at debug level, attributed to the Trace class.
	* @param strMessage trace message
	*/
  public static void println(String strMessage)
  {
    println(Trace.class, strMessage);
  }//end println

	/**
	* overload method
	* Tracing codes at debug level, attributed to the given object.
	* @param obj the strMessage related object
	* @param strMessage trace message
	*/
  public static void println(Object obj, String strMessage)
  {
		if (!isSuspended() && isTracingEnabled())
		{
			DfLogger.getLogger(obj).log(Level.DEBUG, strMessage);
		}
  }//end println

	/**
	 * overload method
	 * Tracing exceptions.
	 * @param strMessage trace message
	 * @param t exception to trace
	 */
	public static void error(String strMessage, Throwable t)
	{
		error(Trace.class, strMessage, t);
	}//end error

	/**
	 * overload method
	 * Tracing exceptions.
	 * @param obj the object related to the strMessage
	 * @param strMessage trace message
	 * @param t exception to trace
	 */
	public static void error(Object obj, String strMessage, Throwable t)
	{
		if (!isSuspended() && isTracingEnabled())
		{
			// Errors are dropped too when tracing is disabled or suspended, not only debug output.
			DfLogger.getLogger(obj).log(Level.ERROR, strMessage, t);
		}
	}//end error

	/**
	 * Used by println, trace and error to determine whether tracing is enabled for the current session.
	 * The user session trace flag is used if set; otherwise WCMSESSIONENABLEDBYDEFAULT decides.
	 *
	 * @return boolean. <true> to indicate given session is enabled to print trace messages,
	 * <false> otherwise
	 *
	 */
	public static boolean isTracingEnabled()
	{
		// This creates and stores a Context on first use in this thread context.
		Boolean sessionFlag = Trace.Context.get().getUserSessionTrace();

		// An explicit session flag always wins. FALSE disables tracing even when
		// WCMSESSIONENABLEDBYDEFAULT is true, and TRUE enables it when the default is false.
		if (sessionFlag != null)
		{
			if ( ! sessionFlag.booleanValue() )
				return false;
		}
		else if (!WCMSESSIONENABLEDBYDEFAULT)
			return false;

		return true;
	}

	/**
	 * Suspends trace in the current thread.
	 * Mostly used to supress DFC errors from being issued.
	 * A single resume call ends the suspension.
	 */
	public static synchronized void suspendTracing()
	{
		if (m_suspendedThreads == null)
		{
			m_suspendedThreads = new HashMap(9);
		}

		String strCurrentThread = Thread.currentThread().getName();

		// Suspension does not nest: three suspends are undone by one resume. It is keyed by name,
		// so threads sharing a name share the state, and resume must run before the thread is
		// renamed.
		m_suspendedThreads.put(strCurrentThread, strCurrentThread);
	}

	/**
	 * Resume trace in the current thread
	 * Mostly used to supress DFC errors from being issued.
	 */
	public static synchronized void resumeTracing()
	{
		if (m_suspendedThreads == null)
		{
			m_suspendedThreads = new HashMap(9);
		}

		String strCurrentThread = Thread.currentThread().getName();

		m_suspendedThreads.remove(strCurrentThread);
	}


	/**
	 * Return true to indicate tracing is suspended in the current thread
	 * @return boolean. <true> to indicate trace is suspended, <false> otherwise
	 */
	private static synchronized boolean isSuspended()
	{
		if (m_suspendedThreads == null)
		{
			m_suspendedThreads = new HashMap(9);
		}

		String strCurrentThread = Thread.currentThread().getName();

		return m_suspendedThreads.get(strCurrentThread) != null;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// initial all flags by reading from a properties file installed with WCM
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	private static void initTraceFlags(Properties traceProperties)
	{
		boolean bFieldInitialised;
		boolean bFieldValue;

		try
		{

			if (traceProperties == null)
				return;

			Enumeration keys = traceProperties.keys();

			while (keys.hasMoreElements())
			{
				String strKey = (String) keys.nextElement();
				String strValue = traceProperties.getProperty(strKey);
		
				// The format of the key element is package.className.staticFieldName 
				int iLastDot = strKey.lastIndexOf(".");
				// Keys without a dot are skipped. For example,
				// "com.seldevia.wcm.Trace.WCMPUBLISH=TRUE" splits at the last dot into class
				// com.seldevia.wcm.Trace and field WCMPUBLISH.
				if (iLastDot != -1)
				{
					bFieldInitialised = false;
					// Only "true", in any case, sets the flag; any other value, such as "yes" or
					// "1", sets it false.
					bFieldValue = strValue.equalsIgnoreCase("true");
					
					// Split the values up
					String strClassName  = strKey.substring(0, iLastDot);
					String strFieldName  = strKey.substring(iLastDot + 1);
		
					try
					{
						// Loading a named class this way also runs its static initializer. Naming
						// Trace itself is fine, because its initialization is already in progress
						// on this thread.
						Class traceClass = Class.forName(strClassName);
						Field traceField = traceClass.getField(strFieldName);
						traceField.setBoolean(null, bFieldValue);
						// This is reached only when setBoolean succeeded. An unknown class or
						// field, a non-boolean field or a final field lands in a catch, logs
						// "Unable to locate" and leaves the field unchanged.
						bFieldInitialised = true;
					}
					catch (ClassNotFoundException e) {}
					catch (NoSuchFieldException e)   {}
					catch (IllegalArgumentException e) {}
					catch (IllegalAccessException e) {}
					catch (SecurityException e) {}
		
					if (bFieldInitialised)
						println("Trace initialization: " + strKey + " set to " + Boolean.toString(bFieldValue));
					else
						println("Trace initialization: Unable to locate public static boolean trace field: " + strKey);
				}
			}
		}
		catch (MissingResourceException e)
		{
			// if cannot find the property file, give up tracing
		}
	}

	/**
	 * This class provides a storage place for a single instance which should be unique
	 * within a given user session.
	 */
	public static class Context implements Serializable
	{
		/**
		 * The user session level tracing flag.
		 * @serial
		 */
		private Boolean m_userSessionTrace = null;

		/**
		 * The Key used to get this context into thread storage areas, allowing
		 * a single Context per user session to be created.
		 */
		private static final String WCM_TRACE_CONTEXT_KEY = "WcmTraceContext";

		/**
		 * Apart from deserialization, instances are made only through get(), so each
		 * thread-context slot holds a single Context.
		 */
		private Context()
		{}

		public static Context get()
		{
			Context aContext = (Context)WcmThreadContext.getVariable(Trace.Context.WCM_TRACE_CONTEXT_KEY);

			if (aContext == null)
			{
			  aContext = new Context();
			  // The context is stored under WCM_TRACE_CONTEXT_KEY so that later calls seeing the
			  // same WcmThreadContext reuse this instance.
			  WcmThreadContext.setVariable(Trace.Context.WCM_TRACE_CONTEXT_KEY, aContext);
			}

			return aContext;
		}

		public void init(Context traceContext)
		{
			// Copying from itself or from null does nothing, so a null argument does not clear the
			// current flag.
			if ((traceContext == null) || (traceContext == this))
				return;

			init(traceContext.m_userSessionTrace);
		}

		public void init(Boolean userSessionFlag)
		{
			// Null is allowed and means unset, so isTracingEnabled falls back to
			// WCMSESSIONENABLEDBYDEFAULT.
			m_userSessionTrace = userSessionFlag;
		}

		/**
		 * Initializes the user session trace flag; the DFC and DMCL trace parameters
		 * are accepted but not used.
		 */
		public void init(Boolean userSessionFlag, Boolean dfcCallStackFlag, Boolean dfcTraceFlag, String dfcTraceFile, Integer dfcTraceLevel, Boolean dmclTraceFlag, String dmclTraceFile, Integer dmclTraceLevel)
		{
			init(userSessionFlag);
		}

		/**
		 * This method is invoked upon log-on; it currently does nothing.
		 */
		public void applyToAppContext(IWcmAppContext appContext)
		{
		}

		/**
		 * This returns null when no flag has been set.
		 */
		public Boolean getUserSessionTrace()
		{
			return m_userSessionTrace;
		}
	}

}//end Trace
