/*
 * Stand-in for the repository client library (see stubs/ in the README): one item an operation works on.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

public interface IDfOperationNode
{
}
