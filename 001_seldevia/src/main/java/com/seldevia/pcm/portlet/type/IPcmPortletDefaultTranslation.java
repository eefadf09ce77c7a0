package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;

/**
 * Interface describing the control template default translation content.
 */
public interface IPcmPortletDefaultTranslation extends IPcmPortletTranslation
{
	/**
	 * Gets the portlet's name as specified in the descriptor file.
	 */
	String getPortletName() throws DfException;

	/**
	 * Sets the portlet's name.
	 * @param name The portlet name to set.
	 * @throws DfException If there was an error setting the portlet's name.
	 */
	void setPortletName(String name) throws DfException;

	/**
	 * Gets the portlet resource bundle property file name as specified in the
	 * portlet descriptor file.
	 */
	String getResourceBundleString() throws DfException;

	/**
	 * Sets the portlet resource bundle property file name.
	 * @param name The portlet resource bundle property file name to set.
	 * @throws DfException If there was an error setting the portlet resource bundle property file name.
	 */
	void setResourceBundleString(String name) throws DfException;

	/**
	 * Gets the portlet's class as specified in the portlet descriptor file.
	 */
	String getPortletClass() throws DfException;

	/**
	 * Sets the portlet's class.
	 * @param name The portlet's class to set.
	 * @throws DfException If there was an error setting the portlet's class.
	 */
	void setPortletClass(String name) throws DfException;

	/**
	 * Gets the portlet's expiration cache time in seconds as specified
	 * in the portlet descriptor file.
	 * @return The cache time in seconds.
	 */
	int getExpirationCache() throws DfException;

	/**
	 * Sets the portlet's expiration cache.
	 * @param cache The portlet's expiration cache to set.
	 * @throws DfException If there was an error changing the portlet's expiration time.
	 */
	void setExpirationCache(int cache) throws DfException;

	/**
	 * Returns the value for a given portlet template instance specific parameter.
	 * The value is either specified in the portlet bean or portlet template
	 * instance options (if not overridden).
	 * @param name The name of the portlet template instance specific parameter for which the value is requested.
	 * @return The value for a given template param <code>name</code> param.
	 * @throws DfException If there was an error retrieving the template specific parameter.
	 */
	String getTemplateSpecificParamValue(String name) throws DfException;
}
