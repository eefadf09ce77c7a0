/*
 * Extends IWcmChannelFolder with read-only protection and ICE flags, settable clonable and
 * template flags, a site main page string, and taxonomy ids that are set one at a time, removed by
 * id and read back as an IDfList.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public abstract interface IWcmChannel
  extends IWcmChannelFolder
{
  public abstract boolean isProtected()
    throws DfException;
  
  public abstract boolean isICEEnabled()
    throws DfException;
  
  public abstract boolean isClonable()
    throws DfException;
  
  public abstract void setClonable(boolean clonable)
    throws DfException;
  
  public abstract boolean isTemplate()
    throws DfException;
  
  public abstract void setTemplate(boolean template)
    throws DfException;
  
  public abstract String getSiteMainPage()
    throws DfException;
  
  public abstract void setSiteMainPage(String mainPage)
    throws DfException;
  
  public abstract void setTaxonomyId(IDfId taxonomyId)
    throws DfException;
  
  public abstract void removeTaxonomyId(IDfId taxonomyId)
    throws DfException;
  
  public abstract IDfList getTaxonomyIds()
    throws DfException;
}
