/*
 * Stand-in for the repository client library (see stubs/ in the README): the export operation:
 * writes each object's content to the file its node names.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.outbound.impl;

import com.seldevia.fc.common.DfException;
import com.seldevia.operations.IDfExportOperationInternal;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class DfExportOperation extends DfOperation implements IDfExportOperationInternal
{
    /** Text content (stored as UTF-8) is written in this encoding; none: the bytes as stored. */
    public void setOutputFileEncoding(String encoding)
    {
        m_encoding = encoding;
    }

    protected void run(DfOperationNode node) throws DfException
    {
        if (node.getFilePath() == null)
        {
            node.setFilePath(sysObject(node).getFile(null));
            return;
        }
        if (m_encoding == null)
        {
            sysObject(node).getFile(node.getFilePath());
            return;
        }
        ByteArrayInputStream content = sysObject(node).getContent();
        try (Reader in = new InputStreamReader(content, "UTF-8");
             Writer out = new OutputStreamWriter(new FileOutputStream(node.getFilePath()), m_encoding))
        {
            in.transferTo(out);
        }
        catch (IOException e)
        {
            throw new DfException("Cannot export to " + node.getFilePath() + ": " + e.getMessage(), e);
        }
    }

    private String m_encoding;
}
