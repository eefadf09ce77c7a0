/*
 * Stand-in for the repository client library (see stubs/ in the README): an error an operation met.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.impl;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfException;
import com.seldevia.operations.IDfOperationError;

public class DfOperationError implements IDfOperationError
{
    public DfOperationError(DfException exception)
    {
        m_exception = exception;
    }

    public String getMessage()
    {
        return m_exception.getMessage();
    }

    public IDfException getException()
    {
        return m_exception;
    }

    private final DfException m_exception;
}
