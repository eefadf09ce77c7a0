package com.seldevia.wcm.type;

import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

/**
 * Implementation of the <code>IWcmTypedObject</code> interface.
 */
public class WcmTypedObject implements IWcmTypedObject
{

	/**
	 * Initializes the interface (required method implementation).
	 *
	 * @param wcmAppContext Instance of IWcmAppContext.
	 */
	public void init(IWcmAppContext wcmAppContext)
	{
		// The reference is stored without a null check, and a later call replaces it.
		m_appContext = wcmAppContext;
	}

	/**
	 * Gets the current Application Context e.g. user/session/docbase context.
	 *
	 * @return wcmAppContext Instance of IWcmAppContext.
	 */
	public IWcmAppContext getWcmAppContext()
	{
		return (m_appContext);
	}

	/**
	 * Gets the current resource bundle from the application context.
	 *
	 * @return Instance of ResourceBundle.
	 */
	public ResourceBundle getResourceBundle()
	{
		// Needs init() with a non-null context first; otherwise m_appContext is null and this
		// throws NullPointerException.
		return (m_appContext.getWcmResourceBundle());
	}

	private IWcmAppContext m_appContext = null;
}
