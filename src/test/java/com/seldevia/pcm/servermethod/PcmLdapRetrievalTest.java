/*
 * Starts an in-memory LDAP directory before each test and loads example/ldap.ldif into it. It then
 * opens the LDAP docbase script and points the entitlement object at the directory's loopback
 * address, port and bind credentials. The first test runs PcmLdapRetrieval.main and checks that
 * the hierarchy document was replaced and lists the directory containers as nested folder
 * elements. The second shuts the directory down before the run and checks that the old hierarchy
 * document stays and a failure document is written. stopDirectory shuts the directory down after
 * every test, including the one that already stopped it.
 */
package com.seldevia.pcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.OperationType;

/**
 * The LDAP hierarchy build (PcmLdapRetrieval run as a server method) against example/ldap.ldif served by an
 * in-memory directory on a free loopback port, named by the entitlement object of example/pcm-ldap.dql.
 */
public class PcmLdapRetrievalTest
{
    private static final String HIER = "/Portal Manager/Configurations/Commons/PortalMgrLdapObjects/ldapHier.xml";
    /**
     * Id of the hierarchy document as the script creates it; a different id at HIER shows that a
     * build replaced the document.
     */
    private static final String EXAMPLE_HIER_ID = "0900000d00000061";

    private InMemoryDirectoryServer m_directory;
    private IWcmAppContext m_ctx;
    private IDfSession m_session;

    @Before
    public void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so the LDIF entries load whatever attributes
        // they carry.
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=builder", "secret");
        // Searches require a bind, so the build only gets results with the bind DN and password
        // written into the entitlement below.
        config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH));
        // Port 0 lets the system pick a free port, and the actual port is read back with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        m_directory = new InMemoryDirectoryServer(config);
        // true clears the directory before the import.
        m_directory.importFromLDIF(true, "example/ldap.ldif");
        m_directory.startListening();

        m_ctx = TestDocbase.open("example/pcm-ldap.dql");
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IDfPersistentObject entitlement = m_session.getObjectByQualification(
            "pcm_ldap_entitlement where object_name='PcmLdapEntitlementConfig'");
        // The entitlement's build settings are set to the running directory and its bind
        // credentials.
        entitlement.setString("build_host", InetAddress.getLoopbackAddress().getHostAddress());
        entitlement.setInt("build_port", m_directory.getListenPort());
        entitlement.setString("build_bind_dn", "cn=builder");
        entitlement.setString("build_bind_pswd", "secret");
        entitlement.save();
    }

    @After
    public void stopDirectory()
    {
        m_directory.shutDown(true);
    }

    @Test
    public void buildWritesTheDirectoryContainersAsTheHierarchy() throws Exception
    {
        PcmLdapRetrieval.main(new String[] {"-docbase_name", m_ctx.getDocbase(), "-user_name", TestDocbase.OWNER});

        IDfSysObject hier = (IDfSysObject) m_session.getObjectByPath(HIER);
        // The build writes a new document at the path, so its id differs from the one the script
        // created.
        assertFalse(EXAMPLE_HIER_ID.equals(hier.getObjectId().getId()));
        String xml = new String(hier.getContent().readAllBytes(), "UTF-8");
        // Each container becomes a folder element whose dn lists RDNs from the root down, plus
        // entry and parent ids. The root has entryid 1, parentid 0 and subtree /folder1; nested
        // containers extend that subtree, as /folder1/folder3.
        assertTrue(xml, xml.contains("<folder cn=\"example\" dn=\"dc=com/dc=example/\" entryid=\"1\" parentid=\"0\" subtree=\"/folder1\">"));
        assertTrue(xml, xml.contains("<folder cn=\"sales\" dn=\"dc=com/dc=example/ou=sales/\""));
        assertTrue(xml, xml.contains("dn=\"dc=com/dc=example/ou=sales/ou=east/\""));
        assertTrue(xml, xml.contains("subtree=\"/folder1/folder3\""));
        // No entry named smith from the LDIF appears in the hierarchy.
        assertFalse(xml, xml.contains("smith"));
    }

    @Test
    public void anUnreachableDirectoryIsReportedAndKeepsTheHierarchy() throws Exception
    {
        // Stopping the server first makes the build's connection fail.
        m_directory.shutDown(true);

        PcmLdapRetrieval.main(new String[] {"-docbase_name", m_ctx.getDocbase(), "-user_name", TestDocbase.OWNER});

        // The failed build leaves the script's document in place with its id unchanged.
        assertEquals(EXAMPLE_HIER_ID, m_session.getObjectByPath(HIER).getObjectId().getId());
        assertNotNull(m_session.getObjectByQualification("dm_document where title='Pcm Ldap Build Failed'"));
    }
}
