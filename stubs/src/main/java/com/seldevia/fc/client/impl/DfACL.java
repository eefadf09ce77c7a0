/*
 * Stand-in for the repository client library (see stubs/ in the README): An access control list.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.common.DfException;

/**
 * An access control list (an object of the repository, type dm_acl).
 */
public class DfACL extends DfPersistentObject implements IDfACL
{
    public String getObjectName() throws DfException
    {
        return getString("object_name");
    }

    /** The domain of an ACL is its owner. */
    public String getDomain() throws DfException
    {
        return getString("owner_name");
    }
}
