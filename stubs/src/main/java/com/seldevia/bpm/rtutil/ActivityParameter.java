/*
 * Stand-in for the BPM runtime of the same maker (see stubs/ in the README): the custom parameters
 * of a workflow activity, read for a work item. A parameter is a pair of the repeating attributes
 * param_name / param_value (same index) of the work item's activity (its dm_activity, r_act_def_id).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.bpm.rtutil;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfProperties;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfProperties;

public class ActivityParameter
{
    private IDfSessionManager m_sessionManager;
    private String m_docbase;

    public void init(IDfSessionManager sessionManager, String docbase)
    {
        m_sessionManager = sessionManager;
        m_docbase = docbase;
    }

    /** The parameters of the activity of the work item, by name (string values). */
    public IDfProperties getParameters(IDfId workitemId) throws DfException
    {
        IDfSession session = m_sessionManager.getSession(m_docbase);
        try
        {
            IDfPersistentObject workitem = session.getObject(workitemId);
            IDfPersistentObject activity = session.getObject(workitem.getId("r_act_def_id"));
            IDfProperties props = new DfProperties();
            int count = activity.getValueCount("param_name");
            for (int i = 0; i < count; i++)
            {
                String value = i < activity.getValueCount("param_value")
                        ? activity.getRepeatingString("param_value", i) : "";
                props.putString(activity.getRepeatingString("param_name", i), value);
            }
            return props;
        }
        finally
        {
            m_sessionManager.release(session);
        }
    }
}
