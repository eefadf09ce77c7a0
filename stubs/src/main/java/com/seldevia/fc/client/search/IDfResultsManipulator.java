/*
 * Stand-in for the repository client library (see stubs/ in the README): reorders results.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfResultsManipulator
{
    IDfResultsSet sortBy(IDfResultsSet results, String attrName, boolean ascending);
}
