/*
 * Stand-in for the repository client library (see stubs/ in the README): the rows a query answers.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import java.io.ByteArrayInputStream;

public interface IDfCollection extends IDfTypedObject
{
    /** getState() of a closed collection. */
    int DF_CLOSED_STATE = 2;

    boolean next() throws DfException;

    void close() throws DfException;

    int getState();

    int getStateEx();

    /** The current row as a typed object that stays valid after next(). */
    IDfTypedObject getTypedObject() throws DfException;

    ByteArrayInputStream getBytesBuffer(String cmd, String buf, String buflen, int length) throws DfException;
}
