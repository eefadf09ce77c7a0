/*
 * Stand-in for the repository client library (see stubs/ in the README): one folder path of an object.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfList;

public interface IDfObjectPath
{
    String getFullPath();

    boolean isPartial();

    IDfList getAccessibleFolderIds();
}
