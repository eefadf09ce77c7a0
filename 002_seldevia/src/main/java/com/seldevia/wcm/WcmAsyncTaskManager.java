package com.seldevia.wcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides a simple implementation of a serializable
 * singleton which supports asynchronous tasks. The asynchronous
 * tasks must implement the IWcmAsyncTask interface. The WcmAsyncTaskManager
 * is a singleton that put into the application context and executes
 * tasks using session based Timer objects.
 */
public final class WcmAsyncTaskManager implements IWcmSessionLifecycleEvent.Listener,
												  IWcmAsyncTask.Manager,
												  Serializable
{
    /**
     * Static function which does the lazy initialization of the
     * asynchronous task manager. The function stores the manager
     * in the application context hashtable
     * @param appContext immutable application context
     */
    public static WcmAsyncTaskManager get(IWcmAppContext appContext)
    {
        // The class lock means concurrent callers create and register only one manager per
        // application context.
        synchronized( WcmAsyncTaskManager.class )
        {
            WcmAsyncTaskManager asyncManager = (WcmAsyncTaskManager)
                appContext.getHashtable().get(ASYNC_MANAGER);

            if( asyncManager == null )
            {
                asyncManager = new WcmAsyncTaskManager(appContext);

                // Register ourselves with session registry so we get
                // notified of session create/destroy events.

                IWcmSessionLifecycleEvent.Registry registry =
                    appContext.getSessionLifecycleEventRegistry();

                // Without a registry the manager never gets sessionDestroyed, so its timers stop
                // only by themselves.
                if( registry != null )
                    registry.register(asyncManager);

                // Put the manager into the application context so we can retrieve it later

                appContext.getHashtable().put(ASYNC_MANAGER,asyncManager);
            }
            return asyncManager;
        }
    }

    /**
     * Constructor
     */
    private WcmAsyncTaskManager(IWcmAppContext appContext)
    {
    	m_managerApappContext = appContext;
    }

    /**
     * Called by session registry if session is created
     */
    synchronized public void sessionCreated()
    {
        if( Trace.WCMASYNCTASK ) Trace.println("WcmAsyncTaskManager.sessionCreated");
    }

    /**
     * Called by session registry if session is destroyed
     */
    synchronized public void sessionDestroyed()
    {
        if( Trace.WCMASYNCTASK ) Trace.println("WcmAsyncTaskManager.sessionDestroyed");

        // Entries whose timer was already killed have a null value. Their task is still aborted.
        Set entrySet = m_scheduledTask.entrySet();
        Iterator iter = entrySet.iterator(); 
        while (iter.hasNext()) {
        	Map.Entry entry = (Map.Entry)iter.next();
        	WcmTimerTask timerTask = (WcmTimerTask)entry.getKey();
        	Timer timer = (Timer)entry.getValue();
        	if (timer != null) {
        		timer.cancel();
        	}
        	
        	IWcmAsyncTask task = timerTask.getTask();
        	task.abort();
        }
        
        // Once the flag is set, scheduleTask ignores new tasks and getScheduledTaskList returns an
        // empty list.
        m_scheduledTask.clear();       
        m_managerApappContext = null;
        m_sessionDestroyed = true;
    }
    
    /**
     * Schedule a startup task.
     */
    synchronized void scheduleStartupTask()
    {
        if( Trace.WCMASYNCTASK )
        	Trace.println("WcmAsyncTaskManager.scheduleStartupTask");

        // Runs at most once per manager, however often it is called.
        if (m_scheduledStartupTasks) 
        	return;

        // Schedule the task that creates the configured startup tasks.
        StartUpTask startUpTask = new StartUpTask();
        // The delay is in seconds.
        scheduleTask(startUpTask, DEFAULT_STARTUP_DELAY);
        m_scheduledStartupTasks = true;
    }

    /**
     * This class implements startup tasks. It tries to read task name from
     * property file by the key async-task.startup.n. n is the order number
     * of task starts with 0. This task will create the task with no-args constructor
     * with task name.
     */
    private class StartUpTask implements IWcmAsyncTask, Serializable
    {
    	
        /**
         * Default constructor
         */
        StartUpTask()
        {
        }
        
        /**
         * Interface method. Creates asynchronous task from local properties
         * settings.
         * @param appContext immutable application context
         */
        synchronized public void run(IWcmAppContext appContext)
        {
            if( m_aborted )
            	return;

            long delay = DEFAULT_DELAY;
            boolean moreTasks = true;
            int counter = 0;
            // Keys are read from async-task.startup.0 upward. The first missing or empty key ends
            // the loop, so with 0, 1 and 3 set, 3 is never read.
            do {
	            String itemKey = TASK_ITEM_KEY + Integer.toString(counter);
	
	            // Read Item key and parse out the key.
	            String itemValue = WcmApplicationConfig.getSetting(itemKey);
	            counter++;
	            
	            if (itemValue == null || itemValue.length() == 0) {
	            	moreTasks = false;
	            	continue;
	            }
	            
	            if( Trace.WCMASYNCTASK ) Trace.println("StartUpTask.run: create task=" + itemValue);
	            
	            // Convert item value to task
	            IWcmAsyncTask aTask = null;
	            
	            try
	            {
	                // The class needs an accessible no-arg constructor. Lookup and creation
	                // failures are only traced, and the next index is still read. A class that is
	                // not an IWcmAsyncTask throws ClassCastException, which is not caught and ends
	                // the loop.
	                Class aClass = Class.forName(itemValue);
	                aTask = (IWcmAsyncTask)aClass.newInstance();
	            }
	            catch( ClassNotFoundException e )
	            {
	                if( Trace.WCMASYNCTASK ) Trace.println("StartUpTask fails: " + e);
	            }
	            catch( InstantiationException e )
	            {
	                if( Trace.WCMASYNCTASK ) Trace.println("StartUpTask fails: " + e);
	            }
	            catch( IllegalAccessException e )
	            {
	                if( Trace.WCMASYNCTASK ) Trace.println("StartUpTask fails: " + e);
	            }
	            
	            if (aTask != null) {
	            	// Every startup task gets the same DEFAULT_DELAY and its own timer, so they
	            	// all start at about the same time.
	            	scheduleTask(aTask, delay);
	            }
            } while (moreTasks);
        }

        /**
         * Interface method
         */
        public void abort()
        {
            m_aborted = true;
            if( Trace.WCMASYNCTASK ) Trace.println("StartUpTask.abort");		
        }

        /**
         * Interface method - unused method
         */
        public void setStatusListener(IWcmAsyncTask.Status.Listener listener)
        {
        }

        /**
         * Interface method - unused
         */
        public IWcmAsyncTask.Status.Report getStatusReport()
        {
            return null;
        }

        private volatile boolean m_aborted = false;
        
        /**
         * The name of this task
         * @return the task name
         */
        public String getName() {
        	return getClass().getName();
        }
        
        public long getRunInterval() {
        	return 0;
        }
    }

    /**
     * Schedules a task using Timer. After a one-time task is completed, its timer
     * is killed.
     * @param task	a new task to run
     * @param delay delay in seconds
     */
    synchronized public void scheduleTask(IWcmAsyncTask task, long delay)
    {
        if( m_sessionDestroyed ) return;
        if( task == null ) return;

        WcmTimerTask timerTask = new WcmTimerTask(task, Trace.Context.get());
        // Daemon timer, so it does not keep the JVM alive. Each scheduled task gets its own Timer
        // thread.
        Timer newTimer = new SerializableTimer(true);
        // The entry stays in the map after completion, with a null timer, so completed tasks can
        // still be listed.
        m_scheduledTask.put(timerTask, newTimer);
        long taskInterval = task.getRunInterval();
        
        if (taskInterval == 0) {
        	// Seconds are converted to milliseconds: a delay of 120 waits 120000 ms.
        	newTimer.schedule(timerTask, delay * 1000);
        } else {
        	// A period of 60 repeats with fixed delay about every 60000 ms after the previous run.
        	// A negative delay or a period below one makes Timer.schedule throw
        	// IllegalArgumentException.
        	newTimer.schedule(timerTask, delay * 1000, taskInterval * 1000);
        }
        
        if( Trace.WCMASYNCTASK ) Trace.println("WcmAsyncTaskManager.scheduleTask: schedule task=" + task.getName() +
        		", delay=" + delay + ", taskInterval=" + taskInterval);
    }
    
    /**
     * Returns the scheduled task
     * @param includeCompletedTask completed task will be included in the returned list if completedTask is true 
     * @return scheduled task
     */
    synchronized public ArrayList getScheduledTaskList(boolean includeCompletedTask)
    {
    	ArrayList retList = new ArrayList();
    	if( m_sessionDestroyed ) return retList;
    	
        Set entrySet = m_scheduledTask.entrySet();
        Iterator iter = entrySet.iterator(); 
        while (iter.hasNext()) {
        	Map.Entry entry = (Map.Entry)iter.next();
        	WcmTimerTask timerTask = (WcmTimerTask)entry.getKey();
        	if (!includeCompletedTask) {
        		// Only one-shot tasks and tasks that got no context are ever marked done. A
        		// repeating task never counts as completed here.
        		if (timerTask.isDone())
        			continue;
        	}
        	retList.add(timerTask.getTask());
        }
        
        return retList;
    }
    
    /**
     * Kills the Timer of a task and clears it from the scheduled task map.
     */
    synchronized private void killTimer(WcmTimerTask timerTask) 
    {
        if( Trace.WCMASYNCTASK ) Trace.println("WcmAsyncTaskManager.killTimer for " + timerTask.getTask().getName());

    	// A null value means the timer was already killed, so a second call does nothing.
    	Timer timer = (Timer)m_scheduledTask.get(timerTask);
    	if (timer != null) {
        	m_scheduledTask.put(timerTask, null);

        	// When called from the task's own timer thread, the current run finishes and no
        	// further runs happen.
        	timer.cancel();
    	}
    }
    
    /**
     * Inner class for processing wcm task. The timer is killed when
     *	1. the application context cannot be obtained
     *	2. interval is zero, which just execute once
     */
    private class WcmTimerTask extends TimerTask implements Serializable
    {
    	private WcmTimerTask(IWcmAsyncTask wcmTask, Trace.Context origTraceContext)
    	{
    		m_wcmTask = wcmTask;
    		m_origTraceContext = origTraceContext;
    	}

    	/**
    	 * @see java.util.TimerTask#run()
    	 */
    	public void run() 
    	{
    		// Restore the trace context of the scheduling thread
    		Trace.Context.get().init(m_origTraceContext);
    		
    		if( Trace.WCMASYNCTASK ) Trace.println("WcmTimerTask.run: launch " + m_wcmTask.getName());
    		// The temporary context is fetched once and reused for every later run of a repeating
    		// task.
    		if (m_taskAppContext == null) {
        		m_taskAppContext = m_managerApappContext.getTempAppContext();
    		}
    		
    		if (m_taskAppContext != null) {
	    		m_wcmTask.run(m_taskAppContext);
	    		if( Trace.WCMASYNCTASK ) Trace.println("WcmTimerTask.run: finish launch " + m_wcmTask.getName());
    		}
    		
    		//kill the timer instance
    		if( m_taskAppContext == null || m_wcmTask.getRunInterval() == 0) {
    			if( Trace.WCMASYNCTASK ) {
    				if( m_taskAppContext == null )
    					Trace.println("WcmTimerTask.run: " + m_wcmTask.getName() + " aborted. Failed to get WcmAppContext.");
    				else
    					Trace.println("WcmTimerTask.run: " + m_wcmTask.getName() + " completed.");
    			}
	    		
    			//sync on the class
	    		synchronized(WcmTimerTask.class) {
	    			m_completed = true;
        		}

    			killTimer(this);
    		}
    	}
    	
    	/**
    	 * @see java.util.TimerTask#cancel()
    	 */
    	public boolean cancel() 
    	{
            if( Trace.WCMASYNCTASK ) Trace.println("WcmTimerTask.cancel " + m_wcmTask.getName() + " completed");
    		// Cancelling this timer task also aborts the wrapped task.
    		boolean ret = super.cancel();
    		m_wcmTask.abort();
    		return ret;
    	}
    	
    	public boolean isDone() {
    		synchronized(WcmTimerTask.class) {
    			return m_completed;
    		}
    	}

    	public IWcmAsyncTask getTask() {
    		return m_wcmTask;
    	}
    	
    	private IWcmAsyncTask m_wcmTask;
    	private boolean m_completed = false;
    	private Trace.Context m_origTraceContext = null;
    	private IWcmAppContext m_taskAppContext = null;
    }
    
    /**
     * Inner class implements Timer and Serializable
     */
    private class SerializableTimer extends Timer implements Serializable
    {
	    /**
	     * The isDaemon flag is passed straight to Timer.
	     */
	    public SerializableTimer(boolean isDaemon) {
	        super(isDaemon);
	    }
    }

    /**
     * True once the session has been destroyed
     */    
    private boolean m_sessionDestroyed = false;
    
    /**
     * True if the startup task has been scheduled
     */    
    private boolean m_scheduledStartupTasks = false;
    
    /**
     * Application context that can be used to get temp app context to execute the task
     */
    private IWcmAppContext m_managerApappContext = null;
    
    /**
     * Scheduled timer tasks mapped to their timers
     */
    private Map/*<WcmTimerTask, Timer>*/ m_scheduledTask = new HashMap();
    
    /**
     * Key prefix for getting startup task class names
     */
    private static final String TASK_ITEM_KEY = "async-task.startup.";
    
    /**
     * Key for getting startup delay 
     */
    private static final String TASK_STARTUP_DELAY_KEY = "async-task.startup_delay";
    
    /**
     * Key for getting delay 
     */
    private final static String TASK_DELAY_KEY = "async-task.delay";
    
    /**
     * Key to lookup in the application context hashtable
     */
    private static final String ASYNC_MANAGER = "async_manager";

    /**
     * startup delay for server
     * sec.
     */
    public static long DEFAULT_STARTUP_DELAY = 3 * 60;		//delay startup timer of 3 minutes

    /**
     * Delay in seconds before each configured startup task runs.
     */
    public static long DEFAULT_DELAY = 2 * 60;		//delay timer of 2 minutes

    /**
     * Static block of setting delay
     */
    static 
    {
        // Lookup delay settings

		String value = WcmApplicationConfig.getSetting(TASK_STARTUP_DELAY_KEY); 
		// Read once at class load. Empty or non-numeric values keep the built-in default.
		if( value != null && value.length() > 0 )
		{
			try {
				long delay = Long.parseLong(value);
				DEFAULT_STARTUP_DELAY = delay;
			} catch(NumberFormatException e) {
			}
		}
		
		// Applies to every startup task scheduled by StartUpTask.
		value = WcmApplicationConfig.getSetting(TASK_DELAY_KEY);
		if( value != null && value.length() > 0 )
		{
			try {
				long delay = Long.parseLong(value);
				DEFAULT_DELAY = delay;
			} catch(NumberFormatException e) {
			}
		}
    }

}
