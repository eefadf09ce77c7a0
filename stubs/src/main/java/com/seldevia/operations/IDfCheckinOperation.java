/*
 * Stand-in for the repository client library (see stubs/ in the README): the check-in operation.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfCheckinOperation extends IDfOperation
{
    /** 0 next major version, 1 next minor version, 2 same version (the default for nodes that set none). */
    void setCheckinVersion(int version) throws DfException;
}
