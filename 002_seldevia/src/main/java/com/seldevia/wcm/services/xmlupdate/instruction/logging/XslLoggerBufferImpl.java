package com.seldevia.wcm.services.xmlupdate.instruction.logging;

import java.util.HashMap;

/**
 * Defines the XSLT logger object used to communicate back to the XMLUpdateService
 * and creates instances of the logger. 
 * Each logger gets an id derived from its 
 * java hashCode(). The logger is stored in a static 
 * HashMap indexed by this loggerId until it is released. 
 *
 */

public class XslLoggerBufferImpl implements XslLogger {
    
    protected String m_loggerId = null;
    protected StringBuffer m_externalLogger = null;
    protected static HashMap m_loggerMap = new HashMap();
    
    /**
     * XslLoggerBufferImpl Logger constructor which sets up the 
     * logger Id when called from its static factory method
     * @param externalLogger StringBuffer receiving the logged messages
     */     
    private XslLoggerBufferImpl( StringBuffer externalLogger ) {
        m_externalLogger = externalLogger;
        m_loggerId = new Integer(this.hashCode()).toString();
    }

    /**
     * createLogger creates a logger instance and stores it in
     * temporary memory (m_loggerMap hash map). 
     * @param externalLogger StringBuffer receiving the logged messages
     * @return loggerId String containing the id of the logger instance (XslLoggerBufferImpl)
     */     
    static String createLogger( StringBuffer externalLogger ) {
        XslLoggerBufferImpl logger = new XslLoggerBufferImpl( externalLogger );
        m_loggerMap.put( logger.getId(), logger );      
        return logger.getId();
    }
     
    /**
     * getLogger retrieves a logger instance from temporary memory when
     * passed in an id.
     * @param loggerId id of the logger
     * @return the logger registered under the id, or null
     */     
    static XslLogger getLogger(String loggerId) {
      return (XslLogger)m_loggerMap.get( loggerId );
    }

    /**
     * releaseLogger removes a logger instance from temporary memory
     * once its transformation is done.
     * @param loggerId id of the logger
     */     
    static void releaseLogger(String loggerId) {
      m_loggerMap.remove( loggerId );
    }
    
    public String log(String msg){
       m_externalLogger.append(msg);
       return msg;
    }
    
    public String getId() {
        return m_loggerId;
    }  
}
