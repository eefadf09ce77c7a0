/*
 * Stand-in for the repository client library (see stubs/ in the README): suggests the format of a file.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;

public interface IDfFormatRecognizer
{
    /** The name of the dm_format the file's extension belongs to, or null. */
    String getDefaultSuggestedFileFormat() throws DfException;
}
