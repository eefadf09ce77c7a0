/*
 * Stand-in for the administration library of the same maker (see stubs/ in the README): a web-cache
 * publishing configuration, a dm_webc_config object. Written from the callers in this tree.
 * Not part of the product.
 */
package com.seldevia.admin.object;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IDfWebCacheConfig extends IDfSysObject
{
    /** The folder published from (source_folder_id). */
    void setSourceFolderID(IDfId folderId) throws DfException;

    /** The version labels of the documents published (repeating version_labels). */
    void setConfigVersionLabels(IDfList versionLabels) throws DfException;
}
