package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmLocale;

/**
 * Methods to create and delete locales in
 * WebPublisher.
 */
public class WcmLocaleService extends WcmService implements
IWcmLocaleService
{
	/**
	 * Creates a new language Locale in WebPublisher.  If the same Locale exists but was deleted
	 * it is undeleted. The following values are required.
	 * <li>Language code:  two letter language code          ex. "en".
	 * <li>Language name:  name of the language             ex. "English".
	 * <li>Country name:   name of the country              ex. "United States".
	 * <li>Country code:   two letter country code           ex. "US".
	 * <li>Encoding:       language encoding string           ex. "iso-8859-1".
	 * <li>Description:    description of locale              ( set to Language (Country)) if null or empty  ).
	 * <li>Fallback Code:  locale to use if an object is not found with the requested locale code.
	 * <li>Default WF ID: if null, 0000000000000000 is used.
	 * <li>isDefault:     is the new locale to be set as the system default.
	 * 
	 * @param languageCode String two letter language code for example "en".
	 * @param languageName String full name of the new locale "English".
	 * @param countryCode  String two letter country code   example "US".
	 * @param countryName  String full name of the country     "United States".
	 * @param localeDescription String locale description ( if null or empty set to "Language (Country)" ex <b>English (US)</b> ).
	 * @param fallbackLanguageCode String two letter country country locale code ex. <b>fr_FR</b> for French (France)
	 * @param languageEncoding String language encoding for example <b>iso-8859-1</b>.
	 * @param translationWFId  WF id for translation       "0000000000000000" is used if null.
	 * @param defaultLocale boolen true if new locale is to be set the system default.
	 * @return IDfId of the new Locale or the Locale which was undeleted.
	 * @throws WcmServiceException.
	 */
	public IDfId createLocale(String languageCode,
			String languageName,
			String countryCode,
			String countryName,
			String localeDescription,
			String fallbackLanguageCode,
			String languageEncoding,
			IDfId translationWFId,
			boolean defaultLocale)
	throws DfException
	{
		// localeExist has two uses. It first marks a live duplicate, which aborts the call, and
		// later marks a revived deleted locale, which skips the creation branch.
		boolean localeExist = false;
		IDfId newLocaleId = null;
		IDfSessionManager sessionManager = null;
		IDfSession session = null;
		IDfCollection localeCollection = null;
		try {			
			// validate inputs
			if (  (languageCode == null || languageCode.equals("")) ||
					(languageCode.length() != 2) ||
					(languageName == null)        ||
					(languageName.equals(""))    ||
					(countryCode == null)         ||
					(countryCode.equals(""))      ||
					(countryCode.length() != 2) 		||
					(languageEncoding == null)      ||
					(languageEncoding.equals("")) ||
					( !fallbackLanguageCode.equals("") &&
					   ( (fallbackLanguageCode.length() != 5) ||
							(fallbackLanguageCode.indexOf("_") != 2)  ) )
			                              )
			{
				// Rules: language and country codes are exactly two characters; language name and
				// encoding are non-empty; the fallback code is empty or five characters with the
				// underscore at index 2, e.g. "fr_FR". Country name and description are not
				// checked here.
				throw new WcmServiceException(getServiceResourceBundle(),IWcmServiceException.WCM_INVALID_ARGUMENT);
			}			
			
			if (  localeDescription == null ||
					localeDescription.equals("")     )
			{
				// countryCode is used as passed, before normalisation, so "English" and "us" give
				// "English (us)".
				localeDescription = languageName + " ("+ countryCode + ")";
			}

			String transWFId;
			if ( translationWFId == null )
			{
				// A missing workflow is stored as the null id string, not left blank.
				transWFId = IDfId.DF_NULLID_STR ;
			}
			else
			{
				transWFId = translationWFId.getId();
			}
			
			
			// Get WCM Session
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);
			// make language locale code conform to WebPublish convention
			String localeCode = languageCode.toLowerCase()+ "_" +countryCode.toUpperCase();
			
			// Use DQL to find out if the locale exists
			IDfQuery qry = new DfQuery();
			// localeCode is lower-case language, underscore, upper-case country, so "EN" and "us"
			// give "en_US". Only locales in the Locales folder count as duplicates; deleted ones
			// are revived further down.
			String dql = WcmDQLUtil.getDQL("wcmlocale.find",new String[]{"/WebPublisher Configuration/Locales","language_code",localeCode});
			qry.setDQL(dql);
			localeCollection = qry.execute(session,IDfQuery.DF_READ_QUERY);
			if (localeCollection.next())
			{
				localeExist = true;
			}
			// Closed before the same query object and variable are reused for the next DQL.
			localeCollection.close();
			localeCollection = null;
			
			if (localeExist)
			{
				throw new WcmServiceException(getServiceResourceBundle(),IWcmServiceException.WCM_LOCALE_EXIST,languageName,countryName,null);
			}			
			
			// Make sure that the fallback locale code and current locale are not opposite one another
			// Get all locales and compare the fallback locale to to the current locale
			// if you find a match throw an exception.
			dql = WcmDQLUtil.getDQL("wcmlocale.all",new String[]{ "object_name,language_code,r_object_id,title,fallback_locale" , "/WebPublisher Configuration/Locales"});			
			// Rejects only direct two-way loops: a new en_US with fallback fr_FR fails when fr_FR
			// already falls back to en_US. Longer chains are not checked.
			qry.setDQL(dql);
			localeCollection = qry.execute(session,IDfQuery.DF_READ_QUERY);

			while ( localeCollection.next() ){
				String existingLocaleName = localeCollection.getString("language_code");
				String fallBackForLocale = localeCollection.getString("fallback_locale");
				if ( existingLocaleName.equals(fallbackLanguageCode) &&
			        fallBackForLocale.equals(localeCode) )
				{
					throw new WcmServiceException(getServiceResourceBundle(),IWcmServiceException.WCM_LOCALE_LOOP_EXIST,existingLocaleName,fallBackForLocale,null);
				}
			}

			localeCollection.close();
			localeCollection = null;
			
			// is there a deleted locale with the same language_code use that as the new locale  
			dql = WcmDQLUtil.getDQL("wcmlocale.find",new String[]{"/WebPublisher Configuration/Deleted Locales","language_code",localeCode});
			qry.setDQL(dql);
			// deleteLocale parks locales that are still referenced in Deleted Locales. Reviving
			// one keeps its object id. Only title, workflow and fallback are refreshed; language
			// name, country name and encoding keep their old values.
			localeCollection = qry.execute(session,IDfQuery.DF_QUERY);
			if (localeCollection.next())
			{
				String localeId = localeCollection.getString("r_object_id");
				IDfId existingLocaleId = new DfId(localeId);
				// get the existing deleted locale and update
				IWcmLocale existingLocaleObj = (IWcmLocale)wcmContext.getObject(existingLocaleId,IWcmLocale.class.getName(),session);
				existingLocaleObj.setString("title",localeDescription);
				existingLocaleObj.setString("default_workflow",transWFId);
				existingLocaleObj.setString("fallback_locale",fallbackLanguageCode);
				existingLocaleObj.link("/WebPublisher Configuration/Locales");
				existingLocaleObj.unlink("/WebPublisher Configuration/Deleted Locales");
				// One save applies both folder moves and the attribute updates.
				existingLocaleObj.save();
				// Set so the creation branch below is skipped.
				localeExist = true;
				newLocaleId = existingLocaleObj.getObjectId();
			}
			if ( localeCollection != null )
			{
				localeCollection.close();
				localeCollection = null;
			}
			
			if (localeExist == false)
			{
				// create the new locale as an IWcmLocale
				IWcmLocale newLocaleObj = (IWcmLocale)wcmContext.newObject("wcm_locale",session);
				newLocaleObj.setString("language_name",languageName);
				newLocaleObj.setString("country_name",countryName);
				// object_name and language_code both hold the normalised code, e.g. "en_US".
				newLocaleObj.setString("object_name",localeCode);
				newLocaleObj.setString("language_code",localeCode);
				newLocaleObj.setString("title",localeDescription);
				newLocaleObj.setString("default_workflow",transWFId);
				newLocaleObj.setString("encoding_name",languageEncoding);
				newLocaleObj.setString("fallback_locale",fallbackLanguageCode);
				newLocaleObj.link("/WebPublisher Configuration/Locales");
				// The configured default ACL is applied only when one exists; otherwise the new
				// object's ACL is left as created.
				IDfACL acl = wcmContext.getConfig(session).getDefaultACLObject();
				if( acl != null )
				{
					newLocaleObj.setACL(acl);
				}
				newLocaleObj.save();
				newLocaleId = newLocaleObj.getObjectId();
			}
			
			// if the new locale should be the default locale in WebPublisher then reset it.		
			if (defaultLocale)
			{
				IWcmConfig wcmconfig = wcmContext.getConfig(session);
				// Stores the normalised code and runs for both new and revived locales, after the
				// locale itself is saved.
				wcmconfig.setDefaultLocaleCode(localeCode);
				wcmconfig.save();
			}
			
		} finally {
			// Explicit closes above null the variable, so only a collection left open by an
			// exception is closed here.
			if ( localeCollection != null )
			{
				localeCollection.close();
			}
			if ( session != null )
			{
				sessionManager.release(session);
			}
		}
		// On a normal return this is never null, because either the revive or the create branch
		// set it.
		return newLocaleId;
	}


	/**
	 * Deletes an existing locale. If any other objects are using the locale
	 * it is moved to the deleted locales folder instead.  If the locale is used by a fallback locale
	 * it will be reset to use the fallback locale of the deleted locale.
	 * @param localeId IDfId of the locale to be deleted.
	 * @throws WcmServiceException.
	 */
	public void deleteLocale(IDfId localeId)
	throws DfException
	{
		IDfSessionManager sessionManager = null;
		IDfSession session = null;
		IDfCollection localeCollection = null;
		try {
			boolean deleted = false;
			// check to see if the IDfId is null
			if ( localeId == null )
			{
				throw new WcmServiceException(getServiceResourceBundle(),IWcmServiceException.WCM_INVALID_ARGUMENT);
			}
			// get WCM attribute locales
			IWcmAppContext wcmContext = getWcmAppContext();
			String docbaseName = wcmContext.getDocbase();
			sessionManager = wcmContext.getSessionManager();
			session = sessionManager.getSession(docbaseName);

			IWcmConfig wcmConfig = wcmContext.getConfig(session);			
			IWcmLocale deleteLocaleObj = (IWcmLocale)wcmContext.getObject(localeId,IWcmLocale.class.getName(),session);
			// The default-locale test and the query below both use this code value.
			String localeCode = deleteLocaleObj.getString("language_code");
			String fallBackCode = deleteLocaleObj.getString("fallback_locale");
			String defalutLocaleCode = wcmConfig.getDefaultLocaleCode();
			

			// Check if the locale is the system default
			// if it is then throw an exception
			if (localeCode.equals( defalutLocaleCode ))
			{
				// The system default locale can never be deleted.
				throw new WcmServiceException(getServiceResourceBundle(),IWcmServiceException.WCM_LOCALE_DEFAULT,defalutLocaleCode,null,null);
			}
			
			// Use DQL to find all locales that use this locale as a fallback
			IDfQuery qry = new DfQuery();
			// Fallbacks are rewired before deciding between destroy and park. Every locale whose
			// fallback is this one takes over this one's fallback, which may be empty. For
			// example, deleting fr_FR with fallback en_US makes fr_CA, which fell back to fr_FR,
			// fall back to en_US.
			String dql = WcmDQLUtil.getDQL("wcmlocale.find",new String[]{ "/WebPublisher Configuration/Locales", "fallback_locale", localeCode});
			qry.setDQL(dql);
			localeCollection = qry.execute(session,IDfQuery.DF_QUERY);

			while ( localeCollection.next() ){
				String collLocaleIdStr = localeCollection.getString("r_object_id");
				IDfId coolLocaleId = new DfId(collLocaleIdStr);
				// get the locale and update it to use new fallback code
				IWcmLocale collLocaleIdObj = (IWcmLocale)wcmContext.getObject(coolLocaleId,IWcmLocale.class.getName(),session);
				collLocaleIdObj.setString("fallback_locale",fallBackCode);
				collLocaleIdObj.save();				
			}
			
			localeCollection.close();
			localeCollection = null;
			
			
			// Use DQL to find if the locale is assocaited with anything
			dql = WcmDQLUtil.getDQL("wcmlocale.document",new String[]{localeCode});
			qry.setDQL(dql);
			localeCollection = qry.execute(session,IDfQuery.DF_QUERY);			
			if (localeCollection.next())
			{
			// the locale is asosciated to something so move to the deleted locales folder
				deleteLocaleObj.unlink("/WebPublisher Configuration/Locales");
				deleteLocaleObj.link("/WebPublisher Configuration/Deleted Locales");
				deleteLocaleObj.save();
				deleted = true;
			}
			
			if ( localeCollection != null )
			{
				localeCollection.close();
				localeCollection = null;
			}
			
			if (deleted == false)
			{
			// the objects is not associated with anything so delete it
				deleteLocaleObj.destroy();
			}				
		} finally {
			if ( localeCollection != null )
			{
				localeCollection.close();
			}
			if ( session != null )
			{
				sessionManager.release(session);
			}
		}
	}
}
