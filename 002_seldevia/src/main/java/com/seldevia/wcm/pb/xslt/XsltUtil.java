/*
 * Static helpers for stylesheets. They build a link to an object's location in a channel folder,
 * and they format or compare timestamps in one shared yyyy-MM-dd'T'HH:mm:ss format. A link is
 * built by finding the channel path through a session looked up by its ID, optionally converting
 * it with a location convertor, and wrapping it in a prefix and suffix. Access to the shared
 * format is synchronized on the format object itself, because SimpleDateFormat is not thread-safe.
 */
package com.seldevia.wcm.pb.xslt;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.pb.managedlink.DefaultLocationConvertor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XsltUtil
{

     public static String getContentLink(String strObjId, String strPrefix, String strSessionId, DefaultLocationConvertor defaultConvertor)
     {
          // The casts select the ILocationConvertor overload; the suffix is null.
          return getContentLink(strObjId, strPrefix, (String)null, strSessionId, (ILocationConvertor)defaultConvertor);
     }

     public static String getContentLink(String strObjId, String strPrefix, String strSuffix, String strSessionId, DefaultLocationConvertor defaultConvertor)
     {
          return getContentLink(strObjId, strPrefix, strSuffix, strSessionId, (ILocationConvertor)defaultConvertor);
     }

     /**
      * Returns "#" when no channel path exists, and keeps the unconverted path when conversion
      * fails. With no convertor, prefix "/site", path "/Channels/a.htm" and a null suffix, it
      * gives "/site/Channels/a.htm".
      */
     public static String getContentLink(String strObjId, String strPrefix, String strSuffix, String strSessionId, ILocationConvertor convertor)
     {
          String strPath = getChannelPath(strObjId, strSessionId);
          if (strPath == null) return "#";
          try
          {
               if (convertor != null) strPath = convertor.convert(strPath, "");
          }
          catch (DfException e)
          {
               Trace.println("Fail to convert link URL for location =" + strPath + ": " + e.getMessage());
          }
          StringBuffer buf = new StringBuffer();
          if (strPrefix != null) buf.append(strPrefix);
          buf.append(strPath);
          if (strSuffix != null) buf.append(strSuffix);
          if (Trace.WCMXSLTUTIL) Trace.println(XsltUtil.class, "Content Link=" + buf.toString() + " ID=" + strObjId);
          return buf.toString();
     }

     /**
      * Checks the object's folders in order and uses the first channel folder path that is not
      * under /WebPublisher Configuration, followed by the object's name. Returns null when there
      * is no such path or when a DfException occurs.
      */
     public static String getChannelPath(String strObjId, String strSessionId)
     {
          try
          {
               IDfClient client = DfClient.getLocalClient();
               IDfSession dfSession = client.findSession(strSessionId);
               IDfSysObject obj = (IDfSysObject)dfSession.getObject(new DfId(strObjId));
               int folderCnt = obj.getFolderIdCount();
               for (int i = 0; i < folderCnt; i++)
               {
                    IDfId folderId = obj.getFolderId(i);
                    if (WcmPageBuilderUtil.isChannelFolder(dfSession, folderId))
                    {
                         IDfFolder folderObj = (IDfFolder)dfSession.getObject(folderId);
                         int folderPathCnt = folderObj.getFolderPathCount();
                         for (int j = 0; j < folderPathCnt; j++)
                         {
                              String strFolderPath = folderObj.getFolderPath(j);
                              if (!strFolderPath.startsWith("/WebPublisher Configuration")) return strFolderPath + '/' + obj.getObjectName();
                         }
                    }
               }
          }
          catch (DfException dfe)
          {
               Trace.println("Fail to get object path for object ID=" + strObjId + ": " + dfe.getMessage());
          }
          return null;
     }

     public static String getCurrentDateTime()
     {
          // Synchronizing on the shared format keeps concurrent callers from corrupting its
          // internal state.
          synchronized (g_xslDateFormat)
          {
               return g_xslDateFormat.format(new Date());
          }
     }

     /**
      * Check whether a cache is outdated
      *
      * @param strDateTime the creation time of cache
      * @param strFrequency how many seconds should the cache expire
      * @return true if the cache is expired
      */
     public static boolean isOutDated(String strDateTime, String strFrequency)
     {
          // Missing inputs count as expired, and a non-numeric frequency throws
          // NumberFormatException, which is not caught here.
          if (strDateTime == null || strDateTime.length() == 0 || strFrequency == null || strFrequency.length() == 0) return true;
          int freq = Integer.parseInt(strFrequency);
          if (freq <= 0) return true;
          try
          {
               Date date;
               synchronized (g_xslDateFormat)
               {
                    date = g_xslDateFormat.parse(strDateTime);
               }
               Date curDate = new Date();
               // The 1000L keeps the arithmetic in long, so large frequencies do not overflow;
               // with a frequency of 3600, the cache expires after more than 3,600,000 ms have
               // passed.
               return (curDate.getTime() - date.getTime() > freq * 1000L);
          }
          catch (ParseException pe)
          {
               Trace.println("XsltUtil error: " + pe.getMessage());
               return true;
          }
     }

     /**
      * The pattern has no time zone, so formatting and parsing both use the JVM default zone.
      */
     static public final DateFormat g_xslDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

}
