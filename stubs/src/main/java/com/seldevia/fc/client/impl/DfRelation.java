/*
 * Stand-in for the repository client library (see stubs/ in the README): A relation between two objects.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A relation between two objects (an object of the repository, type dm_relation).
 */
public class DfRelation extends DfPersistentObject implements IDfRelation
{
    public void setParentId(IDfId id) throws DfException
    {
        setId("parent_id", id);
    }

    public IDfId getChildId() throws DfException
    {
        return getId("child_id");
    }

    public void setChildId(IDfId id) throws DfException
    {
        setId("child_id", id);
    }

    public void setRelationName(String name) throws DfException
    {
        setString("relation_name", name);
    }

    public void setPermanentLink(boolean permanent) throws DfException
    {
        setBoolean("permanent_link", permanent);
    }
}
