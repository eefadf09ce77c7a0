/*
 * Creates a Byte2BEDeclReader that starts decoding aBuffer at anOffset.
 */
package com.seldevia.wcm.type;

class Byte2BEDeclReaderFactory implements ReaderFactory {
  public XMLDeclReader createReader(byte[] aBuffer, int anOffset) {
    return new Byte2BEDeclReader(aBuffer, anOffset);
  }
}
