package com.seldevia.wcm.pb.validation;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects parser messages instead of throwing, so parsing goes on past recoverable errors and all
 * of them are reported together.
 */
public class ValidationHandler extends DefaultHandler
{
    /**
     * Stores error message.
     * 
     * @param spe
     *                  SAX parsing exception
     * @return void
     */
    public void error(SAXParseException spe)
    {
        m_errorMsgBuffer.append(spe.getLocalizedMessage()).append(" (").append("line ")
                        .append(spe.getLineNumber()).append(", ").append("column ")
                        .append(spe.getColumnNumber()).append(") \r\n");
        m_errorsFound = true;
    }

    /**
     * Stores fatal error message.
     * 
     * @param spe
     *                  SAX parsing exception
     * @return void
     */
    public void fatalError(SAXParseException spe)
    {
        // Fatal errors go to the same buffer and flag as errors, so the two cannot be told apart
        // afterwards.
        m_errorMsgBuffer.append(spe.getLocalizedMessage()).append(" (").append("line ").append(spe.getLineNumber()).append(
                        ", ").append("column ").append(spe.getColumnNumber())
                        .append(") \r\n");
        m_errorsFound = true;
    }

    /**
     * Stores warning message.
     * 
     * @param spe
     *                  SAX parsing exception
     * @return void
     */
    public void warning(SAXParseException spe)
    {
        m_warningMsgBuffer.append(spe.getLocalizedMessage()).append(" (").append("line ").append(spe.getLineNumber()).append(
                        ", ").append("column ").append(spe.getColumnNumber())
                        .append(") \r\n");
        m_warningsFound = true;
    }

    /**
     * Returns <i>true</i> if specified document has errors; <i>false</i> - otherwise. To
     * retrieve list of errors found in the document one should use method <i>getErrorMessages()</i>.
     */
    public boolean hadErrors()
    {
        return m_errorsFound;
    }

    /**
     * Returns <i>true</i> if specified document has warnings; <i>false</i> - otherwise. To
     * retrieve list of warnings found in the document one should use method <i>getWarningMessages()</i>.
     */
    public boolean hadWarnings()
    {
        return m_warningsFound;
    }

    /**
     * Returns error messages collected during document parsing. This also resets collection of error messages.
     */
    public String getErrorMessages()
    {
        String msgs = m_errorMsgBuffer.toString();
        // Only the buffer is reset; hadErrors() stays true once set.
        m_errorMsgBuffer.delete(0, m_errorMsgBuffer.length());
        return msgs;
    }

    /**
     * Returns warning messages collected during document parsing. This also resets collection of warning messages.
     */
    public String getWarningMessages()
    {
        String msgs = m_warningMsgBuffer.toString();
        // Only the buffer is reset; hadWarnings() stays true once set.
        m_warningMsgBuffer.delete(0, m_warningMsgBuffer.length());
        return msgs;
    }

    private StringBuffer m_errorMsgBuffer   = new StringBuffer();
    private StringBuffer m_warningMsgBuffer = new StringBuffer();
    private boolean      m_errorsFound      = false;
    private boolean      m_warningsFound    = false;
}
