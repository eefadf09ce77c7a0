/*
 * Declares a service contract, extending IDfService, for publishing repository objects under a
 * configuration given by IDfId, validating such a configuration, looking up WcmWebcacheConfigInfo
 * lists, and building web view URL strings. Every method declares DfException, and the signatures
 * set no required call order.
 */
package com.seldevia.wcm.services;

import com.seldevia.ci.CiException;
import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.type.WcmWebcacheConfigInfo;

import java.io.IOException;

public abstract interface IWcmWebPublishingService
  extends IDfService
{
  /**
   * The single-object form reports its outcome only as a boolean, while both list forms below
   * return a WcmExceptionInfo.List.
   */
  public abstract boolean publish(IDfId objectId, IDfId configId, String lifecycleState, String versionLabel, boolean fullRefresh, boolean recursive)
    throws DfException;
  
  /**
   * Batch form taking four separate arrays; nothing in the signature ties their lengths together,
   * so any pairing of entries by index is left to the implementation.
   */
  public abstract WcmExceptionInfo.List publish(IDfList[] objectLists, IDfId[] configIds, boolean[] fullRefreshFlags, boolean[] recursiveFlags)
    throws DfException;
  
  public abstract WcmExceptionInfo.List publish(IDfList objectList, IDfId configId, boolean fullRefresh, boolean recursive)
    throws DfException;
  
  /**
   * This is the only method here that also declares IOException.
   */
  public abstract void validate(IDfId configId)
    throws DfException, IOException;
  
  public abstract WcmWebcacheConfigInfo.List getWebcacheConfig(String lifecycleState, IDfId folderId, String format, String localeCode)
    throws DfException;
  
  public abstract WcmWebcacheConfigInfo.List getApplicableWebCacheConfig(IDfId objectId, String lifecycleState, boolean recursive)
    throws DfException;
  
  public abstract WcmWebcacheConfigInfo.List getAllWebcacheConfig()
    throws DfException;
  
  public abstract String getWebViewURLPrefix(IDfId objectId, IDfId folderId, String lifecycleState, IDfId configId)
    throws DfException;
  
  public abstract String getWebViewURL(IDfId objectId, IDfId folderId, String lifecycleState, String format, String versionLabel, String pageName, IDfId configId)
    throws DfException;
  
  public abstract void fullRefresh(IDfId configId, boolean recursive)
    throws DfException;
  
  public abstract void generateTaxonomyStructure(IDfId taxonomyId)
    throws DfException, CiException;
  
  public abstract String getWebViewableVersionStatus(IDfId objectId)
    throws DfException;
}
