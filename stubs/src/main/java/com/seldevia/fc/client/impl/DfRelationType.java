/*
 * Stand-in for the repository client library (see stubs/ in the README): A relation type.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfRelationType;
import com.seldevia.fc.common.DfException;

/**
 * A relation type (an object of the repository, type dm_relation_type).
 */
public class DfRelationType extends DfPersistentObject implements IDfRelationType
{
    public String getRelationName() throws DfException
    {
        return getString("relation_name");
    }

    public void setRelationName(String name) throws DfException
    {
        setString("relation_name", name);
    }

    public void setParentType(String type) throws DfException
    {
        setString("parent_type", type);
    }

    public void setChildType(String type) throws DfException
    {
        setString("child_type", type);
    }

    public void setDescription(String description) throws DfException
    {
        setString("description", description);
    }

    public void setSecurityType(String securityType) throws DfException
    {
        setString("security_type", securityType);
    }
}
