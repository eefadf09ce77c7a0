package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface describing the control template alternate translation content.
 */
public interface IPcmPortletTranslation extends IWcmContent
{
	/**
	 * Gets a portlet display name specific for a translation's locale.
	 */
	String getDisplayName() throws DfException;

	/**
	 * Sets a portlet display name specific for a translation's locale.
	 */
	void setDisplayName(String name) throws DfException;

	/**
	 * Gets a portlet description specific for a translation's locale.
	 */
	String getDescription() throws DfException;

	/**
	 * Sets a portlet description specific for a translation's locale.
	 */
	void setDescription(String name) throws DfException;

	/**
	 * Gets a portlet short title specific for a translation's locale.
	 */
	String getShortTitle() throws DfException;

	/**
	 * Sets a portlet short title specific for a translation's locale.
	 */
	void setShortTitle(String name) throws DfException;

	/**
	 * Gets  portlet keywords specific for a translation's locale.
	 */
	String getKeywords() throws DfException;

	/**
	 * Sets portlet keywords specific for a translation's locale.
	 */
	void setKeywords(String name) throws DfException;

	/**
	 * Returns whether the translation is a default one.
     * @return <code>true</code> if it's a default translation.
     * @throws DfException
     */
	boolean isDefaultTranslation() throws DfException;

	/**
	 * Makes the translation a default one.
     * @throws DfException
	 */
	void setAsDefaultTranslation() throws DfException;

	/**
	 * Checks in the portlet translation.
	 */
	IDfId checkin() throws DfException;
}
