package com.seldevia.wcm.pb.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Interface of a folder that holds a descriptor document, e.g. a Page Builder blueprint folder.
 */
public abstract interface IWcmFolderWithDescriptor
  extends IDfFolder
{
  public abstract IDfId getDescriptorId()
    throws DfException;
}
