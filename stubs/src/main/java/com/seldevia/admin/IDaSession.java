/*
 * Stand-in for the administration library of the same maker (see stubs/ in the README): a session
 * for administration objects. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.admin;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDaSession
{
    IDfPersistentObject newObject(String typeName) throws DfException;

    IDfPersistentObject getObject(IDfId objectId) throws DfException;
}
