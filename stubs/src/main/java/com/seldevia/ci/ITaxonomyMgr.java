/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the taxonomy manager.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface ITaxonomyMgr
{
    /** Writes the taxonomy's category tree as an XML document; answers the document's id. */
    IDfId publish(ITaxonomy taxonomy) throws DfException;
}
