package com.seldevia.wcm;

import com.seldevia.fc.common.IDfId;

/**
 *  Holds the id and name of an object.
 */
public class WcmIdInfo
{
  /**
   * Both fields are set once in the constructor and never changed. Either may be null if passed
   * so.
   */
  private IDfId   m_id     = null;
  private String  m_strName= null;

  /*
   * Create a new info
   *
   * @param id the id of the object.
   * @param strName the name of the object.
   */
  public WcmIdInfo(IDfId id, String strName)
  {
    m_id = id;
    m_strName = strName;
  }
  /*
   * GetId
   *
   * @return the id for the object
   */
  public IDfId getId()
  {
    return m_id;
  }
  /*
   * Gets the name of the object.
   *
   * @return the name of the object.
   */
  public String getName()
  {
    return m_strName;
  }
}
