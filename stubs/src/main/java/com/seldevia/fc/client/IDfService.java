/*
 * Stand-in for the repository client library (see stubs/ in the README): a service from the registry.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

public interface IDfService
{
}
