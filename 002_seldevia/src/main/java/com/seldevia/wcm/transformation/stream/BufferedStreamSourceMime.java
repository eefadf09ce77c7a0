package com.seldevia.wcm.transformation.stream;

import java.io.ByteArrayInputStream;

/**
 * This class is helper class meant to be used with BufferedStreamResult allowing multiple
 * transformation to happen on a byte array (without serializing it to a file. 
 * Use BufferedStreamSourceMime(BufferedStreamResult source, m_MIME, m_date) to create next input to the
 * transformation chain.
 *
 */
public class BufferedStreamSourceMime extends BufferedStreamSource {

    /**
     * Every constructor overwrites the defaults "text/plain" and -1 with the given values, even
     * when MIME is null.
     */
    public BufferedStreamSourceMime(BufferedStreamResult bsr, String MIME, long date){
        super(bsr);
        m_MIME = MIME;
        m_date = date;
    }

    public BufferedStreamSourceMime(String content, String MIME, long date){
        super(content);
        m_MIME = MIME;
        m_date = date;
    }
    
    public BufferedStreamSourceMime(ByteArrayInputStream bais, String MIME, long date){
        super(bais);
        m_MIME = MIME;
        m_date = date;
    }
    
    public String getMIMEType() {
        return m_MIME;
    }
    
    public long getDate() {
        return(m_date);
    }
    
    private String m_MIME = "text/plain";
    private long m_date = -1;
}
