/*
 * Stand-in for the repository client library (see stubs/ in the README): the check-in operation:
 * puts each node's file in as the object's content and checks the object in as a new major or minor
 * version, or saves it as the same version.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.operations.impl.DfOperation;
import com.seldevia.operations.impl.DfOperationNode;

public class DfCheckinOperation extends DfOperation implements IDfCheckinOperation
{
    public static final int NEXT_MAJOR = 0;
    public static final int NEXT_MINOR = 1;
    public static final int SAME_VERSION = 2;

    public void setCheckinVersion(int version)
    {
        m_version = version;
    }

    protected void run(DfOperationNode node) throws DfException
    {
        IDfSysObject obj = sysObject(node);
        int version = node.getCheckinVersion() >= 0 ? node.getCheckinVersion() : m_version;
        if (node.getFilePath() != null)
        {
            obj.setFile(node.getFilePath());
        }
        if (version == SAME_VERSION)
        {
            obj.save();
            node.setNewObjectId(obj.getObjectId());
            return;
        }
        String labels = node.getVersionLabels();
        if (version == NEXT_MAJOR)
        {
            String major = obj.getVersionPolicy().getNextMajorLabel();
            labels = (labels == null || labels.length() == 0) ? major : major + "," + labels;
        }
        node.setNewObjectId(obj.checkin(false, labels));
    }

    private int m_version = NEXT_MINOR;
}
