/*
 * Stand-in for the repository client library (see stubs/ in the README): a point in time.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfTime
{
    java.util.Date getDate();

    boolean isNullDate();

    /** The time in a pattern (java.text.SimpleDateFormat letters, or the repository's mm/dd/yyyy forms). */
    String asString(String pattern);

    int compareTo(IDfTime other);
}
