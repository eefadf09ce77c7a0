package com.seldevia.wcm.pb.managedlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.Test;

/**
 * Imported page builder content (content creation): absolute repository paths in href and src attributes become
 * managed links, an existing wcm_managed_link of the location reused or a new one made, and the importing content
 * related to each link and to the linked object.
 */
public class ImportContentConvertorTest
{
    /**
     * Joins the first column of every row with commas, whatever that column is named.
     */
    private static String query(IDfSession session, String dql) throws Exception
    {
        IDfQuery query = new DfQuery();
        query.setDQL(dql);
        IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        StringBuilder rows = new StringBuilder();
        try
        {
            while (collection.next())
            {
                // The value is read by the first attribute's name, so an alias such as n in a
                // count query needs no special handling.
                rows.append(rows.length() == 0 ? "" : ",").append(collection.getString(collection.getAttr(0).getName()));
            }
        }
        finally
        {
            // Closed in finally so the collection is released even if reading a row fails.
            collection.close();
        }
        return rows.toString();
    }

    @Test
    public void physicalLocationsBecomeManagedLinks() throws Exception
    {
        IWcmAppContext context = TestDocbase.open("example/libraries.dql");
        IDfSession session = context.getSessionManager().getSession(context.getDocbase());
        try
        {
            IDfSysObject parent = (IDfSysObject) session.getObjectByPath("/Library Examples/note-bom.xml");
            String parentId = parent.getObjectId().getId();
            // The importing content's id: the relations asserted below have it as parent_id.
            ImportContentConvertor convertor = new ImportContentConvertor(context, session, parentId);

            // The cases: an existing link with an anchor, a %20-encoded path, two paths with no
            // object, an http URL, and a query before an anchor.
            String xml = convertor.convert("<a href=\"/Library Examples/page.htm#top\">p</a><img src=\"/Library%20Examples/story.htm\"/>"
                    + "<a href=\"/Library Examples/none\">n</a><a href=\"/Library Examples/none.htm\">m</a><a href=\"http://x/y.htm\">h</a>"
                    + "<a href=\"/Library Examples/page.htm?x=1#top\">q</a>");

            // the existing link 'home' of page.htm; a new one for story.htm; '#' for a location that is no object
            Matcher matcher = Pattern.compile("<a href=\"/context-placeholder/managed-link/home#top\">p</a>"
                    + "<img src=\"/context-placeholder/managed-link/([^\"]+)\"/><a href=\"#\">n</a>"
                    + "<a href=\"/Library Examples/none.htm\">m</a><a href=\"http://x/y.htm\">h</a>"
                    + "<a href=\"/context-placeholder/managed-link/home\\?x=1#top\">q</a>").matcher(xml);
            assertTrue(xml, matcher.matches());
            // The name given to the newly made link, looked up by its location below.
            String newLink = matcher.group(1);
            // The stored location is decoded: %20 becomes a space.
            assertEquals("/Library Examples/story.htm", query(session,
                    "SELECT location FROM wcm_managed_link WHERE FOLDER('/WebPublisher Configuration/Managed Links') AND object_name='" + newLink + "'"));
            // Only the path without an extension that names no object is reported. none.htm is
            // left as written and not reported.
            assertEquals("MANAGED_LINK_TARGET_OBJECT_LOCATION_INVALID_EXCEPTION (location = /Library Examples/none)",
                    convertor.getManagedLinkErrorMessage());
            // the content is related to both links and both linked objects
            assertEquals("2", query(session, "SELECT count(*) AS n FROM dm_relation WHERE parent_id='" + parentId
                    + "' AND relation_name='wcm_managed_link'"));
            assertEquals("2", query(session, "SELECT count(*) AS n FROM dm_relation WHERE parent_id='" + parentId
                    + "' AND relation_name='wcm_link'"));
        }
        finally
        {
            context.getSessionManager().release(session);
        }
    }
}
