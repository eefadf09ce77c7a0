/*
 * Creates a service from the local client by interface path, bound to the application context's
 * session manager.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

public class WcmServiceFactory
{
  public static IDfService getService(String strInterfacePath, IWcmAppContext appContext, ResourceBundle exceptionBundle)
    throws DfException
  {
    IDfClient dfClient = DfClient.getLocalClient();
    IDfService dfService = dfClient.newService(strInterfacePath, appContext.getSessionManager());
    // Only services that implement IWcmService are initialised with the context and exception
    // bundle; any other service is returned without init.
    if (dfService instanceof IWcmService)
      ((IWcmService)dfService).init(appContext, exceptionBundle);
    return dfService;
  }
}
