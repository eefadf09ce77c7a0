/*
 * Base for readers that keep a byte buffer and a start offset; each subclass implements read to
 * return a String from an offset.
 */
package com.seldevia.wcm.type;

import com.seldevia.wcm.WcmException;

abstract class XMLDeclReader
{
    byte[] fBuffer;
    int fOffset;
    
    public XMLDeclReader(byte buffer[], int offset)
    {
        fBuffer = buffer;
        fOffset = offset;
    }

    public abstract String read(int offset) throws WcmException;
    
    
}
