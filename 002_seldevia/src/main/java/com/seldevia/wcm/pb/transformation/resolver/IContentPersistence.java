package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;

import java.io.IOException;
import java.util.Locale;

import javax.xml.transform.Source;

/**
 * Content of one blueprint component. The locale selects a localized variant, and some
 * implementations ignore it. BlueprintCache owns the instances and calls delete() when it clears.
 */
public interface IContentPersistence
{
   /**
    * Get content String, e.g. to show in browser.
    */
   public String getContent(Locale locale) throws IOException;
   /**
    * Return content source.
    */   
   public Source getContentSource(Locale locale) throws IOException;
   /**
    * Return content source with mime type.
    */  
   
   public BufferedStreamSourceMime getContentSourceMime(Locale locale, IMimeMap map, IDfSession session)
      throws DfException, IOException;   
   /**
    * Get mime type.
    */      
   public String getMimeType(IMimeMap map, IDfSession session) throws DfException;
   /**
    * delete tmp file if any.
    */
   public void delete();
}
