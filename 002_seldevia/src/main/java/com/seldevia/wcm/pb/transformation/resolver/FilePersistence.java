/*
 * Holds one blueprint component as a file on local disk and serves its content as text, as a
 * Source, as a stream or with its mime type. Given a plain path, the file is used where it lies;
 * given a repository object id, the object's content is copied at construction into a temporary
 * file named from the directory and name passed in. Only that copied file is removed by delete,
 * and the remembered object id also lets getMimeType ask the repository for the format instead of
 * the mime map.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;
import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * Class used to cache a file for a blueprint component.
 * Repository content is copied into a temporary file in the given directory;
 * a local file is used in place.
 *
 */
public class FilePersistence implements IContentPersistence
{
   public FilePersistence(String strFilePath)
   {
      m_strFilePath = strFilePath;
   }
   public FilePersistence(IDfId objId, IDfSession session,
      String strTmpDir, String strName)
      throws DfException, IOException
   {
      // For example directory "/tmp/blueprint/db1" and name "b1__header" give
      // "/tmp/blueprint/db1/b1__header.tmp", with the separator of the platform.
      StringBuffer tmpFilePath = new StringBuffer(strTmpDir).append(
         File.separatorChar).append(strName).append(TEMP_FILE_SUFFIX);
      m_strFilePath = tmpFilePath.toString();
      m_strObjId = objId.getId();     
      
      IDfSysObject sysObj = (IDfSysObject)session.getObject(objId);
      // The whole content is read at construction, so later reads come from the local copy and not
      // the repository.
      ByteArrayInputStream in = sysObj.getContent();
      FileOutputStream out = new FileOutputStream(m_strFilePath);
      TransformationUtil.copyStream(in, out);
      in.close();
      out.close();
   }
   public String getContent(Locale locale) throws IOException
   {
      return TransformationUtil.fileToString(m_strFilePath);
   }
   public Source getContentSource(Locale locale) throws IOException
   {
      return new StreamSource(new File(m_strFilePath));
   }
   public BufferedStreamSourceMime getContentSourceMime(Locale locale,
      IMimeMap map, IDfSession session) throws DfException, IOException
   {  
      return new BufferedStreamSourceMime(
         getContent(locale), getMimeType(map, session), getDate());
   } 
   public InputStream getInputStream(Locale locale) throws IOException
   {
      return new FileInputStream(m_strFilePath);
   }
   /**
    * A local file given by path is never deleted because no object id was recorded; the path is
    * cleared in both cases, so this instance is not meant to be used after delete.
    */
   public void delete()
   {
      if ((m_strObjId != null && m_strFilePath != null))
      {
         File file = new File(m_strFilePath);
         boolean success = file.delete();
         if (success && Trace.WCMDELETEOBJECT)
         {
            Trace.println("FilePersistence temp file deleted");
         }         
      }
      m_strFilePath = null;
   }
   public String getMimeType(IMimeMap map, IDfSession session) throws DfException
   {
      // The mime type is worked out once and reused; repository objects give the MIME type of
      // their format, local files are looked up by path in the given map.
      if (m_strMimeType == null)
      {
         if (m_strObjId != null)
         {
            IDfSysObject sysObj =
               (IDfSysObject)session.getObject(new DfId(m_strObjId));               
            m_strMimeType = sysObj.getFormat().getMIMEType();          
         }
         else
         { 
            m_strMimeType = map.getMimeType(m_strFilePath);
         }
      }
      return m_strMimeType;
   }
   /**
    * Uses the file's last-modified time as the content date; File.lastModified gives 0 if the file
    * does not exist.
    */
   protected long getDate()
   {
      File file = new File(m_strFilePath);
      return file.lastModified();
   }
   private String m_strMimeType = null;
   /**
    * File path where content has been cached
    */
   protected String m_strFilePath;
   /**
    * Related object if any
    */   
   private String m_strObjId = null;
   protected static final String TEMP_FILE_SUFFIX = ".tmp";
}
