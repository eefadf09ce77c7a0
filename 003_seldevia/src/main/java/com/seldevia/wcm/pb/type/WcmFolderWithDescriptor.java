package com.seldevia.wcm.pb.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.type.WcmFolder;

/**
 * Implementation of the <code>IWcmFolderWithDescriptor</code> interface: a folder (e.g. a
 * Page Builder blueprint folder) that holds its descriptor document.
 */
public class WcmFolderWithDescriptor extends WcmFolder implements IWcmFolderWithDescriptor
{
    /**
     * Gets the descriptor of this folder: the document in it whose name starts with the
     * folder name.
     *
     * @return The id of the descriptor document, or null if there is none.
     */
    public IDfId getDescriptorId() throws DfException
    {
        StringBuffer buf = new StringBuffer(128);
        buf.append("dm_document where folder('").append(WcmUtil.escapeQuotes(getFolderPath(0), "'"))
            .append("') and object_name like '").append(WcmUtil.escapeQuotes(getObjectName(), "'")).append("%'");
        return getSession().getIdByQualification(buf.toString());
    }
}
