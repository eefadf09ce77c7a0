/*
 * Stand-in for the repository client library (see stubs/ in the README): a query definition.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfQueryDefinition
{
    /** The most results a source answers; 0 or less: all. */
    void setMaxResultCount(int count);

    /** True when the definition is built from a type, conditions and scopes (an IDfQueryBuilder), not DQL text. */
    boolean isQueryBuilder();
}
