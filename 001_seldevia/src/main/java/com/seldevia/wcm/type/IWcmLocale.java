/*
 * Declares read access to the language name and locale code of a locale object, both able to throw
 * DfException.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * Interface of a wcm_locale object.
 */
public abstract interface IWcmLocale
  extends IDfSysObject
{
  public abstract String getLanguageName()
    throws DfException;
  
  public abstract String getLocaleCode()
    throws DfException;
}
