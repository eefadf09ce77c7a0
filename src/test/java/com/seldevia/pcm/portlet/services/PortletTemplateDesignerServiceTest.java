/*
 * Exercises the template designer service on a test docbase built from two DQL scripts. setUp
 * fetches a session, the service, and the ids of the templates folder and the Topic template,
 * which both tests use as parent folder and parent template. The first test creates a template
 * that inherits from Topic, checks its folder, object, class and inherited components, and then
 * adds a supporting files folder inside it. The second builds a chain A, B, C and checks that each
 * illegal inheritance link fails with its own DfException error code, using the assertError
 * helper.
 */
package com.seldevia.pcm.portlet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

import org.junit.Before;
import org.junit.Test;

/**
 * Designing portlet templates through the IPortletTemplateDesignerService: a template inheriting from the example
 * Topic template, its supporting files folder, and the inheritance rules.
 */
public class PortletTemplateDesignerServiceTest
{
    /**
     * JUnit makes a new instance for each test method, so this initializer runs again before every
     * test.
     */
    private final IWcmAppContext m_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm.dql");
    private IDfSession m_session;
    private IPortletTemplateDesignerService m_service;
    private IDfId m_templates;
    private IDfId m_topic;

    @Before
    public void setUp() throws Exception
    {
        m_session = m_ctx.getSessionManager().getSession(m_ctx.getDocbase());
        m_service = (IPortletTemplateDesignerService) m_ctx.getService(IPortletTemplateDesignerService.class.getName());
        // Parent folder for every template the tests create.
        m_templates = m_session.getObjectByPath("/Portal Manager/Configurations/Templates").getObjectId();
        // Parent template for inheritance. In the refusal test it is also passed as the child.
        m_topic = m_session.getObjectByPath("/Portal Manager/Configurations/Templates/Topic/Topic.xml").getObjectId();
    }

    @Test
    public void createsInheritingTemplateAndSupportingFilesFolder() throws Exception
    {
        // The null class argument leaves the template class unset here, and the assertions below
        // show it is taken from the parent Topic.
        IDfId newsId = m_service.createTemplate("News", null, m_templates, m_topic);

        // The service made a folder named after the template under the templates folder, of type
        // pcm_template_folder.
        IDfSysObject folder = (IDfSysObject) m_session.getObjectByPath("/Portal Manager/Configurations/Templates/News");
        assertEquals("pcm_template_folder", folder.getTypeName());
        IPcmPortletTemplate news = (IPcmPortletTemplate) m_ctx.getObject(newsId, IPcmPortletTemplate.class.getName(), m_session);
        // The template document is the template name with .xml appended, just as Topic's is
        // Topic.xml.
        assertEquals("News.xml", news.getObjectName());
        assertEquals("Topic", news.getTemplateClass());
        // the parent's components are found through the inheritance
        assertEquals("/Portal Manager/Configurations/Templates/Topic/topic-content.xsd",
            news.getDesignTimeComponentPath("topic-content-schema-file"));

        // Arguments are the name, the folder type and the parent folder; the returned id must be
        // the object found at the expected path.
        IDfId filesId = m_service.createSupportingFilesFolder("files", "dm_folder", folder.getObjectId());
        assertEquals(filesId, m_session.getObjectByPath("/Portal Manager/Configurations/Templates/News/files").getObjectId());
    }

    @Test
    public void refusesDuplicatesSelfInheritanceAndSecondParent() throws Exception
    {
        // A has the explicit class Form and no parent. B passes a null class with A as parent, so
        // B's template_class is filled from A.
        IDfId aId = m_service.createTemplate("A", "Form", m_templates, null);
        IDfId bId = m_service.createTemplate("B", null, m_templates, aId);
        assertEquals("Form", ((IDfSysObject) m_session.getObject(bId)).getString("template_class"));
        // The inheritance is stored as a dm_relation named pcm_template_parent whose parent_id is
        // A.
        assertNotNull(m_session.getObjectByQualification("dm_relation where relation_name='pcm_template_parent' and parent_id='"
            + aId.getId() + "'"));
        // Creating A a second time in the same folder must fail with 40012.
        assertError(40012, () -> m_service.createTemplate("A", "Form", m_templates, null));
        // Linking a template to itself must fail with 40002.
        assertError(40002, () -> m_service.setTemplateInheritance(aId, aId));
        // Giving Topic the parent B fails with 40004, a different code from the case where a
        // parent already exists.
        assertError(40004, () -> m_service.setTemplateInheritance(m_topic, bId));
        // The first argument is the child: B already has A as parent, so another parent fails with
        // 40005.
        assertError(40005, () -> m_service.setTemplateInheritance(bId, aId));
        IDfId cId = m_service.createTemplate("C", null, m_templates, bId);
        // C got B as parent when it was created, so linking it to A also fails with 40005.
        assertError(40005, () -> m_service.setTemplateInheritance(cId, aId));
    }

    /**
     * Like Runnable but allowed to throw, so service calls with checked exceptions fit in a
     * lambda.
     */
    private interface Call
    {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws a DfException with exactly this code. If the call returns
     * normally the test fails, and any other exception escapes the test.
     */
    private static void assertError(int code, Call call) throws Exception
    {
        try
        {
            call.run();
            fail("no error " + code);
        }
        catch (DfException e)
        {
            // The exception's message is the assertion message, so a wrong code shows the
            // service's own text.
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }
}
