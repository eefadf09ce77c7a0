package com.seldevia.wcm;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.type.IWcmChannel;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.WcmWebcacheConfigInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is a utility to publish a batch of DA objects to a given webcache target. The webcache target can be passed in
 * directly or determined automatically via the status based symbol.
 */
public class WcmBatchPublisher implements Serializable
{

  /**
   * Webcache Based Batch Publisher.  This class has a public API allowing the user to
   * publish DA items to a specified webcache server.
   */
  public static class WebCacheBased implements Serializable
  {
    /**
     * A set, so an id added more than once is published once.
     */
    private Set m_idSet = new HashSet();
    private IWcmAppContext m_origAppContext = null;
    private IDfId m_wcId = null; //2 possible values: LocalWebcache or webcache 0b config
    private boolean m_forcePublish; 
    private boolean m_launchAsync;

    /**
     * Constructor
     * 
     * @param wcId  Webcache ID of LocalWebcache or a Webcache (0b) Config object.
     */
    public WebCacheBased(IWcmAppContext appContext, IDfId wcId, boolean forcePublish, boolean launchAsync)
    {
      m_origAppContext = appContext;
      m_wcId = wcId;
      m_forcePublish = forcePublish;
      m_launchAsync = launchAsync;
    }

    /**
     * Add ids to the publish list
     * 
     * @param ids List of DA ids in the form of IDfList. Each id must be of type DfId (IDfId)
     */
    public void addToBatch(IDfList ids)
    {
      // An element whose id cannot be read is skipped without error.
      for (int i = 0; i < ids.getCount(); i++)
      {
        try
        {
          m_idSet.add(ids.getId(i));
        } catch (DfException ignore)
        {
        }
      }
    }

    /**
     * Add an id to the publish list
     * 
     * @param id id to be added to the publish list
     */
    public void addToBatch(IDfId id)
    {
      m_idSet.add(id);
    }

    /**
     * Publish all ids in the list
     * 
     * @return  any exception during processing in the form of a list of WcmException
     * @exception  DfException
     */
    public WcmExceptionInfo.List publish() throws DfException
    {
      // With nothing to publish, an empty list is returned without fetching a queue.
      if (m_idSet.isEmpty())
      {
        return new WcmExceptionInfo.List();
      }

      WcmConcurrentTaskQueue queue = WcmConcurrentTaskQueue.get(m_origAppContext);
      queueUp(queue);
      return queue.startProcess();
    }

    private void queueUp(WcmConcurrentTaskQueue aQueue)
    {
      // The queue splits the id set into batches. Every resulting task publishes to this
      // publisher's single webcache id.
      aQueue.generateTaskFromSet(m_idSet, new WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack()
      {
        public WcmConcurrentTaskQueue.Task generateTask(Set batchOfItem)
        {
          return new PublishTask(m_wcId, batchOfItem, m_forcePublish, m_launchAsync);
        }
      });
    }

    /**
     * Aggregate WebCacheBased publisher classes so that they can all be published as one big concurrent processing.
     * The aggregate class provide a single aggregated error list.
     */
    public static class Aggregator implements Serializable
    {
      private IWcmAppContext m_origAppContext = null;
      /**
       * WebCacheBased does not override equals, so the set keeps distinct instances and drops only
       * a repeat of the same instance.
       */
      private Set m_webCacheBasedList = new HashSet();

      public Aggregator(IWcmAppContext appContext)
      {
        m_origAppContext = appContext;
      }

      /**
       * Add one instance of WebCacheBased publisher
       * @param aBatchPublisher a webcache based publisher instance
       */
      public void add(WebCacheBased aBatchPublisher)
      {
        m_webCacheBasedList.add(aBatchPublisher);
      }

      public WcmExceptionInfo.List publish() throws DfException
      {
        WcmExceptionInfo.List retList = new WcmExceptionInfo.List();
        if (m_webCacheBasedList.isEmpty())
        {
          return retList;
        }

        WcmConcurrentTaskQueue queue = null;

        Iterator iter = m_webCacheBasedList.iterator();
        while (iter.hasNext())
        {
          WebCacheBased aBatchPublisher = (WebCacheBased) iter.next();

          // Publishers with no ids add no tasks, and the queue is fetched only once some publisher
          // has work.
          if (aBatchPublisher.m_idSet.isEmpty())
          {
            continue;
          }

          if (queue == null)
          {
            queue = WcmConcurrentTaskQueue.get(m_origAppContext);
          }

          // All publishers feed one queue, so a single startProcess runs them together and yields
          // one combined error list.
          aBatchPublisher.queueUp(queue);
        }

        if (queue != null)
        {
          retList = queue.startProcess();
        }

        return retList;
      }
    }
  }

  /**
   * Status based batch publisher for processing DA items into web cache target.  This class allows
   * the caller to add an obj id to the queue, specifying the status of the object.
   */
  public static class StatusBased implements Serializable
  {
    /**
     * One set per state symbol. Each call files an id into at most one of them.
     */
    private Set m_stagingBatch = new HashSet();
    private Set m_activeBatch = new HashSet();
    private Set m_wipBatch = new HashSet();
    private IWcmAppContext m_origAppContext = null;
    private boolean m_forcePublish;
    private boolean m_launchAsync;
    private String m_stagingSymbol = null;
    private String m_activeSymbol = null;
    private String m_wipSymbol = null;
    private boolean m_partOfPromotionProcess = false;
    private WcmConcurrentTaskQueue m_queue = null;

    /**
     * Constructor
     * 
     * @param partOfPromotionProcess  true if this publish process is part of a promotion process. In prom. process an asynch webcache publish is not processed
     */
    public StatusBased(IWcmAppContext appContext, boolean forcePublish, boolean launchAsync, boolean partOfPromotionProcess)
    {
      m_origAppContext = appContext;
      m_forcePublish = forcePublish;
      m_launchAsync = launchAsync;
      m_partOfPromotionProcess = partOfPromotionProcess;
      // Obtained once here. Both publish and deletePublishedFile add tasks to it and then start
      // it.
      m_queue = WcmConcurrentTaskQueue.get(m_origAppContext);
    }

    /**
     * Add an object to this batch given its status symbol
     * 
     * @param id id of object to be added
     * @param state state symbol of the item
     */
    public void addToBatch(IDfId id, String state)
            throws DfException
    {
      // Runs before the argument checks, so even a rejected call loads the state symbols.
      init();

      if (id == null || state == null || state.length() <= 0)
      {
        return;
      }

      if (Trace.WCMPUBLISH)
      {
          Trace.println("WcmBatchPublisher.StatusBased.addToBatch: try to add " + id + "(" + state + ")");
      }
      
      //remember that it is possible that state symbols of wip, active or
      //staging resolve to identical characters
      if (state.equalsIgnoreCase(m_wipSymbol))
      {
        // Wip is tested before staging and active, so when symbols coincide, wip wins, then
        // staging. The comparison ignores case.
        m_wipBatch.add(id);
      } else if (state.equalsIgnoreCase(m_stagingSymbol))
      {
        m_stagingBatch.add(id);
      } else if (state.equalsIgnoreCase(m_activeSymbol))
      {
        m_activeBatch.add(id);
      } else
      {
        // A state matching no configured symbol is dropped without a trace message.
        return;
      }

      if (Trace.WCMPUBLISH)
      {
          Trace.println("WcmBatchPublisher.StatusBased.addToBatch: added " + id + "(" + state + ")");
      }
    }

    private void init()
            throws DfException
    {
      // A non-null staging symbol marks the symbols as loaded, so the config is read once per
      // instance.
      if (m_stagingSymbol != null)
      {
        return;
      }

      IDfSession session = null;
      try
      {
        session = m_origAppContext.getSessionManager().getSession(m_origAppContext.getDocbase());
        IWcmConfig config = m_origAppContext.getConfig(session);
        m_stagingSymbol = config.getStagingSymbol();
        m_activeSymbol = config.getActiveSymbol();
        m_wipSymbol = config.getWipSymbol();
      } finally
      {
        // Released in finally even when reading the config throws.
        m_origAppContext.getSessionManager().release(session);
      }
    }

    /**
     * Publish all item in the batch to the necessary webcache target(s)
     * 
     * @exception DfException
     * 
     * @return any exception during processing in the form of a list of WcmException
     */
    public WcmExceptionInfo.List publish()
            throws DfException
    {
      // Each non-empty state batch becomes tasks on the shared queue before one startProcess runs
      // them all.
      if (!m_stagingBatch.isEmpty())
      {
        generateTasks(m_stagingBatch, null, m_stagingSymbol);
      }

      if (!m_activeBatch.isEmpty())
      {
        generateTasks(m_activeBatch, null, m_activeSymbol);
      }

      if (!m_wipBatch.isEmpty())
      {
        generateTasks(m_wipBatch, null, m_wipSymbol);
      }

      return m_queue.startProcess();
    }

    /**
     * Delete all object underneath a given folder id in the batch.
     * 
     * @exception DfException
     * 
     * @param folderId folder that we want our objects to be published to
     * @return any exception during processing in the form of a list of WcmException
     */
    public WcmExceptionInfo.List deletePublishedFile(IDfId folderId)
            throws DfException
    {
      // Differs from publish only in passing folderId to the webcache lookup.
      if (!m_stagingBatch.isEmpty())
      {
        generateTasks(m_stagingBatch, folderId, m_stagingSymbol);
      }

      if (!m_activeBatch.isEmpty())
      {
        generateTasks(m_activeBatch, folderId, m_activeSymbol);
      }

      if (!m_wipBatch.isEmpty())
      {
        generateTasks(m_wipBatch, folderId, m_wipSymbol);
      }

      return m_queue.startProcess();
    }

    /**
     * Groups the batch by webcache config id, then queues tasks per config. One object can appear
     * under several configs.
     */
    private void generateTasks(Set aBatch, IDfId aFolderId, String aSymbol)
            throws DfException
    {

      if (aBatch.isEmpty())
      {
        return;
      }

      IDfSession session = null;
      try
      {
        session = m_origAppContext.getSessionManager().getSession(m_origAppContext.getDocbase());
        //now distribute all items to the appropriate webcache targets
        Map wcIndexTable = new HashMap();
        Iterator iter = aBatch.iterator();
        while (iter.hasNext())
        {
          IDfId objId = (IDfId) iter.next();

          //find out where to publish
          WcmWebcacheConfigInfo.List wcList = WcmPublishingUtil.getApplicableWebCacheConfig(m_origAppContext, objId,
                                                                                            aFolderId, aSymbol, false);

          //distribute each item to the appropriate webcache index table.
          for (int i = 0; i < wcList.size(); i++)
          {
            WcmWebcacheConfigInfo info = (WcmWebcacheConfigInfo) wcList.get(i);
            //obtain all asynchronous webcache list and exclude from the
            //concurrent queue, i.e. the webcache target of this wcmwebcache_config_info
            //should be an synchronous type of publishing
            IDfId webCabId;
            IWcmChannel webCabObj;
            // In a promotion, targets whose channel id starts with "0c" and whose channel has
            // asynch_publish set are left out. The channel object is fetched only when the first
            // two conditions hold.
            if (m_partOfPromotionProcess &&
                (webCabId = info.getChannelId()).getId().startsWith("0c") && //only checking custom 0c objects
                ((webCabObj =
                (IWcmChannel) m_origAppContext.getObject(webCabId, IWcmChannel.class.getName(), session)).getBoolean(
                                  "asynch_publish") == true))
            {
              continue;
            }

            // Objects are grouped by the config info id, not by the channel id.
            IDfId wcId = info.getId();
            Set publishIdList = (Set) wcIndexTable.get(wcId);
            if (publishIdList == null)
            {
              publishIdList = new HashSet();
              wcIndexTable.put(wcId, publishIdList);
            }

            publishIdList.add(objId);
          }
        }

        //generate tasks
        iter = wcIndexTable.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry entry = (Map.Entry) iter.next();
          // Final so the anonymous callback can capture this entry's webcache id and id set.
          final IDfId wcId = (IDfId) entry.getKey();
          final Set publishIdList = (Set) entry.getValue();
          m_queue.generateTaskFromSet(publishIdList, new WcmConcurrentTaskQueue.IGenerateTaskFromSetCallBack()
          {
            public WcmConcurrentTaskQueue.Task generateTask(Set batchOfItem)
            {
              return new PublishTask(wcId, batchOfItem, m_forcePublish, m_launchAsync);
            }
          });
        }
      } finally
      {
        // Released even if a webcache lookup throws partway through.
        m_origAppContext.getSessionManager().release(session);
      }
    }
  }

  private static class PublishTask extends WcmConcurrentTaskQueue.Task implements Serializable
  {
    private IDfId m_wcId = null;
    private Set m_ids = null;
    private boolean m_forcePublish;
    private boolean m_launchAsync;
    /**
     * Transient, so it is not carried through serialization.
     */
    private transient IDfList aList = new DfList();

    PublishTask(IDfId wcId, Set ids, boolean forcePublish, boolean launchAsync)
    {
      m_wcId = wcId;
      m_ids = ids;
      m_forcePublish = forcePublish;
      m_launchAsync = launchAsync;
      
      if (Trace.WCMPUBLISH)
      {
        Trace.println("PublishTask: webcacheId = " + m_wcId); 
        Trace.println("PublishTask: forcePublish = " + m_forcePublish);
        Trace.println("PublishTask: launchAsync = " + m_launchAsync);  
        Trace.println("PublishTask: id list = " + m_ids);
      }  
    }

    /**
     * Publishes the collected ids in one server call. It returns early without calling the server
     * if the type check fails or nothing remains.
     */
    public WcmExceptionInfo.List execute(IWcmAppContext appContext)
    {
      try
      {
        Iterator iter = m_ids.iterator();
        int idCount = m_ids.size();
        while (iter.hasNext())
        {
          IDfId objectId = (IDfId) iter.next();

          String strObjectId = objectId.getId();
          // A single-id task accepts any id. In a multi-id task, one id not starting with "09"
          // fails the whole task with one error keyed by the webcache id, and nothing is
          // published.
          if (idCount > 1 //we want to check whether all the items are documents, also enforcing the right format for batch publish
              && strObjectId.startsWith("09") == false)
          {
            WcmException e = new WcmException(appContext.getWcmResourceBundle(), IWcmException.WCM_E_BATCH_PUBLISH_MIX_TYPE, m_wcId.toString(), null, null);
            if (Trace.WCMPUBLISH)
            {
              Trace.println("PublishTask.execute: error (" + strObjectId + ")=  " + e.toString());
            }    
            addToErrorList(m_wcId, e);
            return getErrorList();
          }

          // Without force publish, already-published objects are left out of the call.
          if ( m_forcePublish == false && 
               WcmPublishingUtil.isObjectAlreadyPublished(appContext, objectId, m_wcId, null) )
          {
            // skip objects that are already published
            continue;
          }

          aList.appendId(objectId);
        }

        // When every id was skipped, no server method is invoked.
        if (aList.getCount() == 0)
        {
          return getErrorList();
        }

        WcmPublishingUtil.applyWebCacheServerMethod(appContext, m_wcId, aList, m_forcePublish, m_launchAsync, false);
      } 
      catch (DfException e)
      {
          // A server failure is recorded against the webcache id, not the individual object.
          addToErrorList(m_wcId, e);
      }

      return getErrorList();
    }
  }
}
