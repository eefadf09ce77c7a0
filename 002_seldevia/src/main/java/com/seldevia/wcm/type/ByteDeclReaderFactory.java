/*
 * Creates a ByteDeclReader that starts decoding aBuffer at anOffset.
 */
package com.seldevia.wcm.type;

class ByteDeclReaderFactory implements ReaderFactory {
  public XMLDeclReader createReader(byte[] aBuffer, int anOffset) {
    return new ByteDeclReader(aBuffer, anOffset);
  }
}
