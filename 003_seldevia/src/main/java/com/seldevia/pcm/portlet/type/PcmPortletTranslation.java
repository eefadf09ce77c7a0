/*
 * Stores one translation's display name, description, short title and keywords as its own
 * attributes. Setting the display name or description also writes the value into the parent
 * portlet's descriptor under this translation's locale. init must supply the parent portlet before
 * those setters run, otherwise a RuntimeException is thrown. The descriptor is fetched lazily,
 * checked out on the first edit, and checked in by this object's checkin before the translation
 * itself.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.wcm.type.WcmContent;

import java.util.StringTokenizer;

/**
 * Default implementation of <code>IPcmPortletTranslation</code>.
 * 
 */

public class PcmPortletTranslation extends WcmContent
		implements IPcmPortletTranslation, IPcmPortletChild 
{

	public String getDisplayName() throws DfException {

		return getString("display_name");

	}	

	public void setDisplayName(String displayName) throws DfException {

		setString("display_name", displayName);
		// Obtaining the descriptor with modify true checks it out if needed and marks it dirty, so
		// checkin will persist this change.
		getPortletDescriptor(true).setDisplayName(displayName, getLocale());

	}	

	public String getDescription() throws DfException {

		return getString("description");

	}	

	public void setDescription(String description) throws DfException {

		setString("description", description);
		getPortletDescriptor(true).setDescription(description, getLocale());

	}	

	public String getShortTitle() throws DfException {

		return getString("short_title");

	}	

	public void setShortTitle(String shortTitle) throws DfException {

		// Kept only on this object; unlike display name and description, it is not copied into the
		// portlet descriptor.
		setString("short_title", shortTitle);

	}

	public String getKeywords() throws DfException{

		return getAllRepeatingStrings("keywords", ",");

	}	

	public void setKeywords(String keywords) throws DfException {

		// Old values are cleared first. StringTokenizer skips empty tokens but keeps surrounding
		// spaces, so "a,,b" stores "a" and "b", and "a, b" stores "a" and " b".
		removeAll("keywords");
		StringTokenizer token = new StringTokenizer(keywords, ",");
		int noOfTokens = token.countTokens();
		for (int i=0; i<noOfTokens; i++){

			setRepeatingString("keywords", i, token.nextToken());

		}

	}	

	public void setAsDefaultTranslation() throws DfException {

		setBoolean("default_resourcebundle", true);

	}

	public boolean isDefaultTranslation() throws DfException {

		return getBoolean("default_resourcebundle");

	}
	
	public IDfId checkin() throws DfException {
		// The descriptor is checked in before this object. The reference is then dropped, so the
		// next edit fetches and checks it out again.
		if (m_bDescriptorDirty) {
			m_portletDesc.checkin();
			m_portletDesc = null;
			m_bDescriptorDirty = false;
		}
		
		return PcmUtil.performCheckinOperation(getWcmAppContext(), getSession(), this);
	}
	
	public void init(IPcmPortlet portlet) {
		m_portlet = portlet;
	}
	
	protected IPcmPortletDescriptor getPortletDescriptor(boolean modify) throws DfException {
		if (m_portletDesc == null) {
			if (m_portlet == null)
				throw new RuntimeException("Please call init() method first to specify the parent Portlet object.");
			m_portletDesc = m_portlet.getPortletDescriptor();
		}
		// Checkout happens at most once per dirty cycle and is skipped when the descriptor is
		// already checked out.
		if (modify && !m_bDescriptorDirty) {
			if (!m_portletDesc.isCheckedOut())
				m_portletDesc.checkout();
			m_bDescriptorDirty = true;
		}
		return m_portletDesc;
	}
	
	protected IPcmPortletDescriptor m_portletDesc = null;
	protected IPcmPortlet m_portlet = null;
	protected boolean m_bDescriptorDirty = false;
}
