/*
 * Caches one content persistence per blueprint, channel and component name in a static map, so
 * each component's content is fetched and written to disk once and then reused by later
 * resolutions. getContentSource and getContentSourceMime look up or build the entry through
 * getContentPersistence, then ask it for content in the context locale. Building an entry reads
 * the blueprint's component settings and picks a batch, local-file or repository-backed
 * persistence; batch parts go back through the same lookup, so each part is cached too. Temporary
 * files go under one shared root directory with a subdirectory per docbase, and clearCache empties
 * the map and removes that root.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.type.IWcmBluePrint;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.transform.Source;

public class BlueprintCache
{       
   protected static final String RESOURCE_BUNDLE = "com.seldevia.wcm.pb.BlueprintNlsProp";  
   private static final String TEMP_DIRECTORY = "blueprint";
   /**
    * These three constants choose how content is held; with CACHE_METHOD fixed at FILE,
    * createContentPersistence only builds the file-backed types.
    */
   protected static final int NO_CACHE = 0;
   protected static final int FILE = 1;   
   protected static final int MEMORY = 2;   
   protected static final int CACHE_METHOD = FILE;
   
   public static Source getContentSource(String strBlueprintId, String strChannel,
      String strComponentName, IDfSession session, IWcmAppContext appContext)
      throws DfException
   {
      try
      {
        IContentPersistence persistence = getContentPersistence(
           strBlueprintId, strChannel, strComponentName, session, appContext);
        return persistence.getContentSource(appContext.getLocale());
      }
      catch (IOException ioe)
      {
        // IOException from reading or writing content is turned into DfException with a localized
        // message and the original as cause, so callers deal with one exception type.
        throw new DfException(getString("ERR_GET_CONTENT", null, appContext.getLocale()), ioe);
      }     
   }
   public static BufferedStreamSourceMime getContentSourceMime(String strBlueprintId,
      String strChannel, String strComponentName, IDfSession session, IWcmAppContext appContext,
      IMimeMap map) throws DfException
   {
      try
      {
        IContentPersistence persistence = getContentPersistence(
           strBlueprintId, strChannel, strComponentName, session, appContext);
        return persistence.getContentSourceMime(appContext.getLocale(), map, session);
      }
      catch (IOException ioe)
      {
        throw new DfException(getString("ERR_GET_CONTENT", null, appContext.getLocale()), ioe);
      }
   }

   /**
    * Call this to release every cached entry; after it, the next lookup rebuilds entries and
    * getTmpDir creates the directories again.
    */
   public static void clearCache(IWcmAppContext appContext)
   {
      // unregister caches
      for (Iterator contents = s_contentMap.values().iterator();
         contents.hasNext();)
      {
         IContentPersistence content = (IContentPersistence)contents.next();
         // Each entry deletes its own temporary files first; removing through the iterator avoids
         // a ConcurrentModificationException while the map is walked.
         content.delete();
         contents.remove();
      }
      // delete temporary files  
      File tmpDir = null;
      // The root recorded by getTmpDir is preferred; if nothing was cached yet, the root is
      // derived from the context the same way getTmpDir would, and with no context and no root
      // nothing is deleted.
      if (s_strTmpDir != null)
      {
         tmpDir = new File(s_strTmpDir);
      }      
      else if (appContext != null)
      {
         tmpDir = new File(appContext.getTempDirectoryPath(), TEMP_DIRECTORY);
      }
      if (tmpDir != null && tmpDir.exists())
      {
         deepDelete(tmpDir);   
      }
      // Resetting the root makes getTmpDir create and record the directory again on next use.
      s_strTmpDir = null;
   }
   /**
    * Deletes children before the directory itself, since File.delete removes only empty
    * directories; the result is whether the top-level item was removed.
    */
   public static boolean deepDelete(File file)
   {
      if (file.isDirectory())
      {
         File[] files = file.listFiles();
         for(int i = 0; i < files.length; i++)
         {
            deepDelete(files[i]);
         }
      }
      return file.delete();
   }
   /**
    * Keys hold no locale, so one entry serves all locales; the localized types keep a file per
    * locale inside themselves.
    */
   protected static IContentPersistence getContentPersistence(String strBlueprintId,
      String strChannel, String strComponentName, IDfSession session, IWcmAppContext appContext)
      throws DfException, IOException
   {
      String key = getPersistenceKey(strBlueprintId, strChannel, strComponentName);
      IContentPersistence persistence = (IContentPersistence)s_contentMap.get(key);
      if (persistence == null)
      {
        persistence = createContentPersistence(key, strBlueprintId, strChannel, 
           strComponentName, session, appContext);         
        s_contentMap.put(key, persistence);
      } 
      return persistence;
   }
   /**
    * A null component object id marks a batch component, built from the named sub-components in
    * order; otherwise the location type decides whether the id is a file URL or a repository
    * object id.
    */
   protected static IContentPersistence createContentPersistence(String strKey, String strBlueprintId,
      String strChannel, String strComponentName, IDfSession session, IWcmAppContext appContext)
      throws DfException, IOException
   {
     IWcmBluePrint blueprint = (IWcmBluePrint)appContext.getObject(new DfId(strBlueprintId),
        IWcmBluePrint.class.getName(), session);
     String componentObjId;
     if (strChannel == null || strChannel.length() == 0)
     {
       componentObjId = blueprint.getComponentObjectId(strComponentName);
     }
     else
     {
       componentObjId = blueprint.getComponentObjectId(strComponentName, strChannel);
     }     
     boolean bCompLocalizable = blueprint.isComponentLocalizable(strComponentName);
     // batch component
     if (componentObjId == null)
     {
        String[] strComponents = blueprint.getBatchComponents(strComponentName);
        IContentPersistence[] persistences = new IContentPersistence[strComponents.length];          
        for (int i = 0; i < strComponents.length; i++)
        {
          // Each part goes through the cache, so a part shared by several batches is persisted
          // once, and building a batch also fills the map with its parts.
          persistences[i] = getContentPersistence(strBlueprintId, strChannel,
             strComponents[i], session, appContext);            
        }      
        if (bCompLocalizable)
        {
          // The batch's own key is used as its temporary file name, so it cannot clash with the
          // files of its parts, which use their own keys.
          return new BatchLocalizedFilePersistence(persistences, getTmpDir(appContext), strKey);
        }
        else
        {
          return new BatchFilePersistence(persistences, getTmpDir(appContext), strKey);
        }
     } 
     if (Trace.WCMTRANSFORMATION)
     {
        Trace.println("BlueprintCache persist: " + componentObjId);
     }       
     // component    
     boolean isFileSystem =
        blueprint.getComponentLocationType(strComponentName).equals(
           "filesystem");     
     if (isFileSystem)
     {
       String strCompPath =
          componentObjId.substring("file:///".length());
       File f = new File(strCompPath);       
       if ( ! f.exists())
       {
          throw new DfException(
             getString("ERR_FILE_NOT_FOUND",
                new String[]{strCompPath, blueprint.getObjectName(), strComponentName},
                appContext.getLocale()));
       }
       switch (CACHE_METHOD)
       {
         case FILE:
            if (bCompLocalizable)
            {
              return new LocalizedFilePersistence(strCompPath,
                 getTmpDir(appContext), strKey, RESOURCE_BUNDLE);
            }
            else
            {
              return new FilePersistence(strCompPath);
            }
         case MEMORY:
            if (bCompLocalizable)
            {
              return new LocalizedMemoryPersistence(strCompPath, RESOURCE_BUNDLE);
            }
            else
            {
              return new MemoryPersistence(strCompPath);
            }
       } 
     }    
     IDfId objId = new DfId(componentObjId);
     switch (CACHE_METHOD)
     {
       case FILE:
          if (bCompLocalizable)
          {
            return new LocalizedFilePersistence(objId, session,
               getTmpDir(appContext), strKey, RESOURCE_BUNDLE);
          }
          else
          {
            return
               new FilePersistence(objId, session, getTmpDir(appContext), strKey);
          }
       case MEMORY:
          if (bCompLocalizable)
          {
            return new LocalizedMemoryPersistence(objId, session, RESOURCE_BUNDLE);
          }
          else
          {
            return new MemoryPersistence(objId, session);
          }
     }
     // Reached only when CACHE_METHOD is neither FILE nor MEMORY.
     return null;
   }
   /**
    * Joins the parts with underscores and leaves a null channel empty; for example id "b1",
    * channel "web", name "header" gives "b1_web_header", and a null channel gives "b1__header".
    */
   protected static String getPersistenceKey(
      String strBlueprintId, String strChannel, String strName)
   {
      StringBuffer key = new StringBuffer();
      key.append(strBlueprintId).append('_');
      if (strChannel != null)
      {       
        key.append(strChannel);
      }
      key.append('_').append(strName);
      return key.toString();
   }
   /**
    * The root is resolved and recorded once, but the docbase subdirectory is checked on each call
    * because one root serves several docbases; mkdir failures are not reported and show up later
    * when files are written.
    */
   protected static String getTmpDir(IWcmAppContext appContext)
   {
      if (s_strTmpDir == null)
      {
         String strTmpDir = appContext.getTempDirectoryPath();
         File tmpDir = new File(strTmpDir, TEMP_DIRECTORY);
         if ( !tmpDir.exists())
         {
            boolean success = tmpDir.mkdir();
            if (success && Trace.WCMTRANSFORMATION)
            {
               Trace.println("BluePrintCache.getContent temporary file location: " +
                  tmpDir.getPath() + " created");
            }
         }         
         s_strTmpDir = tmpDir.getAbsolutePath();         
      }
      // separate directory per docbase
      File docbaseDir = new File(s_strTmpDir, appContext.getDocbase());
      if ( !docbaseDir.exists())
      {
         boolean success = docbaseDir.mkdir();
         if (success && Trace.WCMTRANSFORMATION)
         {
            Trace.println("BluePrintCache.getContent temporary file location: " +
               docbaseDir.getPath() + " created");
         }         
      } 
      
      return docbaseDir.getAbsolutePath();
   }   
   protected static String getString(String key, String[] args, Locale locale)
   {
      try
      {
         ResourceBundle resourceBundle =
            ResourceBundle.getBundle(
               RESOURCE_BUNDLE, locale);         
         String msg = resourceBundle.getString(key);
         // MessageFormat fills placeholders such as {0} from args in order.
         return MessageFormat.format(msg, args);
      }
      catch (MissingResourceException mre)
      {
         // When the bundle or key is missing, the key and arguments are returned joined by ", " so
         // the message still carries its details, for example "ERR_FILE_NOT_FOUND, /a.xml, bp1,
         // header".
         Trace.println("Fail to find '" + key + "' in resource bundle '" +
            RESOURCE_BUNDLE + "'.");
         StringBuffer buf = new StringBuffer(key);
         if (args != null)
         {
            for (int i = 0; i < args.length; i++)
            {
               buf.append(", ").append(args[i]);
            }
         }
         return buf.toString();         
      }
   } 
   /**
    * Root temporary directory of the cache
    */
   private static String s_strTmpDir = null;
   /**
    * Map of caches for persistence
    */
   private static Map s_contentMap = new HashMap();
}
