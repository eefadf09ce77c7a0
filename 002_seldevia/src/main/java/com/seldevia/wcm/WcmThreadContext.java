package com.seldevia.wcm;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a utility class to store/retrieve context related to the current thread
 */
public class WcmThreadContext
{

  /************************************
   * STATIC METHODS
   ************************************/

  /**
   * @return Returns null if key is not found
   **/
  public static Object getVariable(String variableKey)
  {
    // Values are visible only to the calling thread. The context lives as long as the thread does,
    // so values persist across later uses of that thread.
    WcmThreadContext aContext = get();
    if (aContext.m_map == null)
      return null;
    return aContext.m_map.get(variableKey);
  }

  /****************************************************
   * Stores a variable for the current thread
   **/
  public static void setVariable(String variableKey, Object variableValue)
  {
    WcmThreadContext aContext = get();
    // create the map if not yet
    if (aContext.m_map == null)
      aContext.m_map = new HashMap();
    // Storing null makes getVariable return null, the same result as a missing key.
    aContext.m_map.put(variableKey, variableValue);
  }


  /*********************************************************
   * NON-STATIC
   *********************************************************/

  /**
   * Private constructor to enforce usage of static factory method
   */
  private WcmThreadContext()
  {
  }

  /**
   * @return Retrieves the context object for current thread
   */
  private static WcmThreadContext get()
  {
    // Creates one context per thread on first access; the map itself is created only on the first
    // setVariable.
    WcmThreadContext aContext = (WcmThreadContext)g_threadLocalStore.get();
    if (aContext == null)
    {
      aContext = new WcmThreadContext();
      g_threadLocalStore.set(aContext);
    }
    return aContext;
  }

  //
  // DATA
  //
  private Map m_map = null;
  private static ThreadLocal g_threadLocalStore = new ThreadLocal();
}
