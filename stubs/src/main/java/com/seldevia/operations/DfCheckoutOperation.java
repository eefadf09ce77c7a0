/*
 * Stand-in for the repository client library (see stubs/ in the README): the check-out operation:
 * locks each object and writes its content to a file, whose path the node answers.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

public class DfCheckoutOperation extends DfOperation implements IDfCheckoutOperation
{
    protected void run(DfOperationNode node) throws DfException
    {
        IDfSysObject obj = sysObject(node);
        if (!obj.isCheckedOut())
        {
            obj.checkout();
        }
        node.setFilePath(obj.getFile(null));
    }
}
