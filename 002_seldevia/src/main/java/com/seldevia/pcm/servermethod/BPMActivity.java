/*
 * Shared base for workflow activity server methods that talk to a process integration. It turns
 * the request parameter map into user, repository, work item and ticket fields, logs in with the
 * ticket, and then offers helpers that act on that work item and its packages. The expected order
 * is initWorkflowParams, then login, then the work item calls, because getSession returns null
 * until login has built the session manager. Each instance method takes a session from that
 * manager and releases it in finally. Static helpers pull out prefixed activity parameters and
 * resolve lifecycle states and the versions that carry them.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.bpm.bpsintegration.DmBPSIntegrationResourceBundle;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.DfProperties;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.services.messaging.MessagingClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class BPMActivity
{
    /**
     * Set in the static block to the MessagingClient class name followed by a dot.
     */
    public static final String SERVICE_NAME_PREFIX;

    /**
     * Workflow parameter keys begin with this prefix; WF_SEND_PACKAGE and WF_BPS_PROTOCOL are
     * built from it.
     */
    public static final String WORKFLOW_PARAM_PREFIX = "__WORKFLOW__";

    public static final String WF_SEND_PACKAGE = "__WORKFLOW__" + "sendpackage";

    public static final String WF_BPS_PROTOCOL = "__WORKFLOW__" + "bpsprotocol";

    /**
     * getBPSActivityParameters passes on parameters with this prefix, with the prefix removed.
     */
    public static final String BPS_PARAM_PREFIX = "__BPS__";

    /**
     * Stays null until login succeeds; sessions are drawn from it and released back to it.
     */
    protected IDfSessionManager m_sessionMgr = null;

    protected String m_docbase = null;

    protected String m_userName = null;

    /**
     * Filled from either the workitemId or the packageId request key.
     */
    protected String m_workitemId = null;

    /**
     * The login ticket, which login uses as the password.
     */
    protected String m_ticket = null;

    /**
     * Set by getActivityParameters from the send-package activity parameter.
     */
    protected String requestPackage = null;

    protected String bpsProtocol = null;

    private static final String USER_KEY = "user";

    private static final String DOCBASE_KEY = "docbase_name";

    private static final String WORKITEM_KEY_2 = "workitemId";

    private static final String TICKET_KEY = "ticket";

    private static final String WORKITEM_KEY = "packageId";

    public BPMActivity()
    {
    }

    /**
     * Returns null when login has not built a session manager; a session obtained here goes back
     * through releaseSession.
     */
    public IDfSession getSession() throws DfException
    {
        if (m_sessionMgr != null)
        {
            return m_sessionMgr.getSession(m_docbase);
        } else
        {
            return null;
        }
    }

    public IDfSessionManager getSessionManager()
    {
        return m_sessionMgr;
    }

    /**
     * Ignores a null session or a missing manager, so callers can pass whatever getSession
     * returned.
     */
    public void releaseSession(IDfSession session)
    {
        if (m_sessionMgr != null && session != null)
        {
            m_sessionMgr.release(session);
        }
    }

    public String getWorkitemId()
    {
        return m_workitemId;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getDocbase()
    {
        return m_docbase;
    }

    /**
     * Does nothing when no work item id was supplied; otherwise completes the work item, printing
     * and rethrowing any repository error.
     */
    public void completeWorkitem() throws DfException
    {
        IDfSession sess = null;
        try
        {
            if (m_workitemId == null)
            {
                return;
            }
            DfId wId = new DfId(m_workitemId);
            sess = getSession();
            IDfWorkitem workitem = (IDfWorkitem) sess.getObject(wId);
            if (workitem != null)
            {
                workitem.complete();
            }
        } catch (DfException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (sess != null)
            {
                releaseSession(sess);
            }
        }
    }

    /**
     * Follows the same steps as completeWorkitem but acquires the work item instead.
     */
    public void acquireWorkitem() throws DfException
    {
        IDfSession sess = null;
        try
        {
            if (m_workitemId == null)
            {
                return;
            }
            DfId wId = new DfId(m_workitemId);
            sess = getSession();
            IDfWorkitem workitem = (IDfWorkitem) sess.getObject(wId);
            if (workitem != null)
            {
                workitem.acquire();
            }
        } catch (DfException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (sess != null)
            {
                releaseSession(sess);
            }
        }
    }

    /**
     * Makes componentId the only member of the package named pkgName, and keeps the package type
     * when that package already exists.
     */
    public void addNewPackageItem(String pkgName, IDfId componentId) throws DfException
    {
        IDfSession sess = null;
        IDfCollection coll = null;
        try
        {
            if (m_workitemId == null)
            {
                return;
            }
            DfId wId = new DfId(m_workitemId);
            sess = getSession();
            IDfWorkitem workitem = (IDfWorkitem) sess.getObject(wId);
            if (workitem != null)
            {
                // The new package content is just this one id.
                DfList list = new DfList();
                list.appendId(componentId);
                String pkgType = null;
                // Looks first among the current packages; a match is removed so it can be added
                // again with the new content under its old type.
                for (coll = getAllTaskPackages(sess); coll != null && coll.next();)
                    if (coll.getString("r_package_name").equals(pkgName))
                    {
                        pkgType = coll.getString("r_package_type");
                        workitem.removePackage(pkgName);
                        break;
                    }

                // If the name is not found there, looks among the output packages the work item
                // still lacks, so their declared type can be reused.
                if (pkgType == null)
                {
                    coll.close();
                    for (coll = workitem.getMissingOutputPackages(); coll != null && coll.next();)
                        if (coll.getString("r_package_name").equals(pkgName))
                        {
                            pkgType = coll.getString("r_package_type");
                            workitem.removePackage(pkgName);
                            break;
                        }

                }
                // A name found in neither list is added as a new dm_sysobject package.
                if (pkgType == null)
                {
                    pkgType = "dm_sysobject";
                }
                workitem.addPackage(pkgName, pkgType, list);
            }
        } catch (DfException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (coll != null)
                coll.close();
            if (sess != null)
                releaseSession(sess);
        }
    }

    /**
     * Returns the component id of the zero-based index-th package row, or null when there are
     * fewer rows, the index is negative or no work item id is set. Example: index 2 skips rows 0
     * and 1 and returns row 2's id; with only two rows the third next() fails and null comes back.
     */
    public IDfId getPackageObjectIdByIndex(int index) throws DfException
    {
        IDfSession sess = null;
        IDfCollection coll = null;
        try
        {
            sess = getSession();
            coll = getAllTaskPackages(sess);
            if (coll == null)
                return null;
            int i = 0;
            do
            {
                // For a negative index, i > index is true at once because 0 > -1, so the loop
                // stops before reading any row.
                if (!coll.next() || i > index)
                    break;
                if (i++ == index)
                    return coll.getId("r_component_id");
            } while (true);
        } catch (DfException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (coll != null)
                coll.close();
            if (sess != null)
                releaseSession(sess);
        }
        return null;
    }

    /**
     * Returns the component id of the first package row whose name equals pkgName exactly, or null
     * when none matches; rows with a null name are skipped.
     */
    public IDfId getPackageObjectIdByName(String pkgName) throws DfException
    {
        IDfSession sess = null;
        IDfCollection coll = null;
        try
        {
            sess = getSession();
            coll = getAllTaskPackages(sess);
            if (coll == null)
                return null;
            String n;
            do
            {
                if (!coll.next())
                    return null;
                n = coll.getString("r_package_name");
            } while (n == null || !n.equals(pkgName));
            return coll.getId("r_component_id");
        } catch (DfException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            if (coll != null)
                coll.close();
            if (sess != null)
                releaseSession(sess);
        }
    }

    /**
     * The caller owns the returned collection and must close it; null comes back only when no work
     * item id is set.
     */
    public IDfCollection getAllTaskPackages(IDfSession session) throws DfException
    {
        if (m_workitemId == null)
        {
            return null;
        } else
        {
            IDfCollection coll = null;
            IDfWorkitem workitem = (IDfWorkitem) session.getObject(new DfId(m_workitemId));
            coll = workitem.getPackages(null);
            return coll;
        }
    }

    /**
     * Splits on commas with StringTokenizer, which drops empty tokens and does not trim: 'a,,b'
     * gives [a, b] and 'a, b' gives [a, ' b']. Null or empty input returns null, not an empty
     * list.
     */
    public static IDfList parseCommaSeparatedList(String commaList) throws DfException
    {
        if (commaList == null || commaList.length() == 0)
            return null;
        StringTokenizer stk = new StringTokenizer(commaList, ",");
        IDfList list = new DfList();
        String token;
        for (; stk.hasMoreTokens(); list.appendString(token))
            token = stk.nextToken();

        return list;
    }

    /**
     * The keys read here are equal in value to WF_SEND_PACKAGE and WF_BPS_PROTOCOL.
     */
    protected void getActivityParameters(IDfProperties activityParams) throws DfException
    {
        requestPackage = activityParams.getString("__WORKFLOW__sendpackage");
        bpsProtocol = activityParams.getString("__WORKFLOW__bpsprotocol");
    }

    /**
     * Returns a new property set with only the properties of type 2 whose name starts with
     * __BPS__, keyed without that prefix, so '__BPS__timeout' is stored as 'timeout'. All other
     * properties are dropped.
     */
    protected static IDfProperties getBPSActivityParameters(IDfProperties allParams) throws DfException
    {
        IDfProperties retProps = new DfProperties();
        IDfList propertyNames = allParams.getProperties();
        int numAttrs = propertyNames.getCount();
        for (int i = 0; i < numAttrs; i++)
        {
            String propertyName = propertyNames.getString(i);
            if (allParams.getPropertyType(propertyName) == 2)
            {
                String value = allParams.getString(propertyName);
                if (propertyName.startsWith("__BPS__"))
                    retProps.putString(propertyName.substring("__BPS__".length()), value);
            }
        }

        return retProps;
    }

    /**
     * Expects each value to be a String array and takes its first element, or an empty string when
     * the array is empty. Keys match case-insensitively, blank keys are skipped, and unknown keys
     * are ignored.
     */
    protected void initWorkflowParams(Map params)
    {
        Set keys = params.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            if (key == null || key.length() == 0)
            {
                continue;
            }
            String value[] = (String[]) params.get(key);
            if (key.equalsIgnoreCase("user"))
            {
                m_userName = value.length <= 0 ? "" : value[0];
                continue;
            }
            if (key.equalsIgnoreCase("docbase_name"))
            {
                m_docbase = value.length <= 0 ? "" : value[0];
                continue;
            }
            if (key.equalsIgnoreCase("workitemId"))
            {
                m_workitemId = value.length <= 0 ? "" : value[0];
                continue;
            }
            // packageId also fills the work item id, so when both keys are present the one
            // iterated last wins.
            if (key.equalsIgnoreCase("packageId"))
            {
                m_workitemId = value.length <= 0 ? "" : value[0];
                continue;
            }
            if (key.equalsIgnoreCase("ticket"))
            {
                m_ticket = value.length <= 0 ? "" : value[0];
            }
        }

    }

    /**
     * Does nothing unless the repository, user and ticket are all set, which leaves the manager
     * null. Otherwise it registers the user, with the ticket as password, for that one repository.
     */
    protected void login() throws DfException
    {
        if (m_docbase == null || m_userName == null || m_ticket == null)
        {
            return;
        }
        IDfClient dfClient = DfClient.getLocalClient();
        if (dfClient != null)
        {
            IDfLoginInfo li = new DfLoginInfo();
            li.setUser(m_userName);
            li.setPassword(m_ticket);
            li.setDomain(null);
            m_sessionMgr = dfClient.newSessionManager();
            m_sessionMgr.setIdentity(m_docbase, li);
        }
    }

    
    /**
     * Creates the named service through the local client, bound to this activity's session
     * manager, and casts it to MessagingClient; call it after login so the manager is set.
     */
    protected MessagingClient getMessageService(String serviceName) throws DfException
    {
        MessagingClient client = null;
        client = (MessagingClient) DfClient.getLocalClient().newService(serviceName, getSessionManager());
        return client;
    }

    /**
     * Only when trace logging is on for this class, writes the repository, user, work item id and
     * each template property pair, showing a null value as 'null'.
     */
    protected void logBPSIntegrationActivity(IDfProperties templateProps) throws DfException
    {
        if (DfLogger.isTraceEnabled(this))
        {
            DfLogger.trace(this, "BPS_INTEGRATION_DOCBASE_NAME", new String[] { getDocbase() }, null);
            DfLogger.trace(this, "BPS_INTEGRATION_USER_NAME", new String[] { getUserName() }, null);
            DfLogger.trace(this, "BPS_INTEGRATION_WORKITEM_ID", new String[] { getWorkitemId() }, null);
            IDfList propsKeys = templateProps.getProperties();
            for (int i = 0; i < propsKeys.getCount(); i++)
            {
                Object val = templateProps.get(propsKeys.getString(i));
                DfLogger.trace(this, "BPS_INTEGRATION_CUSTOM_PARAM_PAIR", new String[] { propsKeys.getString(i), val == null ? "null" : val.toString() }, null);
            }

        }
    }

    /**
     * Returns null for a missing or null policy id, or for a policy with fewer than two states.
     * Otherwise it returns the state names from index 1 onward, skipping the first, followed by
     * the active symbol of the wcm_config object named 'System Configuration'. Example: states
     * [Start, Staging, Approved] give [Staging, Approved, active symbol].
     */
    public static String[] getPublishStates(IDfId policyId, IDfSession session) throws DfException
    {
        if (policyId == null || policyId.isNull())
        {
            return null;
        }
        IDfSysObject policyObj = (IDfSysObject) session.getObject(policyId);
        int nState = policyObj.getValueCount("state_name");
        if (nState <= 1)
        {
            return null;
        } else
        {
            // A capacity of nState fits the nState - 1 states plus the active symbol.
            ArrayList publishStates = new ArrayList(nState);
            for (int i = 1; i < nState; i++)
            {
                publishStates.add(policyObj.getRepeatingString("state_name", i));
            }

            IDfSysObject wcmConfig = (IDfSysObject) session.getObjectByQualification("wcm_config " + "where object_name='System Configuration'");
            String strActiveSymbol = wcmConfig.getString("active_symbol");
            publishStates.add(strActiveSymbol);
            return (String[]) publishStates.toArray(new String[publishStates.size()]);
        }
    }

    /**
     * Returns the publish states found among the portlet's version labels, in the order
     * getPublishStates gives them, or an empty array when the policy yields none.
     */
    protected static String[] getPortletPublishStates(IDfId portletId, IDfSession session) throws DfException
    {
        IDfSysObject portlet = (IDfSysObject) session.getObject(portletId);

        // The labels are joined with commas and each state is tested with indexOf, which is a
        // substring match against the whole joined string.
        String strVersionLabels = portlet.getAllRepeatingStrings("r_version_label", ",");
        String allStates[] = getPublishStates(portlet.getPolicyId(), session);
        if (allStates == null)
        {
            return new String[0];
        }
        ArrayList publishStates = new ArrayList(allStates.length);
        for (int i = 0; i < allStates.length; i++)
        {
            if (strVersionLabels.indexOf(allStates[i]) >= 0)
            {
                publishStates.add(allStates[i]);
            }

        }

        return (String[]) publishStates.toArray(new String[publishStates.size()]);
    }

    /**
     * Finds the version in the folder part of strFilePath whose name is the last path segment and
     * which carries strState as a version label; the path must contain a '/'. Example:
     * '/Site/pages/home.xml' splits into folder '/Site/pages' and name 'home.xml'.
     */
    protected static IDfPersistentObject getObjectByPathAndState(String strFilePath, String strState, IDfSession session) throws DfException
    {
        int ind = strFilePath.lastIndexOf("/");
        String strFolderPath = strFilePath.substring(0, ind);
        String strFileName = strFilePath.substring(ind + 1);
        // (all) searches every version, not only current ones, and each value is quote-escaped
        // before it goes into the DQL.
        StringBuffer qualification = (new StringBuffer(128)).append("dm_sysobject (all) where folder ('").append(DfUtil.escapeQuotedString(strFolderPath)).append("') and object_name = '").append(DfUtil.escapeQuotedString(strFileName)).append("' and any r_version_label = '").append(DfUtil.escapeQuotedString(strState)).append('\'');
        IDfPersistentObject obj = session.getObjectByQualification(qualification.toString());
        // When no version carries that state, writes a trace line and falls back to the object at
        // the path, whatever its labels.
        if (obj == null)
        {
            Trace.println("Fail to find object '" + strFilePath + "' with state '" + strState + "'.");
            obj = session.getObjectByPath(strFilePath);
        }
        return obj;
    }

    /**
     * Runs once at class load: registers the integration resource bundle with DfLogger and sets
     * SERVICE_NAME_PREFIX.
     */
    static 
    {
        DfLogger.registerResourceBundle(DmBPSIntegrationResourceBundle.getBundle());
        SERVICE_NAME_PREFIX = MessagingClient.class.getName() + ".";
    }

}
