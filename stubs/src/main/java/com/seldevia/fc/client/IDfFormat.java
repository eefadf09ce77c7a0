/*
 * Stand-in for the repository client library (see stubs/ in the README): a content format.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfFormat extends IDfPersistentObject
{
    String getName() throws DfException;

    String getDescription() throws DfException;

    String getDOSExtension() throws DfException;

    String getMIMEType() throws DfException;

    boolean canIndex() throws DfException;
}
