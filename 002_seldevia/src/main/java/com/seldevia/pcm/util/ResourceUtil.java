package com.seldevia.pcm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceUtil {
	private static final String DEFAULT_RESOURCE_BUNDLE_NAME = "com.seldevia.portlet.resources.PcmNlsProp";
	private static final String COMPONENT_RESOURCES_PROP     = "com.seldevia.pcm.util.ComponentResourceProp";

	// Base functions
	public static String getMessage(String strMsgKey, String strResourceBundleName) {
		// A null locale means the default locale, and null args means the message is returned
		// without formatting.
		return getMessage(strMsgKey, strResourceBundleName, null, null);	
	}

	public static String getMessage(String strMsgKey, String strResourceBundleName, Locale locale) {
		return getMessage(strMsgKey, strResourceBundleName, locale, null);	
	}

	public static String getMessage(String strMsgKey, String strResourceBundleName, Object[] args) {
		return getMessage(strMsgKey, strResourceBundleName, null, args);	
	}
	
	/**
	 * Retrieve a string from a Resource Bundle
	 * @param strMsgKey
	 * @param strResourceBundleName
	 * @param locale
	 * @param args
	 * @return
	 */
	public static String getMessage(String strMsgKey, String strResourceBundleName, Locale locale, Object[] args) {
		// Get the string from the resource bundle file
		// Surround the key with xx if no resource could be found
		String strMsg = null;
		ResourceBundle resource = null;

		// Only MissingResourceException falls back. A null key or bundle name is not caught here.
		try {
			if (locale == null) {
				resource = ResourceBundle.getBundle(strResourceBundleName);
			} else {
				resource = ResourceBundle.getBundle(strResourceBundleName, locale);
			}

			strMsg = resource.getString(strMsgKey);
		} catch (MissingResourceException mre) {
			// Both a missing bundle and a missing key give this marker, e.g. key "title" returns
			// "xxtitlexx".
			return "xx" + strMsgKey + "xx";
		}
		// Parse the string using the optional arguments specified
		if (args != null) strMsg = MessageFormat.format(strMsg, args);
			
		return strMsg;
	}
	
	public static String getDefaultResourceBundleName() {
		return DEFAULT_RESOURCE_BUNDLE_NAME;	
	} 
	
	/**
	 * Get the Resource Bundle name for the Component Name
	 * If the component name is not found then return the default Resource Bundle name
	 * 
	 * @param strComponentName
	 * @return
	 */
	public static String getResourceBundleName(String strComponentName) {
		try {
			// A missing map bundle or a missing component key both fall back to the default bundle
			// name.
			ResourceBundle resourceMap = ResourceBundle.getBundle(COMPONENT_RESOURCES_PROP);
		
			// Return the resource bundle name contained within the Resource Map
			// Else return the default resource bundle name
			return resourceMap.getString(strComponentName);
		} catch (MissingResourceException mre) {
			return getDefaultResourceBundleName();
		}
	}
}
