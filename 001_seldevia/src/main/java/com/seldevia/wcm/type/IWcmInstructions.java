package com.seldevia.wcm.type;

/**
 * Interface of a WCM XML-update instructions document.
 */
public abstract interface IWcmInstructions
  extends IWcmDoc
{
}
