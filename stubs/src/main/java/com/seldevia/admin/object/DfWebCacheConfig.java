/*
 * Stand-in for the administration library of the same maker (see stubs/ in the README): the class
 * of dm_webc_config objects (registered for the type), its attributes as the code reads them:
 * source_folder_id, version_labels (repeating). Written from the callers in this tree.
 * Not part of the product.
 */
package com.seldevia.admin.object;

import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public class DfWebCacheConfig extends DfSysObject implements IDfWebCacheConfig
{
    public void setSourceFolderID(IDfId folderId) throws DfException
    {
        setId("source_folder_id", folderId);
    }

    public void setConfigVersionLabels(IDfList versionLabels) throws DfException
    {
        removeAll("version_labels");
        for (int i = 0; i < versionLabels.getCount(); i++)
        {
            appendString("version_labels", versionLabels.getString(i));
        }
    }
}
