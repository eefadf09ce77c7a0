/*
 * Form-portlet variant of the designer service: the pre-publish hook does nothing and the
 * content-creation hook returns null, so only the parent's behaviour applies to form portlets.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;

/**
 * Service class for portlet descriptor of form portlet type
 *
 */
public class FormPortletDesignerService extends PortletDesignerService {

	public void prePublishContent(IDfId portletId,String publishState,boolean bRefreshContent)
    throws DfException {
    }
    
    protected IDfId createPortletContent(IPcmPortlet portletDesObj,
            String portletContentType,
            IPcmPortletTemplate tempDesc, IDfId contentFolderId,
            IDfId policyId, String localeCode) throws DfException
    {
        return null;
    }
}
