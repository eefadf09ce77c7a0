/*
 * Turns every SAX warning, error and fatal error into a thrown SAXException, so any parser
 * problem, even a warning, stops parsing.
 */
package com.seldevia.wcm;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WcmParserErrorHandler implements ErrorHandler
{
    public void error(SAXParseException e) throws SAXException
    {
        reportError(e);
    }
   
    public void fatalError(SAXParseException e) throws SAXException
    {
        reportError(e);
    }
   
    public void warning(SAXParseException e) throws SAXException
    {
        reportError(e);
    }
   
    protected void reportError(SAXParseException exception) throws SAXException
    {
        String colNum = new Integer(exception.getColumnNumber()).toString();
        String lineNum = new Integer(exception.getLineNumber()).toString();
        String errorMsg = exception.getLocalizedMessage() + " " + "Line " + lineNum + ", " + "column " + colNum;
        if (Trace.WCMPARSERERROR)
        {
           Trace.println("Parser Exception: " + errorMsg);
        }
        throw new SAXException(errorMsg);
    }
}
