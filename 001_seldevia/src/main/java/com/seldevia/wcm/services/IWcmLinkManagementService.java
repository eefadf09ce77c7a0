/*
 * Declares relation link handling. Link types are created and removed by name, and links join one
 * object id to a list of ids under a named type. Three getters return WcmRelationLinkTypeInfo
 * lists for dependent, independent or all link types.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmRelationLinkTypeInfo;

/**
 * Service that manages relation link types and relation links.
 */
public abstract interface IWcmLinkManagementService
  extends IDfService
{
  public abstract void createRelationLinkType(String relationTypeName, String description, boolean promoteFlag, boolean newTypeFlag)
    throws DfException;
  
  public abstract void removeRelationLinkType(String relationTypeName)
    throws DfException;
  
  public abstract void addRelationLink(IDfId parentId, IDfList childIdList, String relationType)
    throws DfException;
  
  /**
   * Mirrors addRelationLink: it takes one object id and a list of ids under one relation type.
   */
  public abstract void removeRelationLink(IDfId curObjId, IDfList selectedObjList, String relationType)
    throws DfException;
  
  public abstract WcmRelationLinkTypeInfo.List getAllDependentLinkTypeInfo()
    throws DfException;
  
  public abstract WcmRelationLinkTypeInfo.List getAllIndependentLinkTypeInfo()
    throws DfException;
  
  public abstract WcmRelationLinkTypeInfo.List getAllRelationLinkTypeInfo()
    throws DfException;
}
