/*
 * Declares reinstating a version: validate takes the version and the current object id, and
 * reinstate takes the version and the attribute names to overwrite, returns an id, and can also
 * throw IOException.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.IOException;

/**
 * Service that reinstates an old version of a WCM object.
 */
public abstract interface IWcmReinstateService
  extends IDfService
{
  public abstract void validate(IDfId versionToReinstate, IDfId currentObjId)
    throws DfException;
  
  public abstract IDfId reinstate(IDfId versionToReinstate, String[] attributesToOverwrite)
    throws DfException, IOException;
}
