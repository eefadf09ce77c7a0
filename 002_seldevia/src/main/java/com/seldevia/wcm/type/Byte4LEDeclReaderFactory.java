/*
 * Creates a Byte4LEDeclReader that starts decoding aBuffer at anOffset.
 */
package com.seldevia.wcm.type;

class Byte4LEDeclReaderFactory implements ReaderFactory {
  public XMLDeclReader createReader(byte[] aBuffer, int anOffset) {
    return new Byte4LEDeclReader(aBuffer, anOffset);
  }
}
