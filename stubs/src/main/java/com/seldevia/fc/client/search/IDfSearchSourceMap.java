/*
 * Stand-in for the repository client library (see stubs/ in the README): the sources a search service can search.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.DfException;

public interface IDfSearchSourceMap
{
    /** The source of a name, or null when there is none. */
    IDfSearchSource getSource(String name) throws DfException;
}
