/*
 * Holds named relation values: a fixed set of constants whose names start with "pcm_", and ad hoc
 * relations that get creates on request and caches by name so each name maps to one instance.
 */
package com.seldevia.pcm.portlet;

import java.util.Hashtable;

/**
 * Defines an enumeration of potential content relations.
 */
public class PcmRelation
{
   private PcmRelation()
   {
   }
   
   private PcmRelation( String rel )
   {
      m_relation = rel;
   }
   
   /**
    * A null relationName throws NullPointerException at the prefix check.
    */
   public static PcmRelation get(String relationName)
   {
      // wcm specific relation should refer to those pre-defined typed constants
      if ( relationName.startsWith("pcm_") )
      {
         // Names with the "pcm_" prefix are reserved for the constants below; these are not in the
         // cache, so get can never return them.
         throw new IllegalArgumentException("wcm specific relation should refer to those pre-defined constants.");
      }
      
      // Repeated calls with the same name return the cached instance, so ad hoc relations can be
      // compared by reference.
      PcmRelation relation = (PcmRelation)m_adhocRelations.get(relationName);
      if ( relation == null )
      {
         relation = new PcmRelation(relationName);
         m_adhocRelations.put(relationName, relation);
      }
      return relation;
   }
   
   @Override
   public final String toString()
   {
      return m_relation;
   }

   /**
    * Caches ad hoc relations by name and lives as long as the class.
    */
   private static Hashtable m_adhocRelations = new Hashtable();
   private String m_relation = null;

   // possible relations
   public static final PcmRelation TEMPLATE_RELATION   = new PcmRelation("pcm_template");
   public static final PcmRelation TEMPLATE_PARENT     = new PcmRelation("pcm_template_parent");
   public static final PcmRelation PORTLET_CONTENT     = new PcmRelation("pcm_portlet_content");
   public static final PcmRelation PORTLET_RESOURCE_BUNDLE = new PcmRelation("pcm_portlet_resource");
   public static final PcmRelation PORTLET_DESCRIPTOR = new PcmRelation("pcm_portlet_descriptor");
   public static final PcmRelation PORTLET_FILE        = new PcmRelation("pcm_portlet_file");
   public static final PcmRelation PORTLET_JOB         = new PcmRelation("pcm_portlet_job");
   public static final PcmRelation PORTLET_WFTEMPLATE  = new PcmRelation("pcm_portlet_workflow");
   public static final PcmRelation PORTLET_WFCONFIGFILE= new PcmRelation("pcm_portlet_workflow_configfile");
   public static final PcmRelation TARGET_TEMPLATE     = new PcmRelation("pcm_target_template");
   public static final PcmRelation TARGET_CONTENT_WEBCACHE= new PcmRelation("pcm_target_content_webcache");
   public static final PcmRelation TARGET_DEPLOY_WEBCACHE = new PcmRelation("pcm_target_deploy_webcache");
   public static final PcmRelation PCM_PORTAL_WEBCABINET  = new PcmRelation("pcm_portal_webcabinet");
}
