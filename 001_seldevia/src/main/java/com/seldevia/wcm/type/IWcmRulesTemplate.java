package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface of a WCM rules template (the rules of the web-based rules editor).
 */
public abstract interface IWcmRulesTemplate
  extends IWcmDoc
{
  public abstract IDfId getContentTemplateLockedByRulesEditor()
    throws DfException;
}
