/*
 * Tests of the folder creation service, all sharing one session on a docbase that is built once
 * from the example DQL script. They check where each kind of folder is placed and which ACL and
 * controlling application it receives. Channels and category folders get the default ACL, a
 * channel folder takes its parent's ACL, and a regular folder takes the ACL of the folder id
 * passed to postRegularFolderCreation. The last test expects a distinct error code for each
 * refused name or ACL.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.type.WcmCategoryFolder;
import com.seldevia.wcm.type.WcmChannel;
import com.seldevia.wcm.type.WcmChannelFolder;

/**
 * The folder creation service: channels, channel folders, category folders and regular folders.
 */
public class WcmFolderCreationServiceTest
{
    /**
     * The ACL expected on a new channel or category folder when no ACL name is given.
     */
    private static final String DEFAULT_ACL = "WebPublisher User Default ACL";

    private static IWcmAppContext s_ctx;
    private static IWcmFolderCreationService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmFolderCreationService) s_ctx.getService(IWcmFolderCreationService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void createsAChannelWithTheDefaultAcl() throws Exception
    {
        // With a null ACL name the channel gets DEFAULT_ACL; postChannelCreation is called before
        // any attribute is checked, as the test needs its result.
        IDfId id = s_service.createChannel("wcm_channel", "Shop", null);
        s_service.postChannelCreation(id, null);
        WcmChannel channel = (WcmChannel) s_ctx.getObject(id, s_session);
        assertEquals(id, s_session.getObjectByPath("/Shop").getObjectId());
        assertEquals(DEFAULT_ACL, channel.getString("acl_name"));
        assertEquals("dm_wcm", channel.getString("a_controlling_app"));
    }

    @Test
    public void createsAChannelFolderWithItsParentsAcl() throws Exception
    {
        IDfFolder site = (IDfFolder) s_session.getObjectByPath("/Admin Site");
        // The new folder is created under the given parent id, so its path is the parent's path
        // plus the name.
        IDfId id = s_service.createChannelFolder("wcm_channel_fld", "events", site.getObjectId());
        WcmChannelFolder folder = (WcmChannelFolder) s_ctx.getObject(id, s_session);
        assertEquals("/Admin Site/events", folder.getFolderPath(0));
        assertEquals(site.getString("acl_name"), folder.getString("acl_name"));
    }

    @Test
    public void createsACategoryFolderAndARegularFolder() throws Exception
    {
        IDfFolder press = (IDfFolder) s_session.getObjectByPath("/WebPublisher Configuration/Content Templates/Press");
        // A category folder receives DEFAULT_ACL and does not take the ACL of the Press folder it
        // is created in.
        IDfId id = s_service.createCategoryFolder("wcm_category", "Interviews", press.getObjectId(), "");
        WcmCategoryFolder category = (WcmCategoryFolder) s_ctx.getObject(id, s_session);
        assertEquals(press.getFolderPath(0) + "/Interviews", category.getFolderPath(0));
        assertEquals(DEFAULT_ACL, category.getString("acl_name"));

        // The folder is created and saved directly through the session, without the service, and
        // the service is only given its id afterwards.
        IDfFolder plain = (IDfFolder) s_session.newObject("dm_folder");
        plain.setObjectName("drafts");
        plain.link("/Admin Site/press");
        plain.save();
        // The second argument supplies the ACL; the assertions below show that the folder takes
        // the Press folder's acl_name.
        s_service.postRegularFolderCreation(plain.getObjectId(), press.getObjectId());
        // Reloads the folder so that it shows the attributes the service saved, not the values
        // cached in this object.
        plain.fetch(null);
        assertEquals("dm_wcm", plain.getString("a_controlling_app"));
        assertEquals(press.getString("acl_name"), plain.getString("acl_name"));
    }

    @Test
    public void refusesTakenOrUnsafeNamesAndUnknownAcls() throws Exception
    {
        IDfId site = s_session.getObjectByPath("/Admin Site").getObjectId();
        try
        {
            s_service.createChannel("wcm_channel", "Admin Site", null);
            fail("a second channel 'Admin Site'");
        }
        catch (DfException e)
        {
            // 10017: the channel name is already in use.
            assertEquals(10017, e.getErrorCode());
        }
        try
        {
            s_service.createChannel("wcm_channel", "Other Site", "no such acl");
            fail("a channel with an unknown ACL");
        }
        catch (DfException e)
        {
            // 10016: the ACL name is unknown.
            assertEquals(10016, e.getErrorCode());
        }
        try
        {
            s_service.createChannelFolder("wcm_channel_fld", "press", site);
            fail("a second folder 'press'");
        }
        catch (DfException e)
        {
            // 10019: the parent folder already holds a folder with this name.
            assertEquals(10019, e.getErrorCode());
        }
        try
        {
            s_service.createChannelFolder("wcm_channel_fld", "what?", site);
            fail("a folder with an unsafe name");
        }
        catch (DfException e)
        {
            // 10020: the name contains a character that is refused.
            assertEquals(10020, e.getErrorCode());
        }
        // A channel refused for its ACL leaves no object behind at its path.
        assertTrue(s_session.getObjectByPath("/Other Site") == null);
    }
}
