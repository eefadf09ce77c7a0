/*
 * Decodes two-byte little-endian units, each needing a zero second byte, into characters taken
 * from the first byte, advancing the inherited fOffset so later calls continue.
 */
package com.seldevia.wcm.type;

import com.seldevia.wcm.WcmException;

class Byte2LEDeclReader
  extends XMLDeclReader
{
  public Byte2LEDeclReader(byte[] aBuffer, int anOffset) {
    super(aBuffer, anOffset);
  }

  public String read(int anIncrement) throws WcmException {
    String result = "";
    // Stops at whole units: buffer length 7, fOffset 2, increment 4 gives min(6, 10) = 6, so two
    // characters are read.
    int endPosition = Math.min(fBuffer.length / 2 * 2, fOffset + anIncrement * 2);

    while (fOffset < endPosition) {
      if ((fBuffer[(fOffset + 1)] != 0) || (fBuffer[fOffset] > Byte.MAX_VALUE))
      {
        throw new WcmException(null, 0);
      }
      result = result + new Character((char)fBuffer[fOffset]).toString();
      fOffset += 2;
    }
    return result;
  }
}
