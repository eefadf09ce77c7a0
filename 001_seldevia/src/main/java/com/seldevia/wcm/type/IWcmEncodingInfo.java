package com.seldevia.wcm.type;

/**
 * Interface of the encoding found in an XML document.
 */
public abstract interface IWcmEncodingInfo
{
}
