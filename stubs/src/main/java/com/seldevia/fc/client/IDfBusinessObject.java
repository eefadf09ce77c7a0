/*
 * Stand-in for the repository client library (see stubs/ in the README): the marker of typed objects from the registry.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

public interface IDfBusinessObject
{

}
