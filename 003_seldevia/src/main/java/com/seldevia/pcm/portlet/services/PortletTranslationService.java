/*
 * Adds and removes locale translations of a portlet. addTranslation copies the portlet's neutral
 * properties bundle and neutral content into locale-specific copies, relates both to the portlet
 * and records the locale in the portlet descriptor. deleteTranslation undoes these steps,
 * destroying objects that are not yet staged and only unlinking staged ones. Both methods check
 * the locale against the descriptor's supported list, version the portlet once if it is at or past
 * the staging state, then keep the portlet and descriptor checked out while the protected helpers
 * run. The session comes from getDfSession and is released in finally.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletDescriptor;
import com.seldevia.pcm.portlet.type.IPcmPortletTranslation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.services.WcmService;
import com.seldevia.wcm.services.WcmServiceException;
import com.seldevia.wcm.services.IWcmServiceException;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;

public class PortletTranslationService extends WcmService
									   implements IPortletTranslationService
{
	/**
	 * Returns the object id of the new properties bundle; the new content object's id is not
	 * returned.
	 */
	public IDfId addTranslation(IDfId portletId, String localeCode) throws DfException
	{
		if (Trace.PORTLET_TRANSLATION_SERVICE)
		{
			Trace.println("Add translation: Portlet Id='" + portletId + "' Locale code='" + localeCode + "'");
		}
		IDfId newTranslationId = null;

		// localeCode must be non-null, and an empty code is rejected as an invalid argument.
		if (portletId == null || localeCode.length() == 0)
		{
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
		}

		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = null;
		try
		{
			session = getDfSession();
			IPcmPortlet portlet =  (IPcmPortlet)wcmContext.getObject(portletId,
			                                IPcmPortlet.class.getName(), session) ;

			IPcmPortletDescriptor portletDesc = portlet.getPortletDescriptor();

			// A locale already in the descriptor's list is rejected, so adding the same locale
			// twice fails the second time.
			if(isLocaleSupported(portletDesc, localeCode))
			{
				if (Trace.PORTLET_TRANSLATION_SERVICE)
				{
					Trace.println("Unable to add translation.  Translation for '" + localeCode + "' already exist.");
				}
			    throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_TRANSLATION_ALREADY_EXIST, localeCode, null, null);
			}

			// If the portlet is already at or after the staging state,
			// create a new version of it first

			// Get staging configuration
			IWcmConfig wcmConfig = wcmContext.getConfig(session);
			// Per the comment above, a checkout/checkin pair with no edits makes a new version
			// first, so the edits below go into that new version.
			if (portlet.isStateOnOrAfter(wcmConfig.getStagingSymbol()))
			{
				portlet.checkout();
				portlet.checkin();
			}

			//Add translation resource bundle (properties)
			portlet.checkout();
			// Both objects are checked out before the helpers change their relations and the
			// locale list. They are checked in, descriptor first, only after every step has
			// succeeded.
			portletDesc.checkout();
			newTranslationId = createPortletTranslation(portlet, portletDesc, localeCode, session);

			//Set the Content
			createPortletContent(portlet, localeCode, session);

			//Add the locale in portlet descriptor
			portletDesc.addSupportedLocale(localeCode);
			// The descriptor is checked in only after the locale is added, so the list changes
			// along with the new relations.
			portletDesc.checkin();

			portlet.checkin();
			if (Trace.PORTLET_TRANSLATION_SERVICE)
			{
				Trace.println("  Add translation success.");
			}
		}
		finally
		{
			if (session != null)
			{
				releaseDfSession(session);
			}
		}

		return newTranslationId;
	}

	public void deleteTranslation(IDfId portletId, String localeCode) throws DfException
	{
		if (Trace.PORTLET_TRANSLATION_SERVICE)
		{
			Trace.println("Delete translation: Portlet Id='" + portletId + "' Locale code='" + localeCode + "'");
		}

		if (portletId == null || localeCode.length() == 0)
		{
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
		}

		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = null;

		try
		{
			session = getDfSession();
			IPcmPortlet portlet = (IPcmPortlet)wcmContext.getObject(portletId,
			                                  IPcmPortlet.class.getName(), session);

			IPcmPortletDescriptor portletDesc = portlet.getPortletDescriptor();

			// Only a locale listed in the descriptor can be deleted; any other code throws
			// PCM_TRANSLATION_NOT_EXIST.
			if(!isLocaleSupported(portletDesc, localeCode))
			{
				if (Trace.PORTLET_TRANSLATION_SERVICE)
				{
					Trace.println("Unable to delete translation.  Translation for '" + localeCode + "' does not exist.");
				}
				throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_TRANSLATION_NOT_EXIST, localeCode, null, null);
			}

			// Get staging configuration
			IWcmConfig wcmConfig = wcmContext.getConfig(session);
			// Read once and passed to both helpers, which use it to choose between destroying and
			// unlinking.
			String strStagingSymbol = wcmConfig.getStagingSymbol();
			if (portlet.isStateOnOrAfter(strStagingSymbol))
			{
				portlet.checkout();
				portlet.checkin();
			}

			// As in addTranslation, both objects stay checked out until the bundle, the content
			// and the locale entry have all been removed.
			portlet.checkout();
			portletDesc.checkout();

			//First delete the portlet bundle file
			deletePortletTranslation(portlet, localeCode, strStagingSymbol);

			//Second delete the portlet content file
			deletePortletContent(portlet, localeCode, strStagingSymbol, session);

			//remove the content locale
			portletDesc.removeSupportedLocale(localeCode);
			portletDesc.checkin();

			portlet.checkin();
			if (Trace.PORTLET_TRANSLATION_SERVICE)
			{
				Trace.println("  Delete translation success.");
			}

		}
		finally
		{
			if (session != null)
			{
				releaseDfSession(session);
			}
		}
	}

	/**
	 * Names the bundle portletName_locale.properties; portlet News with fr_FR gives
	 * News_fr_FR.properties. It is copied from the neutral bundle, getPortletTranslation(null),
	 * into the portlet's first folder under the portlet's policy.
	 */
	protected IDfId createPortletTranslation(IPcmPortlet portlet,
			                             IPcmPortletDescriptor portletDesc,
			                             String localeCode,
			                             IDfSession session) throws DfException
	{
		String propFileName = portletDesc.getPortletName() + "_" + localeCode + ".properties";

		//create the resource bundle(translation) based on default(neutral translation) file
		IPcmPortletTranslation defaultPropertiesObj = portlet.getPortletTranslation(null);
		IDfId newPropFileId = PcmUtil.performCopyOperation(getWcmAppContext(),
				                                        propFileName,
				                                        defaultPropertiesObj,
				                                        portlet.getFolderId(0),
				                                        portlet.getPolicyId(),
				                                        localeCode);

		IPcmPortletTranslation translationObj = (IPcmPortletTranslation)getWcmAppContext().getObject(newPropFileId,
		                                                                              IPcmPortletTranslation.class.getName(),
		                                                                              session);
		// setAsDefaultTranslation is applied to the copy and saved before the copy is related to
		// the portlet.
		translationObj.setAsDefaultTranslation();

		translationObj.save();

		//relate the bundle to the portlet
		PcmRelationUtil.setPortletResourceBundle(portlet, translationObj);
		if (Trace.PORTLET_TRANSLATION_SERVICE)
		{
			Trace.println("  Created resource bundle (translation): " + propFileName + "(" +
			              translationObj.getObjectId() + ")");
		}

		return translationObj.getObjectId();
	}

	/**
	 * Copies the neutral content with saveAsNew(false), then sets language_code on the copy to the
	 * locale. It is related as a PORTLET_CONTENT child and passed to demote2FirstState.
	 */
	protected IDfId createPortletContent(IPcmPortlet portlet, String localeCode, IDfSession session) throws DfException
	{
		IDfDocument defaultContent = portlet.getPortletContent(null);

		IDfId newContentId = defaultContent.saveAsNew(false);

		IDfDocument newContent = (IDfDocument)session.getObject(newContentId);
		newContent.setString("language_code", localeCode);
		newContent.save();

		portlet.addChildRelative(PcmRelation.PORTLET_CONTENT.toString(),
				                 newContentId,
				                 null,
				                 true,
				                 null);

		PcmUtil.demote2FirstState(newContentId, session);
		if (Trace.PORTLET_TRANSLATION_SERVICE)
		{
			Trace.println("  Created new content (" + newContentId.getId() + ")");
		}
		return newContentId;
	}

	/**
	 * Bundles in a state before staging are destroyed outright. Staged ones only lose their
	 * relation, so the staged object itself stays in the repository.
	 */
	protected void deletePortletTranslation(IPcmPortlet portlet, String localeCode, String strStagingLabel) 
		      throws DfException
	{
		IPcmPortletTranslation translation = portlet.getPortletTranslation(localeCode);
		IDfId translationId = translation.getObjectId();

		if(translation.isStateBefore(strStagingLabel))
		{
			translation.destroy();
		}
		else
		{
			// already staged: only remove the relation
			portlet.removeChildRelative(PcmRelation.PORTLET_RESOURCE_BUNDLE.toString(),
				                        translationId,
				                        null);
		}
	}

	/**
	 * Mirrors deletePortletTranslation for the locale's content object: it is destroyed before
	 * staging and only unlinked afterwards.
	 */
	protected void deletePortletContent(IPcmPortlet portlet, String localeCode, String strStagingLabel, IDfSession session ) 
	          throws DfException
	{
		IDfId contentId = portlet.getPortletContentId(localeCode);
		IWcmContent content = (IWcmContent)getWcmAppContext().getObject(contentId,
		                                                                IWcmContent.class.getName(),
		                                                                session);

		if (content.isStateBefore(strStagingLabel))
		{
			content.destroy();
		}
		else
		{
			// already staged: only remove the relation
			portlet.removeChildRelative(PcmRelation.PORTLET_CONTENT.toString(), contentId, null);
		}
	}

	/**
	 * A null locale list counts as unsupported. Matching is exact and case-sensitive, so en and EN
	 * are different locales.
	 */
	protected boolean isLocaleSupported(IPcmPortletDescriptor portletDesc, String strLocale) throws DfException
	{
		String[] locales = portletDesc.getSupportedLocales();
		if(locales != null)
		{
			for(int i =0; i<locales.length; i++)
			{
				if(strLocale.equals(locales[i]))
				{
					return true;
				}
			}
		}

		return false;
	}
}
