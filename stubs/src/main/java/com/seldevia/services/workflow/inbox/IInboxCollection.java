/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the items of an
 * inbox, one row at a time (the collection is the current item).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayInputStream;

public interface IInboxCollection extends IInboxItem
{
    boolean next() throws DfException;

    void close() throws DfException;

    int getState();

    int getStateEx();

    ByteArrayInputStream getBytesBuffer(String cmd, String buf, String buflen, int length) throws DfException;

    IDfTypedObject getTypedObject() throws DfException;

    /** The current item, on its own. */
    IInboxItem getInboxItem() throws DfException;
}
