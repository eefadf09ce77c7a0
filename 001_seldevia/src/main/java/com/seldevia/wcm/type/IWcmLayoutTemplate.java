package com.seldevia.wcm.type;

/**
 * Interface of a WCM layout template (presentation stylesheet).
 */
public abstract interface IWcmLayoutTemplate
  extends IWcmDoc
{
}
