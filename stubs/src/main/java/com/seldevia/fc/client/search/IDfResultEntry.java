/*
 * Stand-in for the repository client library (see stubs/ in the README): one result of a search: the attributes its query selected.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.IDfTime;

public interface IDfResultEntry
{
    boolean hasAttr(String attrName);

    boolean isAttrRepeating(String attrName);

    /** IDfAttr constants. */
    int getAttrDataType(String attrName);

    String getString(String attrName);

    boolean getBoolean(String attrName);

    IDfTime getTime(String attrName);

    String getAllRepeatingStrings(String attrName, String separator);
}
