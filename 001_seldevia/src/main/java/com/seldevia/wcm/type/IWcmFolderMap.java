package com.seldevia.wcm.type;

/**
 * Interface of a WCM folder map.
 */
public abstract interface IWcmFolderMap
  extends IWcmDoc
{
}
