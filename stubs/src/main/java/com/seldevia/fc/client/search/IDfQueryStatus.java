/*
 * Stand-in for the repository client library (see stubs/ in the README): how the sources of a search fared.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfQueryStatus
{
    /** The number of sources whose query failed. */
    int getNbrFailed();

    /** What happened at each source. */
    String getHistory();
}
