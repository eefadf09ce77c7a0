package com.seldevia.wcm.transformation.stream;

import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.stream.StreamSource;

/**
 * This class is helper class meant to be used with BufferedStreamResult allowing multiple
 * transformation to happen on a byte array (without serializing it to a file. 
 * Use BufferedStreamSource(BufferedStreamResult source) to create next input to the
 * transformation chain.
 *
 */
public class BufferedStreamSource extends StreamSource {
    /**
     * Neither a reader nor a stream is set.
     */
    public BufferedStreamSource(){
    }

    public BufferedStreamSource(Reader reader) {
        this(reader, false);
    }
    
    /**
     * The whole reader is read into memory up front, and every line, including the last, ends with
     * "\r\n" whatever its original ending. For example, "a\n\nb" gives "a\r\n\r\nb\r\n", or
     * "a\r\nb\r\n" when skipBlankLines drops whitespace-only lines.
     */
    public BufferedStreamSource(Reader reader, boolean skipBlankLines) {
        BufferedReader br = new BufferedReader(reader);
        String line=null;
        StringBuffer contentBuffer = new StringBuffer();
        try {
            while((line = br.readLine()) != null){
                if (skipBlankLines && (line.trim().length() == 0)) {
                    continue;
                }
                contentBuffer.append(line).append("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.setReader(new CharArrayReader(contentBuffer.toString().toCharArray()));
    }
    
    /**
     * This takes a snapshot of the result's characters, so later writes to the result are not
     * seen.
     */
    public BufferedStreamSource(BufferedStreamResult bsr){
        super(new CharArrayReader(bsr.toCharArray()));
    }

    public BufferedStreamSource(String content){
        super(new CharArrayReader(content.toCharArray()));
        
    }
    
    /**
     * The passed stream is read to its end and copied into a new array. The copy is exposed both
     * as a byte stream and, decoded as UTF-8, as a reader.
     */
    public BufferedStreamSource(ByteArrayInputStream bais){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TransformationUtil.copyStream(bais, baos);
        bais = new ByteArrayInputStream(baos.toByteArray());
        super.setInputStream(bais);
        try {
            setReader(new CharArrayReader(baos.toString("UTF-8").toCharArray()));
        } catch(UnsupportedEncodingException ue){
            throw new RuntimeException(ue);           
        }
        
    }
    
    /**
     * toString() function on a BuffredStreamSource. This function uses
     * com.seldevia.wcm.transformation.util.TransformationUtil underneath,
     * and should only be uused for debugging!
     * The correct way to get the byte[] is to access the stream directly
     */
    public String toString() {
        String bufferedString = null;
        try {
            bufferedString = TransformationUtil.bufferedStreamSourceToString(this);
            // Resetting a CharArrayReader returns it to its start, so the source can still be
            // transformed after being printed.
            getReader().reset();
        } catch (IOException ioe) {
            bufferedString = "Exception while converting source content to string: " + ioe.getMessage();
        }
        return bufferedString;
    }
}
