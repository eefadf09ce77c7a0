/*
 * Exception for WCM services that hands a resource bundle and a numeric error code straight to
 * WcmException.
 */
package com.seldevia.wcm.services;

import com.seldevia.wcm.WcmException;

import java.util.ResourceBundle;

public class WcmServiceException extends WcmException
  implements IWcmServiceException
{
  public WcmServiceException(ResourceBundle bundle, int errorCode)
  {
    super(bundle, errorCode);
  }

  /**
   * Also passes on the object name, object id and error type.
   */
  public WcmServiceException(ResourceBundle bundle, int errorCode, String objName, String objId, String errType)
  {
    super(bundle, errorCode, objName, objId, errType);
  }
}
