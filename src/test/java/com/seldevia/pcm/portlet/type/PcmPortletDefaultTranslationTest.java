/*
 * Creates a Topic portlet through its designer service, then edits it through the default
 * translation between checkout and checkin. The assertions read the values back from the portlet
 * descriptor and from the translation that a null locale selects. They show that checkin writes
 * the edits into the descriptor, and that the default translation's display name is the one a null
 * locale returns.
 */
package com.seldevia.pcm.portlet.type;

import static org.junit.Assert.assertEquals;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.Test;

/**
 * Editing a portlet's definition through its default translation (typed object of the aspect
 * PcmPortletDefaultTranslation): the title, display name and portlet class go into the portlet descriptor,
 * which is checked in valid against the template's descriptor schema.
 */
public class PcmPortletDefaultTranslationTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    @Test
    public void editsTheDescriptorThroughTheDefaultTranslation() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        IDfId id = ((IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("Topic"))).createPortlet("Headlines",
            "pcm_portlet", "dm_document", session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId(),
            session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");
        IPcmPortlet portlet = (IPcmPortlet) m_ctx.getObject(id, IPcmPortlet.class.getName(), session);

        IPcmPortletDefaultTranslation translation = portlet.getPortletDefaultTranslation();
        // Edits go between checkout and checkin, and the descriptor is read only after checkin.
        translation.checkout();
        translation.setTitle("Headlines of the day");
        translation.setDisplayName("Headlines");
        translation.setPortletClass("com.example.HeadlinesPortlet");
        translation.checkin();

        IPcmPortletDescriptor descriptor = portlet.getPortletDescriptor();
        assertEquals("Headlines of the day", descriptor.getTitle());
        // The display name is read per locale, here en_US, the locale the portlet was created
        // with.
        assertEquals("Headlines", descriptor.getDisplayName("en_US"));
        assertEquals("com.example.HeadlinesPortlet", descriptor.getPortletClass());
        assertEquals("Headlines", portlet.getPortletTranslation(null).getDisplayName());
    }
}
