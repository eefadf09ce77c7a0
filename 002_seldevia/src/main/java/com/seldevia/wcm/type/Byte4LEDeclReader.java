/*
 * Decodes four-byte little-endian units, whose last three bytes must all be zero, into characters
 * taken from the first byte, advancing the inherited fOffset by four per character.
 */
package com.seldevia.wcm.type;

import com.seldevia.wcm.WcmException;

class Byte4LEDeclReader
  extends XMLDeclReader
{
  public Byte4LEDeclReader(byte[] aBuffer, int anOffset) {
    super(aBuffer, anOffset);
  }

  public String read(int anIncrement) throws WcmException {
    String result = "";
    // Caps at the requested count: buffer length 16, fOffset 4, increment 1 gives min(16, 8) = 8,
    // so one character is read.
    int endPosition = Math.min(fBuffer.length / 4 * 4, fOffset + anIncrement * 4);

    while (fOffset < endPosition) {
      if ((fBuffer[fOffset] > Byte.MAX_VALUE) || (fBuffer[(fOffset + 1)] != 0) || (fBuffer[(fOffset + 2)] != 0) || (fBuffer[(fOffset + 3)] != 0))
      {
        throw new WcmException(null, 0);
      }
      result = result + new Character((char)fBuffer[fOffset]).toString();
      fOffset += 4;
    }
    return result;
  }
}
