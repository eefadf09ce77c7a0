package com.seldevia.pcm.portlet.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * Synchronizing a portal to its deployment target (IPcmPortalFolder.synchronize, PcmDeploymentTarget and the JSR
 * deployment handler) on the example portal of example/pcm-deploy.dql.
 */
public class PcmDeploymentTargetTest
{
    private static final IDfId PORTAL = new DfId("0b00000d00000001");
    private static final IDfId TARGET = new DfId("0b00000d00000003");
    private static final String TARGET_PATH = "/Portal Manager/Portals/Demo Portal/JSR Target";

    private static IWcmAppContext s_ctx;
    private static IDfSession s_session;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open("003_seldevia/src/main/resources/pcm_commons.dql", "example/pcm-deploy.dql");
        s_session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
    }

    @Test
    public void synchronizeBuildsTheWebApplicationOfThePortletsInThePublishState() throws Exception
    {
        IPcmPortalFolder portal = (IPcmPortalFolder) s_ctx.getObject(PORTAL, IPcmPortalFolder.class.getName(), s_session);
        portal.synchronize(false);

        String portletXml = content(TARGET_PATH + "/WEB-INF/portlet.xml");
        assertTrue(portletXml, portletXml.contains("<portlet-name>News</portlet-name>"));
        assertFalse(portletXml, portletXml.contains("Draft"));
        assertTrue(content(TARGET_PATH + "/WEB-INF/classes/com/seldevia/pcm/runtime/RuntimeConfig.properties")
            .contains("portlet.resource_root=http\\://localhost\\:8080/pcm-content"));
        assertTrue(content(TARGET_PATH + "/WEB-INF/classes/com/seldevia/pcm/resources/News.properties")
            .contains("javax.portlet.title=News"));
        assertTrue(content(TARGET_PATH + "/WEB-INF/web.xml").contains("/tmp/pcm-deploy/content"));
        assertTrue(content(TARGET_PATH + "/portlets/News.portlet").contains("portletName=\"News\""));
        assertNotNull(s_session.getObjectByPath(TARGET_PATH + "/jsp/view.jsp"));
        IDfSysObject war = (IDfSysObject) s_session.getObjectByPath(TARGET_PATH + "/war/Demo Portal-JSR.war");
        assertNotNull(war);
        IPcmDeploymentTarget target = (IPcmDeploymentTarget) s_ctx.getObject(TARGET, IPcmDeploymentTarget.class.getName(), s_session);
        assertFalse(target.isOutOfSync());
        assertTrue(entries(war).contains("WEB-INF/portlet.xml"));

        portal.synchronize(false);
        System.out.println(entries((IDfSysObject) s_session.getObjectByPath(TARGET_PATH + "/war/Demo Portal-JSR.war")));
    }

    private static java.util.List<String> entries(IDfSysObject zip) throws Exception
    {
        java.util.List<String> names = new java.util.ArrayList<String>();
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(zip.getContent());
        for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
        {
            names.add(e.getName());
        }
        return names;
    }

    private static String content(String path) throws Exception
    {
        IDfSysObject doc = (IDfSysObject) s_session.getObjectByPath(path);
        assertNotNull(path, doc);
        return read(doc.getContent());
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
