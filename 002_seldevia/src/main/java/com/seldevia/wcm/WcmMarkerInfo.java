/*
 * Pairs a WcmRelation with a description string; both are set once in the constructor and only
 * read afterwards.
 */
package com.seldevia.wcm;

public class WcmMarkerInfo
{
   public WcmMarkerInfo(WcmRelation rel, String desc)
   {
      m_markerRel = rel;
      m_desc = desc;
   }

   public WcmRelation getRelation() { return m_markerRel; }
   public String getDescription() { return m_desc; }

   private WcmRelation m_markerRel = null;
   private String m_desc = null;


}
