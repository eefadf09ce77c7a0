/*
 * Describes a translation target file by its file name and by a base locale that can be read and
 * set.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;

public abstract interface IWcmTranslationTargetFile
{
  public abstract String getFileName()
    throws DfException;

  public abstract void setBaseLocale(String locale)
    throws DfException;

  public abstract String getBaseLocale()
    throws DfException;
}
