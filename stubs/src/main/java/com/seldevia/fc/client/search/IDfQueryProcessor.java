/*
 * Stand-in for the repository client library (see stubs/ in the README): runs a query definition.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.DfException;

public interface IDfQueryProcessor
{
    /** Runs the search on every source and answers the results; timeout (ms, 0: none) is not waited on. */
    IDfResultsSet blockingSearch(long timeout) throws DfException, InterruptedException;

    IDfQueryStatus getQueryStatus();
}
