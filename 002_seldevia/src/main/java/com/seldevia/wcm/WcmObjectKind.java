/*
 * Defines a closed set of named object kinds as singleton constants, each carrying its name as the
 * string returned by toString. The private constructors stop any other instance being made outside
 * this class, so kinds can be compared by identity. THE_LIST gathers every constant so that
 * getContentKind can turn a stored name back into the matching constant.
 */
package com.seldevia.wcm;

import java.io.Serializable;

public class WcmObjectKind implements Serializable
{
   /**
    * Leaves m_contentClass null, so toString on such an instance would return null; the constants
    * below use only the String constructor.
    */
   private WcmObjectKind()
   {
   }
   private WcmObjectKind(String theClass)
   {
      m_contentClass = theClass;
   }

   public String toString() { return m_contentClass; }

   private String m_contentClass = null;

   /**
    * Each constant's string equals its field name, and getContentKind matches input against that
    * string, so changing a string changes which input finds the constant.
    */
   public static final WcmObjectKind PCM_PORTLET = new WcmObjectKind("PCM_PORTLET");
   public static final WcmObjectKind NON_WCM_CONTENT = new WcmObjectKind("NON_WCM_CONTENT");
   public static final WcmObjectKind CONTENT = new WcmObjectKind("CONTENT");
   public static final WcmObjectKind CONTENT_TEMPLATE = new WcmObjectKind("CONTENT_TEMPLATE");
   public static final WcmObjectKind RULES_TEMPLATE = new WcmObjectKind("RULES_TEMPLATE");
   public static final WcmObjectKind LAYOUT_TEMPLATE = new WcmObjectKind("LAYOUT_TEMPLATE");
   public static final WcmObjectKind PUBLISHING_TEMPLATE = new WcmObjectKind("PUBLISHING_TEMPLATE");
   public static final WcmObjectKind PREVIEW_TEMPLATE = new WcmObjectKind("PREVIEW_TEMPLATE");
   public static final WcmObjectKind WCM_FOLDER_MAP = new WcmObjectKind("WCM_FOLDER_MAP");
   public static final WcmObjectKind NON_WCM_FOLDER = new WcmObjectKind("NON_WCM_FOLDER");
   public static final WcmObjectKind CHANNEL = new WcmObjectKind("CHANNEL");
   public static final WcmObjectKind CHANNEL_FOLDER = new WcmObjectKind("CHANNEL_FOLDER");
   public static final WcmObjectKind TAXONOMY = new WcmObjectKind("TAXONOMY");
   public static final WcmObjectKind CATEGORY = new WcmObjectKind("CATEGORY");
   public static final WcmObjectKind WCM_CATEGORY = new WcmObjectKind("WCM_CATEGORY");
   public static final WcmObjectKind RULES_TEMPLATE_FOLDER = new WcmObjectKind("RULES_TEMPLATE_FOLDER");
   public static final WcmObjectKind LAYOUT_TEMPLATE_FOLDER = new WcmObjectKind("LAYOUT_TEMPLATE_FOLDER");
   public static final WcmObjectKind PUBLISHING_TEMPLATE_FOLDER = new WcmObjectKind("PUBLISHING_TEMPLATE_FOLDER");
   public static final WcmObjectKind PREVIEW_TEMPLATE_FOLDER = new WcmObjectKind("PREVIEW_TEMPLATE_FOLDER");
   public static final WcmObjectKind PUBLIC_SUPPORTING_FOLDER = new WcmObjectKind("PUBLIC_SUPPORTING_FOLDER");
   public static final WcmObjectKind PRIVATE_SUPPORTING_FOLDER = new WcmObjectKind("PRIVATE_SUPPORTING_FOLDER");
   public static final WcmObjectKind CHANGE_SET_SUPPORTING_FOLDER = new WcmObjectKind("CHANGE_SET_SUPPORTING_FOLDER");
   public static final WcmObjectKind CHANGE_SET_FOLDER = new WcmObjectKind("CHANGE_SET_FOLDER");
   public static final WcmObjectKind EDITION = new WcmObjectKind("EDITION");
   public static final WcmObjectKind EDITION_FOLDER = new WcmObjectKind("EDITION_FOLDER");
   public static final WcmObjectKind WCM_SYSTEM_FOLDER = new WcmObjectKind("WCM_SYSTEM_FOLDER");
   public static final WcmObjectKind WCM_INSTRUCTIONS_FOLDER = new WcmObjectKind("WCM_INSTRUCTIONS_FOLDER");
   public static final WcmObjectKind WCM_INSTRUCTIONS = new WcmObjectKind("WCM_INSTRUCTIONS");
   public static final WcmObjectKind FOLDER_MAP_FOLDER = new WcmObjectKind("FOLDER_MAP_FOLDER");

   /**
    * Declared after the constants on purpose. Static fields initialize in textual order, so moving
    * this array above them would fill it with nulls and make getContentKind throw
    * NullPointerException on aKind.toString(). Each of the 29 constants appears here exactly once;
    * a constant added above must also be added here, or getContentKind can never return it.
    */
   private static final WcmObjectKind[] THE_LIST = {
      WcmObjectKind.PCM_PORTLET,
      WcmObjectKind.NON_WCM_CONTENT,
      WcmObjectKind.CONTENT,
      WcmObjectKind.CONTENT_TEMPLATE,
      WcmObjectKind.RULES_TEMPLATE,
      WcmObjectKind.LAYOUT_TEMPLATE,
      WcmObjectKind.PUBLISHING_TEMPLATE,
      WcmObjectKind.PREVIEW_TEMPLATE,
      WcmObjectKind.WCM_FOLDER_MAP,
      WcmObjectKind.WCM_INSTRUCTIONS,
      WcmObjectKind.NON_WCM_FOLDER,
      WcmObjectKind.CHANNEL,
      WcmObjectKind.CHANNEL_FOLDER,
      WcmObjectKind.TAXONOMY,
      WcmObjectKind.CATEGORY,
      WcmObjectKind.WCM_CATEGORY,
      WcmObjectKind.RULES_TEMPLATE_FOLDER,
      WcmObjectKind.LAYOUT_TEMPLATE_FOLDER,
      WcmObjectKind.PUBLISHING_TEMPLATE_FOLDER,
      WcmObjectKind.PREVIEW_TEMPLATE_FOLDER,
      WcmObjectKind.PUBLIC_SUPPORTING_FOLDER,
      WcmObjectKind.PRIVATE_SUPPORTING_FOLDER,
      WcmObjectKind.CHANGE_SET_SUPPORTING_FOLDER,
      WcmObjectKind.CHANGE_SET_FOLDER,
      WcmObjectKind.EDITION,
      WcmObjectKind.EDITION_FOLDER,
      WcmObjectKind.WCM_SYSTEM_FOLDER,
      WcmObjectKind.WCM_INSTRUCTIONS_FOLDER,
      WcmObjectKind.FOLDER_MAP_FOLDER,
   };

   /**
    * Linear, case-sensitive search by name; null input, empty input and unknown names all give
    * null. For example "CHANNEL" returns CHANNEL, while "channel" returns null. A deserialized
    * kind is a new object, so passing its toString here recovers the shared constant for ==
    * checks.
    */
   public static WcmObjectKind getContentKind(String theKind)
   {
      if (theKind == null || theKind.length() == 0)
         return null;

      for (int ii = 0; ii < THE_LIST.length; ++ii)
      {
         WcmObjectKind aKind = THE_LIST[ii];
         if (theKind.equals(aKind.toString()))
            return aKind;
      }
      return null;
   }



}
