/*
 * Stand-in for the repository client library (see stubs/ in the README): what an operation tells while it runs.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfOperationMonitor
{
    /** Called for each error an operation meets; answer false to stop the operation there. */
    boolean reportError(IDfOperationError error) throws DfException;
}
