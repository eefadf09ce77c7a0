/*
 * Stand-in for the repository client library (see stubs/ in the README): the delete operation.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfDeleteOperation extends IDfOperation
{
    /** Whether a folder is deleted with everything below it. */
    void setDeepFolders(boolean deep) throws DfException;

    /** 0 the given version only, 2 all versions. */
    void setVersionDeletionPolicy(int policy) throws DfException;
}
