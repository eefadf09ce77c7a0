/*
 * Tests of the lifecycle service on content from the example docbase, which is built once per
 * class from a DQL script. The lifecycle to attach is the document lifecycle id read from the WCM
 * configuration. Promote, demote, powerPromote and expireNow each take a list of ids and return
 * the errors they collect, and each call is followed by a fresh lookup of the document's publish
 * state. Change sets are accepted in these lists, and failing objects do not stop the rest of a
 * list from being processed.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmContentTemplate;

/**
 * The lifecycle service: content attached to the WCM lifecycle, promoted, demoted and expired; templates
 * made available.
 */
public class WcmLifecycleServiceTest
{
    private static IWcmAppContext s_ctx;
    private static IWcmLifecycleService s_service;
    private static IDfSession s_session;
    /**
     * The lifecycle policy id read from the configuration; applyLifecycle attaches documents and
     * templates to it.
     */
    private static IDfId s_policy;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("example/services-admin.dql");
        s_service = (IWcmLifecycleService) s_ctx.getService(IWcmLifecycleService.class.getName());
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
        s_policy = s_ctx.getConfig(s_session).getDocLifecycleId();
    }

    /**
     * Looks the content up by path on every call, so each assertion sees the state saved by the
     * last service call instead of a stale object.
     */
    private static IWcmContent content(String name) throws Exception
    {
        IDfId id = s_session.getObjectByPath("/Admin Site/press/" + name).getObjectId();
        return (IWcmContent) s_ctx.getObject(id, IWcmContent.class.getName(), s_session);
    }

    private static IWcmContentTemplate template(IDfId id) throws Exception
    {
        return (IWcmContentTemplate) s_ctx.getObject(id, IWcmContentTemplate.class.getName(), s_session);
    }

    /**
     * The service methods take lists of ids, so a single id is wrapped in a one-element list.
     */
    private static DfList listOf(IDfId id)
    {
        DfList list = new DfList();
        list.appendId(id);
        return list;
    }

    private static void assertNoErrors(WcmExceptionInfo.List errors)
    {
        // The errors are rendered as text and used as the failure message, so a failing run shows
        // why objects were refused.
        assertEquals(errors.asString(s_ctx), 0, errors.size());
    }

    @Test
    public void appliesPromotesDemotesAndExpiresContent() throws Exception
    {
        IDfId id = content("release.htm").getObjectId();
        // Attaching the lifecycle puts the content in the WIP state, which is the start for the
        // state changes that follow.
        s_service.applyLifecycle(id, s_policy);
        assertEquals("WIP", content("release.htm").getPublishState());
        assertNoErrors(s_service.promote(listOf(id)));
        assertEquals("Staging", content("release.htm").getPublishState());
        assertNoErrors(s_service.demote(listOf(id)));
        assertEquals("WIP", content("release.htm").getPublishState());
        // powerPromote moves the content from WIP to Active in one call, without stopping at
        // Staging as promote does.
        assertNoErrors(s_service.powerPromote(listOf(id)));
        assertEquals("Active", content("release.htm").getPublishState());
        // Becoming Active also adds the Active version label.
        assertTrue(content("release.htm").hasVersionLabel("Active"));
        assertNoErrors(s_service.expireNow(listOf(id)));
        assertEquals("Expired", content("release.htm").getPublishState());
    }

    @Test
    public void promotesAndDemotesTheFilesOfAChangeSet() throws Exception
    {
        IWcmChangeSetService changeSets = (IWcmChangeSetService) s_ctx.getService(IWcmChangeSetService.class.getName());
        IDfId changeSet = changeSets.createChangeSet("Spring changes", false);
        changeSets.addFileToChangeSet(changeSet, content("notice.htm").getObjectId());

        // Passing the change set's id promotes the files inside it: notice.htm moves to Staging,
        // which the next assertion checks.
        assertNoErrors(s_service.promote(listOf(changeSet)));
        assertEquals("Staging", content("notice.htm").getPublishState());
        assertNoErrors(s_service.demote(listOf(changeSet)));
        assertEquals("WIP", content("notice.htm").getPublishState());
    }

    @Test
    public void collectsTheErrorsOfObjectsThatCannotBePromotedAndPromotesTheOthers() throws Exception
    {
        IDfId memo = newDocument("memo.htm");
        s_service.applyLifecycle(memo, s_policy);
        IDfId plain = newDocument("plain.htm");
        // This document is expected to be Active already in the example, so promoting it again is
        // refused.
        IDfId active = s_session.getObjectByPath("/Admin Site/press/archive/old-product.htm").getObjectId();
        DfList ids = listOf(plain);
        ids.appendId(active);
        ids.appendId(memo);

        // plain has no lifecycle attached and active cannot be promoted further; both are reported
        // as errors, and memo is still promoted.
        WcmExceptionInfo.List errors = s_service.promote(ids);
        assertEquals(errors.asString(s_ctx), 2, errors.size());
        // The errors are put into a set so the check does not depend on the order in which they
        // are reported.
        Set<IDfId> failed = new HashSet<IDfId>();
        failed.add(errors.getInfoId(0));
        failed.add(errors.getInfoId(1));
        assertTrue(failed.contains(plain) && failed.contains(active));
        assertEquals("Staging", content("memo.htm").getPublishState());
    }

    /**
     * Creates an HTML document in the press folder with the example notice as its content and no
     * lifecycle attached.
     */
    private static IDfId newDocument(String name) throws Exception
    {
        IDfSysObject doc = (IDfSysObject) s_session.newObject("dm_document");
        doc.setObjectName(name);
        // Marks the document as controlled by WCM, the same value the folder service sets.
        doc.setString("a_controlling_app", "dm_wcm");
        doc.setContentType("html");
        doc.setFile("example/services-admin/notice.htm");
        doc.link("/Admin Site/press");
        doc.save();
        return doc.getObjectId();
    }

    @Test
    public void makesATemplateAvailableAndUnavailable() throws Exception
    {
        IDfId id = s_session.getObjectByPath("/WebPublisher Configuration/Content Templates/Press/press-template.htm").getObjectId();
        s_service.applyLifecycle(id, s_policy);
        // Whether a template can be made available switches with the Approved label: true without
        // it, false with it, and true again once the label is removed.
        assertTrue(s_service.canMakeTemplateAvailable(id));
        s_service.makeTemplateAvailable(id);
        assertTrue(template(id).hasVersionLabel("Approved"));
        assertFalse(s_service.canMakeTemplateAvailable(id));
        s_service.makeTemplateUnavailable(id);
        assertFalse(template(id).hasVersionLabel("Approved"));
        assertTrue(s_service.canMakeTemplateAvailable(id));
    }
}
