/*
 * Stand-in for the repository client library (see stubs/ in the README): one object of a check-out.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfCheckoutNode extends IDfOperationNode
{
    /** The file the content was written to. */
    String getFilePath() throws DfException;
}
