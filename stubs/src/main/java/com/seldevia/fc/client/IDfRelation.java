/*
 * Stand-in for the repository client library (see stubs/ in the README): a relation between two objects.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfRelation extends IDfPersistentObject
{
    void setParentId(IDfId id) throws DfException;

    IDfId getChildId() throws DfException;

    void setChildId(IDfId id) throws DfException;

    void setRelationName(String name) throws DfException;

    void setPermanentLink(boolean permanent) throws DfException;
}
