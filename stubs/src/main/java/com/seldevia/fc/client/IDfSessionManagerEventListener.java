/*
 * Stand-in for the repository client library (see stubs/ in the README): a listener of session manager events.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

public interface IDfSessionManagerEventListener
{

}
