package com.seldevia.wcm;

import java.io.Serializable;

/**
 * This interface is intended to be used encapsulate the various types of Session 
 * level lifecycle events that an outside entity (e.g. Service) may want to know about.
 *
 * @generic
 * @role Container for collaborating interfaces which encapsulates all the 
 * 			information pertaining to all Session Lifecycle related events
 */
public interface IWcmSessionLifecycleEvent extends Serializable
{
    /**
     * This interface is intended to be implemented by any entity that wants to 
     * be notified when a Session Lifecycle event happens.
     * @generic
     */
    public interface Listener
    {
		/**
		 * This method is intended to be called when a new Session has 
		 * been created for the current user.
		 * 
		 */
		public void sessionCreated();

		/**
		 * This method is intended to be called when a current Session has 
		 * been destroyed for a user.
		 * 
		 */
		public void sessionDestroyed();
    }

    /**
     * This interface is intended to registry and un-register some class which 
     * is interested in listening to Session lifecycle events
     * @generic
     */
    public interface Registry
    {
        /**
         * Register an entity as a session level lifecycle event Listener.
         * @param listener the entity to be registered as the listener
         */
        public void register(Listener listener);

		/**
		 * un-Register an entity as a session level lifecycle event Listener.
		 * @param listener the entity to be un-registered as the listener
		 */
		 public void unRegister(Listener listener);
    }

}
