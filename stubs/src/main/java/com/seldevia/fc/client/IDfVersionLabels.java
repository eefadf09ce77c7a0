/*
 * Stand-in for the repository client library (see stubs/ in the README): the version labels of an object.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfVersionLabels
{
    int getVersionLabelCount() throws DfException;

    String getVersionLabel(int index) throws DfException;
}
