/*
 * Stand-in for the repository client library (see stubs/ in the README): the cancel-check-out operation.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

public interface IDfCancelCheckoutOperation extends IDfOperation
{
}
