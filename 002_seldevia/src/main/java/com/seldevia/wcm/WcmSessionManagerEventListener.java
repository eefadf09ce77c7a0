/*
 * Tags each new session for the content application unless its config marks it restricted:
 * onSessionCreate appends "dm_wcm" to the application_code setting, and onSessionDestroy does
 * nothing.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManagerEventListener;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfUtil;

/**
 * Handle the session manager events
 */
public class WcmSessionManagerEventListener implements IDfSessionManagerEventListener
{
   public void onSessionCreate(IDfSession session) throws DfException
   {
      String value = session.getSessionConfig().getString("_is_restricted_session");
      if ((DfUtil.toBoolean(value) == false))
         session.getSessionConfig().appendString("application_code", "dm_wcm");
   }

   public void onSessionDestroy(IDfSession session) throws DfException
   {
   }
}
