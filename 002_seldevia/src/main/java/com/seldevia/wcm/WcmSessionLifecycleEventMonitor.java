/*
 * Relays session created and destroyed events to registered listeners and records which of the two
 * has happened. Once the destroyed broadcast has run, register and unRegister return without
 * effect, so the listener set is frozen. All four methods synchronize on the monitor, so listener
 * callbacks run while its lock is held and cannot interleave with registration changes.
 */
package com.seldevia.wcm;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class broadcasts session lifecycle events to its registered listeners.<br>
 * There is a case the listener hasn't registered when IWcmSessionLifecycleEvent.SessionCreated
 * is broadcasted. In such case this monitor records such state and will broadcast IWcmSessionLifecycleEvent.SessionCreated
 * when a listener is registered.
 **/
public class WcmSessionLifecycleEventMonitor implements IWcmSessionLifecycleEvent.Registry, Serializable
{

  /**
   * Constructor
   **/
  public WcmSessionLifecycleEventMonitor()
  {
    if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("Instantiate WcmSessionLifecycleEventMonitor");
    // As a set, it holds a listener only once, so registering the same listener again adds no
    // duplicate entry.
    m_listenerSet = new HashSet();
  }

  /**
   * Notify the monitor with session created event
   **/
  public synchronized void broadcastSessionCreated()
  {
    if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.broadcastSessionCreated");
    Iterator iter = m_listenerSet.iterator();
    while (iter.hasNext())
    {
      IWcmSessionLifecycleEvent.Listener listener = (IWcmSessionLifecycleEvent.Listener)iter.next();
      listener.sessionCreated();
      if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.broadcastSessionCreated: broadcast to: "+listener);
    }
    // Setting the flag makes later register calls replay sessionCreated; the flag is not checked
    // here, so a second broadcast notifies every listener again.
    m_sessionCreated = true;
  }

  /**
   * Notify the monitor with session destroyed event
   **/
  public synchronized void broadcastSessionDestroyed()
  {
    if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.broadcastSessionDestroyed");
    Iterator iter = m_listenerSet.iterator();
    while (iter.hasNext())
    {
      IWcmSessionLifecycleEvent.Listener listener = (IWcmSessionLifecycleEvent.Listener)iter.next();
      listener.sessionDestroyed();
      if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.broadcastSessionDestroyed: broadcast to: "+listener);
    }
    // Listeners stay in the set after this, so another destroyed broadcast would reach them again.
    m_sessionDestroyed = true;
  }

  /****************************
   * INTERFACE IMPLEMENTATIONS
   ****************************/

  /**********************************
   * implements IWcmSessionLifecycleEvent.Registry
   */
  public synchronized void register(IWcmSessionLifecycleEvent.Listener listener)
  {
    if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.register "+listener);
    // Registration after destruction is dropped, so such a listener is never notified of anything.
    if (m_sessionDestroyed)
      return;
    m_listenerSet.add(listener);
    // A listener that registers again after the created broadcast receives sessionCreated a second
    // time.
    if (m_sessionCreated)
    {
      listener.sessionCreated();
      if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.register: broadcast 'sessionCreated' to: "+listener);
    }
  }

  /**********************************
   * implements IWcmSessionLifecycleEvent.Registry
   */
  public synchronized void unRegister(IWcmSessionLifecycleEvent.Listener listener)
  {
    if (Trace.WCMSESSIONLIFECYCLEEVENT) Trace.println("WcmSessionLifecycleEventMonitor.unRegister"+listener);
    if (m_sessionDestroyed)
      return;
    if (m_listenerSet.contains(listener))
    {
      m_listenerSet.remove(listener);
    }
  }

  /****************************************
   * DATA
   ****************************************/
  private HashSet m_listenerSet = null;
  private boolean m_sessionCreated = false;
  private boolean m_sessionDestroyed = false;

}
