/*
 * Adds to a translation target file the list of locales available for it.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public abstract interface IWcmTranslationTargetFileInfo extends IWcmTranslationTargetFile
{
  public abstract IDfList getAvailableLocales()
    throws DfException;
}
