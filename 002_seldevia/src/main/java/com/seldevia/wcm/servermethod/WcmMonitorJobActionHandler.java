package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmBatchPublisher;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This action handler is the entry point of all the WCM monitor job actions.
 * It does the work of "Promote to Active", "Promote to Expired" and "Send
 * notice for to-be-expired objects".
 * "Promote to Active" job action promotes the approved content into active
 * state, marks it with the active symbol and hands it to the batch
 * publisher.
 * "Promote to Expired" job action promotes the outdated active content into
 * expired state.
 * "Send notice for to-be-expired objects" job action sends the notice to inform
 * the end user of to-be-expired objects .
 * </p>
 */
public class WcmMonitorJobActionHandler extends WcmServerMethod.ActionHandler
{

   /**
    * Runs the handler through WcmServerMethod's stand-alone mode with the given command-line
    * arguments.
    */
   public static void main(String[] args)
   {
      WcmMonitorJobActionHandler actionHandler =
            new WcmMonitorJobActionHandler();
      WcmServerMethod serverMethod =
         new WcmServerMethod(actionHandler);

      serverMethod.executeInStandAloneMode(args);
   }

   /**
    * Main method of the action handler. It will first call promoteToActive
    * to promote the approved objects to active state. Then it will call
    * promoteToExpired to promote the expired objects to expired state.
    * And then it will call sendExpireNotice to send the notice for to-be-expired
    * objects.
    * @param parameters The parameters that can be passed to this method from 
    *                   the server command line.
    * @param output The output stream can be used to redirect the output
    *               to the log file.
    * @return 0 means no error. Non-zero value means some error occurs.
    */
   @Override
   public int executeAction(Map parameters, OutputStream output)
   {
      IDfSession session = null;
      IDfSessionManager sessionMgr = null;
      boolean thereIsError = false;

      try
      {
         sessionMgr = getWcmAppContext().getSessionManager();
         session = sessionMgr.getSession(getWcmAppContext().getDocbase());
         IWcmConfig config =
            getWcmAppContext().getConfig(session);

         if(promoteToActive(config) != 0)
         {
            thereIsError = true;
         }

         // Runs even when promoteToActive reported an error, because that step returns a code
         // instead of throwing. A DfException that escapes a step goes to the catch below and
         // skips every later step.
         if(promoteToExpired(config, parameters, output) != 0)
         {
            thereIsError = true;
         }

         // The result of this step is not checked. Only a DfException thrown from it marks the run
         // as failed.
         sendExpireNotice(config);
      }
      catch(DfException e)
      {
         if(Trace.WCMMONITORJOB)
            Trace.println(theClass, "executeAction: Error=" + e);

         WcmServerMethodUtil.queueErrorReport(
            getWcmAppContext(),
            getWcmAppContext().getWcmNlsString(
               "MSG_ERR_SERVER_METHOD_TITLE"),
            e.getMessage());
         thereIsError = true;
      }
      finally
      {
         // The session is released and its identities cleared only if one was obtained. If
         // getSession threw, sessionMgr may hold a manager with nothing to release.
         if(session != null)
         {
            sessionMgr.release(session);
            sessionMgr.clearIdentities();
         }
      }

      if(thereIsError)
      {
         // Any failure in any step collapses to the single code 10. The report queued by the
         // failing step carries the detail.
         return 10;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Promotes the approved objects found in range into active state.
    * It will queue a report if there is any error occurred in the process,
    * including errors reported by the batch publisher.
    * Each object is marked with the active symbol, and if the object is
    * dynamic, its applicable layouts are transformed.
    * The objects are then added to the batch publisher.
    * @param config the root config object found
    * @return 0 means no error. Non-zero value means some error occurs.
    */
   protected int promoteToActive(IWcmConfig config)
         throws DfException
   {
      WcmBatchPublisher.StatusBased batchPublisher =
         new WcmBatchPublisher.StatusBased(
            getWcmAppContext(), true, false, false);

      boolean thereIsError = false;

      IDfSession session = config.getSession();
      IDfCollection targetObjs = null;
      IDfQuery query = new DfQuery();

      String queryStr = WcmDQLUtil.getDQL(
         "monitor-job.approvedtoactive",
         new String[] {
            config.getApprovedSymbol(),
            config.getActiveSymbol(),
            config.getExpiredSymbol()} );

      if(Trace.WCMMONITORJOB)
         Trace.println(theClass,
            "promoteToActive: query to get to-be active objects = " + queryStr);

      try
      {
         query.setDQL(queryStr);
         targetObjs = query.execute(session, IDfQuery.DF_QUERY);

         String activeSymbol = config.getActiveSymbol();
         String expiredSymbol = config.getExpiredSymbol();
         if(Trace.WCMMONITORJOB)
            Trace.println(theClass,
               "promoteToActive: expiredSymbol=" + expiredSymbol +
               "; activeSymbol=" + activeSymbol);

         while(targetObjs.next())
         {
            String objectID = targetObjs.getString("r_object_id");
            IDfId dfId = new DfId(objectID);
            IWcmContent wcmContent = (IWcmContent) getWcmAppContext().
               getObject(dfId, IWcmContent.class.getName(), session);
            if(Trace.WCMMONITORJOB)
               Trace.println(theClass,
               "promoteToActive: promote object = " +
               wcmContent.getObjectName() + "[" + objectID + "]");

            wcmContent.fetch("");
            wcmContent.mark(activeSymbol);

            int cnt = wcmContent.getValueCount(
               "a_effective_date");
            IDfTime currentTime = new DfTime(Calendar.getInstance().getTime());
            // Formatted only when tracing is on, and read only inside the trace blocks below.
            String currentTimeStr = null; //for debugging only

            if(Trace.WCMMONITORJOB)
            {
               SimpleDateFormat dateFormat = new SimpleDateFormat();
               currentTimeStr = dateFormat.format(currentTime.getDate());
            }
            // With no a_effective_date values, a single value of now is set. Otherwise only the
            // empty entries are filled. For example, with three values where only index 1 is
            // empty, just index 1 becomes now and indexes 0 and 2 keep their dates.
            if(cnt == 0)
            {
               if(Trace.WCMMONITORJOB)
                  Trace.println(theClass,
                     "promoteToActive: set a_effective_date = " +
                     currentTimeStr);

               wcmContent.setTime("a_effective_date", currentTime);
            }
            else
            {
               for(int i=0; i<cnt; i++)
               {
                  IDfTime theTime = wcmContent.getRepeatingTime(
                     "a_effective_date", i);
                  if(theTime == null || theTime == DfTime.DF_NULLDATE)
                  {
                     if(Trace.WCMMONITORJOB)
                        Trace.println(theClass,
                           "promoteToActive: set a_effective_date[" + i +
                           "] = " +
                           currentTimeStr);
                     wcmContent.setRepeatingTime(
                        "a_effective_date", i, currentTime);
                  }
               }
            }

            // This first save stores the active mark and effective dates before layout
            // transformations are created and the object is added to the batch.
            wcmContent.save();

            if(wcmContent.isDynamicContent())
            {
               if(Trace.WCMMONITORJOB)
                  Trace.println(theClass, "promoteToActive: is dynamic content");

               WcmTemplateRelationInfo.List formatList =
                  wcmContent.getApplicableLayoutTemplateInfo();

               for(int index=0; index<formatList.size(); index++)
               {
                  WcmTemplateRelationInfo info =
                     (WcmTemplateRelationInfo) formatList.get(index);

                  if(Trace.WCMMONITORJOB)
                     Trace.println(theClass,
                        "promoteToActive: process dynamic content" +
                        " - layout=" + info.getId() +
                           ", format = " + info.getFormat());
                  wcmContent.createTransformation(
                     info.getId(), info.getFormat());
               }
            }

            // Objects are only collected here. They are published together once in the finally
            // block after the loop.
            batchPublisher.addToBatch(dfId, activeSymbol);

            IWcmAppContext appContext = getWcmAppContext();
            WcmServerMethodUtil.updateWithLifeCycleACL(
               appContext,
               wcmContent,
               activeSymbol,
               activeSymbol,
               expiredSymbol);

            // A second save is needed because updateWithLifeCycleACL changes the object after the
            // first save.
            wcmContent.save();
         }

         targetObjs.close();
         targetObjs = null;

      }
      catch(DfException e)
      {
         if(Trace.WCMMONITORJOB)
            Trace.println(theClass, "promoteToActive: Error=" + e);

         WcmServerMethodUtil.queueErrorReport(
            getWcmAppContext(),
            getWcmAppContext().getWcmNlsString(
               "MSG_ERR_SERVER_METHOD_TITLE"),
            e.getMessage());
         thereIsError = true;
      }
      finally
      {
         // Publishing happens in finally, so objects added to the batch before a query or save
         // failure are still published. Publisher errors are queued as one report and also make
         // the method return 10.
         try
         {
            WcmExceptionInfo.List errorList = batchPublisher.publish();
            if(!errorList.isEmpty())
            {
               if(Trace.WCMMONITORJOB)
                  Trace.println(theClass,
                     "promoteToActive: Error=" +
                     errorList.asString(getWcmAppContext()));

               WcmServerMethodUtil.queueErrorReport(
                  getWcmAppContext(),
                  getWcmAppContext().getWcmNlsString(
                     "MSG_ERR_SERVER_METHOD_TITLE"),
                  errorList.asString(getWcmAppContext()));
               thereIsError = true;
            }
         }
         catch(DfException e)
         {
            if(Trace.WCMMONITORJOB)
               Trace.println(theClass, "promoteToActive: Error=" + e);

            WcmServerMethodUtil.queueErrorReport(
               getWcmAppContext(),
               getWcmAppContext().getWcmNlsString(
                  "MSG_ERR_SERVER_METHOD_TITLE"),
               e.getMessage());
            thereIsError = true;
         }

         // Non-null only when the loop was left by an exception, because the normal path closes
         // the collection and nulls it to avoid a second close.
         if(targetObjs != null)
         {
            targetObjs.close();
         }
      }

      if(thereIsError)
      {
         return 10;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Promotes the active objects found in range into expired state.
    * It will get the list of objects to-be-expired and then invoke
    * WcmExpireNowActionHandler to do the work.
    * @param config the root config object found
    * @param parameters The parameters that can be passed to this method
    *                   from the server command line.
    * @param output The output stream can be used to redirect the output
    *               to the log file.
    * @return 0 means no error. Non-zero value means some error occurs.
    */
   protected int promoteToExpired(IWcmConfig config, Map parameters,
      OutputStream output)
         throws DfException
   {
      boolean thereIsError = false;

      IDfSession session = config.getSession();
      IDfCollection targetObjs = null;
      IDfQuery query = new DfQuery();

      try
      {
         String queryStr = WcmDQLUtil.getDQL(
            "monitor-job.activetoexpired",
            new String[] {config.getActiveSymbol()} );

         if(Trace.WCMMONITORJOB)
            Trace.println(theClass,
               "promoteToExpired: query to get to-be expired objects = " +
               queryStr);

         query.setDQL(queryStr);
         targetObjs = query.execute(session, IDfQuery.DF_READ_QUERY);

         // Stays null when the query returns no rows. In that case the expire handler is not run
         // at all and the method returns 0.
         StringBuffer tobeExpiredObjs = null;

         while(targetObjs.next())
         {
            String objectID = targetObjs.getString("r_object_id");
            if(tobeExpiredObjs == null)
            {
               tobeExpiredObjs = new StringBuffer();
               tobeExpiredObjs.append(objectID);
            }
            else
            {
               // IDs are joined with ':'. Three matches give "id1:id2:id3".
               tobeExpiredObjs.append(":").append(objectID);
            }
         }

         // The collection is read to the end and closed before the expire handler runs, so the
         // handler never works while this query is still open.
         targetObjs.close();
         targetObjs = null;

         if(tobeExpiredObjs != null)
         {
            // This writes into the map passed in by the caller, so "object_ids" stays in that map
            // after this method returns.
            parameters.put(
               "object_ids",
               tobeExpiredObjs.toString());

            if(Trace.WCMMONITORJOB)
               Trace.println(theClass,
                  "promoteToExpired: to-be expired objects = " +
                  tobeExpiredObjs.toString());

            WcmExpireNowActionHandler expireActionHandler =
               new WcmExpireNowActionHandler(false);
            expireActionHandler.initialize(getWcmAppContext());
            try
            {
               if(expireActionHandler.executeAction(parameters, output) != 0)
               {
                  thereIsError = true;
               }
            }
            catch(Exception e)
            {
               if(Trace.WCMMONITORJOB)
                  Trace.println(theClass, "promoteToExpired: Error=" + e);

               WcmServerMethodUtil.queueErrorReport(
                  getWcmAppContext(),
                  getWcmAppContext().getWcmNlsString(
                     "MSG_ERR_SERVER_METHOD_TITLE"),
                  e.getMessage());
               thereIsError = true;
            }
         }

         tobeExpiredObjs = null;

      }
      catch(DfException e)
      {
         if(Trace.WCMMONITORJOB)
            Trace.println(theClass, "promoteToExpired: Error=" + e);

         WcmServerMethodUtil.queueErrorReport(
            getWcmAppContext(),
            getWcmAppContext().getWcmNlsString(
               "MSG_ERR_SERVER_METHOD_TITLE"),
            e.getMessage());
         thereIsError = true;
      }
      finally
      {
         if(targetObjs != null)
         {
            targetObjs.close();
         }
      }

      if(thereIsError)
      {
         return 10;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Sends the notice for to-be-expired objects (objects in active
    * state that will be expired in near future (configurable)). The notice is
    * to inform the user that the contents of selected objects will be
    * out of date.
    * The notice is sent to all the authors of selected objects.
    * If the selected objects are contained in other objects, then the
    * notice will be sent to the authors of those objects also (only the
    * notice will be slightly different).
    * After the notices are queued, the object's a_effective_flag is set to
    * "sent".
    * @param config the root config object found
    */
   protected void sendExpireNotice(IWcmConfig config)
      throws DfException
   {
      // A threshold of zero or less turns the notice step off.
      int expireNoticethreshold = config.getReviewNotifDuration();

      //if it is set to 0, there will be no notice sent
      if(expireNoticethreshold <= 0) return;

      IDfSession session = config.getSession();
      IDfCollection targetObjs = null;
      IDfCollection containedInObjs = null;
      IDfQuery query = new DfQuery();

      try
      {
         String queryStr = WcmDQLUtil.getDQL(
            "monitor-job.sendexpirenotice",
            new String[] {
               Integer.toString(expireNoticethreshold),
               config.getActiveSymbol()} );

         if(Trace.WCMMONITORJOB)
            Trace.println(theClass,
               "sendExpireNotice: query to get 'send to-be expired " +
               "notice' objects  = " + queryStr);

         query.setDQL(queryStr);
         targetObjs = query.execute(session, IDfQuery.DF_QUERY);

         while(targetObjs.next())
         {
            String objectID = targetObjs.getString("r_object_id");

            // A new set for each object. It only stops a parent object's author from getting a
            // second notice when that author already got one for this object. Authors in the
            // object's own list are not checked against it.
            Set notifiedAuthors = new HashSet();

            IDfId dfId = new DfId(objectID);
            IWcmContent wcmContent = (IWcmContent) getWcmAppContext().
               getObject(dfId, IWcmContent.class.getName(), session);
            if(Trace.WCMMONITORJOB)
               Trace.println(theClass,
               "sendExpireNotice: send notice for object = " +
               wcmContent.getObjectName() + "[" + objectID + "]");

            //formatting the a_expiration_date(s)
            StringBuffer expireDate = new StringBuffer();
            int numExpireDate =
               wcmContent.getValueCount("a_expiration_date");

            for(int i=0; i<numExpireDate; i++)
            {
               IDfTime dfTime = wcmContent.getRepeatingTime(
                  "a_expiration_date", i);
               SimpleDateFormat dateFormat = new SimpleDateFormat();
               String aDate = dateFormat.format(dfTime.getDate());

               // The first date is used as it is, and each later date is wrapped in
               // MSG_NOTICE_OR_EXPIRE_DATE. With no expiration dates the string stays empty.
               if(i == 0)
               {
                  expireDate.append(aDate);
               }
               else
               {
                  String aDate2 = getWcmAppContext().getWcmNlsString(
                        "MSG_NOTICE_OR_EXPIRE_DATE",
                        aDate, null, null);
                  expireDate.append(aDate2);
               }
            }

            String expireDateStr = null;
            // Only when there are several dates is the joined text wrapped again in
            // MSG_NOTICE_EXPIRE_DATE_SITE. A single date is used bare.
            if(numExpireDate > 1)
            {
               expireDateStr = getWcmAppContext().getWcmNlsString(
                     "MSG_NOTICE_EXPIRE_DATE_SITE",
                     expireDate.toString(),
                     null, null);
            }
            else
            {
               expireDateStr = expireDate.toString();
            }
            expireDate = null;

            int numAuthors = wcmContent.getValueCount("authors");
            String name = wcmContent.getObjectName();
            String title = wcmContent.getString("title");
            // An empty or null title falls back to the object name in the notice text.
            if(title == null || title.length() <= 0)
            {
               title = wcmContent.getObjectName();
            }

            for(int i=0; i<numAuthors; i++)
            {
               String author = wcmContent.getRepeatingString("authors",i);
               notifiedAuthors.add(author);

               String message = getWcmAppContext().getWcmNlsString(
                  "MSG_NOTICE_AUTHOR_EXPIRE_DATE",
                  name,
                  title,
                  expireDateStr);
               if(Trace.WCMMONITORJOB)
                  Trace.println(theClass,
                     "sendExpireNotice: notice to be sent to " +  author +
                     ", message=" + message);
               // A failed queue call is only traced. No error report is queued, the remaining
               // authors are still notified, and the object is still flagged "sent" below.
               try
               {
                  wcmContent.queue(
                     author,
                     TO_BE_EXPIRED_NOTICE_NAME,
                     1,
                     true,
                     null,
                     message);

               }
               catch(DfException e)
               {
                  if(Trace.WCMMONITORJOB)
                     Trace.println(theClass,
                        "sendExpireNotice: Failed to send the notice to " +
                        author + "because of " + e.toString());
               }
            }

            //check if this object is also part of other objects...
            //if yes, its compound object's author will be informed
           String chronicleIdStr = wcmContent.getChronicleId().toString();

           String strQuery = WcmDQLUtil.getDQL(
               "relatedcontent.containedin" ,
               new String[] {
                  "object_name", chronicleIdStr} );

            IDfQuery containsInQuery = new DfQuery();
            containsInQuery.setDQL(strQuery);

            containedInObjs = containsInQuery.execute(
               session, 1);

            while(containedInObjs.next())
            {
               String parentObjectID = containedInObjs.getString("r_object_id");
               IDfId parentDfId = new DfId(parentObjectID);
               IWcmContent parentWcmContent = (IWcmContent) getWcmAppContext().
                  getObject(parentDfId, IWcmContent.class.getName(), session);
               String parentObjectName = parentWcmContent.getObjectName();

               int numParentAuthors =
                  parentWcmContent.getValueCount("authors");

               for(int i=0; i<numParentAuthors; i++)
               {
                  String author = parentWcmContent.getRepeatingString(
                      "authors",i);

                  if(!notifiedAuthors.contains(author))
                  {
                     notifiedAuthors.add(author);

                     String message = getWcmAppContext().getWcmNlsString(
                        "MSG_NOTICE_CONTAINED_OBJECT_EXPIRE_DATE",
                        name,
                        parentObjectName,
                        expireDateStr);
                     if(Trace.WCMMONITORJOB)
                        Trace.println(theClass,
                           "sendExpireNotice: notice to be sent to " +  author +
                           ", message=" + message);
                     try
                     {
                        // The notice to a parent's author is queued on this object, not on the
                        // parent, with a message naming both objects.
                        wcmContent.queue(
                           author,
                           TO_BE_EXPIRED_NOTICE_NAME,
                           1,
                           true,
                           null,
                           message);
                     }
                     catch(DfException e)
                     {
                        if(Trace.WCMMONITORJOB)
                           Trace.println(theClass,
                              "sendExpireNotice: Failed to send the notice to " +
                              author + "because of " + e.toString());
                     }
                  }
               }
            }

            // Closed and nulled for each object, so the finally block only closes a collection
            // left open by an exception.
            containedInObjs.close();
            containedInObjs = null;

            // Set once every author notice has been attempted, whether or not each queue call
            // succeeded.
            wcmContent.setString("a_effective_flag", "sent");
            wcmContent.save();
         }
      }
      finally
      {
         if(targetObjs != null)
         {
            targetObjs.close();
         }
         if(containedInObjs != null)
         {
            containedInObjs.close();
         }
      }
   }

   //------------------------------ Member Variable -----------------------------
   private static final Class theClass = WcmMonitorJobActionHandler.class;
   /**
    * The same notice name is used both for authors of the object itself and for authors of the
    * objects that contain it.
    */
   private static final String TO_BE_EXPIRED_NOTICE_NAME =
      "Pending Expiration Notice";

}
