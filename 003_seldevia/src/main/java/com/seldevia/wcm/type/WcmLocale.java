package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmUtil;

/**
 * Implementation of the <code>IWcmLocale</code> interface.
 */
public class WcmLocale extends WcmSysObject implements IWcmLocale
{
    /**
     * Folder containing all WCM Locale objects.
     */
    private static final String LOCALES_FOLDER = "/WebPublisher Configuration/Locales";

    /**
     * Gets the locale code for this locale (language code like ja, ko, en).
     *
     * @return language code like ja, ko, en.
     * @exception DfException if an error occurs in the system.
     */
    public String getLocaleCode() throws DfException
    {
        String localeStr = getString("language_code");
        return localeStr;
    }

    /**
     * Gets the fullname of the language of this locale.
     *
     * @return full language name, like French, English etc.
     * @exception DfException if an error occurs in the system.
     */
    public String getLanguageName() throws DfException
    {
        String languageStr = getString("language_name");
        return languageStr;
    }

    /**
     * Gets the fullname of the country of this locale.
     *
     * @return full country name, like France, UK, Japan etc.
     * @exception DfException if an error occurs in the system.
     */
    public String getCountryName() throws DfException
    {
        String countryStr = getString("country_name");
        return countryStr;
    }

    /**
     * Gets the default fallback locale for this locale.
     *
     * @return fallback locale name (like ja, ko, en).
     * @exception DfException if an error occurs in the system.
     */
    public String getFallbackLocaleCode() throws DfException
    {
        String fallbackLocaleCode = getString("fallback_locale");
        return fallbackLocaleCode;
    }

    /**
     * Gets the default encoding for this locale.
     *
     * @return encoding name.
     * @exception DfException if an error occurs in the system.
     */
    public String getEncodingName() throws DfException
    {
        String encodingStr = getString("encoding_name");
        return encodingStr;
    }

    /**
     * Returns the DfList of default fallback languages of this LocaleCode.
     *
     * @return a DfList of fallback localCode of this locale.
     * @exception DfException if an error occurs in the system.
     */
    public IDfList getFallbackLanguageCodeList() throws DfException
    {
        IDfSession session = null;
        IDfQuery qry = null;
        IDfCollection collection = null;
        IDfList fallbackList = null;

        session = getSession();
        qry = new DfQuery();
        fallbackList = new DfList();
        String curFallbackLocaleName = getFallbackLocaleCode();
        // An empty fallback_locale means this locale has no chain, and an empty list is returned.
        if (!curFallbackLocaleName.equals(""))
        {
        	// The direct fallback goes first, then each hop follows the fallback_locale of the
        	// previous code. Example: this locale falls back to en, en to de, and de to nothing,
        	// giving the list [en, de].
        	fallbackList.appendString(curFallbackLocaleName);
            do
            {
                // Single quotes are doubled so a code holding a quote stays one DQL string
                // literal. Only locale objects stored in LOCALES_FOLDER are searched.
                String qryStr = "select " + "fallback_locale" + 
                                " from " + "wcm_locale where " + "language_code" + " ='" + 
                                curFallbackLocaleName.replace("'", "''") + "'" + 
                                "and FOLDER('" + LOCALES_FOLDER + "')";
                qry.setDQL(qryStr);
                
                collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
                // stop when the fallback locale is not found
                curFallbackLocaleName = "";
                // If several locale objects share the code, the last row read decides the next
                // hop.
                while (collection.next())
                {
                    curFallbackLocaleName = collection.getString("fallback_locale");
                }
                collection.close();

                // An empty next code is not added, and it also ends the do-while.
                if (!curFallbackLocaleName.equals(""))
                {
                    fallbackList.appendString(curFallbackLocaleName);
                }
            }
            while (!curFallbackLocaleName.equals(""));
        }

        return fallbackList;
    }
    /**
     * Returns the DfList of default fallback locales of this LocaleCode.
     *
     * @return a DfList of fallback DfIds of this locale.
     * @exception DfException if an error occurs in the system.
     */
    public IDfList getLocaleFallbackToMeList() throws DfException
    {
        IDfSession session = null;
        IDfQuery qry = null;
        IDfCollection collection = null;
        IDfList fallbackList = null;

        session = getSession();
        qry = new DfQuery();
        fallbackList = new DfList();
        String curFallbackLocaleName = getFallbackLocaleCode();
        if (!curFallbackLocaleName.equals(""))
        {
            // Each hop adds the object id of the locale whose code was looked up, not its code.
            // Example: this locale falls back to en, en to de, and de to nothing, giving [id of
            // en, id of de]. This locale's own id is never included.
            do
            {
                String qryStr = "select r_object_id, " + "fallback_locale" + 
                                " from " + "wcm_locale where " + "language_code" + " ='" + 
                                curFallbackLocaleName.replace("'", "''") + "'" + 
                                "and FOLDER('" + LOCALES_FOLDER + "')";
                qry.setDQL(qryStr);
                
                collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
                // The id is reset on every hop, so a code with no matching object adds nothing and
                // stops the walk.
                IDfId curFallbackLocale = null;
                // stop when the fallback locale is not found
                curFallbackLocaleName = "";
                while (collection.next())
                {
                    curFallbackLocale = collection.getId("r_object_id");                    
                    curFallbackLocaleName = collection.getString("fallback_locale");
                }
                collection.close();

                // The last locale in the chain is still added even though its own fallback_locale
                // is empty.
                if (curFallbackLocale != null)
                {
                    fallbackList.append(curFallbackLocale);
                }
            }
            while (!curFallbackLocaleName.equals(""));
        }

        return fallbackList;
    }

    /**
     * Returns an IDfId of the default workflow ID for this Locale.
     *
     * @return The workflow DfId of this locale.
     * @exception DfException if an error occurs in the system.
     */
    public IDfId getDefaultWorkflowId() throws DfException
    {
        // The stored string is wrapped without any check that it names an existing workflow.
        IDfId defaultWorkflowDfId = new DfId(getString("default_workflow"));
        return defaultWorkflowDfId;
    }

    /**
     * Sets default ACL for this object. 
     */   
    public void setDefaultACL() throws DfException 
    { 
        // Relies on init() having supplied the app context, as in WcmSysObject.
        WcmUtil.setDefaultACL(getWcmAppContext(), getObjectId()); 
    } // setDefaultACL()

    /**
     * Sets the default fallback locale for this locale.
     *
     * @param strLocale fallback locale name (like ja, ko, en).
     * @exception DfException if an error occurs in the system
     */
    public void setFallbackLocaleCode(String strLocale) throws DfException
    {
        setString("fallback_locale", strLocale);
    }

    /**
     * Sets the default workflow DfId of this locale.
     *
     * @param workflowDfId The default workflow DfId.
     * @exception DfException if an error occurs in the system
     */
    public void setDefaultWorkflowId(IDfId workflowDfId) throws DfException
    {
        setId("default_workflow", workflowDfId);
    }
}
