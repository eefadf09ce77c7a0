/*
 * Stand-in for the repository client library (see stubs/ in the README): a folder a query searches in.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.common.DfException;

public interface IDfLocationQueryScope extends IDfQueryScope
{
    String getSource();

    /** The folders of the path; DfUnreachableLocationException when a folder of it cannot be found. */
    IDfObjectPath getLocationPath() throws DfException;
}
