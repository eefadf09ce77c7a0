package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.type.IWcmLocale;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 *  WcmLocaleUtil provides utility method for locale
 */
public class WcmLocaleUtil implements Serializable
{
	/**
	 * Drops the whole locale cache of this app context, so every chain, list, display name and
	 * default code is rebuilt on next use. Nothing else here expires cached entries, so this must
	 * be called after locales change.
	 */
	public static void invalidateCache(IWcmAppContext appContext)
	{
		LocaleContext.invalidate(appContext);
	}

   /**
    * gets fallBack locale chain
    * @param localeCode the locale code
    * @param appContext application context
    * @return IDfList list of fallback locales of localeCode
    * @throws DfException if exception occurs
    */
   public static IDfList getFallbackLocaleChainCodeList(IWcmAppContext appContext, String localeCode) throws DfException
   {
      IDfSession session = null;
      try
      {
         // The session is borrowed before the cache check, so even a cache hit takes and releases
         // one session.
         session = appContext.getSessionManager().getSession(appContext.getDocbase());

         // see if cached in app context - if so, return it.
         String key = localeCode + LOCALE_FALLBACK_LANG_LIST_KEY;
         // Key is the code plus a suffix, e.g. "fr_CA" gives "fr_CA_fallbackLanguageCodeList".
         LinkedList fallbackList = (LinkedList) LocaleContext.get(appContext).get(key);
         if (fallbackList != null) {
            // toArray copies the cached list, so changes to the returned list do not reach the
            // cache.
            IDfList dffallbackList = new DfList(fallbackList.toArray());
            return dffallbackList;
         }

         // not cached in app context, so need to build list
         fallbackList = new LinkedList();

         IDfQuery qry = new DfQuery();
         // An empty code builds and caches an empty chain without querying. Otherwise the chain
         // starts with the code itself and follows fallback_locale, e.g. fr_CA, fr_FR, en_US,
         // ending at a locale with no row or an empty fallback.
         if (!localeCode.equals(""))
         {
            fallbackList.add(localeCode);
            for (;;)
            {

               String fallback = "/WebPublisher Configuration/Locales";
               String qryStr = "select fallback_locale from wcm_locale" +
                       " where language_code ='" + localeCode.replace("'", "''") + "'" + "and FOLDER('" + fallback + "')";
               qry.setDQL(qryStr);
               IDfCollection collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
               // Reset before reading, so a locale with no row ends the chain the same way an
               // empty fallback_locale does.
               localeCode = "";
               if (collection.next())
               {
                  localeCode = collection.getString("fallback_locale");
               }

               collection.close();
               if (localeCode.equals(""))
                  break;
               else
                  fallbackList.add(localeCode);
            }
         }

         // save it in app context
         LocaleContext.get(appContext).put(key, fallbackList);

         IDfList dffallbackList = new DfList(fallbackList.toArray());
         return dffallbackList;
      }
      finally
      {
         appContext.getSessionManager().release(session);
      }
   }

   /**
    * get display name of locale
    * @param appContext current app context
    * @param strLanguageCode locale code
    * @param bShowDefaultLocaleDisplayName default locale display name shows if strLanguageCode is empty
    * @return displayName value
    * @throws DfException
    */
	public static String getLocaleDisplayName(IWcmAppContext appContext, String strLanguageCode,
							 boolean bShowDefaultLocaleDisplayName) throws DfException
	{
		// Null or blank code returns the default locale's name when asked for, else ""; neither
		// result is cached under a code key.
		if(strLanguageCode == null || strLanguageCode.trim().length() == 0)
		{
			return bShowDefaultLocaleDisplayName? getDefaultLocaleDisplayName(appContext) : "";
		}

		// see if display name is cached on app context ...
		String key = strLanguageCode + LOCALE_DISPLAY_NAME_KEY_SUFFIX;
		String displayName = (String) LocaleContext.get(appContext).get(key);
		if (displayName != null)
			return displayName;

		// not cached... build it now...
		IDfQuery query = new DfQuery();
		// Deleted Locales is searched too, so a locale moved there still resolves to its title.
		String qryStr = "select title, language_name from wcm_locale" +
						" where language_code='" + strLanguageCode.replace("'", "''") + "' and ("+
						"FOLDER('" + "/WebPublisher Configuration/Locales" + "')" +
                  " OR FOLDER('" + "/WebPublisher Configuration/Deleted Locales" + "'))";
		query.setDQL(qryStr);

		IDfSession dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
		IDfCollection collection = null;
		try
		{
			collection = query.execute(dfSession, IDfQuery.DF_READ_QUERY);
			// With no matching row the code itself becomes the display name and is cached like a
			// real one.
			if(collection.next())
			{
				displayName = collection.getString("title");
				// An empty title becomes language name plus the code from index 3, e.g. "fr_CA"
				// with language_name "French" gives "French (CA)".
				if(displayName.equals(""))
					displayName = collection.getString("language_name") + " (" +
							strLanguageCode.substring(3) + ")";
			}
			else
				displayName = strLanguageCode;
		}
		finally
		{
			if(collection != null)
				collection.close();

			appContext.getSessionManager().release(dfSession);
		}

		// save it in app context
		LocaleContext.get(appContext).put(key, displayName);
		return displayName;
	}

   /**
    * get display name of default locale
    * @param appContext current app context
    * @return displayName value
    * @throws DfException
    */
   public static String getDefaultLocaleDisplayName(IWcmAppContext appContext) throws DfException
   {
      // see if display name is cached on app context ...
      String displayName = (String) LocaleContext.get(appContext).get(DEFAULT_LOCALE_DISPLAY_NAME_KEY);
      if (displayName != null)
         return displayName;

      // not cached... build it now...
      IDfSession dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
      try
      {
         // With no default locale, "" is cached; being non-null it is returned from the cache
         // until invalidateCache runs.
         IWcmLocale wcmLocale = appContext.getConfig(dfSession).getDefaultWcmLocaleObject();
			if (wcmLocale == null)
				displayName = "";
			else
			{
				displayName = wcmLocale.getTitle();

				if(displayName == null || displayName.length() == 0)
					displayName = wcmLocale.getLanguageName() + " (" +
							wcmLocale.getLocaleCode().substring(3) + ")";
			}
      }
      finally
      {
         appContext.getSessionManager().release(dfSession);
      }

      // save it in app context
      LocaleContext.get(appContext).put(DEFAULT_LOCALE_DISPLAY_NAME_KEY, displayName);

      return displayName;
	}

   /**
    * gets the default locale code
    * @param appContext current app context
    * @return default locale code
    * @throws DfException
    */
   public static String getDefaultLocaleCode(IWcmAppContext appContext) throws DfException
   {
      // see if code is cached on app context ...
      String localeCode = (String) LocaleContext.get(appContext).get(DEFAULT_LOCALE_CODE_KEY);
      if (localeCode != null)
         return localeCode;

      // not cached... build it now...
      IDfSession dfSession = appContext.getSessionManager().getSession(appContext.getDocbase());
      try
      {
         // As with the display name, a missing default locale caches "" until invalidateCache.
         IWcmLocale wcmLocale = appContext.getConfig(dfSession).getDefaultWcmLocaleObject();
			if (wcmLocale == null)
				localeCode = "";
			else
				localeCode = wcmLocale.getLocaleCode();
      }
      finally
      {
         appContext.getSessionManager().release(dfSession);
      }

      // save it in app context
      LocaleContext.get(appContext).put(DEFAULT_LOCALE_CODE_KEY, localeCode);

      return localeCode;
	}

   /**
    * get list of languages available for source. Languages that already have the
    * source language in their fallback chain are not included in the list.
    * @param appContext current app context
    * @param localeCode source language
    * @return list of locales available for source
    * @throws DfException
    */
	public static IDfList getFallbackToLocaleList(IWcmAppContext appContext, String localeCode) throws DfException
	{
		// Returns every locale in the Locales folder except localeCode and the locales step 2
		// removes, ordered by title, and caches the result per localeCode.
		IDfSession session = null;
		try
		{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());

         // see if fallback To Locale List is cached on appcontext...
         LinkedList fallbackToLocaleList =  (LinkedList) LocaleContext.get(appContext).get(localeCode + LOCALE_FALLBACK_LIST_KEY);
         if (null != fallbackToLocaleList)
            return new DfList(fallbackToLocaleList.toArray());

			// must assemble it now...
			fallbackToLocaleList = new LinkedList();
			IDfQuery qry = new DfQuery();

			String language = null;
			String displayName = null;
			IDfId id = null;

			// These three vectors are parallel: one index names the same locale in each, so every
			// removal must hit all three at the same position.
			Vector localeList = new Vector();
			Vector displayNameList = new Vector();
			Vector idList = new Vector();

			// step 1: get all languages
			String qryStr = "select r_object_id, language_code, title from wcm_locale" +
					" where FOLDER('/WebPublisher Configuration/Locales') order by title";
			qry.setDQL(qryStr);
			IDfCollection languageCollection = qry.execute(session, IDfQuery.DF_READ_QUERY);
			while(languageCollection.next())
			{
				language = languageCollection.getString("language_code");
				if(!language.equals(localeCode))
				{
					// An empty title is shown as the locale code.
					displayName = languageCollection.getString("title");
					id = languageCollection.getId("r_object_id");
					// update lists
					if(displayName.equals(""))
						displayName = language;

					localeList.addElement(language);
					displayNameList.addElement(displayName);
					idList.addElement(id);
				}
			}

			languageCollection.close();
			// step 2: remove all language that are fully covered by localeCode.
			IDfList mainLeftRelatedList = getLeftRelatedList(appContext, localeCode);

			// Removes locales whose fallback chain already contains localeCode; the loops stop
			// early once no candidates remain.
			int mainSize = mainLeftRelatedList.getCount();
			int index = -1;
			outer:
			for(int i = 0; i < mainSize; i++)
			{
				language = mainLeftRelatedList.getString(i);
				index = localeList.indexOf(language);

				if(index != -1)
				{
					localeList.removeElementAt(index);
					displayNameList.removeElementAt(index);
					idList.removeElementAt(index);
					// Nothing left to remove; this ends the outer loop.
					if(localeList.size() < 1)
						break;
				}

				IDfList otherLeftRelatedList = getLeftRelatedList(appContext, language);
				int otherSize = otherLeftRelatedList.getCount();
				for(int j = 0; j < otherSize; j++)
				{
					language = mainLeftRelatedList.getString(i);
					index = localeList.indexOf(language);
					if(index != -1)
					{
						localeList.removeElementAt(index);
						displayNameList.removeElementAt(index);
						idList.removeElementAt(index);
						if(localeList.size() < 1)
							break outer;
					}
				}
			}

			// step 3: create result data structure
			mainSize = localeList.size();
			for(int i = 0; i < mainSize; i++)
			{
				fallbackToLocaleList.add(new WcmLocaleInfo(((IDfId)idList.elementAt(i)).getId(),
						(String)localeList.elementAt(i),
						(String)displayNameList.elementAt(i)));
			}

         // save it in app context for next time
         LocaleContext.get(appContext).put(localeCode + LOCALE_FALLBACK_LIST_KEY, fallbackToLocaleList);

			return new DfList(fallbackToLocaleList.toArray());
		}
		finally
		{
			appContext.getSessionManager().release(session);
		}
	}

   /**
    * gets WcmLocaleInfo for all the locales
    * @param appContext current app context
    * @return list of all locales
    * @throws DfException
    */
	public static WcmLocaleInfo.List getLocaleInfo(IWcmAppContext appContext) throws DfException
	{
		IDfSession session = null;
		try
		{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());

         // see if locale code list is cached on appcontext...
         WcmLocaleInfo.List localeCodeList =  (WcmLocaleInfo.List) LocaleContext.get(appContext).get(LOCALE_CODE_LIST_KEY);
         // Returned as is, not copied, so every caller shares the cached list and changes to it
         // show up in later calls.
         if (null != localeCodeList)
            return localeCodeList;

			localeCodeList = new WcmLocaleInfo.List();
			IDfQuery qry = new DfQuery();

			String qryStr = "select r_object_id, language_code, title from wcm_locale" +
						" where FOLDER('/WebPublisher Configuration/Locales') order by title";
			qry.setDQL(qryStr);
			IDfCollection collection = qry.execute(session, IDfQuery.DF_READ_QUERY);

			while(collection.next())
			{
				String locale = collection.getString("language_code");
				String displayName = collection.getString("title");
				IDfId id = collection.getId("r_object_id");
				// Titles are kept even when empty, unlike getFallbackToLocaleList, which shows the
				// code instead.
				localeCodeList.add(new WcmLocaleInfo(id.getId(), locale, displayName));
			}
			collection.close();

         // save it in app context for next time
         LocaleContext.get(appContext).put(LOCALE_CODE_LIST_KEY, localeCodeList);
         
			return localeCodeList;
		}
		finally
		{
			appContext.getSessionManager().release(session);
		}
	}

   /**
    * gets the list of locales that have excludeLocaleCode as a fallback locale
    * @param appContext current application ctx
    * @param excludeLocaleCode the fallback locale code
    * @return IDfList list of locales who have excludeLocaleCode as a  fallback locale
    * @throws DfException in case of failure
   */
	public static IDfList getLeftRelatedList(IWcmAppContext appContext, String excludeLocaleCode) throws DfException
	{
		IDfSession session = null;
		try
		{
			session = appContext.getSessionManager().getSession(appContext.getDocbase());

         // see if it is cached on appcontext
			LinkedList leftRelatedList = (LinkedList) LocaleContext.get(appContext).get(excludeLocaleCode + EXCLUDE_LOCALE_LEFT_RELATED_LIST_KEY);
			if (leftRelatedList != null)
				return new DfList(leftRelatedList.toArray());

			leftRelatedList = new LinkedList();
			IDfList fallbackList = null;
         // Builds from the cached locale list and one cached fallback chain per locale, so a cold
         // cache costs one query per chain link.
         WcmLocaleInfo.List localeCodeList = getLocaleInfo(appContext);

			int listSize = localeCodeList.size();
			for (int i = 0; i < listSize; i++)
			{
				String localeCode = localeCodeList.getInfo(i).getLocaleCode();
				// The excluded locale is skipped because its own chain always starts with itself.
				if (!localeCode.equals(excludeLocaleCode))
				{
					fallbackList = getFallbackLocaleChainCodeList(appContext, localeCode);
					// Any position counts, so both direct and indirect fallbacks to
					// excludeLocaleCode qualify.
					int index = fallbackList.findStringIndex(excludeLocaleCode);
					if(index >= 0) // localeCode is fully covered by excludeLocaleCode
						leftRelatedList.add(localeCode);
				}
			}

         // save it in app for next time
         LocaleContext.get(appContext).put(excludeLocaleCode + EXCLUDE_LOCALE_LEFT_RELATED_LIST_KEY, leftRelatedList);

         return new DfList(leftRelatedList.toArray());
		}
		catch (DfException dfe)
		{
			// Rethrown unchanged; the finally block still releases the session.
			throw dfe;
		}
		finally
		{
         appContext.getSessionManager().release(session);
		}
	}

   /**
    * Cache for one app context, kept in that context's hashtable under LOCALE_CONTEXT_KEY and
    * created on first use. All the keys below share this one table.
    */
   private static class LocaleContext extends Hashtable
   {
      static LocaleContext get(IWcmAppContext appContext)
      {
         LocaleContext lContext = (LocaleContext) appContext.getHashtable().get(LOCALE_CONTEXT_KEY);
         if (lContext == null)
         {
            lContext = new LocaleContext();
            appContext.getHashtable().put(LOCALE_CONTEXT_KEY, lContext);
         }
         return lContext;
      }

      static void invalidate(IWcmAppContext appContext)
      {
         appContext.getHashtable().remove(LOCALE_CONTEXT_KEY);
      }
   }

   private static final String LOCALE_CONTEXT_KEY = "LocaleContext";

	/**
	 * The suffixes keep per-code entries apart, e.g. "fr_FR_fallbackToLocaleList" versus
	 * "fr_FR.display_name".
	 */
	private static final String LOCALE_CODE_LIST_KEY = "localeCodeList";
	private static final String LOCALE_FALLBACK_LIST_KEY = "_fallbackToLocaleList";
	private static final String LOCALE_FALLBACK_LANG_LIST_KEY = "_fallbackLanguageCodeList";
	private static final String EXCLUDE_LOCALE_LEFT_RELATED_LIST_KEY = "_leftRelatedListList";

	private static final String LOCALE_DISPLAY_NAME_KEY_SUFFIX = ".display_name";
	private static final String DEFAULT_LOCALE_DISPLAY_NAME_KEY = "default_locale" + LOCALE_DISPLAY_NAME_KEY_SUFFIX;
	private static final String DEFAULT_LOCALE_CODE_KEY = "default_locale.code";
}
