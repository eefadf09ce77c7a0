/*
 * Groups an encoding's name, its BOM bytes, the bytes that start its prolog and the ReaderFactory
 * for its declaration. The getters hand back the stored arrays and factory themselves, without
 * copying them.
 */
package com.seldevia.wcm.type;

class EncodingData
{
  private String fName;
  private byte[] fBOMBytes;
  private byte[] fPrologStartBytes;
  private ReaderFactory fDeclReader;

  public EncodingData(String encodingName, byte[] aBOMBytes, byte[] aPrologStartBytes, ReaderFactory aDeclReader)
  {
    fName = encodingName;
    fBOMBytes = aBOMBytes;
    fPrologStartBytes = aPrologStartBytes;
    fDeclReader = aDeclReader;
  }

  public String getName()
  {
    return fName;
  }

  public byte[] getBOM()
  {
    return fBOMBytes;
  }

  public byte[] getFirst4DeclBytes()
  {
    return fPrologStartBytes;
  }

  public ReaderFactory getXMLDeclReader()
  {
    return fDeclReader;
  }
}
