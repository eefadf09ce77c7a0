/*
 * Background task that deletes wcm_change_set objects in the user's change set folder whose
 * auto_ind is 2 and whose last modification is no later than yesterday. run opens a docbase
 * session, queries the matching ids and destroys them one by one. abort sets a flag that run
 * checks before the query and before each row. Errors are only traced, never thrown, and the
 * finally block closes the query collection and releases the session however run exits.
 */
package com.seldevia.wcm.task;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.IWcmAsyncTask;
import com.seldevia.wcm.Trace;

public class CleanupTemporarilyCreatedChangeset implements IWcmAsyncTask
{
    public long getRunInterval()
    {
        return 0;   // no specified interval
    }
    
    // This task will not monitor the status of the asynchronous task
    public void setStatusListener( IWcmAsyncTask.Status.Listener l)
    {
        // nothing
    }
    
    // This task will not monitor the status of the asynchronous task
    public IWcmAsyncTask.Status.Report getStatusReport()
    {
        return null;
    }
        
    public void run( IWcmAppContext appContext)
    {
        if (Trace.WCMASYNCTASK)
            Trace.println( "CleanupTemporarilyCreatedChangeset.run" );
        
        // The flag is read under the class monitor, the same lock abort takes, so a cancel
        // requested before run starts skips all docbase work.
        synchronized (CleanupTemporarilyCreatedChangeset.class)
        {
            if ( m_aborted )
                return;
        }
            
        IDfSession session = null;
        IDfCollection qryCollection = null;
        
        try
        {
            // get a session to the designated docbase
            session = appContext.getSessionManager().getSession( appContext.getDocbase() );
            
            IDfFolder changeSetFolder = appContext.getUserChangeSetFolder( session );
            // With no folder there is nothing to clean; this return still passes through finally,
            // which releases the session.
            if ( changeSetFolder == null )
                return;
                             
            // Construct DQL to select all temporarily created wcm_change_set objects whose 
            // modify date is older or equal to yesterday.
            IDfQuery query = new DfQuery();
            // The folder id is concatenated directly into the DQL, and the date condition leaves
            // objects modified today untouched.
            String qryStr = "select r_object_id" + 
                    " from wcm_change_set" + 
                    " where folder (ID ('" + changeSetFolder.getObjectId().getId() + "'))" +
                    " and auto_ind=" + 2 +
                    " and r_modify_date <= DATE(YESTERDAY)";
            query.setDQL( qryStr );
            qryCollection = query.execute( session, 1 );
            while( qryCollection.next() )
            {
                synchronized (CleanupTemporarilyCreatedChangeset.class)
                {
                    // Returning here mid-loop still runs finally, so the open collection is
                    // closed; objects already destroyed before the abort stay destroyed.
                    if ( m_aborted )
                        return;
                }
                
                IDfId changeSetId = qryCollection.getId( "r_object_id" );
                if ( Trace.WCMASYNCTASK )
                    Trace.println( "CleanupTemporarilyCreatedChangeset.run: try to destroy " + changeSetId );

                // A failure on one object is traced and the loop moves on to the next row instead
                // of ending the whole run.
                try
                {
                    IDfSysObject wcmChangeSet = (IDfSysObject)session.getObject( changeSetId );
                    wcmChangeSet.destroy();
                }
                catch ( DfException e )
                {   
                    if ( Trace.WCMASYNCTASK )
                        Trace.println( "CleanupTemporarilyCreatedChangeset.run fails: " + e );
                }
            }// end of while
        }
        catch ( DfException e )
        {   
            if ( Trace.WCMASYNCTASK )
                Trace.println( "CleanupTemporarilyCreatedChangeset.run fails: " + e );
        }
        finally
        {
            // close the collection and release the session
            try
            {
                if( qryCollection != null )
                {
                    qryCollection.close();
                }
            }
            catch ( DfException e )
            {   
                if ( Trace.WCMASYNCTASK )
                    Trace.println( "CleanupTemporarilyCreatedChangeset.run fails: " + e );
            }
            // Reached on every outcome, including early returns; if getSession threw, session is
            // still null when passed here.
            appContext.getSessionManager().release( session );
        }
    }

        
    // Requests cancellation; run() stops before processing the next object.
    public void abort()
    {
        synchronized (CleanupTemporarilyCreatedChangeset.class)
        {
            m_aborted = true;
        }
        if (Trace.WCMASYNCTASK)
            Trace.println( "CleanupTemporarilyCreatedChangeset.abort" );
    }
    
    public String getName()
    {
        return getClass().getName();
    }
        
    /**
     * Instance flag written by abort and read by run, both under the class monitor.
     */
    private boolean m_aborted = false;
}
