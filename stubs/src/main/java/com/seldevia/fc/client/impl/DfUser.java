/*
 * Stand-in for the repository client library (see stubs/ in the README): A user.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;

/**
 * A user (an object of the repository, type dm_user).
 */
public class DfUser extends DfPersistentObject implements IDfUser
{
    public String getUserName() throws DfException
    {
        return getString("user_name");
    }

    public String getUserOSName() throws DfException
    {
        return getString("user_os_name");
    }

    public boolean isWorkflowDisabled() throws DfException
    {
        return getBoolean("workflow_disabled");
    }
}
