package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

/**
 * Base class for WCM services.
 * 
 * <br><br>
 * Provides
 * <ul>
 * <li>an init method, used to initialize the service</li>
 * <li>a method to return its resource bundle</li>
 * <li>a method to return the appcontext the service is using</li>
 * <li>methods to get and release a session</li>
 * <li>methods to return the vendor and version</li></ul>
 */
public class WcmService extends DfService implements IWcmService
{
	/**
     * Get a Session for the docbase of the app context
     * @throws DfException
     */
    public IDfSession getDfSession() throws DfException {
    	// Each call takes a new session from the context's manager. The caller must release it,
    	// e.g. with releaseDfSession.
    	String docbaseName = getWcmAppContext().getDocbase();
		IDfSessionManager sessionManager = getWcmAppContext().getSessionManager();
		return sessionManager.getSession(docbaseName);   	
    }
    
	public ResourceBundle getServiceResourceBundle() {
		return m_bundle;
	}

	public IWcmAppContext getWcmAppContext() {
		return m_appContext;
	}

	/**
	 * init must run before the other methods. Both arguments are required; null throws
	 * NullPointerException.
	 */
	public void init(IWcmAppContext wcmAppContext, ResourceBundle bundle) {
		if ( wcmAppContext == null || bundle == null)
        {
            throw new NullPointerException();
        }
		
		m_appContext = wcmAppContext;
		m_bundle = bundle;
		
		// A session manager already set on the base service is kept; the context's manager is used
		// only when none is set.
		if ( getSessionManager() == null )
        {
            setSessionManager(wcmAppContext.getSessionManager());   // Use the sessionManager in the appContext
        }
	}

	/**
     * releases  session back into the session pool
     * @param session -- session to release
     */
	public void releaseDfSession(IDfSession session){
		// Null is ignored so callers can release unconditionally in finally.
		if( session != null)
		{
			getWcmAppContext().getSessionManager().release(session);
		}
	}
	
	public String getVendorString() {
		return "Copyright \u00A9 2002-2007 Acme Software Ltd. All rights reserved.";
	}

	public String getVersion() {
		return "6.0";
	}

	/**
	 * Every version string is accepted.
	 */
	public boolean isCompatible(String version) {
		return true;
	}
    
	private IWcmAppContext m_appContext = null;
    private ResourceBundle m_bundle = null;
	
}
