/*
 * Declares setters for the target host, root directory and virtual directory of an edition folder,
 * each declared to throw DfException.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;

/**
 * Interface of a wcm_edition folder.
 */
public abstract interface IWcmEdition
  extends IDfFolder
{
  public abstract void setTargetHost(String host)
    throws DfException;
  
  public abstract void setTargetRootDir(String rootDir)
    throws DfException;
  
  public abstract void setTargetVirtualDir(String virtualDir)
    throws DfException;
}
