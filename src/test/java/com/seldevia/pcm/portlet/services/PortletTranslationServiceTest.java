/*
 * Checks a full add-and-delete cycle of a translation on a freshly created Topic portlet. The
 * portlet is created through the Topic designer service with en_US as its first locale. After
 * addTranslation for de_DE, the test reloads the portlet and checks the translation relation, the
 * bundle name, the localized content and the locale list, and confirms that adding the same locale
 * again fails. After deleteTranslation it reloads the portlet and checks that the relation and the
 * locale are gone.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTranslation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import java.util.Arrays;

import org.junit.Test;

/**
 * Translating a portlet through the IPortletTranslationService: adding a locale gives a resource bundle and a
 * content of that locale and a supported locale in the descriptor; deleting it takes them away again.
 */
public class PortletTranslationServiceTest
{
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");

    @Test
    public void addsAndDeletesTranslation() throws Exception
    {
        IDfSession session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        // The designer service is looked up by the name PcmUtil derives from the template class
        // Topic, not by interface name.
        IPortletDesignerService designer = (IPortletDesignerService) m_ctx.getService(PcmUtil.getServiceName("Topic"));
        // Arguments are the portlet name, the object types pcm_portlet and dm_document, the
        // template, the parent folder, a null id, and the first locale.
        IDfId portletId = designer.createPortlet("Headlines", "pcm_portlet", "dm_document",
            session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId(),
            session.getObjectByPath("/Portal Manager/Portals/Demo Portal").getObjectId(), null, "en_US");
        IPortletTranslationService service = (IPortletTranslationService) m_ctx.getService(IPortletTranslationService.class.getName());

        IDfId translationId = service.addTranslation(portletId, "de_DE");

        IPcmPortlet portlet = (IPcmPortlet) m_ctx.getObject(portletId, IPcmPortlet.class.getName(), session);
        IPcmPortletTranslation translation = portlet.getPortletTranslation("de_DE");
        assertEquals(translationId, translation.getObjectId());
        // The bundle name is the portlet name, an underscore, the locale and .properties:
        // Headlines + _de_DE.
        assertEquals("Headlines_de_DE.properties", translation.getObjectName());
        assertEquals("de_DE", portlet.getPortletContent("de_DE").getString("language_code"));
        // The new locale is appended after en_US, and the order is kept.
        assertEquals(Arrays.asList("en_US", "de_DE"), Arrays.asList(portlet.getPortletDescriptor().getSupportedLocales()));
        try
        {
            // The same locale added twice must throw DfException with code 40056.
            service.addTranslation(portletId, "de_DE");
            fail("a locale was added twice");
        }
        catch (DfException e)
        {
            assertEquals(40056, e.getErrorCode());
        }

        service.deleteTranslation(portletId, "de_DE");

        // Fetched again so the checks read the portlet as it is after deletion.
        portlet = (IPcmPortlet) m_ctx.getObject(portletId, IPcmPortlet.class.getName(), session);
        // Passes when the translation id is null or a null id. Any remaining id maps to a non-null
        // string, which makes assertNull fail.
        assertNull(portlet.getPortletTranslationId("de_DE") == null || portlet.getPortletTranslationId("de_DE").isNull() ? null : "still related");
        assertNull(session.getObjectByPath("/Portal Content/Portals/Demo Portal/Headlines/content.xml") == null ? "content gone" : null);
        // de_DE must no longer be listed in the descriptor's supported locales.
        assertFalse(Arrays.asList(portlet.getPortletDescriptor().getSupportedLocales()).contains("de_DE"));
    }
}
