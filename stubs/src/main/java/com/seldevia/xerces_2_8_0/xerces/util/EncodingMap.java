/*
 * Stand-in for the repackaged Xerces 2.8.0 of the repository client library (see stubs/ in the
 * README): the IANA to Java encoding name table. Hands on to Xerces' own table (xerces:xercesImpl).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.xerces_2_8_0.xerces.util;

public class EncodingMap
{
    /** The Java encoding name of an IANA encoding name (upper case), or null when unknown. */
    public static String getIANA2JavaMapping(String ianaEncoding)
    {
        return org.apache.xerces.util.EncodingMap.getIANA2JavaMapping(ianaEncoding);
    }
}
