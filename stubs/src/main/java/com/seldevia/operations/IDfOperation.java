/*
 * Stand-in for the repository client library (see stubs/ in the README): an operation on repository objects.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;

public interface IDfOperation
{
    /** Adds an object (or, for the XML transform, a file path) and answers its node. */
    IDfOperationNode add(Object item) throws DfException;

    /** Runs the operation on every node; false when an error was met (see getErrors). */
    boolean execute() throws DfException;

    /** The IDfOperationError list of the last execute. */
    IDfList getErrors() throws DfException;

    void setOperationMonitor(IDfOperationMonitor monitor) throws DfException;

    IDfProperties getProperties() throws DfException;
}
