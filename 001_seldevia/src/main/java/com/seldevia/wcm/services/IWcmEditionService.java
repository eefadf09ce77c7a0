/*
 * Declares edition handling: addEdition creates an edition on a channel and returns its id, which
 * deleteEdition and publishEdition take; publishing also needs a target host, virtual directory
 * and root directory.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that adds, deletes and publishes editions.
 */
public abstract interface IWcmEditionService
  extends IDfService
{
  public abstract IDfId addEdition(IDfId channelId, String editionName, String editionDescription, String editionLocale)
    throws DfException;
  
  public abstract void deleteEdition(IDfId editionId)
    throws DfException;
  
  public abstract void publishEdition(IDfId editionId, String targetHost, String targetVirDir, String targetRootDir)
    throws DfException;
}
