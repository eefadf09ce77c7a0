/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the categorization of documents.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDocProcessor
{
    void manualAssign(IDfId objectId, IDfId categoryId, String userName, boolean pending) throws DfException;

    void manualRemoveAssignment(IDfId objectId, IDfId categoryId, String userName) throws DfException;

    IMetadataSet suggestAttributes(IDfId objectId, IDfId docSetId, String cisHost) throws DfException;
}
