/*
 * Specialises the managed-link-to-physical-location convertor for export. Both constructors pass
 * null as the third superclass argument and set an empty result prefix.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmAppContext;
import com.seldevia.web.common.LocaleService;

import java.util.Hashtable;

public class ExportContentConvertor extends ManagedLinkToPhysicalLocationConvertor {
   /**
    * Runs the full constructor with a null context first. It then builds a temporary application
    * context from the session's manager, repository name, current locale and an empty table, and
    * stores it in the inherited context field.
    */
   public ExportContentConvertor(IDfSession session) {
      this(null, session);
      IWcmAppContext tmpCtx = null;
      try {
         tmpCtx = new WcmAppContext(session.getSessionManager(), 
                                                                                             session.getDocbaseName(),
                                                                                             LocaleService.getLocale(),
                                                                                             new Hashtable(),
                                                                                             null, null).getTempAppContext();
         m_wcmAppContext = tmpCtx;
     } catch (DfException dfe) {
     }
   }

   public ExportContentConvertor(IWcmAppContext wcmAppContext, IDfSession session) {
      super(wcmAppContext, session, null);
      setResultPrefix("");
   }
}
