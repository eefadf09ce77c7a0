/*
 * Stand-in for the repository client library (see stubs/ in the README): the conditions of a query (all must hold).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.DfException;

public interface IDfExpressionSet
{
    int SEARCH_OP_EQUAL = 1;

    /**
     * Adds "attr op value". valueDataType: IDfAttr constants; operator: SEARCH_OP_EQUAL; repeating: the
     * attribute is repeating (any value matches).
     */
    void addSimpleAttrExpression(String attrName, int valueDataType, int operator, boolean caseSensitive,
        boolean repeating, String value) throws DfException;
}
