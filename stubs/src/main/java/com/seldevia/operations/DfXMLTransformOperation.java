/*
 * Stand-in for the repository client library (see stubs/ in the README): the XML transform
 * operation: runs each node's XSL style sheet (javax.xml.transform with Xalan) on its input.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;
import com.seldevia.operations.nodes.impl.DfXMLTransformNode;

public class DfXMLTransformOperation extends DfOperation implements IDfXMLTransformOperation
{
    protected DfOperationNode newNode(Object item)
    {
        return new DfXMLTransformNode(item);
    }

    protected void run(DfOperationNode node) throws DfException
    {
        ((DfXMLTransformNode) node).transform();
    }
}
