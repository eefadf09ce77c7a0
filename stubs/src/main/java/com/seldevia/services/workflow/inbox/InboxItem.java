/*
 * Stand-in for the workflow services of the same maker (see stubs/ in the README): a row of the
 * inbox query (a queue item, dmi_queue_item), read through the typed object it wraps, with the
 * documents it is about: a workflow task's are the components of its work item's packages, another
 * item's is its item_id. Objects of the types of the invalid object types map (keys) are left out.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class InboxItem implements IInboxItem
{
    private final IDfTypedObject m_typedObject;
    private final IDfSessionManager m_sessionManager;
    private final String m_docbase;
    private final Map m_invalidObjectTypes;
    private final boolean m_bQueryDocInfo;
    private List m_docInfos;

    protected InboxItem(IDfTypedObject typedObject, IDfSessionManager sessionManager, String docbase,
        boolean queryDocInfo)
    {
        this(typedObject, sessionManager, docbase, Collections.EMPTY_MAP, queryDocInfo);
    }

    protected InboxItem(IDfTypedObject typedObject, IDfSessionManager sessionManager, String docbase,
        Map invalidObjectTypes, boolean queryDocInfo)
    {
        m_typedObject = typedObject;
        m_sessionManager = sessionManager;
        m_docbase = docbase;
        m_invalidObjectTypes = invalidObjectTypes == null ? Collections.EMPTY_MAP : invalidObjectTypes;
        m_bQueryDocInfo = queryDocInfo;
    }

    public int getType() throws DfException
    {
        return Task.getType(getString("item_id"), getString("router_id"));
    }

    public IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    public String getDocbaseName()
    {
        return m_docbase;
    }

    public int getDocumentCount() throws DfException
    {
        return getDocInfos().size();
    }

    public IDfId getDocumentObjectId(int index) throws DfException
    {
        return ((DocInfo) getDocInfos().get(index)).getId();
    }

    public String getDocumentObjectName(int index) throws DfException
    {
        return ((DocInfo) getDocInfos().get(index)).getName();
    }

    public String getDocumentObjectType(int index) throws DfException
    {
        return ((DocInfo) getDocInfos().get(index)).getType();
    }

    public String getDocumentContentType(int index) throws DfException
    {
        return ((DocInfo) getDocInfos().get(index)).getContentType();
    }

    /** Forgets the documents read (the wrapped row has moved). */
    protected void reInit()
    {
        m_docInfos = null;
    }

    /** Reads the documents of the item. */
    protected void fetch() throws DfException
    {
        List docInfos = new ArrayList();
        if (m_bQueryDocInfo)
        {
            IDfSession session = m_sessionManager.getSession(m_docbase);
            try
            {
                if (getType() == ITask.DF_WORKFLOWTASK)
                {
                    IDfWorkitem workitem = (IDfWorkitem) session.getObject(getId("item_id"));
                    IDfCollection packages = workitem.getPackages("");
                    List ids = new ArrayList();
                    try
                    {
                        while (packages.next())
                        {
                            for (int i = 0; i < packages.getValueCount("r_component_id"); i++)
                            {
                                ids.add(packages.getRepeatingId("r_component_id", i));
                            }
                        }
                    }
                    finally
                    {
                        packages.close();
                    }
                    for (int i = 0; i < ids.size(); i++)
                    {
                        addDocInfo(session, (IDfId) ids.get(i), docInfos);
                    }
                }
                else if (!Task.isNullId(getString("item_id")))
                {
                    addDocInfo(session, new DfId(getString("item_id")), docInfos);
                }
            }
            finally
            {
                m_sessionManager.release(session);
            }
        }
        m_docInfos = docInfos;
    }

    private List getDocInfos() throws DfException
    {
        if (m_docInfos == null)
        {
            fetch();
        }
        return m_docInfos;
    }

    private void addDocInfo(IDfSession session, IDfId id, List docInfos) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL("SELECT r_object_id, object_name, r_object_type, a_content_type FROM dm_sysobject (ALL)"
                + " WHERE r_object_id='" + id.getId() + "'");
        IDfCollection coll = query.execute(session, IDfQuery.DF_READ_QUERY);
        try
        {
            if (coll.next() && !m_invalidObjectTypes.containsKey(coll.getString("r_object_type")))
            {
                docInfos.add(new DocInfo(coll.getId("r_object_id"), coll.getString("object_name"),
                        coll.getString("r_object_type"), coll.getString("a_content_type")));
            }
        }
        finally
        {
            coll.close();
        }
    }

    // the attributes of the wrapped row

    public IDfSession getSession()
    {
        return m_typedObject.getSession();
    }

    public IDfId getObjectId() throws DfException
    {
        return m_typedObject.getObjectId();
    }

    public boolean hasAttr(String attrName) throws DfException
    {
        return m_typedObject.hasAttr(attrName);
    }

    public int getAttrCount() throws DfException
    {
        return m_typedObject.getAttrCount();
    }

    public IDfAttr getAttr(int index) throws DfException
    {
        return m_typedObject.getAttr(index);
    }

    public boolean isAttrRepeating(String attrName) throws DfException
    {
        return m_typedObject.isAttrRepeating(attrName);
    }

    public int getValueCount(String attrName) throws DfException
    {
        return m_typedObject.getValueCount(attrName);
    }

    public String getString(String attrName) throws DfException
    {
        return m_typedObject.getString(attrName);
    }

    public int getInt(String attrName) throws DfException
    {
        return m_typedObject.getInt(attrName);
    }

    public boolean getBoolean(String attrName) throws DfException
    {
        return m_typedObject.getBoolean(attrName);
    }

    public IDfId getId(String attrName) throws DfException
    {
        return m_typedObject.getId(attrName);
    }

    public IDfTime getTime(String attrName) throws DfException
    {
        return m_typedObject.getTime(attrName);
    }

    public String getRepeatingString(String attrName, int index) throws DfException
    {
        return m_typedObject.getRepeatingString(attrName, index);
    }

    public IDfId getRepeatingId(String attrName, int index) throws DfException
    {
        return m_typedObject.getRepeatingId(attrName, index);
    }

    public IDfTime getRepeatingTime(String attrName, int index) throws DfException
    {
        return m_typedObject.getRepeatingTime(attrName, index);
    }

    public String getAllRepeatingStrings(String attrName, String separator) throws DfException
    {
        return m_typedObject.getAllRepeatingStrings(attrName, separator);
    }

    public int findString(String attrName, String value) throws DfException
    {
        return m_typedObject.findString(attrName, value);
    }

    public void setString(String attrName, String value) throws DfException
    {
        m_typedObject.setString(attrName, value);
    }

    public void setInt(String attrName, int value) throws DfException
    {
        m_typedObject.setInt(attrName, value);
    }

    public void setBoolean(String attrName, boolean value) throws DfException
    {
        m_typedObject.setBoolean(attrName, value);
    }

    public void setId(String attrName, IDfId value) throws DfException
    {
        m_typedObject.setId(attrName, value);
    }

    public void setTime(String attrName, IDfTime value) throws DfException
    {
        m_typedObject.setTime(attrName, value);
    }

    public void setRepeatingString(String attrName, int index, String value) throws DfException
    {
        m_typedObject.setRepeatingString(attrName, index, value);
    }

    public void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException
    {
        m_typedObject.setRepeatingTime(attrName, index, value);
    }

    public void appendString(String attrName, String value) throws DfException
    {
        m_typedObject.appendString(attrName, value);
    }

    public void appendId(String attrName, IDfId value) throws DfException
    {
        m_typedObject.appendId(attrName, value);
    }

    public void removeAll(String attrName) throws DfException
    {
        m_typedObject.removeAll(attrName);
    }

    public void remove(String attrName, int index) throws DfException
    {
        m_typedObject.remove(attrName, index);
    }

    /** A document an item is about. */
    public static class DocInfo
    {
        private final IDfId m_id;
        private final String m_name;
        private final String m_type;
        private final String m_contentType;

        public DocInfo(IDfId id, String name, String type, String contentType)
        {
            m_id = id;
            m_name = name;
            m_type = type;
            m_contentType = contentType;
        }

        public IDfId getId()
        {
            return m_id;
        }

        public String getName()
        {
            return m_name;
        }

        public String getType()
        {
            return m_type;
        }

        public String getContentType()
        {
            return m_contentType;
        }
    }
}
