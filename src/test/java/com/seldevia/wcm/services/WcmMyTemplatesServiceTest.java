/*
 * Tests of the My Templates service with one content template from the example docbase, built once
 * from a DQL script. Adding a template links it into the user's My Templates folder as a second
 * folder link. Removing the template or clearing the folder drops only that link, and the count of
 * folder links shows the state after each call.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The my templates service: content templates linked into, and unlinked from, the user's My Templates folder.
 */
public class WcmMyTemplatesServiceTest
{
    private static final String TEMPLATE = "/WebPublisher Configuration/Content Templates/Press/press-template.htm";

    private static IWcmAppContext s_ctx;
    private static IWcmMyTemplatesService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmMyTemplatesService) s_ctx.getService(IWcmMyTemplatesService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    /**
     * The number of folders the object is linked into; it is 1 while the template sits only in its
     * own folder.
     */
    private static int linksOf(IDfId id) throws Exception
    {
        return ((IDfSysObject) s_session.getObject(id)).getFolderIdCount();
    }

    @Test
    public void addsRemovesAndClearsMyTemplates() throws Exception
    {
        IDfId template = s_session.getObjectByPath(TEMPLATE).getObjectId();
        // The folder id as a string, in the same form as the getId() value it is compared with
        // below.
        String myTemplates = s_ctx.getUserMyTemplatesFolderId(s_session);

        s_service.addToMyTemplates(template);
        // Adding the same template twice still gives only two links, so a repeated add does not
        // link it again.
        s_service.addToMyTemplates(template);
        assertTrue(s_service.isInMyTemplates(template));
        assertEquals(2, linksOf(template));
        // The My Templates link is the second folder link, at index 1, after the template's own
        // folder.
        assertEquals(myTemplates, ((IDfSysObject) s_session.getObject(template)).getFolderId(1).getId());

        s_service.removeFromMyTemplates(template);
        assertFalse(s_service.isInMyTemplates(template));
        assertEquals(1, linksOf(template));

        s_service.addToMyTemplates(template);
        // Clearing My Templates removes the template's link in the same way as
        // removeFromMyTemplates does.
        s_service.clearMyTemplates();
        assertFalse(s_service.isInMyTemplates(template));
        assertEquals(1, linksOf(template));
    }
}
