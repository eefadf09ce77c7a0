/*
 * Stand-in for the repository client library (see stubs/ in the README): reads query definitions.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.DfException;

import java.io.InputStream;

public interface IDfQueryManager
{
    /** Reads a query definition from its XML (see search.impl.DfSearchService for the form). */
    IDfQueryDefinition loadQueryDefinition(InputStream in) throws DfException;
}
