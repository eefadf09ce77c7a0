/*
 * Tests copying, moving and deleting a portlet through the clipboard service, and deleting through
 * the handler that PcmHandler.getPcmHandler picks for it. setUp creates a "Weather" portlet from
 * the Topic template in /Portal Manager/Portlets/Demo. Each test then works on that id. Every step
 * is checked in both the manager folder and the matching /Portal Content folder.
 */
package com.seldevia.pcm.portlet.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.services.IWcmClipboardService;

import org.junit.Before;
import org.junit.Test;

/**
 * Portlets on the clipboard (IWcmClipboardService, whose PCM implementation takes the handler of the object kind
 * from PcmHandlerProp) and deleted through their handler (PcmHandler.getPcmHandler).
 */
public class PcmPortletHandlerTest
{
    /**
     * Set in the field declaration. JUnit 4 makes a new test instance for each test method, so
     * each test opens its own context.
     */
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");
    private IDfSession m_session;
    private IDfId m_demo;
    private IDfId m_portlet;

    @Before
    public void setUp() throws Exception
    {
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        m_demo = m_session.getObjectByPath("/Portal Manager/Portlets/Demo").getObjectId();
        // The arguments are name, object type, content type, template id, destination folder, a
        // fixed id passed as given, and locale.
        m_portlet = ((IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("Topic"))).createPortlet("Weather",
            "pcm_portlet", "dm_document", m_session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId(),
            m_demo, new DfId("4600000000000c01"), "en_US");
    }

    @Test
    public void copiesMovesAndDeletesPortlet() throws Exception
    {
        IWcmClipboardService clipboard = (IWcmClipboardService) m_ctx.getService(IWcmClipboardService.class.getName());
        IDfId portal = m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId();
        // validateCopy runs before copyObject, as a caller would, and throws if the copy is
        // refused.
        clipboard.validateCopy(m_portlet, portal);
        clipboard.copyObject(m_portlet, portal);
        assertNotNull(m_session.getObjectByQualification("pcm_portlet where object_name='Weather' and folder('/Portal Manager/Portals/Demo Portal')"));
        // The copy gets its own content folder under the portal's path in /Portal Content.
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portals/Demo Portal/Weather/content.xml"));

        IDfId portlets = m_session.getObjectByPath("/Portal Manager/Portlets").getObjectId();
        clipboard.validateMove(m_portlet, m_demo, portlets);
        clipboard.moveObject(m_portlet, m_demo, portlets);
        // After the move, the portlet's first folder is /Portal Manager/Portlets and its content
        // sits under /Portal Content/Portlets.
        assertEquals(portlets, ((IDfSysObject) m_session.getObject(m_portlet)).getFolderId(0));
        assertNotNull(m_session.getObjectByPath("/Portal Content/Portlets/Weather/content.xml"));

        // The handler is looked up from the portlet id and its current folder. The next line
        // checks that it is the portlet subclass.
        IPcmHandler handler = PcmHandler.getPcmHandler(m_ctx, null, m_session, m_portlet, portlets);
        assertTrue(handler instanceof PcmPortletHandler);
        handler.validateDelete(m_portlet, "/Portal Manager/Portlets");
        handler.deleteObject(m_portlet, "/Portal Manager/Portlets");
        assertNull(m_session.getObjectByPath("/Portal Manager/Portlets/Weather"));
        // Deleting through the handler removes the content folder as well as the portlet.
        assertNull(m_session.getObjectByPath("/Portal Content/Portlets/Weather"));
    }

    @Test
    public void refusesMoveOntoAName() throws Exception
    {
        IWcmClipboardService clipboard = (IWcmClipboardService) m_ctx.getService(IWcmClipboardService.class.getName());
        IDfId portal = m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId();
        // The copy puts a portlet named Weather into Demo Portal, so moving the original there
        // clashes on the name.
        clipboard.copyObject(m_portlet, portal);
        try
        {
            clipboard.validateMove(m_portlet, m_demo, portal);
            fail("moved onto a portlet of the same name");
        }
        catch (DfException e)
        {
            // fail is reached only if validateMove does not throw. The refusal must carry this
            // error code.
            assertEquals(40019, e.getErrorCode());
        }
    }
}
