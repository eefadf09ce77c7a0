package com.seldevia.wcm.type;

/**
 * Interface of a WCM preview template (template thumbnail).
 */
public abstract interface IWcmPreviewTemplate
  extends IWcmDoc
{
}
