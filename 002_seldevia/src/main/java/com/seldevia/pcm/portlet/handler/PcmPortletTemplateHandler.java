/*
 * Deletes a portlet template folder unless its descriptor document is still the parent of any
 * dm_relation. The descriptor is the dm_document in the folder named after the folder plus ".xml".
 * When it exists, its parent-side relations are removed before the folder is deleted.
 */
package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelationUtil;

import java.util.Locale;

public class PcmPortletTemplateHandler extends PcmFolderHandler
{

    public PcmPortletTemplateHandler()
    {
    }

    /**
     * Removes the portlet template folder, after removing the parent
     * relations of its descriptor document. Fails if the descriptor still
     * has child relations.
     */
	@Override
	public void deleteObject(IDfId objId, String folderPath) throws DfException
    {
        IDfFolder portletTemplateFolder = (IDfFolder) m_session
                .getObject(objId);
        // For a folder named "Weather" the query seeks object_name='Weather.xml' in that folder.
        // Quotes are doubled, so "O'Neil" becomes 'O''Neil.xml'.
        StringBuilder descElementQuery = new StringBuilder().append("dm_document where folder(ID('").append(
                objId).append("'))").append(
                " and object_name='").append(String.valueOf(portletTemplateFolder.getObjectName()).replace("'", "''")).append(".xml").append("'");
        IDfSysObject portletTemplateDescObj = (IDfSysObject) m_session
                .getObjectByQualification(descElementQuery.toString());
        if (portletTemplateDescObj != null)
        {
            // A single dm_relation with the descriptor as parent is enough to block the delete.
            IDfPersistentObject childRelationObj = m_session
                    .getObjectByQualification("dm_relation where parent_id='"
                            + portletTemplateDescObj.getObjectId() + "'");
            if (childRelationObj != null)
            {
                // This error uses the JVM default locale, not the application context's locale.
                throw new PcmException(Locale.getDefault(),
                        IPcmException.PCM_DELETE_TEMPLATE_FAIL_IN_USE, portletTemplateFolder.getObjectName(), null,
                        null);
            }

            PcmRelationUtil.removeAllParentRelatives(portletTemplateDescObj);

        }

        // Runs whether or not a descriptor was found, so a template folder without one is still
        // deleted.
        this.deleteCurrentObject(portletTemplateFolder);
    }

}
