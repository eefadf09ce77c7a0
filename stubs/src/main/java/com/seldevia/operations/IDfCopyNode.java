/*
 * Stand-in for the repository client library (see stubs/ in the README): one object of a copy.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfCopyNode extends IDfOperationNode
{
    void setNewObjectName(String name) throws DfException;

    IDfId getNewObjectId() throws DfException;
}
