/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the service. Categories are repository objects:
 * - a taxonomy is a dm_taxonomy folder, its categories are dm_category folders below it;
 * - an assignment of a document to a category is a dm_category_assign object (parent_id: the
 *   category, child_id: the document's chronicle id, assign_status: 'assigned' or 'pending'), and an
 *   assigned document is linked into the category folder;
 * - a document set (dm_docset) holds the attribute values it suggests as the repeating pairs
 *   attr_name / attr_value;
 * - a published taxonomy is the XML document '<taxonomy name>.xml' in the folder of published taxonomies
 *   (/System/Applications/CI/XMLTaxonomies), child of a dm_relation 'ci_taxonomy_xml' of the taxonomy.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class CiService extends DfService implements ICiService
{
    private String m_docbase;

    public void initialize(String docbase) throws DfException
    {
        m_docbase = docbase;
    }

    public IDocProcessor getDocProcessor() throws DfException
    {
        return new DocProcessor();
    }

    public ITaxonomyMgr getTaxonomyMgr() throws DfException
    {
        return new TaxonomyMgr();
    }

    private static IDfCollection query(IDfSession session, String dql) throws DfException
    {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        return query.execute(session, IDfQuery.DF_READ_QUERY);
    }

    private static String quote(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    private class DocProcessor implements IDocProcessor
    {
        public void manualAssign(IDfId objectId, IDfId categoryId, String userName, boolean pending) throws DfException
        {
            IDfSession session = getSession(m_docbase);
            try
            {
                IDfSysObject obj = (IDfSysObject) session.getObject(objectId);
                IDfPersistentObject assign = session.newObject("dm_category_assign");
                assign.setId("parent_id", categoryId);
                assign.setId("child_id", obj.getChronicleId());
                assign.setString("assign_status", pending ? "pending" : "assigned");
                assign.save();
                if (!pending)
                {
                    obj.link(categoryId.getId());
                    obj.save();
                }
            }
            finally
            {
                releaseSession(session);
            }
        }

        public void manualRemoveAssignment(IDfId objectId, IDfId categoryId, String userName) throws DfException
        {
            IDfSession session = getSession(m_docbase);
            try
            {
                IDfSysObject obj = (IDfSysObject) session.getObject(objectId);
                IDfCollection coll = query(session, "DELETE dm_category_assign OBJECTS WHERE parent_id="
                        + quote(categoryId.getId()) + " AND child_id=" + quote(obj.getChronicleId().getId()));
                coll.close();
                for (int i = 0; i < obj.getValueCount("i_folder_id"); i++)
                {
                    if (obj.getRepeatingId("i_folder_id", i).getId().equals(categoryId.getId()))
                    {
                        obj.unlink(categoryId.getId());
                        obj.save();
                        break;
                    }
                }
            }
            finally
            {
                releaseSession(session);
            }
        }

        public IMetadataSet suggestAttributes(IDfId objectId, IDfId docSetId, String cisHost) throws DfException
        {
            Vector suggested = new Vector();
            if (docSetId != null && !docSetId.isNull())
            {
                IDfSession session = getSession(m_docbase);
                try
                {
                    IDfPersistentObject docSet = session.getObject(docSetId);
                    int count = Math.min(docSet.getValueCount("attr_name"), docSet.getValueCount("attr_value"));
                    for (int i = 0; i < count; i++)
                    {
                        suggested.add(new AttributeMetadata(docSet.getRepeatingString("attr_name", i),
                                docSet.getRepeatingString("attr_value", i)));
                    }
                }
                finally
                {
                    releaseSession(session);
                }
            }
            return new MetadataSet(suggested);
        }
    }

    private class TaxonomyMgr implements ITaxonomyMgr
    {
        private static final String XML_TAXONOMIES = "/System/Applications/CI/XMLTaxonomies";

        public IDfId publish(ITaxonomy taxonomy) throws DfException
        {
            IDfSession session = getSession(m_docbase);
            try
            {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                xml.append("<taxonomy id=\"").append(taxonomy.getObjectId().getId()).append("\" name=\"")
                   .append(escape(taxonomy.getObjectName())).append("\">\n");
                appendCategories(session, taxonomy.getObjectId(), xml, "  ");
                xml.append("</taxonomy>\n");
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try
                {
                    content.write(xml.toString().getBytes("UTF-8"));
                }
                catch (java.io.IOException e)
                {
                    throw new CiException(e.toString());
                }

                String fileName = taxonomy.getObjectName() + ".xml";
                IDfSysObject file = null;
                IDfCollection coll = query(session, "SELECT r_object_id FROM dm_document WHERE r_object_id IN (SELECT child_id"
                        + " FROM dm_relation WHERE relation_name='ci_taxonomy_xml' AND parent_id="
                        + quote(taxonomy.getObjectId().getId()) + ")");
                try
                {
                    if (coll.next())
                    {
                        file = (IDfSysObject) session.getObject(coll.getId("r_object_id"));
                    }
                }
                finally
                {
                    coll.close();
                }

                if (file == null)
                {
                    file = (IDfSysObject) session.newObject("dm_document");
                    file.setObjectName(fileName);
                    file.setContentType("xml");
                    file.setContent(content);
                    file.link(XML_TAXONOMIES);
                    file.save();
                    taxonomy.addChildRelative("ci_taxonomy_xml", file.getObjectId(), "", false, "");
                    return file.getObjectId();
                }
                if (!file.isCheckedOut())
                {
                    file.checkout();
                }
                file.setContentType("xml");
                file.setContent(content);
                IDfId newId = file.checkin(false, "");
                // the relation follows the file to its new version
                taxonomy.removeChildRelative("ci_taxonomy_xml", file.getObjectId(), "");
                taxonomy.addChildRelative("ci_taxonomy_xml", newId, "", false, "");
                return newId;
            }
            finally
            {
                releaseSession(session);
            }
        }

        private void appendCategories(IDfSession session, IDfId parentId, StringBuilder xml, String indent)
            throws DfException
        {
            IDfCollection coll = query(session, "SELECT r_object_id, object_name FROM dm_category WHERE FOLDER(ID("
                    + quote(parentId.getId()) + ")) ORDER BY object_name");
            Vector<String[]> categories = new Vector<String[]>();
            try
            {
                while (coll.next())
                {
                    categories.add(new String[] { coll.getString("r_object_id"), coll.getString("object_name") });
                }
            }
            finally
            {
                coll.close();
            }
            for (String[] category : categories)
            {
                xml.append(indent).append("<category id=\"").append(category[0]).append("\" name=\"")
                   .append(escape(category[1])).append("\">\n");
                appendCategories(session, new DfId(category[0]), xml, indent + "  ");
                xml.append(indent).append("</category>\n");
            }
        }

        private String escape(String text)
        {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    private static class MetadataSet implements IMetadataSet
    {
        private final Vector m_suggested;

        MetadataSet(Vector suggested)
        {
            m_suggested = suggested;
        }

        public Vector getMetadata(int kind)
        {
            return kind == SUGGESTED_ATTRIBUTES ? m_suggested : new Vector();
        }
    }

    private static class AttributeMetadata implements IAttributeMetadata
    {
        private final String m_name;
        private final String m_value;

        AttributeMetadata(String name, String value)
        {
            m_name = name;
            m_value = value;
        }

        public String getAttrName()
        {
            return m_name;
        }

        public String getString()
        {
            return m_value;
        }
    }
}
