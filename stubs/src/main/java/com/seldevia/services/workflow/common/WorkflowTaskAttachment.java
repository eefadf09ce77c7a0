/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): the attachment
 * of a package: the activity and port it enters the workflow at, its name and type, its documents.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.common;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkflowTaskAttachment implements IWorkflowTaskAttachment, Serializable
{
    private final String m_activityName;
    private final String m_portName;
    private final String m_packageName;
    private final String m_packageType;
    private final List<IDfId> m_documentIds = new ArrayList<IDfId>();

    public WorkflowTaskAttachment(String activityName, String portName, String packageName, String packageType)
    {
        m_activityName = activityName;
        m_portName = portName;
        m_packageName = packageName;
        m_packageType = packageType;
    }

    public String getActivityName()
    {
        return m_activityName;
    }

    public String getPortName()
    {
        return m_portName;
    }

    public String getPackageName()
    {
        return m_packageName;
    }

    public String getPackageType()
    {
        return m_packageType;
    }

    public int getDocumentCount()
    {
        return m_documentIds.size();
    }

    public IDfId getDocumentId(int index)
    {
        return m_documentIds.get(index);
    }

    /** The document ids as a list. */
    public IDfList getDocumentIds()
    {
        return new DfList(m_documentIds.toArray());
    }

    public void addDocuments(IDfList documentIds) throws DfException
    {
        for (int i = 0; i < documentIds.getCount(); i++)
        {
            m_documentIds.add(documentIds.getId(i));
        }
    }

    public void removeDocuments()
    {
        m_documentIds.clear();
    }
}
