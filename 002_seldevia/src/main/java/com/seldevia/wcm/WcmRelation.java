/*
 * Represents a named relation type as a shared object. Fixed wcm_ relations are public constants,
 * and any other name gets one instance, created on first request and reused afterwards, so
 * relations can be compared by identity. toString gives the raw name.
 */
package com.seldevia.wcm;

import java.util.Hashtable;

public class WcmRelation
{
   /**
    * Names beginning with lowercase "wcm_" are refused so that callers use the constants; the
    * check is case-sensitive, so "WCM_x" is accepted. A null name throws NullPointerException from
    * startsWith. The first call for a name stores a new instance, and later calls return that same
    * one.
    */
   public static WcmRelation get(String relationName)
   {
      if (relationName.startsWith("wcm_"))
         throw new IllegalArgumentException("wcm specific relation should refer to those pre-defined constants.");

      WcmRelation relation = (WcmRelation) m_adhocRelations.get(relationName);
      if (relation == null)
      {
         relation = new WcmRelation(relationName);
         m_adhocRelations.put(relationName, relation);
      }
      return relation;
   }

   /**
    * Static and only ever added to, so each distinct ad hoc name stays cached for the life of the
    * class; the constants below are never placed in it.
    */
   private static Hashtable m_adhocRelations = new Hashtable();


   private WcmRelation() {}
   private WcmRelation(String rel) {m_relation = rel;}
   private String m_relation = null;

   public String toString() { return m_relation; }

   /**
    * Built directly with the private constructor, so get never hands these out and they are
    * reachable only through these fields.
    */
   public static final WcmRelation PUBLISHING_TEMPLATE = new WcmRelation("wcm_publishing_template");
   public static final WcmRelation RULES_TEMPLATE = new WcmRelation("wcm_rules_template");
   public static final WcmRelation LAYOUT_TEMPLATE = new WcmRelation("wcm_layout_template");
   public static final WcmRelation DYNAMIC_CONTENT = new WcmRelation("wcm_dynamic_content");
   public static final WcmRelation DEFAULT_WORKFLOW = new WcmRelation("wcm_default_workflow");
   public static final WcmRelation MY_TEMPLATE = new WcmRelation("wcm_my_template");
   public static final WcmRelation WORKFLOW_PROCESS = new WcmRelation("wcm_process_workflow");
   public static final WcmRelation DOC_TEMPLATE = new WcmRelation("wcm_doc_template");
   public static final WcmRelation PREVIEW_TEMPLATE = new WcmRelation("wcm_template_thumbnail");
   public static final WcmRelation HTML_EDITOR  = new WcmRelation("wcm_html_editor");
   public static final WcmRelation RULES_EDITOR  = new WcmRelation("wcm_rules_editor");
   public static final WcmRelation CATEGORY  = new WcmRelation("wcm_category");
   public static final WcmRelation AUTO_FORMAT = new WcmRelation("wcm_auto_format");
   public static final WcmRelation EDITOR_LINK = new WcmRelation("wcm_editor_link");
   public static final WcmRelation TAXONOMY_LINK = new WcmRelation("wcm_taxonomy_link");
   public static final WcmRelation EWEBEDITPRO_LINK = new WcmRelation("wcm_ewebeditpro_link");
   public static final WcmRelation NATIVE_EDIT_LINK = new WcmRelation("wcm_native_edit");
   public static final WcmRelation PAGE_BUILDER_TEMPLATE_BLUEPRINT_FOLDER = new WcmRelation("wcm_pb_template_blueprint");
   public static final WcmRelation MANAGED_LINK_INTERNAL = new WcmRelation("wcm_link_internal");
   public static final WcmRelation MANAGED_LINK = new WcmRelation("wcm_managed_link");
   public static final WcmRelation PAGE_BUILDER_LINK = new WcmRelation("wcm_link");

}
