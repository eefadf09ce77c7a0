/*
 * Tests the designer service of the Topic template class on the example docbase. setUp resolves
 * the service through PcmUtil.getServiceName and the ids of the Topic template and the Demo Portal
 * folder. The first test creates a portlet and checks its folder link, lifecycle, template,
 * descriptor, content and JSP in the parallel Portal Content tree, and its default translation.
 * The second creates a portlet in Portlets/Demo and copies it twice into the portal, where the
 * second copy gets another name. It then moves the original twice: its content folder follows the
 * first move and stays where it is on the second move, into a plain dm_folder.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletDescriptor;
import com.seldevia.pcm.portlet.type.IPcmPortletTranslation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

/**
 * Designing Topic portlets through the designer service of the template class (PcmUtil.getServiceName): creating
 * a portlet from the example Topic template in the example portal, copying and moving it.
 */
public class TopicPortletDesignerServiceTest
{
    /**
     * Set up again for each test method, since JUnit makes a new instance for each.
     */
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");
    private IDfSession m_session;
    private IPortletDesignerService m_service;
    private IDfId m_topic;
    private IDfId m_portal;

    @Before
    public void setUp() throws Exception
    {
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        m_service = (IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("Topic"));
        m_topic = m_session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId();
        m_portal = m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId();
    }

    @Test
    public void createsPortletWithDescriptorContentFilesAndTranslation() throws Exception
    {
        // The policy id is passed as null, yet the portlet gets the fixed policy asserted below.
        // en_US becomes its first locale.
        IDfId id = m_service.createPortlet("Headlines", "pcm_portlet", "dm_document", m_topic, m_portal, null, "en_US");

        IPcmPortlet portlet = (IPcmPortlet) m_ctx.getObject(id, IPcmPortlet.class.getName(), m_session);
        // The portlet's first folder link is the portal folder passed as parent.
        assertEquals("/Portal Manager/Portals/Demo Portal", ((com.seldevia.fc.client.IDfFolder) m_session.getObject(portlet.getFolderId(0))).getFolderPath(0));
        assertEquals("4600000000000c01", portlet.getPolicyId().getId());
        assertEquals(1, portlet.getCurrentState());
        assertEquals(m_topic, portlet.getTemplateId());
        IPcmPortletDescriptor descriptor = portlet.getPortletDescriptor();
        assertEquals("Headlines", descriptor.getPortletName());
        // The bundle name is a fixed package prefix followed by the portlet name.
        assertEquals("com.seldevia.pcm.resources.Headlines", descriptor.getResourceBundleString());
        assertEquals("en_US", descriptor.getSupportedLocales()[0]);
        // Reads the whole stream as one UTF-8 string. The \A delimiter matches only at the start
        // of input, so next() returns everything; an empty stream would throw
        // NoSuchElementException instead.
        String content = new Scanner(portlet.getPortletContent(null).getContent(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(content, content.contains("<title>New topic</title>"));
        // Content lives in a parallel tree: Portal Manager/Portals/Demo Portal maps to Portal
        // Content/Portals/Demo Portal, with a folder named after the portlet.
        assertEquals(portlet.getPortletContent(null).getObjectId(),
            m_session.getObjectByPath("/Portal Content/Portals/Demo Portal/Headlines/content.xml").getObjectId());
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portals/Demo Portal/Headlines/jsp/view.jsp"));
        // A null locale selects the default translation, whose bundle name has no locale suffix.
        IPcmPortletTranslation translation = portlet.getPortletTranslation(null);
        assertEquals("Headlines.properties", translation.getObjectName());
        assertTrue(translation.isDefaultTranslation());
    }

    @Test
    public void copiesAndMovesPortletWithItsContentFolder() throws Exception
    {
        IDfId demo = m_session.getObjectByPath("/Portal Manager/Portlets/Demo").getObjectId();
        // This portlet starts in Portlets/Demo and is given an explicit policy id instead of null.
        IDfId id = m_service.createPortlet("Weather", "pcm_portlet", "dm_document", m_topic, demo, new com.seldevia.fc.common.DfId("4600000000000c01"), "en_US");

        // The copy is linked into the portal folder, and its content folder is created under the
        // matching Portal Content path.
        IDfId copyId = m_service.copyPortlet(id, m_portal);
        IPcmPortlet copy = (IPcmPortlet) m_ctx.getObject(copyId, IPcmPortlet.class.getName(), m_session);
        assertEquals(m_portal, copy.getFolderId(0));
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portals/Demo Portal/Weather/content.xml"));
        assertEquals(m_topic, copy.getTemplateId());
        // A second copy into the same folder cannot keep the name Weather. The test reads the name
        // the service chose and checks that the bundle, the content folder and the object all use
        // it.
        IPcmPortlet second = (IPcmPortlet) m_ctx.getObject(m_service.copyPortlet(id, m_portal), IPcmPortlet.class.getName(), m_session);
        String renamed = second.getObjectName();
        assertNotNull(m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal/" + renamed + "/" + renamed + ".properties"));
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portals/Demo Portal/" + renamed + "/content.xml"));
        assertEquals(renamed, second.getPortletContentFolder().getObjectName());

        IDfId team = m_session.getObjectByPath("/Portal Manager/Portlets").getObjectId();
        // Arguments are the portlet, the source folder and the destination folder. The source link
        // is removed, so exactly one folder link remains.
        m_service.movePortlet(id, demo, team);
        assertNotNull(m_session.getObjectByPath("/Portal Manager/Portlets/Weather/Weather.properties"));
        IDfSysObject moved = (IDfSysObject) m_session.getObject(id);
        assertEquals(1, moved.getFolderIdCount());
        assertEquals(team, moved.getFolderId(0));
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portlets/Weather/content.xml"));
        // The old content folder under Portlets/Demo is gone, so the content folder was moved, not
        // copied.
        assertNull(m_session.getObjectByPath("/Portal Content/Portlets/Demo/Weather"));
        // A plain dm_folder created directly rather than through the service, used as a second
        // destination.
        IDfSysObject loose = (IDfSysObject) m_session.newObject("dm_folder");
        loose.setObjectName("Loose");
        loose.link("/Portal Manager/Portlets");
        loose.save();
        // The portlet is relinked into Loose, but its content stays at Portlets/Weather, where the
        // first move put it.
        m_service.movePortlet(id, team, loose.getObjectId());
        assertEquals(loose.getObjectId(), ((IDfSysObject) m_session.getObject(id)).getFolderId(0));
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portlets/Weather/content.xml"));
    }
}
