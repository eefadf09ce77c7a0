/*
 * Reads and edits a portlet descriptor's fields (portlet name, per-locale display names and
 * descriptions, title info, supported locales, resource bundle, portlet class, expiration cache)
 * through a PortletDOMObj parsed from this object's content. Setters change only that in-memory
 * DOM. checkin serializes the modified DOM and validates it against the template of the owning
 * portlet. It then writes the result back as content and checks the object in. The owning portlet
 * is found through the PORTLET_DESCRIPTOR relation, and its template supplies the validation
 * rules.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.PortletDOMObj;
import com.seldevia.wcm.type.WcmContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.TransformerException;

/**
 * Default implementation of <code>IPcmPortletDescriptor</code>.
 * 
 */

public class PcmPortletDescriptor extends WcmContent
    implements IPcmPortletDescriptor 
{
    public String getPortletName() throws DfException{
		
		return getDom().getPortletName();
		
	}

	public void setPortletName(String name) throws DfException {
		
		getDom().setPortletName(name);
		
	}
	
	public String getDisplayName(String localeCode) throws DfException {
		
		return getDom().getPortletDisplayNameValue(localeCode);
		
	}
	
	public void setDisplayName(String displayName, String localeCode) throws DfException {
		
		getDom().setLocaleSpecificDisplayName(localeCode, displayName);
		
	}
	
	public void removeDisplayName(String localeCode) throws DfException {
		
		getDom().deleteLocaleSpecificDisplayName(localeCode);
		
	}

	public String getDescription(String localeCode) throws DfException {
		
        return getDom().getPortletDescriptionValue(localeCode);
		
	}

	public void setDescription(String description, String localeCode)
            throws DfException {
		
		getDom().setLocaleSpecificDescription(localeCode, description);
		
	}
	
	public void removeDescription(String localeCode) throws DfException {
		
		getDom().deleteLocaleSpecificDescription(localeCode);
		
	}

	public String getTitle() throws DfException {
		
		return getDom().getPortletInfoTitle();
		
	}

	@Override
	public void setTitle(String title) throws DfException {
		
		getDom().setPortletInfoTitle(title);
		
	}

	public String getShortTitle() throws DfException {
		
		return getDom().getPortletInfoShortTitle();
		
	}

	public void setShortTitle(String shortTitle) throws DfException {
		
		getDom().setPortletInfoShortTitle(shortTitle);
		
	}

	public String getKeywords() throws DfException {
		
		return getDom().getPortletInfoKeywords();
		
	}

	public void setKeywords(String keywords) throws DfException {
		
		getDom().setPortletInfoKeywords(keywords);
		
	}

	
	public void setDefaultLocale(String defaultLocale) throws DfException {
		
		getDom().setDefaultSupportedLocale(defaultLocale);
		
	}

	public String[] getSupportedLocales() throws DfException {
		
		return getDom().getSupportedLocales();
		
	}

	public void addSupportedLocale(String localeCode) throws DfException {
		
		getDom().addSupportedLocale(localeCode);
		
	}

	public void removeSupportedLocale(String localeCode) throws DfException {
		
		getDom().deleteSupportedLocale(localeCode);
		
	}

	public String getResourceBundleString() throws DfException {
		
		return getDom().getResourceBundle();
		
	}

	public void setResourceBundleString(String strResourceBundle)
			throws DfException {
		
		getDom().setResourceBundle(strResourceBundle);
		
	}

	public String getPortletClass() throws DfException {
		
		return getDom().getPortletClass();
		
	}

	public void setPortletClass(String name) throws DfException {
		
		getDom().setPortletClass(name);
		
	}

	public int getExpirationCache() throws DfException {
		
		// A missing, empty or non-numeric value yields -1. For example, "300" returns 300, while
		// "abc" is traced and also returns -1.
		String cache = getDom().getExpirationCache();
		if (cache != null && cache.length() > 0)
		{
			try {
				return Integer.parseInt(cache);
			}
			catch (NumberFormatException nfe) {
				Trace.println("Fail to parse portlet expiration cache: " + cache);
			}
		}
		
		return -1;
		
	}

	public void setExpirationCache(int time) throws DfException {
		
		// Stored as a decimal string, so a value such as -1 round-trips through getExpirationCache
		// unchanged.
		getDom().setExpirationCache(Integer.toString(time));
		
	}

	public String getTemplateSpecificParamValue(String paramName)
			throws DfException {
		
		return getDom().getTemplateSpecificParamValue(paramName);
		
	}
	
	public IDfId checkin() throws DfException {
		try {
			// The serialized bytes are copied into a separate input stream so validation can
			// consume them while modifiedContent stays intact for setContent.
			ByteArrayOutputStream modifiedContent = getDom().getModifiedDomAsContent();
			byte[] outPut = modifiedContent.toByteArray();
			ByteArrayInputStream finalResult = new ByteArrayInputStream(outPut);
			// Validation runs before setContent, so a descriptor that fails validation never
			// replaces the stored content and no checkin happens.
			validate(finalResult);
			setContent(modifiedContent);
		}
		catch (TransformerException te) {
			Trace.println("Fail to save portlet descriptor '" + getObjectId() + "': " + te.getMessage());
			PcmException pe = new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_SAVE_PORTLET_DESCRIPTOR_FAIL, getObjectId().getId(), te.getMessage(), null);
			pe.initCause(te);
			throw pe;
		}
		
		// Reached only after the validated DOM has been written back as content.
		return PcmUtil.performCheckinOperation(getWcmAppContext(), getSession(), this);
	}

	protected PortletDOMObj getDom()  throws DfException{
		
		// Parsed from the content only on first use and then reused, so every getter and setter
		// shares this instance and checkin reads the accumulated edits from it. Content changed by
		// other means afterwards is not re-read.
		if (m_dom == null) {
		
			m_dom   = new PortletDOMObj(getContent());
		
        }
		
		return m_dom;
		
	}

	protected IDfId getPortletId() throws DfException {
		// Resolves the parent portlet by following the PORTLET_DESCRIPTOR relation from this
		// supporting file.
		return PcmRelationUtil.getPortletFromSupportingFile(PcmRelation.PORTLET_DESCRIPTOR, this);
	}
	
	protected IPcmPortlet getPortlet() throws DfException {
		return (IPcmPortlet)getWcmAppContext().getObject(getPortletId(), 
				IPcmPortlet.class.getName(), getSession());
	}
	
	protected void validate(InputStream src) throws DfException {
		// The chain is: this descriptor, then its portlet, then the portlet's template id, then
		// the template object, whose rules drive the XMLValidator.
		IDfId templateId = getPortlet().getTemplateId();
		IPcmPortletTemplate tempDesc = (IPcmPortletTemplate)getWcmAppContext().getObject(templateId, 
				IPcmPortletTemplate.class.getName(), getSession());
		XMLValidator validator = new XMLValidator(tempDesc);
		try {
			validator.performValidation(src);
		}
		catch (Exception e) {
			Trace.println("Fail to validate portlet descriptor '" + getObjectId() + "': " + e.getMessage());
			PcmException pe = new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_VALIDATE_PORTLET_DESCRIPTOR_FAIL, getObjectId().getId(), e.getMessage(), null);
			pe.initCause(e);
			throw pe;
		}
	}
	
	/**
	 * Lazily built DOM shared by all accessors and by checkin.
	 */
	private PortletDOMObj 	m_dom = null;
	
}
