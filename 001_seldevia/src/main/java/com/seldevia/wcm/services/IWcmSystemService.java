/*
 * Declares a single query, getServerVersion, which returns the server version as a String and can
 * throw DfException.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;

/**
 * Service that answers system information.
 */
public abstract interface IWcmSystemService
  extends IDfService
{
  public abstract String getServerVersion()
    throws DfException;
}
