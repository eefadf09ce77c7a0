/*
 * Creates a Byte4BEDeclReader that starts decoding aBuffer at anOffset.
 */
package com.seldevia.wcm.type;

class Byte4BEDeclReaderFactory implements ReaderFactory {
  public XMLDeclReader createReader(byte[] aBuffer, int anOffset) {
    return new Byte4BEDeclReader(aBuffer, anOffset);
  }
}
