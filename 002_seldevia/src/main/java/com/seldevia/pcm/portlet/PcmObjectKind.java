/*
 * Holds a fixed set of named object-kind constants and looks one up by its exact name; private
 * constructors mean only the listed constants exist.
 */
package com.seldevia.pcm.portlet;

/**
 * Defines an enumeration of potential content kinds that will be 
 * returned to a user or application via "getContentKind" method.
 */
public class PcmObjectKind
{
   private PcmObjectKind()
   {
   }

   /**
    * The name given here is both what toString returns and what getContentKind compares against.
    */
   private PcmObjectKind( String theClass )
   {
      m_contentClass = theClass;
   }

   @Override
   public String toString()
   {
      return m_contentClass;
   }

   public static final PcmObjectKind PCM_PORTLET = new PcmObjectKind("PCM_PORTLET");
   public static final PcmObjectKind PCM_PORTAL = new PcmObjectKind("PCM_PORTAL");
   public static final PcmObjectKind PCM_PORTAL_FOLDER = new PcmObjectKind("PCM_PORTAL_FOLDER");
   public static final PcmObjectKind PCM_PORTAL_DESCRIPTOR = new PcmObjectKind("PCM_PORTAL_DESCRIPTOR");
   public static final PcmObjectKind PCM_PORTLET_FOLDER = new PcmObjectKind("PCM_PORTLET_FOLDER");
   public static final PcmObjectKind PCM_DEPLOYMENT_TARGET = new PcmObjectKind("PCM_DEPLOYMENT_TARGET");
   public static final PcmObjectKind PORTLET_TEMPLATES_FOLDER = new PcmObjectKind("PORTLET_TEMPLATES_FOLDER");
   public static final PcmObjectKind PCM_TEMPLATE_FOLDER = new PcmObjectKind("PCM_TEMPLATE_FOLDER");

   //!!! If a new class is added, it must also be added to this list
   private static final PcmObjectKind[] THE_LIST = {PCM_PORTLET, 
                                                    PCM_PORTAL,
                                                    PCM_PORTAL_FOLDER, 
                                                    PCM_PORTAL_DESCRIPTOR,
                                                    PCM_PORTLET_FOLDER,
                                                    PCM_DEPLOYMENT_TARGET,
                                                    PORTLET_TEMPLATES_FOLDER,
                                                    PCM_TEMPLATE_FOLDER};
   /**
    * Searches THE_LIST in order, so a constant left out of that array can never be returned by
    * this lookup.
    */
   public static PcmObjectKind getContentKind( String theKind )
   {
      // A null or empty name returns null, the same result as an unknown name.
      if ( ( theKind == null ) || ( theKind.length() == 0 ) )
      {
         return null;
      }    
      
      // look up the kind by its name
      for ( int ii=0; ii<THE_LIST.length; ++ii )
      {
         PcmObjectKind aKind = THE_LIST[ii];
         // The match is exact and case-sensitive, so "pcm_portlet" does not find PCM_PORTLET.
         if ( theKind.equals(aKind.toString()) )
         {
            return aKind;
         }
      }
      return null;

   }

   // Object property
   private String m_contentClass=null;
}
