/*
 * Declares two boolean flag getters, for rules editing and web-based editing, on a user preference
 * object extending IDfSysObject.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * Interface of a wcm_user_pref object.
 */
public abstract interface IWcmUserPreference
  extends IDfSysObject
{
  public abstract boolean getRulesEditingFlag()
    throws DfException;
  
  public abstract boolean getWebBasedEditingFlag()
    throws DfException;
}
