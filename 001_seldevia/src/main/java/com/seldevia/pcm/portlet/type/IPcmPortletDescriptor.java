package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface describing a pcm_portlet_descriptor document.
 */
public interface IPcmPortletDescriptor extends IWcmContent
{
	/**
	 * Gets the portlet name.
	 */
    String getPortletName() throws DfException;

	/**
	 * Sets the portlet name.
	 */
    void setPortletName(String name) throws DfException;

	/**
	 * Gets the display name associated with a locale.
	 * @param locale The locale id.
	 */
    String getDisplayName(String locale) throws DfException;

	/**
	 * Sets the display name for a locale.
	 */
    void setDisplayName(String locale, String name) throws DfException;

	/**
	 * Removes the display name of a locale.
	 */
    void removeDisplayName(String locale) throws DfException;

	/**
	 * Gets the description associated with a locale.
	 * @param locale The locale id.
	 */
    String getDescription(String locale) throws DfException;

	/**
	 * Sets the description for a locale.
	 */
    void setDescription(String locale, String description) throws DfException;

	/**
	 * Removes the description of a locale.
	 */
    void removeDescription(String locale) throws DfException;

	/**
	 * Gets the portlet title.
	 */
    String getTitle() throws DfException;

	/**
	 * Sets the portlet title.
	 */
    void setTitle(String title) throws DfException;

	/**
	 * Gets the portlet short title.
	 */
    String getShortTitle() throws DfException;

	/**
	 * Sets the portlet short title.
	 */
    void setShortTitle(String shortTitle) throws DfException;

	/**
	 * Gets the portlet keywords.
	 */
    String getKeywords() throws DfException;

	/**
	 * Sets the portlet keywords.
	 */
    void setKeywords(String keywords) throws DfException;

	/**
	 * Sets the default locale of the portlet.
	 */
    void setDefaultLocale(String locale) throws DfException;

	/**
	 * Returns the locales supported by the portlet.
	 */
    String[] getSupportedLocales() throws DfException;

	/**
	 * Adds a supported locale.
	 */
    void addSupportedLocale(String locale) throws DfException;

	/**
	 * Removes a supported locale.
	 */
    void removeSupportedLocale(String locale) throws DfException;

	/**
	 * Gets the portlet resource bundle property file name.
	 */
    String getResourceBundleString() throws DfException;

	/**
	 * Sets the portlet resource bundle property file name.
	 */
    void setResourceBundleString(String name) throws DfException;

	/**
	 * Gets the portlet's class.
	 */
    String getPortletClass() throws DfException;

	/**
	 * Sets the portlet's class.
	 */
    void setPortletClass(String name) throws DfException;

	/**
	 * Gets the portlet's expiration cache time in seconds.
	 */
    int getExpirationCache() throws DfException;

	/**
	 * Sets the portlet's expiration cache.
	 */
    void setExpirationCache(int cache) throws DfException;

	/**
	 * Returns the value for a given portlet template instance specific parameter.
	 * @param name The name of the parameter.
	 */
    String getTemplateSpecificParamValue(String name) throws DfException;

    /**
     * Checks in the portlet descriptor and returns an id. The setters above declare DfException on
     * their own, so an error can come either from a setter or from this call.
     */
    IDfId checkin() throws DfException;
}
