/*
 * Copies a portal folder together with its pcm_portal descriptor and its content, and accepts only
 * portal folders as targets. copyObject loads the source as IPcmPortalFolder and passes it to
 * copyPcmObject. copyPcmObject checks that the descriptor exists, has the superclass copy the
 * folder, and then copies the descriptor into the new folder. copyContent then runs with the
 * source portal and the new id. m_objectId, m_folderId and m_session come from the inherited
 * handler and must be set before any of these methods run.
 */
package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmFolder;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.type.IWcmContent;

public class PcmPortalHandler extends PcmFolderHandler
{
    public PcmPortalHandler()
    {
    }

    @Override
	public void copyObject() throws DfException
    {
        IWcmAppContext wcmContext = this.getPcmHandlerAppContext();

        IPcmPortalFolder pcmPortalObject = (IPcmPortalFolder) wcmContext
                .getObject(m_objectId, IPcmPortalFolder.class.getName(),
                        m_session);

        // do the 'copy' operation of portal and return the new portal id.
        // (paste as copy)
        IDfId newPortalId = copyPcmObject(pcmPortalObject);

        // copy the content(contentfolder)of that portal. (paste as copy)
        copyContent(pcmPortalObject, newPortalId);
    }

    @Override
	protected IDfId copyPcmObject(IPcmFolder pcmPortalObject) throws DfException
    {
        IWcmAppContext wcmContext = this.getPcmHandlerAppContext();
        // Finds the descriptor by its folder: the pcm_portal object filed in the folder with id
        // m_objectId, not in the passed object. The two therefore have to name the same portal, as
        // they do when called from copyObject.
        IDfPersistentObject portalDescPersisObj = m_session
                .getObjectByQualification("pcm_portal "
                        + "where folder(ID('"
                        + m_objectId
                        + "'))");

        // check inconsistency of pcm_portal object.
        if (portalDescPersisObj == null)
        {
            // the portal description is missing in paste, the content of portal
            // can't paste as copy.
            throw new PcmException(wcmContext.getLocale(), IPcmException.PCM_PORTAL_DESCRIPTOR_NOT_FOUND,
                    pcmPortalObject.getObjectName(), null, null);
        }
        // 'copy' operation for portal
        IDfId newPortalId = super.copyPcmObject(pcmPortalObject
               );

        // paste the portal description(content) of that portal
        IWcmContent portalDescContent = (IWcmContent) wcmContext.getObject(
                portalDescPersisObj.getObjectId(),
                IWcmContent.class.getName(), m_session);
        // The descriptor is copied only after the folder copy returns, so it can be filed into
        // newPortalId. The null check above runs before any copying, so a missing descriptor
        // aborts before a new folder exists.
        portalDescContent.copyObject(newPortalId);
        return newPortalId;
    }

    @Override
	protected void checkTargetFolderValidation(int  errorCode) throws DfException
    {
        IWcmAppContext wcmApp = this.getPcmHandlerAppContext();
        // m_folderId is the target folder. Any kind other than PCM_PORTAL_FOLDER is rejected with
        // the caller's errorCode, and the message names the object being pasted (m_objectId), not
        // the folder.
        PcmObjectKind objectKind = PcmUtil.getObjectKind(wcmApp, m_folderId);
        if (objectKind != PcmObjectKind.PCM_PORTAL_FOLDER)
        {
            IDfSysObject curObj = (IDfSysObject) m_session.getObject(m_objectId);
            throw new PcmException(this.getPcmHandlerAppContext().getLocale(),
            		errorCode, curObj.getObjectName(), null, null);
        }
    }

}
