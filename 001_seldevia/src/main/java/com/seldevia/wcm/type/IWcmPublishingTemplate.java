package com.seldevia.wcm.type;

/**
 * Interface of a WCM publishing template.
 */
public abstract interface IWcmPublishingTemplate
  extends IWcmDoc
{
}
