package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface of a content template edited with the Web HTML editor, with its supporting files.
 */
public abstract interface IWcmWebTemplate
  extends IWcmContentTemplate
{
  public abstract WcmTemplateRelationInfo.List getAllLayoutTemplatesInfo()
    throws DfException;
  
  public abstract IDfId getSupportingFileId(int kind)
    throws DfException;
}
