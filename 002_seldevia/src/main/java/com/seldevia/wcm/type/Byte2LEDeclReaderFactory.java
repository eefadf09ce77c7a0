/*
 * Creates a Byte2LEDeclReader that starts decoding aBuffer at anOffset.
 */
package com.seldevia.wcm.type;

class Byte2LEDeclReaderFactory implements ReaderFactory {
  public XMLDeclReader createReader(byte[] aBuffer, int anOffset) {
    return new Byte2LEDeclReader(aBuffer, anOffset);
  }
}
