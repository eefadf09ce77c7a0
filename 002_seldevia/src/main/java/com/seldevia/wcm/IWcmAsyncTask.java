package com.seldevia.wcm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Extends Serializable, so every implementing class and the fields it holds must be serializable.
 * Otherwise writing a task fails with NotSerializableException.
 */
public interface IWcmAsyncTask extends Serializable {
    /*
     * Public inner interface declaration
     */
    /**
     * Groups the types describing an IWcmAsyncTask object's status.
     * @see IWcmAsyncTask.Status.Report
     * @see IWcmAsyncTask.Status.State
     * @see IWcmAsyncTask#setStatusListener(IWcmAsyncTask.Status.Listener).
     */
    interface Status {

        /**
         * Implemented by a class that wants to listen to an IWcmAsyncTask object status changes.
         * 
         */
        interface Listener {
            void inform(IWcmAsyncTask task, Report status);
        }
    
        /**
         * Contains information about the status of an IWcmAsyncTask. It includes;<br>
         * <ul>
         * <li>a WcmAsyncTask.State object - indicates the Task's current status</li>
         * <li>a completion percentage</li>
         * <li>a status message</li>
         * <li>the report time</li>
         * </ul>
         * @see IWcmAsyncTask.Status.State
         */
        interface Report {
            /**
             * Returns an object indicating the Task's current state.
             * @return an object indicating the Task's current state.
             */
            State getState();

            /**
             * Returns the Task's current completion percentage
             * @return the Task's current completion percentage
             */
            int getCompletionPercentage();
                
            /**
             * Returns a message describing the task's current status.
             * @return a message describing the task's current status.
             */
            String getStatusMessage();

            /**
             * Returns the time of the report in millis.
             * @return the time of the report in millis.
             */
            long getTime();
        }

        /**
         * Enumerates the different states of a task's existence.
         */
        public static class State implements Serializable {
            /** 
             * Returns a string representing this state.
             * @return a string representing this state.
             */
            public String toString() {return m_strState;}
            /**
             * toString returns this field, e.g. TASK_STARTED.toString() gives "TASK_STARTED".
             */
            private String m_strState = null;
            /**
             * Private constructors limit instances to the constants below. Identity comparison
             * with == holds only for states not passed through serialization, since no readResolve
             * is defined.
             */
            private State() {}
            private State(String strState) {
                m_strState = strState;
            }
            /**
             * Each constant's string equals its field name, so the printed name and the field
             * always match.
             */
            public final static State TASK_STARTED     = new State("TASK_STARTED");
            final public static State TASK_NOT_STARTED = new State("TASK_NOT_STARTED");
            final public static State TASK_COMPLETED   = new State("TASK_COMPLETED");
            final public static State TASK_FAILED      = new State("TASK_FAILED");
            final public static State TASK_ABORTED     = new State("TASK_ABORTED");
        }
    }
    interface Manager {
        void scheduleTask(IWcmAsyncTask task, long time);
        ArrayList getScheduledTaskList(boolean withFinInfo);
    }
    long getRunInterval();

    void run(IWcmAppContext appContext);

    /**
     * Stops the task execution.
     */
    void abort();
    
    /**
     * Returns a report describing the objects current status.
     * @return a report describing the objects current status.
     */
    Status.Report getStatusReport();
    
    /**
     * Sets an initial status listener object that should be notified, by this task,
     * of any status changes.
     * @param inListener a status change listener object
     */
    void setStatusListener(Status.Listener inListener);
    
    /**
     * Returns the name of this Service Task.
     * @return the name of this Service Task.
     */
    String getName();

}
