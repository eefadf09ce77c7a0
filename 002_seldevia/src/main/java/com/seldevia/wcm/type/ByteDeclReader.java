/*
 * Decodes single bytes into characters one for one, advancing the inherited fOffset by one each
 * time, with no rounding of the buffer length.
 */
package com.seldevia.wcm.type;

import com.seldevia.wcm.WcmException;

class ByteDeclReader
  extends XMLDeclReader
{
  public ByteDeclReader(byte[] aBuffer, int anOffset)
  {
    super(aBuffer, anOffset);
  }

  public String read(int anIncrement) throws WcmException {
    String result = "";
    // Stops at the buffer end: length 10, fOffset 6, increment 10 gives min(10, 16) = 10, so four
    // characters are read.
    int endPosition = Math.min(fBuffer.length, fOffset + anIncrement);

    while (fOffset < endPosition) {
      if (fBuffer[fOffset] > Byte.MAX_VALUE) {
        throw new WcmException(null, 0);
      }
      result = result + new Character((char)fBuffer[fOffset]).toString();
      fOffset += 1;
    }
    return result;
  }
}
