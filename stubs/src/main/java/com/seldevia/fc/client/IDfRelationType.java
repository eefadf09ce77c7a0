/*
 * Stand-in for the repository client library (see stubs/ in the README): a relation type.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfRelationType extends IDfPersistentObject
{
    String getRelationName() throws DfException;

    void setRelationName(String name) throws DfException;

    void setParentType(String type) throws DfException;

    void setChildType(String type) throws DfException;

    void setDescription(String description) throws DfException;

    void setSecurityType(String securityType) throws DfException;
}
