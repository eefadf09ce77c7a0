/*
 * Stand-in for the repository client library (see stubs/ in the README): the export operation.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfExportOperationInternal extends IDfOperation
{
    /** The character encoding of the exported text files. */
    void setOutputFileEncoding(String encoding) throws DfException;
}
