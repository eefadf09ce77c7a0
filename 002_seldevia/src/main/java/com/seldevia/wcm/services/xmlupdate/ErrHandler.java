/*
 * Turns every SAX warning, error and fatal error into a thrown SAXException carrying the kind,
 * line, system id and message, so parsing stops at the first problem of any level.
 */
package com.seldevia.wcm.services.xmlupdate;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrHandler implements ErrorHandler {
  static final String WARN = "Warning";
  static final String ERR = "Error";
  static final String FATALERR = "Fatal Error";
  static final String PARSE = "Parsing ";
  static final String ENCTR = " Encountered";
  static final String LN = " Line: ";
  static final String URI = " URI: ";
  static final String MSG = " Message: ";

  /**
   * Treat validation errors as fatal
   */
  public void error(SAXParseException e) throws SAXException {
    errorString(ERR, e);
  }

  public void fatalError(SAXParseException e) throws SAXException {
    errorString(FATALERR, e);
  }

  /**
   * Treat warnings as errors too
   */
  public void warning(SAXParseException err) throws SAXException {
    errorString(WARN, err);

  }


  public void errorString(String sErrType, SAXParseException err) throws SAXException {
    StringBuffer oErrBuf = new StringBuffer();

    oErrBuf.append(
        PARSE + sErrType + "\n" + LN + err.getLineNumber() + "\n" + URI + err.getSystemId()
    + "\n" + MSG + err.getMessage() + "\n");
    throw new SAXException(sErrType + ENCTR + " " + oErrBuf.toString());
  }
}
