package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

/**
 * The system service: the server version, and the query of the WCM error reports queued by server methods.
 */
public class WcmSystemServiceTest
{
    private static IWcmAppContext s_ctx;
    private static WcmSystemService s_service;

    @BeforeClass
    public static void openDocbase() throws Exception
    {
        s_ctx = TestDocbase.open();
        s_service = (WcmSystemService) s_ctx.getService(IWcmSystemService.class.getName());
    }

    @Test
    public void answersTheFirstTokenOfTheServerVersion() throws Exception
    {
        String version = s_service.getServerVersion();
        assertTrue(version, version.length() > 0 && version.indexOf(' ') < 0);
    }

    @Test
    public void listsTheErrorReportsQueuedByServerMethods() throws Exception
    {
        WcmServerMethodUtil.queueErrorReport(s_ctx, "Nightly publish", "target unreachable");
        IDfSession session = s_service.getDfSession();
        try
        {
            IDfQuery query = new DfQuery();
            query.setDQL(s_service.m_queryString);
            IDfCollection reports = query.execute(session, IDfQuery.DF_READ_QUERY);
            int count = 0;
            while (reports.next())
            {
                count++;
                assertTrue(reports.getString("message").length() > 0);
            }
            reports.close();
            assertEquals(1, count);
        }
        finally
        {
            s_service.releaseDfSession(session);
        }
    }
}
