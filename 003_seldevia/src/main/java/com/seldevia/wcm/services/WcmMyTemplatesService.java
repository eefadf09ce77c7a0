package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.IWcmContentTemplate;

/**
 * Methods to add/remove templates to My Templates folder; Clear it.<br>
 */
public class WcmMyTemplatesService extends WcmService implements
IWcmMyTemplatesService
{
	/**
	 * Add new template to My Templates folder.
	 * @param templateId IDfId The template id.<br>
	 * @throws WcmServiceException
	 */
	public void addToMyTemplates(IDfId templateId)
	throws DfException
	{
		IDfSession session = null;
		IWcmAppContext wcmAppContext = getWcmAppContext(); 
		// Skipped when the template is already in the folder, so no duplicate link is added.
		if (!isInMyTemplates(templateId)) {
			try{
				session = getSession(getWcmAppContext().getDocbase());
				IWcmContentTemplate template = (IWcmContentTemplate)wcmAppContext.getObject(templateId,IWcmContentTemplate.class.getName(),session);
				String myTemplatesFolder = wcmAppContext.getUserMyTemplatesFolderId(session);
				template.link(myTemplatesFolder);
				template.save();
			}finally{
				// Releases the session even if fetch, link or save fails.
				releaseSession(session);
			}
		}
	}

	/**
	 * Remove template from My Templates folder.
	 * @param templateId IDfId The template id.<br>
	 * @throws WcmServiceException
	 */
	public void removeFromMyTemplates(IDfId templateId)
	throws DfException
	{
		IDfSession session = null;
		IWcmAppContext wcmAppContext = getWcmAppContext(); 
		// Unlinking is attempted only when the template is in the folder; otherwise the call does
		// nothing.
		if (isInMyTemplates(templateId)) {
			try{
				session = getSession(getWcmAppContext().getDocbase());			
				IWcmContentTemplate template = (IWcmContentTemplate)wcmAppContext.getObject(templateId,IWcmContentTemplate.class.getName(),session);
				String myTemplatesFolder = wcmAppContext.getUserMyTemplatesFolderId(session);
				template.unlink(myTemplatesFolder);
				template.save();
			}finally{
				releaseSession(session);
			}
		}
	}

	/**
	 * Remove all templates from My Templates folder.
	 * @throws WcmServiceException
	 */
	public void clearMyTemplates()
	throws DfException
	{
		IDfSession session = null;
		IWcmAppContext wcmAppContext = getWcmAppContext();
		try{
			// The session here is used only to look up the current user's folder id.
			session = getSession(getWcmAppContext().getDocbase());
			String myTemplatesFolderId = wcmAppContext.getUserMyTemplatesFolderId(session);
			// Clears the folder by its id; the folder itself is kept.
			WcmUtil.unlinkFolderContentsOnly(wcmAppContext, myTemplatesFolderId);
			
		}finally{
			releaseSession(session);
		}
	}

	/**
	 * Determine if the specified template is part of My Templates folder.
	 * @param templateId IDfId The template id.<br>
	 * @return boolean true if it is in the My Tempates folder;false otherwise.<br>
	 * @throws WcmServiceException
	 */
	public boolean isInMyTemplates(IDfId templateId)
	throws DfException
	{
		IWcmAppContext wcmAppContext = getWcmAppContext();
		return WcmUtil.isInMyTemplates(wcmAppContext, templateId);			
	}

}
