/*
 * Stand-in for the repository client library (see stubs/ in the README): the copy operation.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfCopyOperation extends IDfOperation
{
    void setDestinationFolderId(IDfId folderId) throws DfException;

    /** Whether a folder is copied with everything below it. */
    void setDeepFolders(boolean deep) throws DfException;
}
