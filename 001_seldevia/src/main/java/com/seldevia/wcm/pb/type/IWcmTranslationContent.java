/*
 * Declares lookups of a content's translations: three overloads return a translation id for a
 * locale, optionally narrowed by a location string or a folder id, and getLinkedTranslationId
 * returns one id with no arguments.
 */
package com.seldevia.wcm.pb.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface of a Page Builder content with translations.
 */
public abstract interface IWcmTranslationContent
  extends IWcmContent
{
  public abstract IDfId getTranslationId(String locale)
    throws DfException;
  
  public abstract IDfId getTranslationId(String locale, String location)
    throws DfException;
  
  public abstract IDfId getTranslationId(String locale, IDfId folderIdObj)
    throws DfException;
  
  public abstract IDfId getLinkedTranslationId()
    throws DfException;
}
