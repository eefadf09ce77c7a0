/*
 * Stand-in for the repository client library (see stubs/ in the README): one object of an export.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfExportNode extends IDfOperationNode
{
    void setFilePath(String filePath) throws DfException;
}
