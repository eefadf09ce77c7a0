/*
 * Stand-in for the repository client library (see stubs/ in the README): a repository error.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfException
{
    String getMessage();
}
