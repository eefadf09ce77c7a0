package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;
import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Class used to concatenate binary data into local file.
 * Usage: pass array of instance of IContentPersistence, generally LocalizedFilePersistence,
 * the binary data of each such persistence into one single file.
 * String reference of content fetches the complete batch: localized if
 * any of the underling objects are localized.
 *
 */
public class BatchLocalizedFilePersistence implements IContentPersistence
{

   /**
    * Writes nothing yet. One file per locale is built on first request and reused until delete().
    */
   public BatchLocalizedFilePersistence(IContentPersistence[] persistences, String strTmpDir, String strName)
   {
      m_persistences = persistences;
      m_strTmpDir = strTmpDir;
      m_strTmpName = strName;
   }
   public String getContent(Locale locale) throws IOException
   {
      return TransformationUtil.fileToString(getContentFilePath(locale));  
   }
   public Source getContentSource(Locale locale) throws IOException
   {
      return new StreamSource(getContentFilePath(locale));
   }
   public BufferedStreamSourceMime getContentSourceMime(Locale locale,
      IMimeMap map, IDfSession session) throws DfException, IOException
   {
      // This creates the file for this locale if it does not exist yet.
      String strFilePath = getContentFilePath(locale);
      File file = new File(strFilePath);

      // The date is the last-modified time of this locale's file.
      return new BufferedStreamSourceMime(
         TransformationUtil.fileToString(strFilePath), getMimeType(map, session), file.lastModified());
   }
   public String getMimeType(IMimeMap map, IDfSession session) throws DfException
   {
      // ask the components for the mime type.  this avoids reading the
      //contents of the files to make a guess at what the mime type is.
      return m_persistences[0].getMimeType(map, session);
   }
   /**
    * Removes every generated locale file and empties the map, so the next request for any locale
    * writes its file again.
    */
   public void delete()
   {

      //release temp tile
      Iterator fileIterator = m_localizedFile.values().iterator();
      while (fileIterator.hasNext())
      {
         String strFilePath = (String)fileIterator.next();
         File file = new File(strFilePath);              
         boolean success = file.delete();
         if (success && Trace.WCMDELETEOBJECT)
         {
            Trace.println("BatchLocalizedFilePersistence temp file deleted");
         }
      }
      m_localizedFile.clear();      
   }
   /**
    * The key is locale.toString(), for example "en_US". A null locale throws NullPointerException.
    */
   protected String getContentFilePath(Locale locale) throws IOException
   {
      String strFilePath = (String)(m_localizedFile.get(locale.toString()));
      if (strFilePath == null)
      {
        strFilePath = persistContent(locale);
      }
      return strFilePath;
   }
   protected String persistContent(Locale locale) throws IOException
   {
      String strFilePath = getTmpFilePath(locale);
      BatchFilePersistence.persistenceArray2File(m_persistences,
         strFilePath, locale);
      // The path is recorded only after the write succeeds, so a failed write is retried on the
      // next call.
      m_localizedFile.put(locale.toString(), strFilePath);
      return strFilePath;
   }
   protected String getTmpFilePath(Locale locale)
   {
      // For example, dir "/tmp/bp", name "k" and locale en_US give "/tmp/bp/k_en_US.tmp".
      StringBuffer tmpFilePath = new StringBuffer(m_strTmpDir)
         .append(File.separatorChar).append(m_strTmpName)
         .append('_').append(locale.toString()).append(TEMP_FILE_SUFFIX);
      return tmpFilePath.toString();      
   }  
  /**
   * Array of composition binary data.
   */
   protected  IContentPersistence[] m_persistences;
   protected String m_strTmpDir;
   protected String m_strTmpName;  
   protected static final String TEMP_FILE_SUFFIX = ".tmp";
   /**
    * Map for localized file where key is locale string and value is file path
    */
   protected Map m_localizedFile = new HashMap();
}
