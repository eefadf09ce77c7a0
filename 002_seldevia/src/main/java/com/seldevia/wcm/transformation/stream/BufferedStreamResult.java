package com.seldevia.wcm.transformation.stream;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.stream.StreamResult;

/**
 * This class is helper class meant to be used with BufferedStreamSource allowing multiple
 * transformation to happen on a byte array (without serializing it to a file. 
 * Use this class as a wrapper on a result of a transformation, and use 
 * BufferedStreamSource(BufferedStreamResult source) to create next input to the
 * transformation chain.
 *
 */
public class BufferedStreamResult extends StreamResult {

    /**
     * All output goes to an in-memory CharArrayWriter set as this result's writer, so a
     * transformer writes characters here, not bytes.
     */
    public BufferedStreamResult(){
        super.setWriter(m_caw);
    }
    
    /**
     * The copy gets its own writer holding the same characters, so later writes to either object
     * do not show in the other.
     */
    public BufferedStreamResult createCopy(){
        BufferedStreamResult newResult = new BufferedStreamResult();
        char[] origBuffer = toCharArray();
        newResult.m_caw.write(origBuffer, 0, origBuffer.length);
        return newResult;
    }
    
    public char[] toCharArray(){
        return m_caw.toCharArray();        
    }
    
    public String toString(){
        return m_caw.toString();
    }

    
    /**
     * The buffered text is encoded as UTF-8, and the bytes are wrapped without a further copy.
     */
    public ByteArrayOutputStream toByteArrayOutputStream(){
        byte[] byteBuffer = null;
        try {
            byteBuffer = toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
        return new InitializableByteArrayOutputStream(byteBuffer);
    }
    
    protected CharArrayWriter m_caw = new CharArrayWriter();
}
