/*
 * Tests of the link management service, which registers manual link types in the WCM configuration
 * and links contents with them. They share one session on a docbase built once from the example
 * DQL script. The first test counts link types and therefore assumes that no other types exist.
 * For that reason the second test removes the type it creates before it ends.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.WcmRelationLinkTypeInfo;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmContent;

/**
 * The link management service: manual link types (relation types registered in the WCM configuration) and
 * the manual links between contents.
 */
public class WcmLinkManagementServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmLinkManagementService s_service;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmLinkManagementService) s_ctx.getService(IWcmLinkManagementService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void createsListsAndRemovesLinkTypes() throws Exception
    {
        // The third argument is the dependent flag, as the later counts show: needs and owner's
        // are the two dependent types, and see_also is the only independent one.
        s_service.createRelationLinkType("see_also", "See also", false, true);
        s_service.createRelationLinkType("needs", "Needs", true, true);
        // A name containing an apostrophe is accepted and is included in the count of three.
        s_service.createRelationLinkType("owner's", "Owner's page", true, true);

        WcmRelationLinkTypeInfo.List dependent = s_service.getAllDependentLinkTypeInfo();
        assertEquals(2, dependent.size());
        // At least the first entry of the dependent list has its dependent flag set.
        assertTrue(dependent.getInfo(0).getDependentFlag());
        WcmRelationLinkTypeInfo.List independent = s_service.getAllIndependentLinkTypeInfo();
        assertEquals(1, independent.size());
        assertEquals("See also", independent.getInfo(0).getDescription());
        assertEquals(3, s_service.getAllRelationLinkTypeInfo().size());

        // Removing a type takes it off the configuration's dependent or independent list and
        // destroys its dm_relation_type object, which the next three assertions check.
        s_service.removeRelationLinkType("needs");
        s_service.removeRelationLinkType("see_also");
        IWcmConfig config = s_ctx.getConfig(s_session);
        assertFalse(config.isDependentLinkType("needs"));
        assertEquals(0, config.getIndependentLinkTypeCount());
        assertEquals(null, s_session.getObjectByQualification("dm_relation_type where relation_name='needs'"));
        // Only owner's is left, because this test never removes it.
        assertEquals(1, s_service.getAllRelationLinkTypeInfo().size());
    }

    @Test
    public void addsAndRemovesManualLinksBetweenContents() throws Exception
    {
        s_service.createRelationLinkType("related", "Related", false, true);
        // The object is cast to WcmContent because isRelationLinked is called on that class.
        WcmContent product = (WcmContent) s_ctx.getObject(s_session.getObjectByPath("/Admin Site/press/product.htm").getObjectId(),
            IWcmContent.class.getName(), s_session);
        IDfId release = s_session.getObjectByPath("/Admin Site/press/release.htm").getObjectId();
        DfList children = new DfList();
        children.appendId(release);

        // The child ids are passed as a list, so one call can link a parent to several children
        // under the same type.
        s_service.addRelationLink(product.getObjectId(), children, "related");
        assertTrue(product.isRelationLinked(release, "related"));
        s_service.removeRelationLink(product.getObjectId(), children, "related");
        assertFalse(product.isRelationLinked(release, "related"));
        // Removes the type so that the link type counts in the other test are not thrown off.
        s_service.removeRelationLinkType("related");
    }
}
