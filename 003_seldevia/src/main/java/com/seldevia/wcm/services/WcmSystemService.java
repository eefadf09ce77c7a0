/*
 * Reads the content server's version with a read-only DQL query on the server config object and
 * returns the first whitespace-separated token of the version string. The session comes from the
 * base service and is released in the finally block. The class also holds a query and its matching
 * column names for listing queued WCM error items, newest first.
 */
package com.seldevia.wcm.services;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.StringTokenizer;

public class WcmSystemService extends WcmService implements IWcmSystemService {

    /**
     * Find out the Server Version.
     *
     * @return the first token of the server version string
     */
    public String getServerVersion() throws DfException {
        IDfSession session = null;
        String serverVer = null;
        try {
            session = getDfSession();
            String qry = "select r_server_version from\tdm_server_config";

            DfClientX clientx = new DfClientX();
            IDfQuery iDfquery = clientx.getQuery();

            iDfquery.setDQL(qry);
            IDfCollection collection = iDfquery.execute(session, IDfQuery.DF_READ_QUERY);

            // Only the first row of the result is read.
            collection.next();
            String temp = collection.getString("r_server_version");

            StringTokenizer st = new StringTokenizer(temp);
            // StringTokenizer splits on whitespace by default, so anything after the first space
            // is dropped; an empty or all-blank value makes nextToken throw
            // NoSuchElementException.
            serverVer = st.nextToken();

            collection.close();
            collection = null;
        } catch (DfException e) {
            throw e;
        } finally {
            // Runs on success and on failure, so the session is handed back even when the
            // exception is rethrown.
            releaseDfSession(session);
        }
        return serverVer;
    }

    /**
     * Query string that will return a list of WCM errors.
     */
    protected String m_queryString = "select item_id, date_sent, message from dmi_queue_item where name='dm_dbo' and delete_flag=0 and event like 'wcmerror%' order by date_sent desc";

    /**
     * Used to hold a list of id attributes.
     */
    protected String[] m_attributes = { "item_id", "date_sent", "message" };

}
