package com.seldevia.wcm.type;

import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmTypeSafeArrayList;

import java.util.Collection;

/**
 * This is helper class that carries information about a template.
 *
 */
public class WcmTemplateRelationInfo
{
	/**
	 * Inside this class, List names this nested class and not java.util.List. So
	 * validateTypeSafeCollection accepts only another WcmTemplateRelationInfo.List and rejects
	 * null.
	 */
	public static class List extends WcmTypeSafeArrayList{
	   
		public WcmTemplateRelationInfo getInfo(int inx){
			return (WcmTemplateRelationInfo)get(inx);
		}

		/**
		 * Rejects any element that is not a WcmTemplateRelationInfo, null included.
		 */
		public void validateTypeSafeElement(Object elem){
			if(!(elem instanceof WcmTemplateRelationInfo)){
				throw new IllegalArgumentException("Try to add non WcmTemplateRelationInfo into WcmTemplateRelationInfo.List");
			}
		}

		public void validateTypeSafeCollection(Collection c){
			if(!(c instanceof List)){
				throw new IllegalArgumentException("Try to add non WcmTemplateRelationInfo.List into WcmTemplateRelationInfo.List");
			}
		}
		
	}

	/**
	 * constructor
	 * @param templateId
	 * @param strDescription
	 * @param strFormat
	 * @param strLocale
	 */
	public WcmTemplateRelationInfo(IDfId templateId, String strDescription, String strFormat, String strLocale)
	{
		m_templateId     = templateId;
		m_strDescription = strDescription;
		m_strFormat      = strFormat;
		m_strLocale      = strLocale;
	}

	/**
	 * obtain template id
	 * @return template's ID
	 */
	public IDfId getId()
	{
		return m_templateId;
	}

	/**
	 * obtain template's description
	 * @return template's description
	 */
	public String getDescription()
	{
		return m_strDescription;
	}

	/**
	 * obtain template's format
	 * @return template's format
	 */
	public String getFormat()
	{
		return m_strFormat;
	}

	/**
	 * Obtain template's locale name
	 * @return template's locale name
	 */
	public String getLocale()
	{
		return m_strLocale;
	}

	// "private" members
	private IDfId  m_templateId     = null;
	private String m_strDescription = null;
	private String m_strFormat      = null;
	private String m_strLocale      = null;
};
