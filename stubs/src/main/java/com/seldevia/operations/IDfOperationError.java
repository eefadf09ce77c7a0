/*
 * Stand-in for the repository client library (see stubs/ in the README): an error an operation met.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.IDfException;

public interface IDfOperationError
{
    String getMessage();

    /** The exception behind the error, or null. */
    IDfException getException();
}
