/*
 * Stand-in for the repository client library (see stubs/ in the README): an attribute description.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfAttr
{
    int DM_BOOLEAN = 0;
    int DM_INTEGER = 1;
    int DM_STRING = 2;
    int DM_ID = 3;
    int DM_TIME = 4;
    int DM_DOUBLE = 5;

    String getName();

    int getDataType();

    boolean isRepeating();
}
