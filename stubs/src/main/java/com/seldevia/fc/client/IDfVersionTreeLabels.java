/*
 * Stand-in for the repository client library (see stubs/ in the README): the version labels of a version tree.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfVersionTreeLabels
{
    /** Id of the version of the tree carrying the label, or null. */
    IDfId getObjectIdFromVersionLabel(String label) throws DfException;
}
