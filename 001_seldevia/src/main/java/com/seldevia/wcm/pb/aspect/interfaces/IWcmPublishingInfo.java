package com.seldevia.wcm.pb.aspect.interfaces;

/**
 * Information about the web publishing in progress, given to the Page Builder rendition.
 */
public abstract interface IWcmPublishingInfo
{
  public abstract boolean isGlobalizedPublishing();
  
  public abstract String getExportContentDir();
}
