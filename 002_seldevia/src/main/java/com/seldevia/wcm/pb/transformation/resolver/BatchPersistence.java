package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;

import java.io.IOException;
import java.util.Locale;

import javax.xml.transform.Source;

/**
 * Class used to concatenate binary data.
 * Usage: concatinate the binary of each persistence into one single return value
 * defered evaluation.
 * String reference of content fetches the complete batch
 * The binary data can not change without also at least one of the underlaying
 * binaries changing.  The issue is that there is no reliable long value.
 * also since the underlaying binaries are in memory concatinate them on
 * consumption as opposed to allocatting a seperate space to create the actual
 * binary.
 * Since cache will only set to file base caching it is likely that this class
 * will rarely if ever be used.
 *
 */
public class BatchPersistence implements IContentPersistence
{
   /**
    * Keeps the given array by reference. Content is joined again on every call, not stored.
    */
   public BatchPersistence(IContentPersistence[] persistences)
   {
      m_persistences = persistences;
   }
   public String getContent(Locale locale) throws IOException
   {
      // Parts are appended in array order. Each call fetches every part again.
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < m_persistences.length; i++)
      {
         buf.append(m_persistences[i].getContent(locale));
      }
      return buf.toString();
   }
   public Source getContentSource(Locale locale) throws IOException
   {
      return new BufferedStreamSource(getContent(locale));
   }
   public BufferedStreamSourceMime getContentSourceMime(Locale locale,
      IMimeMap map, IDfSession session) throws DfException, IOException
   {
      // m_date is the time this object was built, not the time any part changed.
      return new BufferedStreamSourceMime(
         getContent(locale), getMimeType(map, session), m_date);
   }
   public String getMimeType(IMimeMap map, IDfSession session) throws DfException
   {
      // ask the components for the mime type.  this avoids reading the
      //contents of the files to make a guess at what the mime type is.
      return m_persistences[0].getMimeType(map, session);
   }
   /**
    * Only drops the references; the parts are not deleted. Later calls throw NullPointerException.
    */
   public void delete()
   {
      m_persistences = null;
   }
   /**
    * Array of composition binary data.
    */
   protected  IContentPersistence[] m_persistences;  
   /**
    * Set once, at construction.
    */
   protected long m_date = System.currentTimeMillis();;
}
