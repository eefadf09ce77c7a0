/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a row of the inbox
 * query (a queue item) with the documents it is about.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IInboxItem extends IDfTypedObject
{

    int getDocumentCount() throws DfException;

    IDfId getDocumentObjectId(int index) throws DfException;

    String getDocumentObjectName(int index) throws DfException;

    String getDocumentObjectType(int index) throws DfException;

    String getDocumentContentType(int index) throws DfException;
}
