package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Class used to concatenate binary data into local file.
 * Usage: pass array of instance of IContentPersistence, generally LocalizedFilePersistence,
 * the binary data of each such persistence into one single file.
 * String reference of content fetches the complete batch
 *
 */
public class BatchFilePersistence extends FilePersistence
{
   /**
    * Writes every part into one file at strTmpDir/strName.tmp while constructing, passing a null
    * locale to each part. No object id is set, so the inherited delete() leaves this file;
    * clearCache removes it with the temp directory.
    */
   public BatchFilePersistence(IContentPersistence[] persistences, String strTmpDir, String strName)
      throws IOException
   {
      super(new StringBuffer(strTmpDir).append(
         File.separatorChar).append(strName).append(TEMP_FILE_SUFFIX).toString());

      persistenceArray2File(persistences, m_strFilePath, null);
      m_persistences = persistences;
   }
   /**
    * Overwrites strFilePath and writes the parts in array order. File-backed parts are copied byte
    * for byte; other parts are written as UTF-8 text. An empty array gives an empty file.
    */
   public static void persistenceArray2File(IContentPersistence[] persistences,
      String strFilePath, Locale locale) throws IOException
   {
      FileOutputStream out = new FileOutputStream(strFilePath);

      for (int i = 0; i < persistences.length; i++)
      {
         if (persistences[i] instanceof FilePersistence)
         {
            // does better performent (stream to stream than string to string)
            InputStream in = ((FilePersistence)persistences[i]).getInputStream(locale);
            TransformationUtil.copyStream(in, out);
            in.close();
         }
         else
         {
            String strContent = persistences[i].getContent(locale);
            out.write(strContent.getBytes("UTF-8"));
         }
      }
      out.close();
   }
   /**
    * Only the first part decides the mime type, so an empty array throws
    * ArrayIndexOutOfBoundsException.
    */
   public String getMimeType(IMimeMap map, IDfSession session) throws DfException
   {
      // ask the components for the mime type.  this avoids reading the
      //contents of the files to make a guess at what the mime type is.
      return m_persistences[0].getMimeType(map, session);
   }
   /**
    * Array of composition binary data.
    */
   protected  IContentPersistence[] m_persistences;
}
