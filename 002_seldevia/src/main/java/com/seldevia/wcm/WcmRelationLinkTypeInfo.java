package com.seldevia.wcm;

import com.seldevia.fc.common.IDfId;

import java.util.Collection;

/**
 * Holds one relation link type: its name, object id, description and dependent flag. The fields
 * are assigned only in the constructor, and the class has no setters.
 */
public class WcmRelationLinkTypeInfo
{
  /**
   * Construct with input parameters
   */
  public WcmRelationLinkTypeInfo(String relationTypeName, IDfId objId, String relationDescription, boolean dependentFlag)
  {
    m_typeName = relationTypeName;
    m_objId = objId;
    m_description = relationDescription;
    m_dependentFlag = dependentFlag;
  }

  /**
   * Get m_typeName
   * @return the m_typeName
   */
  public String getTypeName()
  {
    return m_typeName;
  }

  /**
   * Get m_objId
   * @return the m_objId
   */
  public IDfId getId()
  {
    return m_objId;
  }

  /**
   * Get m_description
   * @return the m_description
   */
  public String getDescription()
  {
    return m_description;
  }

  /**
   * Get m_dependentFlag
   * @return the m_dependentFlag
   */
  public boolean getDependentFlag()
  {
    return m_dependentFlag;
  }

  /**
   * Definition of list of WcmRelationLinkTypeInfo
   */
  static public class List extends WcmTypeSafeArrayList
  {
    /**
     * Retrieves the relation link type info at the given index in the list.
     *
     * @param inx the index in the list of the info to be retrieved.
     * @return the relation link type info
     */
    public WcmRelationLinkTypeInfo getInfo(int inx)
    {
      // Elements added through add, set or addAll are checked to be WcmRelationLinkTypeInfo, so
      // this cast matches them.
      return ((WcmRelationLinkTypeInfo) get(inx));
    }

    public void validateTypeSafeElement(Object elem)
    {
       // A null element fails instanceof, so null cannot be added.
       if (!(elem instanceof WcmRelationLinkTypeInfo))
         throw new IllegalArgumentException("Try to add non WcmRelationLinkTypeInfo into WcmRelationLinkTypeInfo.List");
    }

    public void validateTypeSafeCollection(Collection c)
    {
       // Only another WcmRelationLinkTypeInfo.List is accepted. A plain collection is rejected
       // even if it holds only infos, and a null collection throws IllegalArgumentException here.
       if (!(c instanceof List))
         throw new IllegalArgumentException("Try to add non WcmRelationLinkTypeInfo.List into WcmRelationLinkTypeInfo.List");
    }
  }

  // ****************************************************
  //  data
  // ****************************************************
  private String m_typeName = null;
  private IDfId m_objId = null;
  private String m_description = null;
  private boolean m_dependentFlag = false; // default
}
