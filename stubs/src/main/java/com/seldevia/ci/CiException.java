/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the error of its calls.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.DfException;

public class CiException extends DfException
{
    public CiException(String message)
    {
        super(message);
    }
}
