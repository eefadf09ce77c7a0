/*
 * Builds an XMLDeclReader over a buffer, starting at the given offset.
 */
package com.seldevia.wcm.type;

interface ReaderFactory
{
  public abstract XMLDeclReader createReader(byte[] aBuffer, int anOffset);
}
