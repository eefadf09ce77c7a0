/*
 * Stand-in for the repository client library (see stubs/ in the README): an access control list.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfACL extends IDfPersistentObject
{
    int DF_PERMIT_NONE = 1;
    int DF_PERMIT_VERSION = 5;
    int DF_PERMIT_WRITE = 6;
    int DF_PERMIT_DELETE = 7;

    String getObjectName() throws DfException;

    String getDomain() throws DfException;
}
