/*
 * Resolves URIs during an XSLT transformation to the content of components of one blueprint,
 * optionally for one channel. resolve turns the href into a component name and hands it, with the
 * blueprint id, channel, session and context, to BlueprintCache, which returns the cached Source.
 * Repository errors become TransformerException, and when tracing is on each call logs its elapsed
 * time.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.transformation.resolver.RepositoryObjectResolver;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Implementation of UriResolver that loads Blueprint Component Content from a Blueprint.
 *
 */

public class BlueprintComponentResolver extends RepositoryObjectResolver implements URIResolver
{
   public BlueprintComponentResolver(String strBlueprintId, IDfSession session,
      IWcmAppContext appContext)
   {
      super(session, appContext);
      m_strBlueprintId = strBlueprintId;
   }

   /**
    * The channel is kept for the cache lookup; with the other constructor it stays null, and the
    * cache then asks the blueprint for its default component.
    */
   public BlueprintComponentResolver(String strBlueprintId, String channel,
      IDfSession session, IWcmAppContext wcmContext)
   {
      this(strBlueprintId, session, wcmContext);
      m_strChannel = channel;
   }

   public Source resolve(String href, String base) throws TransformerException
   {
      if (href == null || href.length() == 0)
      {
         throw new TransformerException(
             formatMessage("URI_RESOLUTION_ERROR_HREF_CANNOT_BE_NULL_OR_BLANK_1",
                new String[] {href}), new IllegalArgumentException());
      }
      // Timing starts after the argument check, and the finally block logs it whether the lookup
      // succeeded or failed.
      long start = System.currentTimeMillis();
      String strComponentName = getComponentName(href);
      try
      {
        return BlueprintCache.getContentSource(m_strBlueprintId, getChannel(),
           strComponentName, m_dfcSession, m_appContext);
      }
      catch (DfException e)
      {
         throw new TransformerException(formatMessage(
            "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[] {href}), e);
      }
      finally
      {
         if (Trace.WCMTRANSFORMATION)
         {
            Trace.println("BlueprintComponentResolver end: " +
               strComponentName + ", " +
               (System.currentTimeMillis() - start) + "ms");
         }
      }
   }
   /**
    * The prefix is only returned here; getComponentName does not strip it from the href.
    */
   public static String getPrefix()
   {
      return PREFIX;
   }
   protected String getChannel()
   {
      return m_strChannel;
   }
   /**
    * extract name from url
    */   
   protected String getComponentName(String href)
   {
      int index;
      int blueprintNameIndex = href.indexOf("?");
      if (blueprintNameIndex >= 0)
      {
       href = href.substring(0, blueprintNameIndex);
      }
      // remove trailing
      index = href.indexOf("?");
      if (index != -1)      
      {
         href = href.substring(0, index);
      }      
      if (Trace.WCMTRANSFORMATION)
      {
         Trace.println("BlueprintcomponentResolver: resolver href: " + href);
      }
      return href;
   }
   private String m_strBlueprintId = null;
   private String m_strChannel;
   private static final String PREFIX = "blueprint-component/";

}
