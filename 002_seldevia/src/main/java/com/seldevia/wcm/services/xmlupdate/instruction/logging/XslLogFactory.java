package com.seldevia.wcm.services.xmlupdate.instruction.logging;

/**
 * Wraps around XslLoggerBufferImpl to create an XSLT logger and return its id and 
 * retrieve an XSLT logger.
 */

public class XslLogFactory {

   /**
    * createLogger passes thru the call to the static factory method 
    * XslLoggerBufferImpl.createLogger  
    * @param externalLogger buffer receiving the logged messages.
    * @return string String containing logger id.
    */ 
   public static String createLogger(StringBuffer externalLogger) {
       return XslLoggerBufferImpl.createLogger(externalLogger);
   }
    
   /**
    * getLogger passes thru the call to the static factory method 
    * XslLoggerBufferImpl.getLogger  
    * @param loggerId XSLT logger ID.
    * @return XslLogger XSLT logger reference.
    */ 
   public static XslLogger getLogger(String loggerId) {
      return XslLoggerBufferImpl.getLogger(loggerId);
   }

   /**
    * releaseLogger passes thru the call to the static factory method 
    * XslLoggerBufferImpl.releaseLogger  
    * @param loggerId XSLT logger ID.
    */ 
   public static void releaseLogger(String loggerId) {
      XslLoggerBufferImpl.releaseLogger(loggerId);
   }

}
