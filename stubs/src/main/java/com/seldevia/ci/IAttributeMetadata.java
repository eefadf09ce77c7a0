/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * an attribute value.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

public interface IAttributeMetadata
{
    String getAttrName();

    String getString();
}
