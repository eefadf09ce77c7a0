/*
 * Runs the server method named by the job that a BPM portlet points to, passing that job's
 * arguments as a map. A session is taken from the app context, used to load the portlet and the
 * job, and released in the finally block whether or not the call succeeds.
 */
package com.seldevia.pcm.portlet;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

import java.util.HashMap;

public class PcmBpmUtil
{
    
    public static void applyBpmPortletMethod(IDfId p_portletId, IWcmAppContext p_appContext) throws DfException
    {
        IDfSession session = null;
        try
        {
            session = p_appContext.getSessionManager().getSession(p_appContext.getDocbase());
            IPcmBPMPortlet portlet = 
                (IPcmBPMPortlet)p_appContext.getObject(p_portletId, IPcmBPMPortlet.class.getName(), session);
            IDfId jobId = portlet.getJob();
            // A portlet with no job stops here with PCM_BPM_PORTLET_JOB_NOT_FOUND, carrying the
            // portlet name as message argument.
            if (jobId == null)
                throw new PcmException(p_appContext.getLocale(),PcmException.PCM_BPM_PORTLET_JOB_NOT_FOUND,portlet.getObjectName(),null,null);
            IDfPersistentObject jobObj = session.getObject(jobId);
            String methodToRun = jobObj.getString("method_name");
            int argCount = jobObj.getValueCount("method_arguments");
            HashMap args = new HashMap(argCount+1);
            // Put first, so a job argument named "job_id" would replace it.
            args.put("job_id", jobId.getId());
            // each argument has the form "-name value"
            for (int i=0; i<argCount;i++)
            {
                String arg = jobObj.getRepeatingString("method_arguments", i);
                int spaceIndex = arg.indexOf(' ');
                // Example: "-wfid 42" gives space index 5, key "wfid" and value "42"; an argument
                // without a space makes indexOf return -1, and substring then throws.
                String key = arg.substring(1, spaceIndex);
                String value = arg.substring(spaceIndex+1, arg.length());
                args.put(key, value);
            }
            WcmServerMethodUtil.invokeServerMethodRunAsServer(p_appContext, methodToRun, args);
            
        }
        finally
        {
            if (session != null)
                p_appContext.getSessionManager().release(session);
        }
        
    }
}
