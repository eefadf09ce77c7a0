/*
 * Stand-in for the repository client library (see stubs/ in the README): the aspect members of a stored object.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.internal;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IPersistentObjectInternal
{
    /** Attaches the aspect registered under the name; the object is of its class when fetched again. */
    void attachAspect(String aspectName) throws DfException;

    void detachAspect(String aspectName) throws DfException;

    IDfList getAspects() throws DfException;

    void save() throws DfException;
}
