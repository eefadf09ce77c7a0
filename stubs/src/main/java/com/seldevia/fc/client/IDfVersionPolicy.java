/*
 * Stand-in for the repository client library (see stubs/ in the README): the labels the next versions of an object would get.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfVersionPolicy
{
    String getNextMajorLabel() throws DfException;
}
