/*
 * Stand-in for the repository client library (see stubs/ in the README): the cancel-check-out
 * operation: releases each object's lock, dropping its unsaved changes.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

public class DfCancelCheckoutOperation extends DfOperation implements IDfCancelCheckoutOperation
{
    protected void run(DfOperationNode node) throws DfException
    {
        sysObject(node).cancelCheckout();
    }
}
