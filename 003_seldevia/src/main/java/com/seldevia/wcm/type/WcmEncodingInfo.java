/*
 * Holds encoding details in public fields that callers fill in directly and then read back through
 * the IWcmEncodingInfo getters.
 */
package com.seldevia.wcm.type;

public class WcmEncodingInfo implements IWcmEncodingInfo
{

    public String getMIMEEncoding()
    {
        return mimeEncoding;
    }


    public boolean getHasByteOrderMark()
    {
        return had_bom;
    }


    public String getByteOrderMarkEncodingName()
    {
        return bomEncodingName;
    }


    public String mimeEncoding;
    public boolean had_bom;
    public String bomEncodingName;
}
