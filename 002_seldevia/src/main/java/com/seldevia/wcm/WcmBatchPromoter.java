/*
 * Promotes a batch of objects and optionally publishes the ones that moved. Callers add ids with a
 * linked flag, then promote() splits the ids into PromoteTasks on a concurrent queue taken from
 * the app context. Each task records every object's publish state, makes one BATCH_PROMOTE server
 * call for its whole set, then re-reads each object. Objects whose state changed go into the
 * StatusBased publisher held in m_batchPublisher, which promote() publishes after the queue has
 * run if auto-publish is on, merging its errors into the promotion errors.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.type.IWcmContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class to promote a batch of documents.
 */
public class WcmBatchPromoter
{
  /**
   * Keys are the ids to promote and values are Boolean linked flags; PromoteTask reads these flags
   * later to choose the error it reports.
   */
  private Map m_batch = new HashMap();
  private IWcmAppContext m_origAppContext = null;
  private boolean m_bPublish = true;
  /**
   * Replaced on every promote() call and shared by all PromoteTasks of that run, which fill it
   * with promoted ids.
   */
  WcmBatchPublisher.StatusBased m_batchPublisher = null;

  public WcmBatchPromoter(IWcmAppContext appContext)
  {
    m_origAppContext = appContext;
  }

  /**
   * Add an object to be promoted
   * 
   * @param id
   *            id of object
   * @param isLinked
   *            id of object is linked
   */
  public void addToBatch(IDfId id, boolean isLinked)
  {
    if(id == null){
      return;
    }
    // Adding an id that is already present keeps one entry and overwrites its linked flag with the
    // latest value.
    m_batch.put(id, new Boolean(isLinked));
    if (Trace.WCMLIFECYCLESRVC) {
        Trace.println("WcmBatchPromoter.addToBatch: " + id.getId());
    }
  }

  /**
   * Promote all object that are previously added to the batch and publish if auto-publish is true. This method uses
   * concurrent processing
   * 
   * @return list of error
   */
  public WcmExceptionInfo.List promote()
  {
    if (m_batch.isEmpty())
    {
      // An empty batch returns at once, before any publisher or queue is created.
      return new WcmExceptionInfo.List();
    }

    // Built with force-publish on, async launch off and the promotion flag on, so its task
    // generation skips channels flagged asynch_publish whose ids start with "0c".
    m_batchPublisher = new WcmBatchPublisher.StatusBased(m_origAppContext, true, false, true);
    WcmConcurrentTaskQueue queue = WcmConcurrentTaskQueue.get(m_origAppContext);
    queue.generateTaskFromSet(m_batch.keySet(),
        new WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack()
        {
          public WcmConcurrentTaskQueue.Task generateTask(Set batchOfItem)
          {
            return new PromoteTask(batchOfItem);
          }
        });
    // The publisher only receives ids from the tasks, so publish() below runs after startProcess
    // returns and works with whatever the tasks added.
    WcmExceptionInfo.List promoteErrorList = queue.startProcess();

    if (m_bPublish)
    {
       try
       {
         WcmExceptionInfo.List publishErrorList = m_batchPublisher.publish();
         promoteErrorList.addAll(publishErrorList);
       }
       catch(DfException e)
       {
           // Publish failures are not tied to one object, so the entry carries a null id.
           WcmExceptionInfo expinfo = new WcmExceptionInfo(null, e);         
           promoteErrorList.add(expinfo);
       }
    }

    return promoteErrorList;
  }

  public void setAutoPublish(boolean bPublish)
  {
    m_bPublish = bPublish;
  }

  private class PromoteTask extends WcmConcurrentTaskQueue.Task
  {
    private Set m_ids = null;

    PromoteTask(Set ids)
    {
      m_ids = ids;
    }

    public WcmExceptionInfo.List execute(IWcmAppContext appContext)
    {
        IDfSession session = null;

        IDfId curObjId = null;

        IDfCollection collection = null;
        
        WcmException exception = null;

        try 
        {
            session = appContext.getSessionManager().getSession(appContext.getDocbase());
            StringBuffer buf = null;
            Map batchPromoteList = new HashMap();
            Iterator iter = m_ids.iterator();

            while (iter.hasNext()) 
            {
                IDfId objId = (IDfId) iter.next();
                // Tracks the id being read so a DfException in this loop is charged to that
                // object; curObjId is not updated in the later loop, so a failure there is charged
                // to the last id read here.
                curObjId = objId;
                String strObjId = objId.getId();

                if (buf == null) 
                {
                    // Builds a comma-separated id list, for example ids A, B, C give "A,B,C".
                    buf = new StringBuffer().append(strObjId);
                } else {
                    buf.append(",").append(strObjId);
                }
                
                IWcmContent doc = (IWcmContent) (appContext.getObject(objId, IWcmContent.class.getName(), session));
                // Records the state before promotion so it can be compared with the state read
                // afterwards.
                batchPromoteList.put(objId, doc.getPublishState());
            }
            
            // Used only for the trace output below.
            String methodArgs = "ARGUMENTS passed for BATCH_PROMOTE" + buf.toString() + "'";
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println("PromoteTask.execute: methodArgs = " + methodArgs);
            }
            
            IDfList argList = new DfList();
            argList.setElementType(2);
            argList.appendString("ARGUMENTS");
            
            IDfList typeList = new DfList();
            typeList.setElementType(2);
            typeList.appendString("S");
            
            IDfList valList = new DfList();
            valList.setElementType(2);
            // All ids of this task go to the server as a single string argument.
            valList.appendString(buf.toString());
            
            collection = session.apply("NULL", "BATCH_PROMOTE", argList, typeList, valList);
            
            boolean applyStatus = false;
            if(collection != null){
                applyStatus = true;
                while (collection.next()) 
                {
                    String retCode = collection.getString("method_return_val");
                    // Any row whose return value is not 36 stores the server's message as the
                    // exception; if several rows fail, only the last one is kept.
                    if(Integer.parseInt(retCode) != 36){
                        String msgStr = session.getMessage(3);
                        exception = new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_BATCH_PROMOTE, msgStr, null, null);
                        if (Trace.WCMLIFECYCLESRVC) {
                            Trace.println("PromoteTask.execute: error message from server= " + msgStr);
                        }
                    }
                }
            }else{
                applyStatus = false;
            }
            if (Trace.WCMLIFECYCLESRVC) {
                Trace.println("PromoteTask.execute: apply API return has been successfull: " + applyStatus);
            }
            
            // Check to see if promoting has been successful
            iter = m_ids.iterator();
            
            while (iter.hasNext()) 
            {
                IDfId objId = (IDfId) iter.next();
                String strObjId = objId.getId();
                
                IWcmContent contentObj = (IWcmContent) (appContext.getObject(objId, IWcmContent.class.getName(), session));
                // Refetches so the publish state reflects the server-side promotion, not the copy
                // read before it.
                contentObj.fetch(""); // We want to get latest information
                String oldState = (String) batchPromoteList.get(objId);
                String newState = contentObj.getPublishState();
                // An unchanged state counts as a failed promotion; a changed state queues the
                // object for publishing.
                if (oldState.equals(newState)) {
                    if (Trace.WCMLIFECYCLESRVC) {
                        Trace.println("PromoteTask.execute: failed to promote object " + strObjId + " . " + "oldState = " + oldState + ", newState = " + newState);
                    }
                    
                    // Reads the enclosing promoter's map to find the flag this id was added with.
                    Boolean link = (Boolean)(m_batch.get(objId));
                    if(link != null && link.booleanValue() == true){
                        // Linked objects get the server's error message
                        addToErrorList(objId, exception);
                    }else{
                        WcmException e = new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_PROMOTE_UNDETERMINED_REASON,
                            strObjId, null, null);
                        addToErrorList(objId, e);             
                    }
                    
                } else {
                    // The publisher files the id by matching the new state against its wip,
                    // staging and active symbols and drops it if none match.
                    m_batchPublisher.addToBatch(objId, newState);
                }
            }

        } catch (DfException e) {
            addToErrorList(curObjId, e);
        } finally {
          try
          {
            if (collection != null) 
            {
              collection.close();
            }
          } catch (DfException e) 
              {
                Trace.println("Was not able to close the collection successfully.");
              }
          // Runs even after a failure, so the session is always handed back to the manager.
          appContext.getSessionManager().release(session);
        }
        
        // Returns the errors gathered through addToErrorList in both loops and in the catch block.
        return getErrorList();
    }
  }
}
