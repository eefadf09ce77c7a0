package com.seldevia.wcm;

import com.seldevia.fc.common.IDfId;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 This class works like a "queue" of tasks for concurrent execution.

 @see WcmConcurrentTaskQueue#generateTaskFromSet
 @see WcmConcurrentTaskQueue.Task#execute

 <pre>
 Suppose there is a set of items that need some operations (e.g. for each item, send email to notify someone that one event has happened for this item).
 And these operations can be done concurrently.
 So first of all, group the items into batches and generate one "task" for each batch.
 Then run the tasks concurrently by using WcmConcurrentTaskQueue.

 Here is some example codes for how to use this class:

 WcmConcurrentTaskQueue taskQueue = WcmConcurrentTaskQueue.get( wcmAppContext );
 taskQueue.generateTaskFromSet( myDocs, new MyTaskGenerator() );
 WcmExceptionInfo.List errorsReportedByTasks = taskQueue.startProcess();

 class MyTaskGenerator implements WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack
 {
 public Task generateTask( Set     setOfInputDocs )
 {
 return new MyNotificationTask( setOfInputDocs );
 }
 }

 class MyNotificationTask extends WcmConcurrentTaskQueue.Task
 {
 Set _theItems;
 public MyNotificationTask( Set     theItems )
 {
 _theItems = theItems;
 }

 public WcmExceptionInfo.List execute( IWcmAppContext    inAppContext )
 {
 Set docSet = _theItems;
 <font color="red">... //send email notifications, run DQL, etc</font>
 return getErrorList();
 }
 }

 </pre>

 The default values of properties below can be overridden for your app through the
 application configuration settings:

 <ul>
 <li>concurrent-task-queue.enable (default is "true")

 <br>if you want to disable the concurrent feature, just customize this property to be "false". Even if "false" is set for this,
 the tasks can still be run, but byt default they will be run sequentially.

 <li>concurrent-task-queue.batch_item_limit (default is 100)

 <br>this sets (default) limit to the batch size for how many items to put into one task

 <li>concurrent-task-queue.max_num (default is 5)

 <br>this determines the (default) maximum number of threads to run for the task queue

 </ul>

 @see WcmConcurrentTaskQueue#generateTaskFromSet
 @see WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack
 @see WcmConcurrentTaskQueue.Task
 */
public class WcmConcurrentTaskQueue implements IWcmSessionLifecycleEvent.Listener, Serializable {
  /**
   The base class of tasks. A subclass typically holds an assembled set of items (can be of any type of WCM Object, such as Document, Page, etc.)

   Tasks put into the queue are taken care of by WcmConcurrentTaskQueue automatically.
   */
  public static abstract class Task {
    /**
     Subclass must implement this method which will be executed by a thread (not necessarily be the same thread that calls WcmConcurrentTaskQueue.startProcess )

     @param appContext the app context to be used by the Task
     @return A List of WcmExceptionInfo that contains errors reported by the task. An empty List can be returned.
     */
    public abstract WcmExceptionInfo.List execute(IWcmAppContext appContext);

    /**
     Please call this to add an exception to error list
     */
    public void addToErrorList(IDfId objectId, Exception exception) {
      // Both the id and the exception are stored as given; neither is checked for null.
      WcmExceptionInfo expinfo = new WcmExceptionInfo(objectId, exception);
      m_taskTemporaryErrorList.add(expinfo);
    }


    /**
     Please call this to add an exception info to error list
     */
    public void addToErrorList(WcmExceptionInfo expinfo) {
      m_taskTemporaryErrorList.add(expinfo);
    }

    /**
     Please call this to add an error list to error list
     */
    public void addToErrorList(WcmExceptionInfo.List errorList) {
      m_taskTemporaryErrorList.addAll(errorList);
    }


    /**
     * Returns the task's own live list, not a copy. Execute implementations usually return it, and
     * whatever execute returns is merged into the queue result by reportError.
     */
    public WcmExceptionInfo.List getErrorList() {
      return m_taskTemporaryErrorList;
    }


    /**
     * Each task instance has its own list, so tasks running on different threads never add to the
     * same list; merging happens under a lock in reportError.
     */
    private WcmExceptionInfo.List m_taskTemporaryErrorList = new WcmExceptionInfo.List();
  }


  /**
   Implement this callback interface to define how to generate a task from a batch of items (through calling generateTaskFromSet ).

   @see WcmConcurrentTaskQueue#generateTaskFromSet
   */
  public interface IGenerateTaskFromSetCallBack {
    /**
     return an instance of Task. The task will be used to process the "batchOfItems".

     @param batchOfItems is a batch of items for a task
     */
    public Task generateTask(Set batchOfItems);
  }

  /**
   * Every queue made from the same app context shares one ThreadController, so
   * MAX_NUM_WORKER_THREAD caps workers across all of that context's queues. The static lock keeps
   * two callers from each creating a controller.
   */
  static WcmConcurrentTaskQueue get(IWcmAppContext queueAppContext) {
    ThreadController threadControllerForUser = null;
    // not sure if synchronized(this) work across the cluster(same machine case?)
    synchronized (WcmConcurrentTaskQueue.lockClass) {
      threadControllerForUser = (ThreadController) queueAppContext.getHashtable().get(NUM_ACTIVE_WORKER_FOR_USER);
      if (threadControllerForUser == null) {
        threadControllerForUser = new ThreadController();
        queueAppContext.getHashtable().put(NUM_ACTIVE_WORKER_FOR_USER, threadControllerForUser);
      }
    } // end synchronized
    // Each call returns a new queue with its own task list and error list; only the thread
    // controller is shared.
    return new WcmConcurrentTaskQueue(queueAppContext, threadControllerForUser);
  }

  private WcmConcurrentTaskQueue(IWcmAppContext queueAppContext, ThreadController threadControllerForUser) {
    m_queueAppContext = queueAppContext; // this is the session we use to spawn the task thread
    m_lifecycleEventRegistry = queueAppContext.getSessionLifecycleEventRegistry();
    if (m_lifecycleEventRegistry != null) {
      // Registering lets sessionDestroyed stop further worker launches.
      m_lifecycleEventRegistry.register(this);
    }
    // Note: there is one controller for each user, every time a different instance of WcmConcurrentTaskQueue is created m_threadControllerForUser gets the reference of
    // the one from the app context hashtable
    m_threadControllerForUser = threadControllerForUser;
  }

  public void sessionCreated() {
  }

  /**
   * The flag is written under the class lock and read under it before processing starts and before
   * each launch.
   */
  public void sessionDestroyed() {
    // not sure if we really need to do this and we have to be careful
    synchronized (WcmConcurrentTaskQueue.class) {
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.sessionDestroyed");
      }
      m_sessionDestroyed = true;
    }
  }

  /**
   Once you get the IWcmAppContext out then fill in via a loop in which you create one instance of Task for execution.

   @see WcmConcurrentTaskQueue.Task#execute
   */
  public void put(Task task) {
    m_tasks.add(task);
  }

  /**
   start executing taskQueue concurrently
   <p/>
   Developers are recommended to generate the Tasks for input set first.
   Then call this to start the tasks; this thread get blocked until all the tasks are done. It's a non-threaded method.
   <p/>
   Threads that execute the Tasks are controlled by WcmConcurrentTaskQueue, developers don't have to care threading issues.
   */
  public WcmExceptionInfo.List startProcess() {
    // An empty queue returns the empty error list without checking the session or starting
    // threads.
    if (m_tasks.isEmpty()) {
      // we will get here if there is no input set
      return m_errorsReportedByTasks;
    }
    synchronized (WcmConcurrentTaskQueue.class) {
      if (m_sessionDestroyed) {
        return m_errorsReportedByTasks;
      }
    }

    // Runs on the caller's thread with the caller's app context. Because this comes before the
    // nested-thread check, a worker thread may still use a queue whose work runs this way.
    if (!CONCURRENT_ON
        || m_tasks.size() == 1) {
      int size = m_tasks.size();
      for (int ii = 0; ii < size; ii++) {
        Task task = take();
        if (Trace.WCMASYNCTASK) {
          Trace.println("WcmConcurrentTaskQueue.startProcess: execute the only task or concurrency is off");
        }
        reportError(task.execute(m_queueAppContext));
      }
      return m_errorsReportedByTasks;
    }


    // Set to true only by OneTaskWorker.run, so this is true only on a worker thread.
    Boolean isConcurrentThread = (Boolean) WcmThreadContext.getVariable(IS_CONCURRENT_THREAD);
    if (isConcurrentThread != null
        && isConcurrentThread.booleanValue()) {
      // for now we only allow one iteration of concurrent execution of tasks.
      // we need to keep the implementation simple to stay away from recursive thread issue.
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.startProcess: error!!! - Can't use WcmConcurrentTaskQueue within a concurrent thread");
      }
      throw new IllegalStateException("Can't use WcmConcurrentTaskQueue within a concurrent thread");
    }

    // prepare for concurrent execution
    // shorten the call time before "startProcess" is called, we fire threads immediately if task number is greater than MAX_NUM_WORKER_THREAD
    int numWorkerNeeded = m_tasks.size();

    // # running threads for this queue = # of tasks
    m_numberOfWorkerForQueue = numWorkerNeeded;
    if (Trace.WCMASYNCTASK) {
      Trace.println("WcmConcurrentTaskQueue.startProcess: need to start " +
          m_numberOfWorkerForQueue + " worker for this queue");
    }

    // The per-queue counter is set to the full task count before any worker starts, so an early
    // quit cannot bring it to zero while launches remain.
    for (int i = 0; i < numWorkerNeeded; i++) {
      // block the main thread until a child thread is available to pick up the task.
      waitForPermissionToLaunchTask();
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.startProcess: start worker " + i);
      }
      // If the session is gone, quit gives back the slot just taken by
      // waitForPermissionToLaunchTask and counts this worker as finished, so the wait below still
      // reaches zero. The task stays in m_tasks.
      boolean launchThread = true;
      synchronized (WcmConcurrentTaskQueue.class) {
        if (m_sessionDestroyed) {
          // we can't set a new waiting because we can't listen on session destroyed event anymore
          quit();
          launchThread = false;
        }
      }
      // A worker takes whatever task is at the head of the queue; tasks are not tied to the launch
      // index. The caller's trace context is handed over so the worker traces under it.
      if (launchThread) {
        // no exception got thrown when starting thread; otherwise, big problem; don't know how to handle this for now
        new Thread(new OneTaskWorker(Trace.Context.get()))
            .start();
      }
    }

    // start waiting on the queue to finish tasks
    synchronized (WcmConcurrentTaskQueue.class) {
      // The count is re-checked after every wake-up, so interrupts and wake-ups meant for other
      // queues lead back to waiting. This returns only after quit has run once for every task.
      while (m_numberOfWorkerForQueue > 0) {
        // there is no way to set Waiting timeout in case one thread dies by giving out hanged Tasks,
        // because we don't know how token is being consumed.
        m_isWaiting = true;

        if (Trace.WCMASYNCTASK) {
          Trace.println("WcmConcurrentTaskQueue.startProcess: !!! wait to all workers to quit");
        }
        try {
          // wait releases the class lock, which lets workers enter quit.
          WcmConcurrentTaskQueue.class.wait();
        }
        catch (InterruptedException e) {
        }
        m_isWaiting = false;
        if (Trace.WCMASYNCTASK) {
          Trace.println("WcmConcurrentTaskQueue.startProcess: !!! DONE waiting for all workers to quit");
        }
      }

      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.startProcess: no more active worker for the queue");
      }

      // just try to unregister, whether we can get a quit before session is destroyed is not guaranteed
      // what we have done in "quit" can make sure the main thread get unblocked whether there right after
      // main thread is blocked for getting the lock of WcmConcurrentTaskQueue.class, or main thread
      // quit in the middle of one blocking which is ended by all work thread quit, and then setup a new
      // waiting.
      if (!m_sessionDestroyed
          && m_lifecycleEventRegistry != null) {
        // Skipped after the session is destroyed.
        m_lifecycleEventRegistry.unRegister(this);
      }
    } // end synchronized

    return m_errorsReportedByTasks;
  }

  /**
   return the 1st task in the queue or null
   */
  public Task take() {
    // Returns null when the queue is empty; a worker that gets null skips execute but still calls
    // quit.
    if (m_tasks.isEmpty()) {
      return null;
    }
    return (Task) m_tasks.remove(0);
  }

  /**
   This method splits an input set into batches and generates one task per batch through the callback

   @param inputSet       is a set of items (Any type os Object is fine, such as WcmDocument, WcmPage, etc.)
   @param taskGenerator  implements WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack and generate a task for "a batch of items"
   @see WcmConcurrentTaskQueue#startProcess
   */
  public void generateTaskFromSet(Set inputSet,
                                  IGenerateTaskFromSetCallBack taskGenerator) {
    // With a limit of 100, 100 items give one task holding the caller's own set, 250 items give
    // tasks of 100, 100 and 50, and 200 give exactly two. An empty set still produces one task
    // with that empty set.
    if (inputSet.size() <= BATCH_ITEM_LIMIT) {
      // if the set is smaller than our default limit, just put all of them into one task
      // this saves the time for copying whole Set to a small subSet
      Task aTask = taskGenerator.generateTask(inputSet);
      put(aTask);
    } // endif
    else {
      // devide all input documents into batches and generate one task for each batch
      int tempCount = 0;
      // A new HashSet is made for each batch because the generated task keeps a reference to the
      // set it was given.
      Set tempSet = new HashSet();
      Iterator iter = inputSet.iterator();
      while (iter.hasNext()) {
        tempSet.add(iter.next());
        tempCount++;
        if (tempCount >= BATCH_ITEM_LIMIT) {
          Task aTask = taskGenerator.generateTask(tempSet);
          put(aTask);
          tempCount = 0;
          tempSet = new HashSet();
        }
      } // end while
      // Prevents an empty trailing task when the size is an exact multiple of the limit.
      if (tempCount > 0) {
        Task aTask = taskGenerator.generateTask(tempSet);
        put(aTask);
      }
    } // end if
  }


  /**
   work thread quits, may also unblock the main thread which is blocked when waiting for all work threads to return back.
   */
  private void quit() {
    // We put a counter here so that we won't wait forever; One exception can kill one thread,
    // this is good if one task dies but not sure if it will let one work thread get to run out.
    // This thread shouldn't die
    synchronized (WcmConcurrentTaskQueue.class) {
      // Runs once for each task, either from a worker's finally block or for a skipped launch, so
      // the two counters stay in step with the launches.
      m_numberOfWorkerForQueue--;
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.quit: worker quit; still hire " + m_numberOfWorkerForQueue);
      }
      // unblock the main thread which is waiting
      if (m_numberOfWorkerForQueue == 0 && m_isWaiting) {
        // The class lock and monitor are shared by every queue instance, so this wakes all waiting
        // queues; each one re-checks its own count.
        WcmConcurrentTaskQueue.class.notifyAll();
      }
    }

    synchronized (m_threadControllerForUser) {
      m_threadControllerForUser.m_activeThread--;
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.quit: m_threadControllerForUser.m_activeThread " + m_threadControllerForUser.m_activeThread);
      }
      // Wakes launchers on any queue that shares this controller.
      m_threadControllerForUser.notifyAll();
    }
  }


  /**
   If all threads are active, the main thread will get blocked until a worker thread returns back.
   */
  private void waitForPermissionToLaunchTask() {
    // The slot is taken on the launching thread before the worker starts, so the count already
    // includes the worker; quit gives the slot back.
    synchronized (m_threadControllerForUser) {
      // if m_activeThread does not change, for example, # work threads is equal to MAX_NUM_WORKER_THREAD, this thread can't go through the loop
      // if m_activeThread changes, this thread get notified first

      while (m_threadControllerForUser.m_activeThread >= MAX_NUM_WORKER_THREAD) {
        // block main thread if all works thread are busy
        if (Trace.WCMASYNCTASK) {
          Trace.println("WcmConcurrentTaskQueue.waitForPermissionToLaunchTask: !!! m_activeThread =" + m_threadControllerForUser.m_activeThread);
        }
        try {
          // An interrupt or other wake-up just re-tests the limit.
          m_threadControllerForUser.wait();
        }
        catch (InterruptedException e) {
        }
        if (Trace.WCMASYNCTASK) {
          Trace.println("WcmConcurrentTaskQueue.waitForPermissionToLaunchTask: !!!DONE m_activeThread = " + m_threadControllerForUser.m_activeThread);
        }

      } // end while

      m_threadControllerForUser.m_activeThread++;
      if (Trace.WCMASYNCTASK) {
        Trace.println("WcmConcurrentTaskQueue.waitForPermissionToLaunchTask: grant: m_activeThread = " + m_threadControllerForUser.m_activeThread);	
      }
    }
  }

  /**
   For easier error reporting per Task since Task instance get generated by App Developer.
   */
  private void reportError(WcmExceptionInfo.List error) {
    // Null and empty results add nothing. The lock is needed because several workers report at the
    // same time.
    if (error == null
        || error.size() == 0) {
      return;
    }
    synchronized (m_errorsReportedByTasks) {
      m_errorsReportedByTasks.addAll(error);
    }
  }

  //////////////////// Beginning of helper classes /////////////////////////////

  /**
   This is a thread wrapper class which picks up a Task from the queue and call its execute method.
   Tasks will be executed by one thread. We can control the number of running threads or run only
   one thread at a time (just for debugging purpose).
   */
  private class OneTaskWorker implements Runnable {

    private Trace.Context m_origTraceContext = null;

    public OneTaskWorker(Trace.Context origTraceContext) {
      m_origTraceContext = origTraceContext;
    }


    /**
     Grab a task and grab 1 free IWcmAppContext. Execute the task with the IWcmAppContext; error reported from the task will be collected into m_errorsReportedByTasks.
     */
    public void run() {
      // Marks this thread so that a concurrent startProcess called from inside a task throws.
      WcmThreadContext.setVariable(IS_CONCURRENT_THREAD, new Boolean(true));
      Trace.Context.get().init(m_origTraceContext);

      Task task = take();
      if (Trace.WCMASYNCTASK) {
        Trace.println("OneTaskWorker.run: launch " + task);
      }
      // get a separate app context for this worker thread
      IWcmAppContext tempAppContext = m_queueAppContext.getTempAppContext();

      // When no temporary app context is available, the task has already been taken and is dropped
      // without running, and no error is recorded for it.
      try {
        // the task is skipped if no app context could be obtained
        if (tempAppContext != null && task != null) {
          reportError(task.execute(tempAppContext));
        }

        if (Trace.WCMASYNCTASK) {
          if (tempAppContext == null) {
            Trace.println("OneTaskWorker.run: abort " + task + ". Failed to get WcmAppContext.");
          } else {
            Trace.println("OneTaskWorker.run: finish launch " + task);
          }
        }
      } finally {
        // Runs even if execute throws; without it, startProcess would wait forever on the count.
        quit();
      }
    } // end run

  }

  /**
   * Guarded by its own monitor. m_activeThread counts the slots taken by all queues that share
   * this controller.
   */
  private static class ThreadController implements Serializable {
    // m_activeThread means the number of worker thread is currently running, it's from all the queues
    int m_activeThread = 0;
  }

  //////////////////// END of Class Section /////////////////////////////


  //////////////////// DATA Member Section /////////////////////////////

  private WcmExceptionInfo.List m_errorsReportedByTasks = new WcmExceptionInfo.List();

  /**
   * Read and written only under the class lock.
   */
  private boolean m_sessionDestroyed = false;

  private IWcmSessionLifecycleEvent.Registry m_lifecycleEventRegistry = null;

  private IWcmAppContext m_queueAppContext = null;

  // For each user, we have a controller. If there are two WcmConcurrentTaskQueue for one user, these two queues are controlled by one controller
  private ThreadController m_threadControllerForUser = null;

  /**
   * A Vector, because workers on several threads take tasks from it.
   */
  private Vector m_tasks = new Vector();

  /**
   * Guarded by the class lock; it reaches zero once every task has called quit.
   */
  private int m_numberOfWorkerForQueue = 0;

  /**
   * Lets quit skip notifyAll when no caller is waiting yet; the caller re-checks the count anyway.
   */
  private boolean m_isWaiting = false;

  // lock for creating the per-user thread controller
  private static final transient Object  lockClass = new Object();

  //////////////////////// Configurable Section

  // for control the number threads running concurrently
  private static int MAX_NUM_WORKER_THREAD;
  // when pass set to generateTaskFromSet, we need to devide the set into small sets -- each as a para set
  // this value will also be used as the default batch size.
  private static int BATCH_ITEM_LIMIT;

  /**
   * Any value except "false" (in any case), including a missing setting, turns concurrency on.
   */
  private static boolean CONCURRENT_ON = false;

  private static final String IS_CONCURRENT_THREAD = "_isConcurrentThread_";   //for ThreadContext

  //////////////////////// END Configurable Section

  // we are not sure about the case that two app with one user appName and user both same but the app context are two different instances,
  // these two instances actually point to one physical hashtable underlying

  private static final String NUM_ACTIVE_WORKER_FOR_USER = "_num_active_worker_";

  //////////////////// END of Data Member Section /////////////////////////////

  static {
    // A non-numeric setting makes parseInt throw while the class is being initialised.
    String strNum = WcmApplicationConfig.getSetting("concurrent-task-queue.max_num");
    if (strNum != null && strNum.length() > 0) {
      MAX_NUM_WORKER_THREAD = Integer.parseInt(strNum);
    } else {
      MAX_NUM_WORKER_THREAD = 5;
    }
    strNum = WcmApplicationConfig.getSetting("concurrent-task-queue.batch_item_limit");
    if (strNum != null && strNum.length() > 0) {
      BATCH_ITEM_LIMIT = Integer.parseInt(strNum);
    } else {
      BATCH_ITEM_LIMIT = 100;
    }
    String flag = WcmApplicationConfig.getSetting("concurrent-task-queue.enable");
    if ("false".equalsIgnoreCase(flag)) {
      CONCURRENT_ON = false;
    } else {
      CONCURRENT_ON = true;
    }
  } // end static
}
