/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): an attachment of
 * a workflow task, the documents of one workflow package.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.common;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IWorkflowTaskAttachment
{
    int getDocumentCount() throws DfException;

    IDfId getDocumentId(int index) throws DfException;

    /** Adds the documents of a list of ids. */
    void addDocuments(IDfList documentIds) throws DfException;

    void removeDocuments() throws DfException;
}
