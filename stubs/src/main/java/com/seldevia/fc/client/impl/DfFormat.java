/*
 * Stand-in for the repository client library (see stubs/ in the README): A content format.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.common.DfException;

/**
 * A content format (an object of the repository, type dm_format).
 */
public class DfFormat extends DfPersistentObject implements IDfFormat
{
    public String getName() throws DfException
    {
        return getString("name");
    }

    public String getDescription() throws DfException
    {
        return getString("description");
    }

    public String getDOSExtension() throws DfException
    {
        return getString("dos_extension");
    }

    public String getMIMEType() throws DfException
    {
        return getString("mime_type");
    }

    public boolean canIndex() throws DfException
    {
        return getBoolean("can_index");
    }
}
