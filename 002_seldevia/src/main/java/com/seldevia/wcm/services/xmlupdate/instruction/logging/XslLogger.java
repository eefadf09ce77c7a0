package com.seldevia.wcm.services.xmlupdate.instruction.logging;

/**
 * XSLT logging interface consisting of XSLT specific logging methods, 
 * used to communicate back to the XMLUpdateService     
 */

public interface XslLogger {
   
   /** 
    * Logs a message and returns it.        
    */
  
  public String log(String msg);
  
  /**
   * Returns the id of the XSLT logger 
   * @return String Id of the XSLT logger
   */  
  public String getId();
}
