/*
 * Checks that the system service reports only the first space-separated token of the server
 * version, after a query has written a known version string onto the server config.
 */
package com.seldevia.wcm.services;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;

/**
 * The system service: the server version.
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
        IDfSession session = s_ctx.getSessionManager().getSession(s_ctx.getDocbase());
        try
        {
            // Sets the version on every server config object; the returned collection is closed,
            // and the session is released in finally even if the update throws.
            new DfQuery("UPDATE dm_server_config OBJECTS SET r_server_version='6.0.0.1 SP1 Linux.Oracle'")
                .execute(session, IDfQuery.DF_QUERY).close();
        }
        finally
        {
            s_ctx.getSessionManager().release(session);
        }
        assertEquals("6.0.0.1", s_service.getServerVersion());
    }
}
