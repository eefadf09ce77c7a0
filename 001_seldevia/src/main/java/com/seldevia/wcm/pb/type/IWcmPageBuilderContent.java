package com.seldevia.wcm.pb.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface of a Page Builder content.
 */
public abstract interface IWcmPageBuilderContent
  extends IWcmContent
{
  public abstract IWcmPageBuilderContentTemplate getTemplate()
    throws DfException;
}
