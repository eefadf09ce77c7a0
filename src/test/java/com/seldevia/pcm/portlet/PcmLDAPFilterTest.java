/*
 * Checks that PcmLDAPFilter splits a portlet's content into one copy per directory container under
 * a FilteredAccess folder, and that a later run replaces those copies. Before each test a docbase
 * is opened from three DQL scripts. The entitle helper then reads News/content.xml and passes its
 * content stream, the News folder and the version label "Active" to createEntitlement. The content
 * helper reads a document by path as UTF-8 text, and count runs a DQL count query so the tests can
 * check the folders that result.
 */
package com.seldevia.pcm.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The entitlement tree of a portlet's content (PcmLDAPFilter, as the Topic designer's pre-publish makes it) from
 * the LDAP hierarchy of example/pcm-ldap.dql, for the portlet News of example/pcm-deploy.dql.
 */
public class PcmLDAPFilterTest
{
    /**
     * TOP and SALES are built by appending to CONTENT_FOLDER, so SALES resolves to CONTENT_FOLDER
     * + "/FilteredAccess/dc=com/dc=example/ou=sales".
     */
    private static final String CONTENT_FOLDER = "/Portal Content/Portals/Demo Portal/News";
    private static final String TOP = CONTENT_FOLDER + "/FilteredAccess";
    private static final String SALES = TOP + "/dc=com/dc=example/ou=sales";

    private IWcmAppContext m_ctx;
    private IDfSession m_session;

    @Before
    public void openDocbase() throws Exception
    {
        // Runs before each test, so every test starts from the context these three scripts set up,
        // including the LDAP hierarchy that the second test rewrites.
        m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm-deploy.dql",
            "example/pcm-ldap.dql");
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
    }

    @Test
    public void createEntitlementFiltersTheContentIntoAFolderPerDirectoryContainer() throws Exception
    {
        // The id createEntitlement returns is expected to be the FilteredAccess folder itself,
        // which the next line checks through its first folder path.
        IDfId top = entitle();

        assertEquals(TOP, ((IDfFolder) m_session.getObject(top)).getFolderPath(0));
        String all = content(TOP + "/myPortletContent.xml");
        // The top copy keeps the entry open to everyone and drops the sales-only entry.
        assertTrue(all, all.contains("Welcome"));
        assertFalse(all, all.contains("Sales targets"));
        String sales = content(SALES + "/myPortletContent.xml");
        assertTrue(sales, sales.contains("Welcome") && sales.contains("Sales targets"));
        // The sales copy leaves out the support entry and carries no entitlement attribute.
        assertFalse(sales, sales.contains("Support rota") || sales.contains("entitlement="));
        // The nested ou=east container also gets the sales entry.
        assertTrue(content(SALES + "/ou=east/myPortletContent.xml").contains("Sales targets"));
        assertTrue(content(TOP + "/dc=com/dc=example/ou=support/myPortletContent.xml").contains("Support rota"));
        IDfSysObject labelled = (IDfSysObject) m_session.getObjectByPath(SALES + "/myPortletContent.xml");
        // getAllRepeatingStrings joins every version label with commas, so contains checks that
        // the label given to the constructor was set on the copy.
        assertTrue(labelled.getAllRepeatingStrings("r_version_label", ",").contains("Active"));
    }

    @Test
    public void aNewRunReplacesTheContentAndDropsFoldersLeftEmpty() throws Exception
    {
        entitle();
        IDfSysObject hier = (IDfSysObject) m_session.getObjectByPath(
            "/Portal Manager/Configurations/Commons/PortalMgrLdapObjects/ldapHier.xml");
        // The regex only matches a self-closing folder element with cn="support", which removes
        // that container from the hierarchy before the second run.
        String xml = new String(hier.getContent().readAllBytes(), "UTF-8").replaceAll("<folder cn=\"support\"[^>]*/>", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(xml.getBytes("UTF-8"));
        // setContent takes a ByteArrayOutputStream, so the edited text is copied into one first.
        hier.setContent(out);
        hier.save();

        entitle();

        // Exactly one match shows that the second run replaced the sales copy and did not add
        // another.
        assertEquals(1, count("dm_document WHERE FOLDER('" + SALES + "') AND object_name='myPortletContent.xml'"));
        // The support container no longer exists in the hierarchy, so its folder is removed rather
        // than kept empty.
        assertNull(m_session.getObjectByPath(TOP + "/dc=com/dc=example/ou=support"));
        assertNotNull(m_session.getObjectByPath(SALES + "/ou=east/myPortletContent.xml"));
    }

    private IDfId entitle() throws Exception
    {
        IDfSysObject content = (IDfSysObject) m_session.getObjectByPath(CONTENT_FOLDER + "/content.xml");
        IDfFolder folder = (IDfFolder) m_session.getObjectByPath(CONTENT_FOLDER);
        // "Active" is the label the first test expects to find on the copies.
        return new PcmLDAPFilter(content.getContent(), folder, "Active").createEntitlement();
    }

    private int count(String qualification) throws Exception
    {
        IDfQuery query = new DfQuery();
        // The alias n is the column name getInt reads back.
        query.setDQL("SELECT count(*) AS n FROM " + qualification);
        IDfCollection col = query.execute(m_session, IDfQuery.DF_READ_QUERY);
        try
        {
            // A count(*) with no GROUP BY returns one row, so next is called once without checking
            // its result.
            col.next();
            return col.getInt("n");
        }
        finally
        {
            // Closing in finally releases the collection even when getInt throws.
            col.close();
        }
    }

    private String content(String path) throws Exception
    {
        IDfSysObject doc = (IDfSysObject) m_session.getObjectByPath(path);
        // The path is the assertion message, so a missing document reports its path and does not
        // end in a NullPointerException.
        assertNotNull(path, doc);
        return new String(doc.getContent().readAllBytes(), "UTF-8");
    }
}
