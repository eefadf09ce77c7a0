/*
 * Stand-in for the repository client library (see stubs/ in the README): the object class of dm_activity (see Workflows).
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.server;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.common.DfException;

public class DfActivity extends DfSysObject implements IDfActivity
{
    public String getSubject() throws DfException
    {
        return getString("subject");
    }

    public int getPackageCount() throws DfException
    {
        return getValueCount("package_name");
    }

    public String getPortType(int index) throws DfException
    {
        return getRepeatingString("port_type", index);
    }

    public String getPortName(int index) throws DfException
    {
        return getRepeatingString("port_name", index);
    }

    public String getPackageName(int index) throws DfException
    {
        return getRepeatingString("package_name", index);
    }

    public String getPackageType(int index) throws DfException
    {
        return getRepeatingString("package_type", index);
    }
}
