/*
 * Stand-in for the repository client library (see stubs/ in the README): a type.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfType extends IDfPersistentObject
{
    int DF_TIME = 4;

    String getName() throws DfException;

    IDfType getSuperType() throws DfException;

    boolean isSubTypeOf(String typeName) throws DfException;

    /** Index of an attribute of the type (inherited ones included), or -1. */
    int findTypeAttrIndex(String attrName) throws DfException;
}
