package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmExceptionInfo;

/** 
 * Interface describing a server api for PCM content lifecycle management.
 */
public interface IPcmLifecycleService extends IDfService
{
   /**
    * Promote objects based on the specified alias set. The alias set must return a target
    * state and an action name. The action is executed on the global registry.
    * @param sourceIds the list of objects to promote based on alias set.
    * @return Return a WcmExceptionInfo List with a corresponding WcmExceptionInfo for any objects that could not be promoted.
    */
   WcmExceptionInfo.List promote(IDfList sourceIds);

   /**
    * Demote objects based on the specified alias set. The alias set must return a target
    * state and an action name. The action name is ignored.
    * @param sourceIds list of objects to demote based on alias set.
    * @return Return a WcmExceptionInfo List with a corresponding WcmExceptionInfo for any objects that could not be demoted.
    */
   WcmExceptionInfo.List demote(IDfList sourceIds);

   /**
    * Power promote objects based on the specified alias set. The server continually
    * attempts to promote the object through the document lifecycle until the object has reached
    * the last state or is in a state that does not contain an entry point. The action is executed on the portal folder + static path.
    * @param sourceIds the list of objects to promote based on alias set.
    * @return Return a WcmExceptionInfo List with a corresponding WcmExceptionInfo for any objects that could not be promoted.
    */
   WcmExceptionInfo.List powerPromote(IDfList sourceIds);

   /**
    * Sets the specified object pcm_expires_date to the current date and then demotes the object
    * through the lifecycle.
    * @param sourceIds the ids of the objects to demote based on alias set.
    * @return Return a WcmExceptionInfo List with a corresponding WcmExceptionInfo for any objects that could not be expired.
    */
   WcmExceptionInfo.List expireNow(IDfList sourceIds);

}
