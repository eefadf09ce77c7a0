/*
 * Stand-in for the repository client library (see stubs/ in the README): a user.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfUser extends IDfPersistentObject
{
    String getUserName() throws DfException;

    String getUserOSName() throws DfException;

    boolean isWorkflowDisabled() throws DfException;
}
