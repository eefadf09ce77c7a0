/*
 * Stand-in for the repository client library (see stubs/ in the README): one item of a check-in,
 * check-out, copy, delete or export, with the settings and results its operation has for it.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.impl;

import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.IDfCheckinNode;
import com.seldevia.operations.IDfCheckoutNode;
import com.seldevia.operations.IDfCopyNode;
import com.seldevia.operations.IDfExportNode;

public class DfOperationNode implements IDfCheckinNode, IDfCheckoutNode, IDfCopyNode, IDfExportNode
{
    public DfOperationNode(Object item)
    {
        m_item = item;
    }

    public Object getItem()
    {
        return m_item;
    }

    public void setFilePath(String filePath)
    {
        m_filePath = filePath;
    }

    public String getFilePath()
    {
        return m_filePath;
    }

    public void setCheckinVersion(int version)
    {
        m_version = version;
    }

    /** The node's check-in version, or -1 when it set none. */
    public int getCheckinVersion()
    {
        return m_version;
    }

    public void setVersionLabels(String labels)
    {
        m_versionLabels = labels;
    }

    public String getVersionLabels()
    {
        return m_versionLabels;
    }

    public void setNewObjectName(String name)
    {
        m_newObjectName = name;
    }

    public String getNewObjectName()
    {
        return m_newObjectName;
    }

    public IDfId getNewObjectId()
    {
        return m_newObjectId;
    }

    public void setNewObjectId(IDfId id)
    {
        m_newObjectId = id;
    }

    private final Object m_item;
    private String m_filePath;
    private int m_version = -1;
    private String m_versionLabels;
    private String m_newObjectName;
    private IDfId m_newObjectId;
}
