package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.common.DfException;

/**
 * This class encapsulates the properties of a default portlet translation.  In addition
 * to a translation, a default translation contains portlet definition as well and 
 * therefore, it needs to override the portlet definition accesors to forward the calls to 
 * portlet descriptor.
 * 
 */
public class PcmPortletDefaultTranslation extends PcmPortletTranslation implements IPcmPortletDefaultTranslation
{
    /**
     * Each metadata setter updates the translation first and then copies the value to the
     * descriptor. If the descriptor update throws, the translation has already changed. Setters
     * ask for the descriptor with true and getters with false.
     */
    public void setTitle(String title) throws DfException 
    {
        super.setTitle(title);
        
        // copy title to portlet descriptor
        this.getPortletDescriptor(true).setTitle(title);
    }
    
    
    public void setShortTitle(String shortTitle) throws DfException 
    {
        super.setShortTitle(shortTitle);
        
        // copy short title to portlet descriptor
        this.getPortletDescriptor(true).setShortTitle(shortTitle);
    }
    
    
    public void setKeywords(String keywords) throws DfException 
    {
        super.setKeywords(keywords);
        
        // copy keywords to portlet descriptor
        getPortletDescriptor(true).setKeywords(keywords);
    }
  
	/**
	 * The portlet definition fields are not stored on the translation. Reads and writes go
	 * straight to the portlet descriptor.
	 */
	public String getPortletName() throws DfException
	{
		return getPortletDescriptor(false).getPortletName();
	}

	public void setPortletName(String name) throws DfException
	{
		getPortletDescriptor(true).setPortletName(name);

	}

	public String getResourceBundleString() throws DfException
	{
		return getPortletDescriptor(false).getResourceBundleString();
	}

	public void setResourceBundleString(String strResourceBundle) throws DfException
	{
		getPortletDescriptor(true).setResourceBundleString(strResourceBundle);

	}

	public String getPortletClass() throws DfException
	{
		return getPortletDescriptor(false).getPortletClass();
	}

	public void setPortletClass(String classpath) throws DfException
	{
		getPortletDescriptor(true).setPortletClass(classpath);
	}

	/**
	 * The expiration cache value is also read from and written to the descriptor.
	 */
	public int getExpirationCache() throws DfException
	{
		return getPortletDescriptor(false).getExpirationCache();
	}

	public void setExpirationCache(int time) throws DfException
	{
		getPortletDescriptor(true).setExpirationCache(time);
	}


	/**
	 * Gets the portlet parameter value which is specific for the portlet template.
	 * 
	 * @return the value of the given template specific parameter
	 */
	public String getTemplateSpecificParamValue(String paramName) throws DfException
	{
		// Template parameters are read only from the descriptor.
		return getPortletDescriptor(false).getTemplateSpecificParamValue(paramName);

	}

}
