package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfDynamicInheritance;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;

import java.util.ResourceBundle;

/**
 * Implementation of a generic WCM <code>IDfSysObject</code> interface.
 */
public abstract class WcmSysObject extends DfSysObject implements IWcmTypedObject, IDfDynamicInheritance, IDfBusinessObject
{
    /**
     * Sets default ACL for this object. 
     */   
    public void setDefaultACL() throws DfException 
    { 
        // Needs init() to have supplied the app context. Until then the delegate holds null.
        WcmUtil.setDefaultACL(getWcmAppContext(), getObjectId()); 
    } // setDefaultACL()

	/**
	 * Initializes the interface (required method implementation).
	 *
	 * @param wcmAppContext Instance of IWcmAppContext.
	 */
	public void init(IWcmAppContext wcmAppContext)
	{
		// Subclasses such as WcmLocale and WcmUserPreference share this delegate, so one init()
		// call serves getWcmAppContext and getResourceBundle.
		m_wcmTypedObject.init(wcmAppContext);
	}

	/**
	 * Gets the current Application Context e.g. user/session/docbase context.
	 *
	 * @return wcmAppContext Instance of IWcmAppContext.
	 */
	public IWcmAppContext getWcmAppContext()
	{
		return m_wcmTypedObject.getWcmAppContext();
	}

	/**
	 * Gets the current resource bundle from the application context.
	 *
	 * @return Instance of ResourceBundle.
	 */
	public ResourceBundle getResourceBundle()
	{
		return m_wcmTypedObject.getResourceBundle();
	}

	/* place holder */
	public String getVersion()
	{
		return ("6.0");
	}

	/* place holder */
	public String getVendorString()
	{
		return ("Copyright \u00a9 2002-2007 Sample Vendor Inc. All rights reserved.");
	}

	/* place holder */
	public boolean isCompatible(String version)
	{
		// Any version string, including null, is reported compatible.
		return (true);
	}

	/* place holder */
	public boolean supportsFeature(String feature)
	{
		return (false);
	}

	/** Delegate object - contains implmentation for init() and getWcmAppContext(). */
	private IWcmTypedObject m_wcmTypedObject = new WcmTypedObject();
}
