/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * a set of attribute values, by kind (10: the suggested attributes).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import java.util.Vector;

public interface IMetadataSet
{
    int SUGGESTED_ATTRIBUTES = 10;

    /** The IAttributeMetadata of a kind. */
    Vector getMetadata(int kind);
}
