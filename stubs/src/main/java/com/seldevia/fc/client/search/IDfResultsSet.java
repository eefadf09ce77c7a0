/*
 * Stand-in for the repository client library (see stubs/ in the README): the results of a search.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfResultsSet
{
    int size();

    /** Moves before the first result. */
    void reset();

    boolean next();

    IDfResultEntry getResult();
}
