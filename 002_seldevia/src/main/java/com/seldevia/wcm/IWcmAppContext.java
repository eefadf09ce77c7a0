package com.seldevia.wcm;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmFolder;
import com.seldevia.wcm.type.IWcmUserPreference;

import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An application context is associated with a docbase. An IWcmAppContext provides
 * methods of resolving server-side configuration data so that Wcm*
 * objects, i.e. objects of subtypes of wcm_*, may be accessed.
 */
public interface IWcmAppContext {

    /**
     * Gets the id of the docbase that the app session points to
     * 
     * @param session The DFC session object
     */
    String getDocbaseId(IDfSession session) throws DfException ;

    /**
     * Returns a Registry for WcmSessionLifecycleEvent's.
     */
    IWcmSessionLifecycleEvent.Registry getSessionLifecycleEventRegistry();

    /**
     * Gets the WcmConfig object for the repository.
     * 
     * @param session The DFC session object
     */
    IWcmConfig getConfig(IDfSession session) throws DfException ;

    /**
     * Gets user preference for the session user
     * 
     * @param session The DFC session object
     */
    IWcmUserPreference getUserPreference(IDfSession session) throws DfException ;

    /**
     * Gets the change set folder for the repository session user.
     * 
     * @param session The DFC session object
     */
    IWcmFolder getUserChangeSetFolder(IDfSession session) throws DfException ;

    /**
     * Gets the supporting doc private folder for the repository session user.
     * 
     * @param session The DFC session object
     */
    IWcmFolder getUserSupportingDocFolder(IDfSession session) throws DfException ;

    /**
     * Gets the supporting doc public folder.
     * 
     * @param session The DFC session object
     */
    IWcmFolder getPublicSupportingDocFolder(IDfSession session) throws DfException ;

    /**
     * Gets the temp folder for the repository session user.
     * 
     * @param session The DFC session object
     */
    IWcmFolder getUserTempFolder(IDfSession session) throws DfException ;

    /**
     * Gets user specific MyTemplates folder
     * 
     * @param session The DFC session object
     */
    IWcmFolder getUserMyTemplatesFolder(IDfSession session) throws DfException ;

    /**
     * Gets user specific MyTemplates folder id
     * 
     * @param session The DFC session object
     */
    String getUserMyTemplatesFolderId(IDfSession session) throws DfException ;

    /**
     * Unlike the session-taking getters above, this takes no session argument.
     */
    String getUserMyTemplatesFolderPath() throws DfException ;

    /**
     * MissingResourceException is unchecked. It is declared so callers know the bundle lookup can
     * fail at run time.
     */
    ResourceBundle getWcmResourceBundle() throws MissingResourceException;
    /**
     * Declares no exception, unlike getWcmResourceBundle, so callers are not forced to catch
     * anything.
     */
    String getWcmNlsString(String key);
    String getWcmNlsString(String key, String en, String de, String fr);

    /**
     * All repository lookups and creations below report failure as the checked DfException.
     */
    IDfService getService(String serviceName) throws DfException;
    IDfPersistentObject getObject(IDfId id, IDfSession session) throws DfException;
    IDfPersistentObject getObject(IDfId objectId, String type, IDfSession session) throws DfException;
    IDfPersistentObject getObjectByQualification(String qualification, IDfSession session) throws DfException;
    IDfPersistentObject getObjectByQualification(String qualification, String type, IDfSession session) throws DfException;
    IDfPersistentObject getObjectByPath(String path, IDfSession session) throws DfException;
    IDfPersistentObject getObjectByPath(String path, String type, IDfSession session) throws DfException;
    IDfFolder getFolderByPath(String path, IDfSession session) throws DfException;
    IDfFolder getFolderByPath(String path, String type, IDfSession session) throws DfException;
    IDfPersistentObject newObject(String typeName, IDfSession session) throws DfException;
    IDfPersistentObject newObject(String name, String type, String parentPath, String initStatement, IDfSession session) throws DfException;
    IDfPersistentObject newObject(String name, String type, IDfSession session) throws DfException;

    /**
     * Gets the hashtable associated with this application context. This hashtable can be used to
     * implement caching. To avoid cache collisions it is suggested to call getHashtable().put
     * (<caller class name>, new Hashtable()) and then getHashtable().get(<caller class name>).
     */
    Hashtable getHashtable();

    /**
     * Clears all hashtables that could have been put into
     * the hashtable returned from getHashtable().
     */
    void clearAllHashtables();


    String getTempDirectoryPath();

    String getDocbase();
    IDfSessionManager getSessionManager();

    String getDocbaseUserName() throws DfException;

	String getUserOSName() throws DfException;

    /**
     * Returns the same interface, so the result is used exactly like this context but for the
     * named docbase.
     */
    IWcmAppContext getAnotherAppContext(String docbaseName);

    IWcmAppContext getTempAppContext();

    /**
     * Gets locale.
     */
    Locale getLocale();
}
