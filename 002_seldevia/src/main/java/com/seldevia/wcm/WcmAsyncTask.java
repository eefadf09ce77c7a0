package com.seldevia.wcm;

import java.io.Serializable;

/**
 * This class implements the common functionality of an asynchronous
 * task
 */
public abstract class WcmAsyncTask implements IWcmAsyncTask
{
    /**
     * A default implementation of a status report, holding the state,
     * progress, message and time of a task
     */
    public static class StatusReport implements IWcmAsyncTask.Status.Report, Serializable
    {
        /**
         * Constructor
         * @param state current state of task
         * @param percent current progress
         * @param strMsg status message
         * @param time current time
         */
        public StatusReport(IWcmAsyncTask.Status.State state, int percent, String strMsg, long time)
        {
            m_state = state;
            m_percent = percent;
            m_strMsg = strMsg;
            m_time = time;
        }
        public IWcmAsyncTask.Status.State getState()
        {
            return m_state;
        }
        public int getCompletionPercentage()
        {
            return m_percent;
        }
        public String getStatusMessage()
        {
            return m_strMsg;
        }
        public long getTime()
        {
            return m_time;
        }

        protected IWcmAsyncTask.Status.State m_state;
        protected int m_percent = 0;
        protected String m_strMsg = null;
        protected long m_time;
    }

    /**
     * Constructor
     * @param listener status listener
     */
    public WcmAsyncTask(IWcmAsyncTask.Status.Listener listener)
    {
        // Starts at TASK_NOT_STARTED, 0% and the creation time, so getStatusReport never returns
        // null before the first update.
        m_report = new StatusReport(IWcmAsyncTask.Status.State.TASK_NOT_STARTED, 0, null, System.currentTimeMillis());
        setStatusListener(listener);
    }

    /**
     * Interface method. Sets the status listener
     * @param listener status listener
     */
    public void setStatusListener(IWcmAsyncTask.Status.Listener listener)
    {
        m_listener = listener;
    }

    /**
     * Returns the current status report
     * @return the status report
     */
    public IWcmAsyncTask.Status.Report getStatusReport()
    {
        synchronized(this) {
            return m_report;
        }
    }

    /**
     * This method updates the status report. It must be called
     * by the derived classes.
     * @param state current state of task
     * @param percent current progress
     * @param strMsg status message
     */
    protected void update(IWcmAsyncTask.Status.State state, int percent, String strMsg)
    {
        synchronized(this) {
            // The report is replaced whole under the lock rather than changed field by field, so a
            // reader never sees a state from one update mixed with a percentage from another.
            m_report = new StatusReport(state, percent, strMsg, System.currentTimeMillis());
        }

        // The listener is called outside the lock, so it can call back into this task without
        // blocking. If another update runs in between, it may be handed the newer report.
        if( m_listener != null )
        {
            m_listener.inform(this,getStatusReport());
        }
        if( Trace.WCMASYNCTASK )
        {
            StringBuffer buf = new StringBuffer("WcmAsyncTask ");
            buf.append(getName())
                .append(',')
                .append(state.toString())
                .append(',')
                .append(percent)
                .append("%,")
                .append(strMsg);
            Trace.println(buf.toString());
        }
    }

    /**
     * Returns the abort state of a task. The task shall result
     * in ABORTED state when a task is aborted
     * @return if aborted is informed
     */
    protected boolean isAbortInformed()
    {
        return m_abortInformed;
    }

    public void abort()
    {
        // Abort only sets a flag. A subclass must poll isAbortInformed and report ABORTED itself.
        m_abortInformed = true;
        if( Trace.WCMASYNCTASK ) Trace.println("WcmAsyncTask:" + getName() + " abort informed");
    }
    
    /**
     * Zero makes the manager run the task once; a positive value is the repeat period in seconds.
     */
    public long getRunInterval() {
    	return 0;
    }
    
    /**
     * A null name shows up as "null" in trace output.
     */
    public String getName() {
    	return null;
    }

    protected IWcmAsyncTask.Status.Listener m_listener = null;
    private boolean m_abortInformed = false;

    protected IWcmAsyncTask.Status.Report m_report;
}
