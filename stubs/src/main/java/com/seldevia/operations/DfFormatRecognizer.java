/*
 * Stand-in for the repository client library (see stubs/ in the README): suggests a file's format
 * from the dm_format objects whose dos_extension is the file's extension: the one named like the
 * extension, else the first by name.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public class DfFormatRecognizer implements IDfFormatRecognizer
{
    /** extension: the file's original extension; none: the one of filePath. */
    public DfFormatRecognizer(IDfSession session, String filePath, String extension)
    {
        m_session = session;
        if ((extension == null || extension.length() == 0) && filePath != null)
        {
            String name = new java.io.File(filePath).getName();
            int dot = name.lastIndexOf('.');
            extension = dot >= 0 ? name.substring(dot + 1) : null;
        }
        if (extension != null && extension.startsWith("."))
        {
            extension = extension.substring(1);
        }
        m_extension = extension;
    }

    public String getDefaultSuggestedFileFormat() throws DfException
    {
        if (m_extension == null || m_extension.length() == 0)
        {
            return null;
        }
        String extension = m_extension.toLowerCase();
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT name FROM dm_format WHERE dos_extension='"
            + extension.replace("'", "''") + "' ORDER BY name");
        IDfCollection col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
        try
        {
            String format = null;
            while (col.next())
            {
                if (format == null || col.getString("name").equals(extension))
                {
                    format = col.getString("name");
                }
            }
            return format;
        }
        finally
        {
            col.close();
        }
    }

    private final IDfSession m_session;
    private final String m_extension;
}
