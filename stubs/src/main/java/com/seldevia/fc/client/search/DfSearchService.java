/*
 * Stand-in for the repository client library (see stubs/ in the README): the search service. A query
 * definition is read from XML of this form (the stand-in's own; every element but query is optional):
 *
 *   <query type="dm_document" allversions="false" max="0">
 *     <source name="docbase"/>                        searched sources; none: the service's docbase
 *     <location source="docbase" path="/Channel" descend="true"/>
 *     <attr name="object_name" op="like" value="a%" datatype="2" repeating="false"/>
 *     <result name="title"/>
 *     <order name="object_name" ascending="true"/>
 *   </query>
 *
 * or <query><dql>SELECT ...</dql><source .../></query> for a definition that is DQL text (not a query
 * builder). A builder's search runs, on each source, "SELECT r_object_id, <results> FROM <type> [(ALL)]
 * WHERE <attrs, all holding> AND (FOLDER('<location>'[, DESCEND]) OR ...) ORDER BY ...".
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.search.impl.result.DfResultEntry;
import com.seldevia.fc.client.search.impl.result.DfResultsSet;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DfSearchService implements IDfSearchService
{
    public DfSearchService(IDfSessionManager sessionManager, String docbase)
    {
        m_sessionManager = sessionManager;
        m_docbase = docbase;
    }

    public IDfQueryManager newQueryMgr()
    {
        return new IDfQueryManager()
        {
            public IDfQueryDefinition loadQueryDefinition(InputStream in) throws DfException
            {
                return load(in);
            }
        };
    }

    public IDfQueryProcessor newQueryProcessor(IDfQueryDefinition queryDef, boolean allSources)
    {
        return new Processor((Definition) queryDef);
    }

    public IDfResultsManipulator newResultsManipulator(IDfQueryDefinition queryDef)
    {
        return new IDfResultsManipulator()
        {
            public IDfResultsSet sortBy(IDfResultsSet results, String attrName, boolean ascending)
            {
                return sort(results, attrName, ascending);
            }
        };
    }

    public IDfSearchSourceMap getSourceMap()
    {
        return new IDfSearchSourceMap()
        {
            public IDfSearchSource getSource(String name) throws DfException
            {
                IDfSession session = m_sessionManager.getSession(name);
                m_sessionManager.release(session);
                return new Source(name);
            }
        };
    }

    // ------------------------------------------------------------------ definitions

    private Definition load(InputStream in) throws DfException
    {
        Element root;
        try
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new DfException("Cannot read the query definition: " + e.getMessage(), e);
        }
        if (!"query".equals(root.getTagName()))
        {
            throw new DfException("A query definition is a <query> element, not <" + root.getTagName() + ">");
        }
        Definition def = new Definition();
        def.m_type = root.getAttribute("type");
        def.m_allVersions = Boolean.parseBoolean(root.getAttribute("allversions"));
        if (root.getAttribute("max").length() > 0)
        {
            def.m_max = Integer.parseInt(root.getAttribute("max").trim());
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
            {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("dql"))
            {
                def.m_dql = e.getTextContent().trim();
            }
            else if (tag.equals("source"))
            {
                def.m_sources.add(new Source(e.getAttribute("name")));
            }
            else if (tag.equals("location"))
            {
                String source = e.getAttribute("source").length() > 0 ? e.getAttribute("source") : m_docbase;
                def.addLocationScope(source, e.getAttribute("path"), Boolean.parseBoolean(e.getAttribute("descend")));
            }
            else if (tag.equals("attr"))
            {
                String datatype = e.getAttribute("datatype");
                def.m_conditions.add(condition(e.getAttribute("name"),
                    datatype.length() == 0 ? IDfAttr.DM_STRING : Integer.parseInt(datatype.trim()),
                    e.getAttribute("op").length() == 0 ? "=" : e.getAttribute("op"),
                    Boolean.parseBoolean(e.getAttribute("repeating")), e.getAttribute("value")));
            }
            else if (tag.equals("result"))
            {
                def.addResultAttribute(e.getAttribute("name"));
            }
            else if (tag.equals("order"))
            {
                def.addOrderByAttribute(e.getAttribute("name"), !"false".equals(e.getAttribute("ascending")));
            }
            else
            {
                throw new DfException("A query definition has no <" + tag + "> element");
            }
        }
        if (def.m_dql == null && def.m_type.length() == 0)
        {
            throw new DfException("The query definition names neither a type nor DQL");
        }
        if (def.m_sources.isEmpty())
        {
            def.m_sources.add(new Source(m_docbase));
        }
        return def;
    }

    private static String condition(String attrName, int datatype, String op, boolean repeating, String value)
        throws DfException
    {
        String o = op.trim().toUpperCase();
        if (!(o.equals("=") || o.equals("<>") || o.equals("<") || o.equals(">") || o.equals("<=") || o.equals(">=")
            || o.equals("LIKE")))
        {
            throw new DfException("A query definition has no operator '" + op + "'");
        }
        String literal;
        if (datatype == IDfAttr.DM_STRING || datatype == IDfAttr.DM_ID)
        {
            literal = "'" + value.replace("'", "''") + "'";
        }
        else if (datatype == IDfAttr.DM_TIME)
        {
            literal = "DATE('" + value.replace("'", "''") + "')";
        }
        else
        {
            literal = value.trim();
        }
        return (repeating ? "ANY " : "") + attrName + " " + o + " " + literal;
    }

    /** A query definition: DQL text, or a type with conditions, locations, results and order. */
    private final class Definition implements IDfQueryBuilder, IDfExpressionSet
    {
        public void setMaxResultCount(int count)
        {
            m_max = count;
        }

        public boolean isQueryBuilder()
        {
            return m_dql == null;
        }

        public String getObjectType()
        {
            return m_type;
        }

        public void addResultAttribute(String attrName)
        {
            if (!m_results.contains(attrName) && !"r_object_id".equals(attrName))
            {
                m_results.add(attrName);
            }
        }

        public void addOrderByAttribute(String attrName, boolean ascending)
        {
            m_order.add(attrName + (ascending ? " ASC" : " DESC"));
        }

        public void setIncludeAllVersions(boolean all)
        {
            m_allVersions = all;
        }

        public IDfExpressionSet getRootExpressionSet()
        {
            return this;
        }

        public void addSimpleAttrExpression(String attrName, int valueDataType, int operator, boolean caseSensitive,
            boolean repeating, String value) throws DfException
        {
            if (operator != SEARCH_OP_EQUAL)
            {
                throw new DfException("The search has no operator " + operator);
            }
            m_conditions.add(condition(attrName, valueDataType, "=", repeating, value));
        }

        public IDfEnumeration getSelectedSources()
        {
            return enumeration(m_sources);
        }

        public IDfEnumeration getScopes()
        {
            return enumeration(m_scopes);
        }

        public void addLocationScope(String source, String path, boolean descend)
        {
            m_scopes.add(new Location(source, path, descend));
        }

        /** The DQL run on a source. */
        String dql(String source)
        {
            if (m_dql != null)
            {
                return m_dql;
            }
            StringBuilder dql = new StringBuilder("SELECT r_object_id");
            for (String attr : m_results)
            {
                dql.append(", ").append(attr);
            }
            dql.append(" FROM ").append(m_type).append(m_allVersions ? " (ALL)" : "");
            List<String> where = new ArrayList<String>(m_conditions);
            StringBuilder folders = new StringBuilder();
            for (Location location : m_scopes)
            {
                if (location.m_source.equals(source))
                {
                    folders.append(folders.length() == 0 ? "" : " OR ").append("FOLDER('")
                        .append(location.m_path.replace("'", "''")).append("'").append(location.m_descend ? ", DESCEND" : "")
                        .append(")");
                }
            }
            if (folders.length() > 0)
            {
                where.add("(" + folders + ")");
            }
            if (!where.isEmpty())
            {
                dql.append(" WHERE ").append(String.join(" AND ", where));
            }
            if (!m_order.isEmpty())
            {
                dql.append(" ORDER BY ").append(String.join(", ", m_order));
            }
            return dql.toString();
        }

        String m_type = "";
        String m_dql;
        boolean m_allVersions;
        int m_max;
        final List<Source> m_sources = new ArrayList<Source>();
        final List<Location> m_scopes = new ArrayList<Location>();
        final List<String> m_conditions = new ArrayList<String>();
        final List<String> m_results = new ArrayList<String>();
        final List<String> m_order = new ArrayList<String>();
    }

    private static final class Source implements IDfSearchSource
    {
        Source(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public int getType()
        {
            return SRC_TYPE_DOCBASE;
        }

        private final String m_name;
    }

    private final class Location implements IDfLocationQueryScope
    {
        Location(String source, String path, boolean descend)
        {
            m_source = source;
            m_path = path;
            m_descend = descend;
        }

        public String getSource()
        {
            return m_source;
        }

        public IDfObjectPath getLocationPath() throws DfException
        {
            final IDfList ids = new DfList();
            IDfSession session = m_sessionManager.getSession(m_source);
            try
            {
                String prefix = "";
                for (String part : m_path.split("/"))
                {
                    if (part.length() == 0)
                    {
                        continue;
                    }
                    prefix = prefix + "/" + part;
                    IDfFolder folder = session.getFolderByPath(prefix);
                    if (folder == null)
                    {
                        throw new DfUnreachableLocationException("No folder " + prefix + " in " + m_source);
                    }
                    ids.appendId(folder.getObjectId());
                }
            }
            finally
            {
                m_sessionManager.release(session);
            }
            if (ids.getCount() == 0)
            {
                throw new DfUnreachableLocationException("No folder path in location '" + m_path + "'");
            }
            return new IDfObjectPath()
            {
                public String getFullPath()
                {
                    return m_path;
                }

                public boolean isPartial()
                {
                    return false;
                }

                public IDfList getAccessibleFolderIds()
                {
                    return ids;
                }
            };
        }

        final String m_source;
        final String m_path;
        final boolean m_descend;
    }

    // ------------------------------------------------------------------ running

    private final class Processor implements IDfQueryProcessor, IDfQueryStatus
    {
        Processor(Definition def)
        {
            m_def = def;
        }

        public IDfResultsSet blockingSearch(long timeout) throws DfException, InterruptedException
        {
            DfResultsSet results = new DfResultsSet();
            m_failed = 0;
            m_history = new StringBuilder();
            for (Source source : m_def.m_sources)
            {
                String dql = m_def.dql(source.getName());
                int count = 0;
                IDfSession session = null;
                try
                {
                    session = m_sessionManager.getSession(source.getName());
                    IDfQuery query = new DfQuery();
                    query.setDQL(dql);
                    IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
                    try
                    {
                        while ((m_def.m_max <= 0 || count < m_def.m_max) && col.next())
                        {
                            results.add(new DfResultEntry(col));
                            count++;
                        }
                    }
                    finally
                    {
                        col.close();
                    }
                    m_history.append(source.getName()).append(": ").append(count).append(" results of ").append(dql).append('\n');
                }
                catch (DfException e)
                {
                    m_failed++;
                    m_history.append(source.getName()).append(": failed: ").append(e.getMessage()).append(" (").append(dql)
                        .append(")\n");
                }
                finally
                {
                    if (session != null)
                    {
                        m_sessionManager.release(session);
                    }
                }
            }
            return results;
        }

        public IDfQueryStatus getQueryStatus()
        {
            return this;
        }

        public int getNbrFailed()
        {
            return m_failed;
        }

        public String getHistory()
        {
            return m_history.toString();
        }

        private final Definition m_def;
        private int m_failed;
        private StringBuilder m_history = new StringBuilder();
    }

    private static IDfResultsSet sort(IDfResultsSet results, final String attrName, boolean ascending)
    {
        List<IDfResultEntry> entries = new ArrayList<IDfResultEntry>();
        results.reset();
        while (results.next())
        {
            entries.add(results.getResult());
        }
        Comparator<IDfResultEntry> order = new Comparator<IDfResultEntry>()
        {
            public int compare(IDfResultEntry a, IDfResultEntry b)
            {
                switch (a.getAttrDataType(attrName))
                {
                case IDfAttr.DM_INTEGER:
                case IDfAttr.DM_DOUBLE:
                    return Double.compare(number(a.getString(attrName)), number(b.getString(attrName)));
                case IDfAttr.DM_TIME:
                    return a.getTime(attrName).getDate().compareTo(b.getTime(attrName).getDate());
                default:
                    return a.getString(attrName).compareTo(b.getString(attrName));
                }
            }
        };
        Collections.sort(entries, ascending ? order : Collections.reverseOrder(order));
        DfResultsSet sorted = new DfResultsSet();
        for (IDfResultEntry entry : entries)
        {
            sorted.add(entry);
        }
        return sorted;
    }

    private static double number(String s)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static IDfEnumeration enumeration(List<?> list)
    {
        final Iterator<?> it = new ArrayList<Object>(list).iterator();
        return new IDfEnumeration()
        {
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            public Object nextElement()
            {
                return it.next();
            }
        };
    }

    private final IDfSessionManager m_sessionManager;
    private final String m_docbase;
}
