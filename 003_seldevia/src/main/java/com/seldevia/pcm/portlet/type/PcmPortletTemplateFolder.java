/*
 * Template folder whose descriptor lookup sets the inherited m_objectType to "pcm_template" before
 * delegating to PcmFolder.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class PcmPortletTemplateFolder extends PcmFolder
			implements IPcmPortletTemplateFolder 
{

	@Override
	public IDfId getDescriptor() throws DfException {
		m_objectType = "pcm_template";
		return super.getDescriptor();
	}

}
