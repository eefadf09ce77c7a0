/*
 * Stand-in for the repository client library (see stubs/ in the README): a local file name.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.impl;

import java.io.File;

public class DfFile
{
    public DfFile(String fileName)
    {
        m_file = new File(fileName);
    }

    /** The file's URI, as a string a parser takes. */
    public String getURI()
    {
        return m_file.toURI().toString();
    }

    private final File m_file;
}
