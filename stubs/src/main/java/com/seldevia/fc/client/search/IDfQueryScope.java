/*
 * Stand-in for the repository client library (see stubs/ in the README): a limit on where a query searches.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfQueryScope
{
}
