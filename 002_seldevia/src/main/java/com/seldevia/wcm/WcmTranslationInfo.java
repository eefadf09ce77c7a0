package com.seldevia.wcm;

import com.seldevia.fc.common.IDfId;

import java.util.Collection;

/**
 * Holds one translation: object id, chronicle id and locale code. The fields are assigned only in
 * the constructor, and the class has no setters.
 */
public class WcmTranslationInfo
{
  /**
   * Construct with input parameters
   */
  public WcmTranslationInfo(IDfId objId, IDfId chronicleId, String localeCode)
  {
    m_id = objId;
    m_chronicleId = chronicleId;
    m_localeCode = localeCode;
  }

  /**
   * Get m_id
   * @return the m_id
   */
  public IDfId getObjectId()
  {
    return m_id;
  }

  /**
   * Get m_chronicleId
   * @return the m_chronicleId
   */
  public IDfId getChronicleId()
  {
    return m_chronicleId;
  }

  /**
   * Get m_localeCode
   * @return the m_localeCode
   */
  public String getLocaleCode()
  {
    return m_localeCode;
  }



  /**
   * Definition of list of WcmTranslationInfo
   */
  static public class List extends WcmTypeSafeArrayList
  {
    /**
     * Retrieves the translation info at the given index in the list.
     *
     * @param inx the index in the list of the info to be retrieved.
     * @return the translation info
     */
    public WcmTranslationInfo getInfo(int inx)
    {
      // Elements added through add, set or addAll are checked to be WcmTranslationInfo, so this
      // cast matches them.
      return ((WcmTranslationInfo) get(inx));
    }

    public void validateTypeSafeElement(Object elem)
    {
       // A null element fails instanceof, so null cannot be added.
       if (!(elem instanceof WcmTranslationInfo))
         throw new IllegalArgumentException("Try to add non WcmTranslationInfo into WcmTranslationInfo.List");
    }

    public void validateTypeSafeCollection(Collection c)
    {
       // Only another WcmTranslationInfo.List is accepted, not a plain collection of infos. A null
       // collection throws IllegalArgumentException here.
       if (!(c instanceof List))
         throw new IllegalArgumentException("Try to add non WcmTranslationInfo.List into WcmTranslationInfo.List");
    }
  }

  // ****************************************************
  //  data
  // ****************************************************
  private IDfId m_id = null;
  private IDfId m_chronicleId = null;
  private String m_localeCode = null;
}
