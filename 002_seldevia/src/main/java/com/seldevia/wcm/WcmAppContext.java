package com.seldevia.wcm;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.wcm.services.WcmServiceFactory;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmFolder;
import com.seldevia.wcm.type.IWcmUserPreference;
import com.seldevia.wcm.type.WcmTypedObjectFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Per-docbase application context. Regular instances register themselves in the shared table under
 * the docbase name, so later lookups return the same instance. Object ids are cached as strings
 * and the object is fetched again through the caller's session, so a cached id stays usable with a
 * later session. Resource bundles are transient and rebuilt from m_locale.
 */
public class WcmAppContext implements IWcmAppContext,
				      Serializable
{

    /**
     *	Constructor method
     *
     *  @param sessionMgr A session manager.
     *  @param docbase    Docbase name.
     *  @param locale     Locale.
     */
    public WcmAppContext( IDfSessionManager sessionMgr,
			  String docbase,
			  Locale locale,
			  Hashtable appContextTable,
			  String tempDirectoryPath,
			   IWcmSessionLifecycleEvent.Registry appSessionRegistry)
    {
	// The public constructor always builds a regular context. Temporary contexts are created only
	// through getTempAppContext.
	this(sessionMgr, docbase, locale, appContextTable, tempDirectoryPath, appSessionRegistry, false); 
    }

    private WcmAppContext(IDfSessionManager sessionMgr,
			  String docbase,
			  Locale locale,
			  Hashtable appContextTable,
			  String tempDirectoryPath,
			  IWcmSessionLifecycleEvent.Registry appSessionRegistry,
			  boolean isTemporary)
    {
	m_sessionMgr = sessionMgr;
	m_strDocbase = docbase;
	m_locale = locale;
	m_appContextTable = appContextTable;
	m_tempDirectoryPath = tempDirectoryPath;
	m_sessionLifecycleEventRegistry = appSessionRegistry;
        m_isTemporary = new Boolean(isTemporary);
	// Only regular contexts go into the shared table keyed by docbase name, replacing any earlier
	// entry for that docbase. A temporary context has its own session manager and must not
	// displace the registered one. The startup task is scheduled only when a lifecycle registry is
	// given.
	if (!m_isTemporary.booleanValue())	{
	    m_appContextTable.put(docbase, this);
	    if (appSessionRegistry != null) {
		WcmAsyncTaskManager.get(this).scheduleStartupTask();
	    }
	}

	if(Trace.WCMAPPCONTEXT) {
	    String temporaryFlag = "";
	    if (m_isTemporary.booleanValue())
		temporaryFlag = "temporary";
	    else
		temporaryFlag = "regular";
	    // With no identity set for the docbase, the manager authenticates by principal, so the
	    // principal name is traced instead.
	    IDfLoginInfo info = m_sessionMgr.getIdentity(docbase);
	    String userName;
	    if (info == null) userName = m_sessionMgr.getPrincipalName();
	    else userName = info.getUser();
	    Trace.println("WcmAppContext: " + temporaryFlag + " app context is created: " + this.hashCode() + "\n"
			  +" for docbase =" + docbase + " and user =" + userName);
	}
    }

    /**
     * Create a temporary app context with its own session manager, using the
     * identity (password, login ticket or principal) of the current session manager.
     * Returns null if the temporary session manager can not be authenticated.
     */
   public IWcmAppContext getTempAppContext()
   {
	// The current identity is copied in one of three ways: password, fresh login ticket, or
	// principal name. Any failure returns null rather than throwing.
	IDfSessionManager oldDfSessionManager = getSessionManager();
	IDfLoginInfo oldLoginInfo = oldDfSessionManager.getIdentity(m_strDocbase);
        String password = null;
        String principle = null;
        if (oldLoginInfo != null) {
            password = oldLoginInfo.getPassword();
            // A null password is passed on as an empty string.
            if (password == null) {
                password = "";
            }
            else if (password.indexOf("DM_TICKET=") >= 0) {//ticketed login, get a new ticket from the current session
                if (Trace.WCMAPPCONTEXT)
                    Trace.println("WcmAppContext: the original login is ticketed");
                // A fresh ticket is taken from a session of the current manager instead of reusing
                // the stored one. That session is returned to the old manager in finally, also
                // when getLoginTicket fails.
                IDfSession dfSession = null;
                try {
                    dfSession = oldDfSessionManager.getSession(m_strDocbase);
                    password = dfSession.getLoginTicket();
                }
                catch (DfException e) {
                    if (Trace.WCMAPPCONTEXT) {
                        Trace.println("WcmAppContext: failed to create a temporary session manager to access " +
                                      m_strDocbase + " for user " + oldLoginInfo.getUser() + ", error=" +e.toString());
                    }
                    return null;
                }
                finally {
                    if (dfSession != null) {
                        oldDfSessionManager.release(dfSession);
                    }
                }
            }
        }
        else { //no identity set, use "principle".
            principle = oldDfSessionManager.getPrincipalName();
            // A missing or empty principal means the current manager has no identity to copy, so
            // no temporary context can be made.
            if (principle == null || principle.length() == 0 ) {
                if (Trace.WCMAPPCONTEXT)
                    Trace.println("WcmAppContext: failed to create a temporary session manager to access " + m_strDocbase +
                                  ", the original session manager lost the identity." );
		return null;
            }
            if (Trace.WCMAPPCONTEXT)
                Trace.println("WcmAppContext: the original login is 'principle'" );
        }

        IDfSessionManager dfSessionManager = null;
        IDfSession dfSession = null;
        IWcmAppContext newAppContext = null;
        try {
            // A new session manager, not the current one, so sessions of the temporary context are
            // separate from the caller's. The locale is passed in string form, e.g. Locale.US
            // gives "en_US".
            IDfClient dfClient = new DfClient();
            dfSessionManager = dfClient.newSessionManager();
            dfSessionManager.setLocale(m_locale.toString());
            // principle is non-null only in the no-identity branch. Otherwise user, domain,
            // security mode and user arg are copied and only the password is replaced, by the
            // fresh ticket or the empty string.
            if (principle != null) {//no 'password' or 'ticket' available
                dfSessionManager.setPrincipalName(principle);
            }
            else {
                DfLoginInfo loginInfo = new DfLoginInfo();
                loginInfo.setUser(oldLoginInfo.getUser());
                loginInfo.setPassword(password);
                loginInfo.setDomain(oldLoginInfo.getDomain());
                loginInfo.setSecurityMode(oldLoginInfo.getSecurityMode());
                loginInfo.setUserArg1(oldLoginInfo.getUserArg1());
                dfSessionManager.setIdentity(m_strDocbase, loginInfo);
            }
            dfSessionManager.setListener(new WcmSessionManagerEventListener());
            dfSession = dfSessionManager.getSession(m_strDocbase);//make sure it is authenticated
            // A session that is returned but not connected counts as a failed login. The finally
            // block still releases it.
            if (dfSession == null || !dfSession.isConnected()) {
                if (Trace.WCMAPPCONTEXT) {
                    Trace.println("WcmAppContext: failed to create a temporary session manager to access " + m_strDocbase + " for user " + oldLoginInfo.getUser());
                }
                return null;
            }
	    // The temporary flag keeps this context out of appContextTable and skips the startup task.
	    // It still shares the table, temp path and lifecycle registry.
	    newAppContext = new WcmAppContext(dfSessionManager, m_strDocbase, m_locale, m_appContextTable, m_tempDirectoryPath, 
						m_sessionLifecycleEventRegistry, true);
	    // The current thread's trace settings are carried over to the new context.
	    Trace.Context.get().applyToAppContext(newAppContext);
        }
        catch (DfException e) {
            if (Trace.WCMAPPCONTEXT) {
                Trace.println("WcmAppContext: failed to create a temporary session manager to access " + m_strDocbase + " for user " + oldLoginInfo.getUser() + ", error=" +e.toString());
            }
            return null;
        }
        finally {
	    // Only the probe session is released. The temporary session manager stays with the
	    // returned context.
	    if (dfSessionManager != null && dfSession != null) {
		dfSessionManager.release(dfSession);
            }
        }
	return newAppContext;	
   }

     /**
     * Returns a registry that contains the plugged-in session lifecycle event 
     * handlers. This method is not synchronized.
     *  
     */
    public IWcmSessionLifecycleEvent.Registry getSessionLifecycleEventRegistry() {
        return m_sessionLifecycleEventRegistry;
    }

    /**
     * Get the system config object
     *
     *  @param dfSession The session used to fetch the object.
     */
    public IWcmConfig getConfig( IDfSession dfSession )
	throws DfException
    {
	// The first call runs the name query; later calls fetch by the cached id through the given
	// session.
	if ( m_configId != null )
	{
	    IDfId configId = new DfId( m_configId );
	    return (IWcmConfig) getObject( configId,
					   IWcmConfig.class.getName(),
					   dfSession );
	}
	else
	{
	    IWcmConfig configObj = (IWcmConfig) getObjectByQualification( "wcm_config where object_name='System Configuration'",
									  IWcmConfig.class.getName(),
									  dfSession );
	    // A missing system configuration is an error and is never created here, unlike the user
	    // preference.
	    if ( configObj == null )
	    {
		throw new WcmException( getWcmResourceBundle(), IWcmException.WCM_E_SYSTEM_CONFIG_NOT_FOUND );
	    }

	    m_configId = configObj.getObjectId().getId();
	    return configObj;
	}
    }

    /**
     * Get the user preference object for the current user
     *
     *  @param dfSession The session used to fetch the object.
     */
    public IWcmUserPreference getUserPreference( IDfSession dfSession )
	throws DfException
    {
	if ( m_userPreferenceId != null )
	{
	    IDfId userPreferenceId = new DfId( m_userPreferenceId );
	    return (IWcmUserPreference) getObject( userPreferenceId,
						   IWcmUserPreference.class.getName(),
						   dfSession );
	}
	else
	{
	    // The preference is keyed by the user's OS name, with single quotes escaped for the DQL
	    // literal. If none exists, one is created under that name in the user preference folder,
	    // so later calls find it.
	    String strUserName = getUserOSName();
	    IWcmUserPreference wcmUserPref = (IWcmUserPreference) getObjectByQualification( "wcm_user_pref where object_name='"
											    + ( strUserName == null ? null : WcmUtil.escapeQuotes( strUserName, "'" ) ) + "'",
											    IWcmUserPreference.class.getName(),
											    dfSession );
	    if ( wcmUserPref == null )
	    {
		wcmUserPref = (IWcmUserPreference)
		    newObject( OBJECT_TYPE_USER_PREF, strUserName, USER_PREF_FOLDER, null, dfSession );
	    }

	    m_userPreferenceId = wcmUserPref.getObjectId().getId();
	    return wcmUserPref;
	}
    }


    /**
     * Get the folder "/WebPublisher Configuration/User Preferences/<user>/Change Sets".
     * If it does not exist, create one with the ACL for the current user only.
     *
     *  @param dfSession The session used to fetch the object.
     */
    public IWcmFolder getUserChangeSetFolder( IDfSession dfSession )
	throws DfException
    {
	// getUserSubFolder creates the folder when it is absent, so after this branch the id is always
	// set.
	if ( m_userChangeSetFolderId != null )
	{
	    IDfId folderId = new DfId( m_userChangeSetFolderId );
	    return (IWcmFolder) getObject( folderId,
					   IWcmFolder.class.getName(),
					   dfSession );
	}
	else
	{
	    IWcmFolder wcmChangeSet = getUserSubFolder( CHANGE_SET, "dm_folder", dfSession );
	    m_userChangeSetFolderId = wcmChangeSet.getObjectId().getId();
	    return wcmChangeSet;
	}
    }

	/**
	 * Get the folder "/WebPublisher Configuration/User Preferences/<user>/My Templates".
     * If it does not exist, create one with the ACL for the current user only.
	 *
	 *  @param dfSession The session used to fetch the object.
	 */
	public IWcmFolder getUserMyTemplatesFolder( IDfSession dfSession )
	    throws DfException
	{
		if ( m_userMyTemplatesFolderId != null )
		{
		    IDfId folderId = new DfId( m_userMyTemplatesFolderId );
		    return (IWcmFolder) getObject( folderId,
						   IWcmFolder.class.getName(),
						   dfSession );
		}
		else
		{
		    IWcmFolder wcmMyTemplatesFolder = getUserSubFolder( MY_TEMPLATES, "dm_folder", dfSession );
		    m_userMyTemplatesFolderId = wcmMyTemplatesFolder.getObjectId().getId();
		    return wcmMyTemplatesFolder;
		}
		    
	}

    public String getUserMyTemplatesFolderId(IDfSession dfSession)
	throws DfException {
	// Forces the lookup, and creation if needed, so the cached id is filled before it is returned.
	if (m_userMyTemplatesFolderId == null ) {
	    getUserMyTemplatesFolder(dfSession);
	}
	return m_userMyTemplatesFolderId;
    }

	/**
	 * Get the folder "/WebPublisher Configuration/User Preferences/<user>/My Templates" Path
     * If it does not exist, create one with the ACL for the current user only.
	 *
	 */
	public String getUserMyTemplatesFolderPath()
	    throws DfException
	{
		// Stays empty when the folder has no path. For a folder linked in several places only the
		// first path is used.
		String strPath = "";
		IDfSession session = null;

		try
	 	{
			// Uses its own session from the shared manager, released in finally.
			session = getSessionManager().getSession(getDocbase());
			IWcmFolder myTemplatesFolder = this.getUserMyTemplatesFolder(session);
			if (null!=myTemplatesFolder && myTemplatesFolder.getFolderPathCount() > 0)
			{
				strPath = myTemplatesFolder.getFolderPath(0);
			}
		}
		finally
		{
			getSessionManager().release(session);
		}
		return strPath;
	}

    /**
     * Get the folder "/WebPublisher Configuration/User Preferences/<user>/Private Supporting Files".
     * If it does not exist, create one with the ACL for the current user only.
     *
     *  @param dfSession The session used to fetch the object.
     */
    public IWcmFolder getUserSupportingDocFolder( IDfSession dfSession )
	throws DfException
    {
	if ( m_userSupportingDocFolderId != null )
	{
	    IDfId folderId = new DfId( m_userSupportingDocFolderId );
	    return (IWcmFolder) getObject( folderId,
					   IWcmFolder.class.getName(),
					   dfSession );
	}
	else
	{
	    // Private supporting files use the wcm_supporting_doc folder type, not dm_folder.
	    IWcmFolder supportingDocFolder =
		getUserSubFolder( PRIVATE_SUPPORTING_DOC, OBJECT_TYPE_SUPPORTING_DOC, dfSession );

	    m_userSupportingDocFolderId = supportingDocFolder.getObjectId().getId();
	    return supportingDocFolder;
	}
    }

    /**
     * Get the folder "/WebPublisher Configuration/Change Set Supporting Files".
     *
     *  @param dfSession The session used to fetch the object.
     */
     public IWcmFolder getPublicSupportingDocFolder( IDfSession dfSession )
	throws DfException
    {
	if ( m_publicSupportingDocFolderId != null )
	{
	    IDfId folderId = new DfId( m_publicSupportingDocFolderId );
	    return (IWcmFolder) getObject( folderId,
					   IWcmFolder.class.getName(),
					   dfSession );
	}
	else
	{
	    // This folder sits directly under the configuration cabinet, not under the user folder, so
	    // every user shares it. getFolder creates it if missing.
	    IDfFolder wpConfigCabinet =
		dfSession.getFolderByPath( "/WebPublisher Configuration" );

	    IWcmFolder supportingDocFolder =
		getFolder( wpConfigCabinet.getObjectId(),
			   PUBLIC_SUPPORTING_DOC,
			   OBJECT_TYPE_SUPPORTING_DOC,
			   dfSession );

	    m_publicSupportingDocFolderId = supportingDocFolder.getObjectId().getId();
	    return supportingDocFolder;
	}
    }

    /**
     * Get the folder "/WebPublisher Configuration/User Preferences/<user>/Temp".
     *
     *  @param dfSession The session used to fetch the object.
     */
    public IWcmFolder getUserTempFolder( IDfSession dfSession )
	throws DfException
    {
	if ( m_userTempFolderId != null )
	{
            IDfId folderId = new DfId( m_userTempFolderId );
	    return (IWcmFolder) getObject( folderId,
					   IWcmFolder.class.getName(),
					   dfSession );
	}
	else
	{
	    IWcmFolder tempFolder = getUserSubFolder( TEMP_FOLDER, "dm_folder", dfSession );
	    m_userTempFolderId = tempFolder.getObjectId().getId();
	    return tempFolder;
	}
    }

    /**
     * Get the java.util.ResourceBundle object for the default
     * WCM exception nls message file.
     *
     * @return The java.util.ResourceBundle object.
     *
     * @throws MissingResourceException The default WCM nls message file is missing
     */
    public ResourceBundle getWcmResourceBundle()
	throws MissingResourceException
    {
	// Built lazily with the context locale. If the bundle is missing, the field stays null and
	// every call throws again.
	if ( m_resourceBundle == null )
	{
	    m_resourceBundle = ResourceBundle.getBundle( WCM_RESOURCE_BUNDLE_NAME,
                                                         m_locale );
	}

        return m_resourceBundle;
    }

    /**
     * Query the NLS string from the resource bundle file
     *
     *  @param strKey       The msg key to the resource bundle file.
     *
     *  @return             The actual nls string corresponds to the msg key
     */
    public String getWcmNlsString( String strKey )
    {
	return WcmUtil.getBundleString( getWcmNlsBundle(), strKey );
    }

    /**
     * Query the NLS string from the resource bundle file
     *
     *  @param strKey       The msg key to the resource bundle file.
     *  @param arg1         The argument used in the msg.
     *  @param arg2         The argument used in the msg.
     *  @param arg3         The argument used in the msg.
     *
     *  @return             The actual nls string corresponds to the msg key
     */
    public String getWcmNlsString( String strKey,
				   String arg1,
				   String arg2,
				   String arg3 )
    {
	// Always three arguments; unused slots are passed as null.
	return WcmUtil.getFormattedBundleString( getWcmNlsBundle(),
						 strKey,
						 new String[] { arg1, arg2, arg3 } );
    }

    /**
     * Get the service object from the service factory.
     *
     *  @param strInterfacePath The Java interface path.
     */
    public IDfService getService( String strInterfacePath )
	throws DfException
    {
	return WcmServiceFactory.getService( strInterfacePath, this,
					     getServiceResourceBundle() );
    }

    /**
     * Gets an object by its id.
     *
     * For object types that are not supported by this method, use the
     * other getObject method with the explicit Java interface path
     * input.
     *
     *  @param objectId      The object Id.
     *  @param dfSession     The session used to fetch the object.
     *                       The session has to match the object Id
     *                       docbase id.
     */
    public IDfPersistentObject getObject( IDfId objectId,
					  IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.getObject( objectId,
						dfSession,
						this );
    }

    /**
     * Gets an object by its id and Java interface path.
     *
     * Use this method if there is no support for the object type.
     *
     *  @param objectId      The object Id.
     *  @param strInterfacePath The Java interface path of the object.
     *  @param dfSession     The session used to fetch the object.
     *                       The session has to match the object Id
     *                       docbase id.
     */
    public IDfPersistentObject getObject( IDfId objectId,
					  String strInterfacePath,
					  IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.getObject( objectId,
						strInterfacePath,
						dfSession,
						this );
    }

    /**
     * Gets an object by specifying the query
     * qualification.
     * See also getObject( IDfId objectId, IDfSession dfSession ).
     *
     *  @param strQualification The qualification, which contains
     *                          the object type.
     *  @param strInterfacePath The Java interface path of the object.
     *  @param dfSession        The session used to fetch the object.
     */
    public IDfPersistentObject getObjectByQualification( String strQualification,
							 String strInterfacePath,
							 IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.getObjectByQualification( strQualification,
							       strInterfacePath,
							       dfSession,
							       this );
    }

    /**
     * Gets an object by specifying the query
     * qualification.
     * See also getObject( IDfId objectId, IDfSession dfSession ).
     *
     * If there is no support for the object type, use the other
     * getObjectByQualification method with the Java interface
     * path input.
     *
     *  @param strQualification The qualification, which contains
     *                          the object type.
     *  @param dfSession        The session used to fetch the object.
     */
    public IDfPersistentObject getObjectByQualification( String strQualification,
							 IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.getObjectByQualification( strQualification,
							       dfSession,
							       this );
    }

    /**
     * Get an object given its path.
     *
     *  @param strObjPath    Object path.
     *  @param dfSession     Session used.
     *
     *  @return Content object
     */
    public IDfPersistentObject getObjectByPath( String strObjPath,
						IDfSession dfSession )
	throws DfException
    {
	// Splits off a "?name=value&..." suffix. Example: "/Site/index.htm?language=fr" gives folder
	// "/Site", object name "index.htm" and parameters {language=fr}.
	String strObjPathWithoutLocale = strObjPath;
	Map parameters = new HashMap();

	// object path
	int position = strObjPath.lastIndexOf( "/" );
	// A path whose only slash is the leading one, such as "/Site", is looked up as a folder
	// instead.
	if ( position > 0 )
	{
	    int paramIndex = strObjPath.indexOf("?");
	    if (paramIndex != -1) {
		String fileParams = strObjPath.substring(paramIndex+1);
		strObjPathWithoutLocale = strObjPath.substring(0, paramIndex);
		String[] params = fileParams.split("&");
		for (int i=0; i<params.length; i++) {
		    String[] tmp = params[i].split("=");
		    // Pairs without exactly one "=" are skipped, e.g. "a=b=c" or "a=". A repeated key
		    // keeps its last value.
		    if (tmp.length==2) {
			parameters.put(tmp[0], tmp[1]);
		    }
		}
	    }

	    // Initial capacity only; the extra 64 covers the fixed DQL text around the path.
	    int allocationSize = strObjPath.length() + 64;
	    StringBuffer qualification = new StringBuffer(allocationSize);
	    qualification.append("dm_sysobject where folder ('");
	    qualification.append(WcmUtil.escapeQuotes(strObjPathWithoutLocale.substring(0, position), "'"));
	    qualification.append("') and object_name = '");
	    qualification.append(WcmUtil.escapeQuotes(strObjPathWithoutLocale.substring(position+1), "'"));
	    qualification.append('\'');

	    // check locale
	    String localeStr = (String)parameters.get("language");
	    // For the default locale, objects with a blank language code also match. Descending order
	    // sorts the exact code, e.g. 'fr', ahead of ' '. Any other locale must match exactly. An
	    // absent or blank language parameter adds no filter.
	    if (localeStr!=null && localeStr.trim().length()>0)  {
		String defaultLocale = (getConfig(dfSession)).getDefaultLocaleCode();
		String escapedLocaleStr = WcmUtil.escapeQuotes(localeStr, "'");
		if (localeStr.equals(defaultLocale)) {
		    qualification.append(" and language_code in('"+escapedLocaleStr+"',' ') order by language_code desc");
		}
		else {
		    qualification.append(" and language_code='"+escapedLocaleStr+"'");
		}
	    }
	    return getObjectByQualification(qualification.toString(), dfSession);
	}
	else
	{
	    return getFolderByPath(strObjPath, dfSession);
	}
    }

    /**
     * Get an object given its path.
     *
     *  @param strObjPath       Object path.
     *  @param strInterfacePath Java interface path of the object.
     *  @param dfSession        Session used.
     */
    public IDfPersistentObject getObjectByPath( String strObjPath,
						String strInterfacePath,
						IDfSession dfSession )
	throws DfException
    {
	// object path
	int position = strObjPath.lastIndexOf( "/" );
	// This overload does not split off query parameters; the whole path is used as given.
	if ( position > 0 )
	{
	    int allocationSize = strObjPath.length() + 64;
	    StringBuffer qualification = new StringBuffer( allocationSize );
	    qualification.append( "dm_sysobject where folder ('" );
	    qualification.append( WcmUtil.escapeQuotes( strObjPath.substring( 0, position ), "'" ) );
	    qualification.append( "') and object_name = '" );
	    qualification.append( WcmUtil.escapeQuotes( strObjPath.substring( position + 1 ), "'" ) );
	    qualification.append( '\'' );

	    return getObjectByQualification( qualification.toString(), strInterfacePath, dfSession );
	}
	else
	{
	    return getFolderByPath( strObjPath, strInterfacePath, dfSession );
	}
    }

    /**
     * Get a folder given its path.
     *
     *  @param strFolderPath  Folder path.
     *  @param dfSession      Session used.
     */
    public IDfFolder getFolderByPath( String strFolderPath, IDfSession dfSession )
	throws DfException
    {
	int allocationSize = strFolderPath.length() + 64;
	StringBuffer qualification = new StringBuffer( allocationSize );
	// "any" matches when any of the folder's repeating paths equals the given one, so a folder
	// linked in several places is found by each path.
	qualification.append( "dm_folder where any r_folder_path = '" );
	qualification.append( WcmUtil.escapeQuotes( strFolderPath, "'" ) );
	qualification.append( '\'' );
	return (IDfFolder) getObjectByQualification( qualification.toString(), dfSession );
    }

    /**
     * Get a folder given its path.
     *
     *  @param strFolderPath  Folder path.
     *  @param strInterfacePath Java interface path of the object.
     *  @param dfSession      Session used.
     */
    public IDfFolder getFolderByPath( String strFolderPath,
				      String strInterfacePath,
				      IDfSession dfSession )
	throws DfException
    {
	int allocationSize = strFolderPath.length() + 64;
	StringBuffer qualification = new StringBuffer( allocationSize );
	qualification.append( "dm_folder where any r_folder_path = '" );
	qualification.append( WcmUtil.escapeQuotes( strFolderPath, "'" ) );
	qualification.append( '\'' );
	return (IDfFolder) getObjectByQualification( qualification.toString(), strInterfacePath, dfSession );
    }

    /**
     * Create a new content object linked to the specified folder.
     *
     *  @param strObjectTypeName The object type name of the new
     *                           content object.
     *  @param strObjectName     The object name of the new content object.
     *  @param strFolderSpec     The folder path or object id of the linked
     *                           folder.
     *  @param strAspectName     The aspect name used to create the object.
     *  @param dfSession    The session to create the object.
     */
    public IDfPersistentObject newObject( String strObjectTypeName,
					  String strObjectName,
					  String strFolderSpec,
					  String strAspectName,
					  IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.newObject( strObjectTypeName,
						strObjectName,
						strFolderSpec,
						strAspectName,
						dfSession,
						this );
    }

    /**
     * Create a new object with type name.
     *
     *  @param strTypeName  The object type name of the new object.
     *  @param dfSession    The session to create the object.
     *
     */
    public IDfPersistentObject newObject( String strTypeName,
					  IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.newObject( strTypeName,
						dfSession,
						this );
    }

    /**
     * Create a new object with type name.
     *
     *  @param strTypeName      The object type name of the new object.
     *  @param strInterfacePath Java interface path of the object.
     *  @param dfSession        The session to create the object.
     *
     */
    public IDfPersistentObject newObject( String strTypeName,
					  String strInterfacePath,
					  IDfSession dfSession )
	throws DfException
    {
	return WcmTypedObjectFactory.newObject( strTypeName,
                                                strInterfacePath,
						dfSession,
						this );
    }


    /**
     * Returns the hashtable of this application context.
     */
    public Hashtable getHashtable()
    {
	// The table lives in the shared appContextTable under "SESSION_HASHTABLE." plus the docbase
	// name, e.g. "SESSION_HASHTABLE.repo1". Every context for that docbase sharing the table,
	// temporary ones included, sees the same entries.
	if ( m_hashtable == null )
	{
	    StringBuffer strBuffer =
		new StringBuffer( SESSION_HASHTABLE_KEY );
	    strBuffer.append( m_strDocbase );
	    String key = strBuffer.toString();

	    m_hashtable = (Hashtable) m_appContextTable.get( key );
	    if ( m_hashtable == null )
	    {
                m_hashtable = new Hashtable();
		m_appContextTable.put( key, m_hashtable );
	    }
	}

	return m_hashtable;
    }

    /**
     * Returns the global hashtable that is shared among all application contexts.
     */
    public static Hashtable getGlobalHashtable()
    {
	return g_hashtable;
    }

    /**
     * Clear all local and global hashtables.
     * To free up memory when the user finishes the session.
     */
    public void clearAllHashtables()
    {
	// Clears the docbase table shared with other contexts of the same docbase, and the static
	// table shared by every context in the JVM.
	getHashtable().clear();
	g_hashtable.clear();
    }

    /**
     * Returns the docbase this application context connects to.
     */
    public String getDocbase()
    {
	return m_strDocbase;
    }

    /**
     * Returns the session manager this application context uses.
     */
    public IDfSessionManager getSessionManager()
    {
	return m_sessionMgr;
    }

    /**
     * Returns the docbase user name.
     */
    public String getDocbaseUserName()
	throws DfException
    {
	// Not cached; each call borrows a session and releases it even when the call throws.
	IDfSession dfSession =
	    m_sessionMgr.getSession( m_strDocbase );
	try
	{
	    return dfSession.getLoginUserName();
	}
	finally
	{
	    m_sessionMgr.release( dfSession );
	}
    }

    /**
     * Get the OS name of the current user.
     * The name is cached after the first call.
     *
     * @return The current user OS name.
     */
    public String getUserOSName()
	throws DfException
    {
	// Only a non-null name is cached; a null OS name is looked up again on the next call.
	if ( m_userOSName != null )
	{
	    return m_userOSName;
	}

	IDfSession session = null;
	try
	{
	    session = getSessionManager().getSession( getDocbase() );
	    IDfUser dfUser = session.getUser( getDocbaseUserName() );
	    m_userOSName = dfUser.getUserOSName();
	}
	finally
	{
	    getSessionManager().release( session );
	}

	return m_userOSName;
    }

    /**
     * Get an app context, which connects to a possibly
     * different docbase. The registered app context of that docbase
     * is returned if there is one; otherwise a new app context is
     * created with the same session manager.
     *
     *  @param docbaseName Docbase name.
     *
     *  @return A app context.
     */
    public IWcmAppContext getAnotherAppContext( String docbaseName )
    {
	// Temporary contexts are never found here. A missing entry gets a new regular context that
	// registers itself under docbaseName, so later calls reuse it. It shares this context's
	// session manager.
	Object appContext = m_appContextTable.get( docbaseName );
	if ( appContext == null )
	{
            return new WcmAppContext( m_sessionMgr,
				      docbaseName,
				      m_locale,
				      m_appContextTable,
				      m_tempDirectoryPath,
				      m_sessionLifecycleEventRegistry);
	}
	else
	{
	    return (IWcmAppContext) appContext;
	}
    }


    /**
     * Get the temporary directory path.
     *
     * @return the temporary directory path.
     */
    public String getTempDirectoryPath()
    {
	return m_tempDirectoryPath;
    }

    /**
     * Get the locale object.
     *
     * @return the locale object.
     */
    public Locale getLocale()
    {
	return m_locale;
    }

    /**
     * Get the docbaseId on this docbase.  Cached after the first invocation
     *
     *  @param session - the session used to fetch the system config object
     * @return the docbaseId string.
     */
    public String getDocbaseId(IDfSession session) throws DfException {

	// Derived from the system config object's id, so it throws when that object does not exist.
	if( null == m_docbaseId ) {
	    IWcmConfig config=getConfig(session);
	    m_docbaseId=(config.getObjectId()).getDocbaseId();
	}


	return m_docbaseId;

    }

    private ResourceBundle getWcmNlsBundle()
	throws MissingResourceException
    {
	if ( m_nlsResourceBundle == null )
	{
	    m_nlsResourceBundle = ResourceBundle
		.getBundle( WCM_NLS_RESOURCE_BUNDLE_NAME,
			    m_locale );
	}

        return m_nlsResourceBundle;
    }

    private IWcmFolder getUserSubFolder( String strName,
					 String strType,
					 IDfSession dfSession )
	throws DfException
    {
	// The user folder under User Preferences is named after the docbase user name, while the
	// preference object uses the OS name. It is created as dm_folder if missing, and its id is
	// cached for all sub folders.
	if ( m_userFolderId == null )
	{
	    IDfFolder userPrefFolder = (IDfFolder)
		dfSession.getObjectByPath( USER_PREF_FOLDER );
	    IWcmFolder userFolder =
		getFolder( userPrefFolder.getObjectId(),
			   getDocbaseUserName(),
			   null,
			   dfSession );
	    m_userFolderId = userFolder.getObjectId().getId();
	}

	return getFolder( new DfId( m_userFolderId ),
			  strName,
			  strType,
			  dfSession );
    }

    private IWcmFolder getFolder( IDfId userFolderId,
				  String strName,
				  String strType,
				  IDfSession dfSession )
	throws DfException
    {
	// A null type means a plain dm_folder.
	if ( strType == null )
	{
	    strType = "dm_folder";
	}

	// Example: "dm_folder where object_name='Temp' and Folder(ID('<id>'))". Only objects directly
	// in that folder match.
	String strQual = strType + " where object_name='" +
	    WcmUtil.escapeQuotes( strName, "'" ) + "' and Folder" +
	    "(ID('" + userFolderId.getId() + "'))";

	IWcmFolder wcmFolder =
	    (IWcmFolder) getObjectByQualification( strQual,
						   IWcmFolder.class.getName(),
						   dfSession );
	if ( wcmFolder == null )
	{
	    try
	    {
		wcmFolder =
		    (IWcmFolder) newObject( strType, strName, userFolderId.getId(),
					    IWcmFolder.class.getName(),
					    dfSession );

		// The default ACL is set only on newly created folders; an existing folder's ACL is left
		// as is.
		wcmFolder.setDefaultACL();
	    }
	    catch ( DfException dfe )
	    {
		// In case another thread just created one.
		wcmFolder =
		    (IWcmFolder) getObjectByQualification( strQual,
							   IWcmFolder.class.getName(),
							   dfSession );
		// If the query still finds nothing, the original creation error is rethrown.
		if ( wcmFolder == null )
		{
		    throw dfe;
		}
	    }
	}

	return wcmFolder;
    }

    private ResourceBundle getServiceResourceBundle()
	throws MissingResourceException
    {
	if ( m_serviceResourceBundle == null )
	{
	    m_serviceResourceBundle = ResourceBundle
		.getBundle( SERVICE_RESOURCE_BUNDLE_NAME,
			    m_locale );
	}

        return m_serviceResourceBundle;
    }

    private IDfSessionManager m_sessionMgr = null;
    private String m_strDocbase = null;
    private Locale m_locale = null;
    private Hashtable m_appContextTable = null;

    /**
     * Static, shared by every context in the JVM and not serialized with an instance.
     */
    private static Hashtable g_hashtable =  new Hashtable();
    private Hashtable m_hashtable = null;

    /**
     * Cached object ids; null means not looked up yet. Unlike the bundles, they are serialized
     * with the context.
     */
    private String m_configId = null;
    private String m_userPreferenceId = null;
    private String m_userChangeSetFolderId = null;
    private String m_userMyTemplatesFolderId = null;
    private String m_userSupportingDocFolderId = null;
    private String m_publicSupportingDocFolderId = null;
    private String m_userTempFolderId = null;
    private String m_userFolderId = null;
    private String m_docbaseId = null;
    private String m_tempDirectoryPath = null;

    /**
     * Transient, so after deserialization they are null and rebuilt on first use.
     */
    private transient ResourceBundle m_resourceBundle = null;
    private transient ResourceBundle m_nlsResourceBundle = null;
    private transient ResourceBundle m_serviceResourceBundle = null;

    private String m_userOSName = null;

    /**
     * Always overwritten in the constructor.
     */
    private Boolean m_isTemporary = new Boolean(false);
    private IWcmSessionLifecycleEvent.Registry m_sessionLifecycleEventRegistry = null;

    private static final String OBJECT_TYPE_USER_PREF =
				"wcm_user_pref";
    private static final String OBJECT_TYPE_SUPPORTING_DOC =
				"wcm_supporting_doc";
    private static final String SESSION_HASHTABLE_KEY =
				"SESSION_HASHTABLE.";

    private static final String WCM_SYSTEM_CABINET =
				"/WebPublisher Configuration";
    private static final String USER_PREF_FOLDER =
				"/WebPublisher Configuration/User Preferences";
    private static final String CHANGE_SET =
				"Change Sets";
    private static final String MY_TEMPLATES =
				"My Templates";
    private static final String PRIVATE_SUPPORTING_DOC =
				"Private Supporting Files";
    private static final String PUBLIC_SUPPORTING_DOC =
				"Change Set Supporting Files";
    private static final String TEMP_FOLDER =
				"Temp";
    private static final String SYSTEM_CONFIGURATION_NAME =
				"System Configuration";
    private static final String WCM_RESOURCE_BUNDLE_NAME =
				"com.seldevia.wcm.resources.WcmNlsException";
    private static final String SERVICE_RESOURCE_BUNDLE_NAME =
				"com.seldevia.wcm.resources.WcmServiceNlsException";
    private static final String WCM_NLS_RESOURCE_BUNDLE_NAME =
				"com.seldevia.wcm.resources.WcmServerMethodNlsString";
}
