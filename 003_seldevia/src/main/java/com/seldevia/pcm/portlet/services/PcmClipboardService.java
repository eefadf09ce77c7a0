package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.handler.IPcmHandler;
import com.seldevia.pcm.portlet.handler.PcmHandler;
import com.seldevia.wcm.services.IWcmClipboardHandler;
import com.seldevia.wcm.services.WcmClipboardService;

/**
 * Portlet clipboard service based on WcmClipboardService
 */
public class PcmClipboardService extends WcmClipboardService {

    /**
     * Overrides parent method to provide a PCM handler where one applies
     * 
     * @param session
     * @param objectId
     * @param folderId
     * @return the PCM handler, or the parent's handler if there is none
     */
    protected IWcmClipboardHandler getWcmClipboardHandler(IDfSession session,
                                                          IDfId objectId,
                                                          IDfId folderId)
        throws DfException {

        // A PCM handler takes precedence. When getPcmHandler returns null for this object and
        // folder, the parent's clipboard handling applies unchanged.
        IPcmHandler handler =
            PcmHandler.getPcmHandler(getWcmAppContext(),
                                     getServiceResourceBundle(), session,
                                     objectId, folderId);
        if (handler != null)
            return handler;
        else
            return super.getWcmClipboardHandler(session, objectId, folderId);
    }

}
