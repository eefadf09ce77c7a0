/*
 * Holds one locale's id, locale code and display name as read-only values fixed at construction.
 * It also has a nested list type that accepts only such entries and adds a typed getter.
 */
package com.seldevia.wcm;

import java.io.Serializable;
import java.util.Collection;

/**
 * Class represents single locale.
 */
public class WcmLocaleInfo implements Serializable
{
	public WcmLocaleInfo(String id, String localeCode, String displayName)
	{
		m_id = id;
		m_code = localeCode;
		m_displayName= displayName;
	}

	public String getId() { return m_id; }
	public String getLocaleCode() { return m_code; }
	public String getDisplayName() { return m_displayName; }

	private String m_id = null;
	private String m_code = null;
	private String m_displayName = null;

	public static class List extends WcmTypeSafeArrayList
	{
		public WcmLocaleInfo getInfo(int inx) {return (WcmLocaleInfo)get(inx); }

		public void validateTypeSafeElement(Object elem)
		{
			if (!(elem instanceof WcmLocaleInfo))
				throw new IllegalArgumentException("Try to add non WcmLocaleInfo into WcmLocaleInfo.List");
		}

		/**
		 * List here resolves to this nested class, so only another WcmLocaleInfo.List is accepted,
		 * not any other collection holding locale entries.
		 */
		public void validateTypeSafeCollection(Collection c)
		{
			if (!(c instanceof List))
				throw new IllegalArgumentException("Try to add non WcmLocaleInfo.List into WcmLocaleInfo.List");
		}
	}
}
