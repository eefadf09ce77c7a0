/*
 * Stand-in for the repository client library (see stubs/ in the README): the copy operation:
 * makes a new object from each one (new name if the node sets one; a folder whose name the destination
 * already holds becomes "Copy of <name>") in the destination folder, and, for folders with deep folders
 * on, copies everything below them into the new folder.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

public class DfCopyOperation extends DfOperation implements IDfCopyOperation
{
    public void setDestinationFolderId(IDfId folderId)
    {
        m_destinationId = folderId;
    }

    public void setDeepFolders(boolean deep)
    {
        m_deepFolders = deep;
    }

    protected void run(DfOperationNode node) throws DfException
    {
        if (m_destinationId == null || m_destinationId.isNull())
        {
            throw new DfException("The copy operation has no destination folder");
        }
        IDfSysObject source = sysObject(node);
        IDfSession session = source.getSession();
        String newName = node.getNewObjectName();
        if (newName == null && source instanceof IDfFolder && session.getObjectByPath(
                ((IDfFolder) session.getObject(m_destinationId)).getFolderPath(0) + "/" + source.getObjectName()) instanceof IDfFolder)
        {
            newName = "Copy of " + source.getObjectName();
        }
        node.setNewObjectId(copy(source, m_destinationId, newName));
    }

    private IDfId copy(IDfSysObject source, IDfId destinationId, String newName) throws DfException
    {
        IDfSession session = source.getSession();
        IDfSysObject copy = (IDfSysObject) session.getObject(source.saveAsNew(true));
        for (int i = copy.getFolderIdCount() - 1; i >= 0; i--)
        {
            copy.unlink(copy.getFolderId(i).getId());
        }
        copy.link(destinationId.getId());
        if (newName != null)
        {
            copy.setObjectName(newName);
        }
        copy.save();
        if (source instanceof IDfFolder && m_deepFolders)
        {
            for (String childId : DfDeleteOperation.childIds(session, source.getObjectId().getId()))
            {
                copy((IDfSysObject) session.getObject(new DfId(childId)), copy.getObjectId(), null);
            }
        }
        return copy.getObjectId();
    }

    private IDfId m_destinationId;
    private boolean m_deepFolders;
}
