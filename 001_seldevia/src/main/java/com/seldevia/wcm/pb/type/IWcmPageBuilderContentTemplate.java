package com.seldevia.wcm.pb.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.type.IWcmContentTemplate;

/**
 * Interface of a Page Builder content template.
 */
public abstract interface IWcmPageBuilderContentTemplate
  extends IWcmContentTemplate
{
  public abstract IWcmBluePrint getBluePrint()
    throws DfException;
}
