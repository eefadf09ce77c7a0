/*
 * Stand-in for the repository client library (see stubs/ in the README): an object id.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfId
{
    String DF_NULLID_STR = "0000000000000000";

    /** The id as 16 hex digits. */
    String getId();

    boolean isNull();

    /** True when the id names an object (16 hex digits, not the null id). */
    boolean isObjectId();

    /** The type tag: the first two hex digits. */
    int getTypePart();

    /** The docbase part: hex digits 3 to 8. */
    String getDocbaseId();

    int compareTo(IDfId other);
}
