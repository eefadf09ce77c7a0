/*
 * Stand-in for the repository client library (see stubs/ in the README): a folder or cabinet.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfFolder extends IDfSysObject
{
    int getFolderPathCount() throws DfException;

    String getFolderPath(int index) throws DfException;

    /** The objects linked in this folder, with the given attributes (all when null or empty). */
    IDfCollection getContents(String attrNames) throws DfException;

}
