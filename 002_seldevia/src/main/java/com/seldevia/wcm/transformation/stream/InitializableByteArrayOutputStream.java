package com.seldevia.wcm.transformation.stream;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A helper wrapper wround a ByteArrayOutputStream. It allows converting a String, 
 * or byte[] array into a ByteArrayOutputStream without copying.
 * 
 * This is internal helper class and should not be used directly
 * 
 */
public class InitializableByteArrayOutputStream extends ByteArrayOutputStream {

    private InitializableByteArrayOutputStream(){}
    
    /**
     * super(0) avoids allocating a buffer that is replaced at once. Setting count to the full
     * length makes size() and toByteArray() report the content as already written.
     */
    public InitializableByteArrayOutputStream(String contentString){
        super(0);
        try {
            buf = contentString.getBytes("UTF-8");
            count = buf.length;
        } catch (UnsupportedEncodingException uee) {
           throw new RuntimeException(uee);
        }
    }

    /**
     * The array is used as the buffer directly, so changes the caller makes to it show in this
     * stream until a write grows the buffer.
     */
    public InitializableByteArrayOutputStream(byte[] contentBuffer){
        super(0);
        buf = contentBuffer;
        count = buf.length;
    }
}
