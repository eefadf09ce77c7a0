/*
 * Stand-in for the repository client library (see stubs/ in the README): a source searched: a docbase.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfSearchSource
{
    int SRC_TYPE_DOCBASE = 1;

    String getName();

    int getType();
}
