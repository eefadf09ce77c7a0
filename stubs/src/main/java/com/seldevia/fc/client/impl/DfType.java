/*
 * Stand-in for the repository client library (see stubs/ in the README): A type.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import java.util.List;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.impl.dql.DqlStore.AttrDef;
import com.seldevia.fc.common.DfException;

/**
 * A type (an object of the repository, type dm_type).
 */
public class DfType extends DfPersistentObject implements IDfType
{
    public String getName() throws DfException
    {
        return getString("name");
    }

    public IDfType getSuperType() throws DfException
    {
        String superName = getString("super_name");
        return superName.length() == 0 ? null : getSession().getType(superName);
    }

    public boolean isSubTypeOf(String typeName) throws DfException
    {
        return getRepository().isSubtypeOf(getName(), typeName);
    }

    public int findTypeAttrIndex(String attrName) throws DfException
    {
        List<AttrDef> attrs = getRepository().getAttrs(getName());
        for (int i = 0; i < attrs.size(); i++)
        {
            if (attrs.get(i).name.equalsIgnoreCase(attrName))
            {
                return i;
            }
        }
        return -1;
    }
}
