package com.seldevia.wcm.pb.type;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.common.DfException;

/**
 * Interface of a Page Builder blueprint: the descriptor document of a blueprint folder, which names the blueprint components.
 */
public abstract interface IWcmBluePrint
  extends IDfDocument
{
  public abstract String getComponentObjectId(String strComponentName)
    throws DfException;
  
  public abstract String getComponentObjectId(String strComponentName, String strChannel)
    throws DfException;
  
  public abstract boolean isComponentLocalizable(String strComponentName)
    throws DfException;
  
  public abstract String[] getBatchComponents(String strComponentName)
    throws DfException;
  
  public abstract String getComponentLocationType(String strComponentName)
    throws DfException;
}
