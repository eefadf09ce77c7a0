/*
 * Stand-in for the repository client library (see stubs/ in the README): what every operation does:
 * keeps its nodes, runs them one by one and collects the errors.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.impl;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfProperties;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.operations.IDfOperation;
import com.seldevia.operations.IDfOperationMonitor;
import com.seldevia.operations.IDfOperationNode;

import java.util.ArrayList;
import java.util.List;

public abstract class DfOperation implements IDfOperation
{
    public IDfOperationNode add(Object item) throws DfException
    {
        DfOperationNode node = newNode(item);
        m_nodes.add(node);
        return node;
    }

    public boolean execute() throws DfException
    {
        m_errors = new DfList();
        for (DfOperationNode node : m_nodes)
        {
            try
            {
                run(node);
            }
            catch (DfException e)
            {
                DfOperationError error = new DfOperationError(e);
                m_errors.append(error);
                if (m_monitor != null && !m_monitor.reportError(error))
                {
                    break;
                }
            }
        }
        return m_errors.getCount() == 0;
    }

    public IDfList getErrors()
    {
        return m_errors;
    }

    public void setOperationMonitor(IDfOperationMonitor monitor)
    {
        m_monitor = monitor;
    }

    public IDfProperties getProperties()
    {
        return m_properties;
    }

    /** The node of an added item; the XML transform has its own. */
    protected DfOperationNode newNode(Object item)
    {
        return new DfOperationNode(item);
    }

    /** Does the operation's work on one node. */
    protected abstract void run(DfOperationNode node) throws DfException;

    protected static IDfSysObject sysObject(DfOperationNode node) throws DfException
    {
        if (!(node.getItem() instanceof IDfSysObject))
        {
            throw new DfException("Not a repository sysobject: " + node.getItem());
        }
        return (IDfSysObject) node.getItem();
    }

    protected final List<DfOperationNode> m_nodes = new ArrayList<DfOperationNode>();
    protected IDfList m_errors = new DfList();
    protected IDfOperationMonitor m_monitor;
    protected final IDfProperties m_properties = new DfProperties();
}
