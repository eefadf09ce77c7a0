package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Implementation of the <code>IWcmWebTemplate</code> interface: a content template edited
 * with the Web HTML editor. Its supporting files (data entry form, data schema, design page)
 * are the children of its <code>wcm_ewebeditpro_xmlsupport</code> relations, the kind of
 * each file being the relation's <code>order_no</code>
 * (<code>IWcmConstant.WEB_TEMPLATE_SUPPORT_*</code>).
 */
public class WcmWebTemplate extends WcmContentTemplate implements IWcmWebTemplate
{
    /**
     * Gets a supporting file of this web template.
     *
     * @param kind The kind of the file: 1 data entry form, 2 data schema, 3 design page.
     * @return The id of the supporting file, or null if the template has none of that kind.
     * @exception DfException when the query fails.
     */
    public IDfId getSupportingFileId(int kind) throws DfException
    {
        String qualificationStr = "dm_relation where parent_id='" + getObjectId().getId() + "'"
                                + " and relation_name='" + XML_SUPPORT_RELATION + "'"
                                + " and order_no=" + kind;
        IDfRelation relObj = (IDfRelation) getSession().getObjectByQualification(qualificationStr);
        if (relObj == null)
        {
            return null;
        }
        return relObj.getChildId();
    }

    private static final String XML_SUPPORT_RELATION = "wcm_ewebeditpro_xmlsupport";
}
