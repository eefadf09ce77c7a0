/*
 * Stand-in for the repository client library (see stubs/ in the README): a location scope whose folder cannot be reached.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.common.DfException;

public class DfUnreachableLocationException extends DfException
{
    public DfUnreachableLocationException(String message)
    {
        super(message);
    }
}
