/*
 * Stand-in for the repository client library (see stubs/ in the README): the delete operation:
 * destroys each object (the given version or all versions) and, for folders with deep folders on,
 * everything below them first.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

import java.util.ArrayList;
import java.util.List;

public class DfDeleteOperation extends DfOperation implements IDfDeleteOperation
{
    public static final int SELECTED_VERSION = 0;
    public static final int ALL_VERSIONS = 2;

    public void setDeepFolders(boolean deep)
    {
        m_deepFolders = deep;
    }

    public void setVersionDeletionPolicy(int policy)
    {
        m_versionPolicy = policy;
    }

    protected void run(DfOperationNode node) throws DfException
    {
        delete(sysObject(node));
    }

    private void delete(IDfSysObject obj) throws DfException
    {
        if (obj instanceof IDfFolder && m_deepFolders)
        {
            IDfSession session = obj.getSession();
            for (String childId : childIds(session, obj.getObjectId().getId()))
            {
                delete((IDfSysObject) session.getObject(new DfId(childId)));
            }
        }
        if (m_versionPolicy == ALL_VERSIONS)
        {
            obj.destroyAllVersions();
        }
        else
        {
            obj.destroy();
        }
    }

    /** The objects linked directly into a folder. */
    static List<String> childIds(IDfSession session, String folderId) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id FROM dm_sysobject WHERE FOLDER(ID('" + folderId + "'))");
        IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
        try
        {
            while (col.next())
            {
                ids.add(col.getString("r_object_id"));
            }
        }
        finally
        {
            col.close();
        }
        return ids;
    }

    private boolean m_deepFolders;
    private int m_versionPolicy = SELECTED_VERSION;
}
