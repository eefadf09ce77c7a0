/*
 * Declares locale handling: createLocale takes language and country codes and names, a
 * description, a fallback language code, an encoding, a translation workflow id and a default
 * flag, and returns the id that deleteLocale takes.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Service that creates and deletes locales.
 */
public abstract interface IWcmLocaleService
  extends IDfService
{
  public abstract IDfId createLocale(String languageCode, String languageName, String countryCode, String countryName, String localeDescription, String fallbackLanguageCode, String languageEncoding, IDfId translationWFId, boolean defaultLocale)
    throws DfException;
  
  public abstract void deleteLocale(IDfId localeId)
    throws DfException;
}
