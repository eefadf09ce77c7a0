package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface describing a server api for PCM portlet translations.
 */
public interface IPortletTranslationService extends IDfService
{
    /**
     * Adds a translation to the specified portlet.
	 * @param portletId The id of the portlet descriptor to add the translation to.
	 * @param translationId The translation to add.
	 * @return The id of the newly created translation.
	 * @throws DfException
     */
    public IDfId addTranslation(IDfId portletId, String translationId) throws DfException;

    /**
     * Deletes the translation.
     * @param targetObjectId An object id that identifies the portlet to delete the translation for.
     * @param translationId The translation to delete.
	 * @throws DfException
     */
    public void deleteTranslation(IDfId targetObjectId, String translationId) throws DfException;
}
