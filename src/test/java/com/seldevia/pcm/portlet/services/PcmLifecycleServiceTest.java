/*
 * Tests IPcmLifecycleService promote, demote and expireNow on a "Headlines" portlet that setUp
 * creates from the Topic template in Demo Portal. Each call takes an IDfList of ids built by the
 * ids helper and returns a WcmExceptionInfo.List of refusals, so an empty list means every object
 * moved.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.WcmExceptionInfo;

import org.junit.Before;
import org.junit.Test;

/**
 * Moving portlets through the portlet lifecycle with the IPcmLifecycleService: a portlet moves with its
 * descriptor, content and resource bundle; a portlet folder stands for its portlets; refusals come back in the list.
 */
public class PcmLifecycleServiceTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");
    private IDfSession m_session;
    private IPcmLifecycleService m_service;
    private IDfId m_portlet;

    @Before
    public void setUp() throws Exception
    {
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IPortletDesignerService designer = (IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("Topic"));
        m_portlet = designer.createPortlet("Headlines", "pcm_portlet", "dm_document",
            m_session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId(),
            m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");
        m_service = (IPcmLifecycleService) m_ctx.getService(IPcmLifecycleService.class.getName());
    }

    @Test
    public void promotesAndDemotesPortletWithItsChildren() throws Exception
    {
        // Size 0 means no refusals.
        assertEquals(0, m_service.promote(ids(m_portlet)).size());

        IPcmPortlet portlet = (IPcmPortlet) m_ctx.getObject(m_portlet, IPcmPortlet.class.getName(), m_session);
        // After one promote the portlet is in Staging, and its descriptor, content and translation
        // all report state index 2.
        assertEquals("Staging", portlet.getCurrentStateName());
        assertEquals(2, ((IDfSysObject) m_session.getObject(portlet.getPortletDescriptorId())).getCurrentState());
        assertEquals(2, portlet.getPortletContent(null).getCurrentState());
        assertEquals(2, ((IDfSysObject) m_session.getObject(portlet.getPortletTranslationId(null))).getCurrentState());

        // Demote brings both the portlet and its content back to state index 1.
        assertEquals(0, m_service.demote(ids(m_portlet)).size());
        assertEquals(1, ((IDfSysObject) m_session.getObject(m_portlet)).getCurrentState());
        assertEquals(1, portlet.getPortletContent(null).getCurrentState());
    }

    @Test
    public void promotesThePortletsOfAPortal() throws Exception
    {
        // Only the portal folder's id is passed. The portlet inside it still moves from state
        // index 1 to 2.
        assertEquals(0, m_service.promote(ids(m_session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId())).size());

        assertEquals(2, ((IDfSysObject) m_session.getObject(m_portlet)).getCurrentState());
    }

    @Test
    public void refusalsComeBackInTheList() throws Exception
    {
        // Demoting a portlet that has not been promoted is refused. The refusal comes back as one
        // list entry, not as a thrown exception.
        WcmExceptionInfo.List errors = m_service.demote(ids(m_portlet));
        assertEquals(1, errors.size());
        assertEquals(40050, ((com.seldevia.fc.common.DfException) errors.getInfoException(0)).getErrorCode());

        // expireNow is refused with its own error code, and the portlet stays at state index 1.
        errors = m_service.expireNow(ids(m_portlet));
        assertEquals(1, errors.size());
        assertEquals(40066, ((com.seldevia.fc.common.DfException) errors.getInfoException(0)).getErrorCode());
        assertTrue(((IDfSysObject) m_session.getObject(m_portlet)).getCurrentState() == 1);
    }

    /**
     * Wraps one id in an IDfList, the form every service method takes.
     */
    private static IDfList ids(IDfId id) throws Exception
    {
        IDfList list = new DfList();
        list.appendId(id);
        return list;
    }
}
