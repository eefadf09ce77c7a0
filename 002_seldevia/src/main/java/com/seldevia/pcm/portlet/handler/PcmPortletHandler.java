/*
 * Runs clipboard operations (move, copy, link, delete) on a portlet, handing most of the work to a
 * portlet designer service chosen by the portlet template's template_class. initHandler must run
 * first: it loads the object as IPcmPortlet, resolves its template and stores the template class
 * string. Each operation uses that string to look up its service, and the check methods use the
 * loaded portlet's name in their errors. The checks require the pasted object to be a portlet and
 * the target to be under the Portlets tree, or a pcm_portal_folder under the Portals tree.
 */
package com.seldevia.pcm.portlet.handler;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.services.IPortletDesignerService;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;

import java.util.ResourceBundle;

public class PcmPortletHandler extends PcmHandler implements IPcmHandler
{
    public PcmPortletHandler()
    {
    }

	@Override
	protected void initHandler(IWcmAppContext appContext, ResourceBundle resourceBundle, IDfSession session, IDfId objId, IDfId folderId) throws DfException
    {
        // The superclass sets m_objectId, m_folderId and m_session, which the portlet load below
        // depends on.
        super.initHandler(appContext, resourceBundle, session, objId, folderId);

        // load the object as IPcmPortlet, if this succeeds,
        // this object is recognized as pcm portlet
        IWcmAppContext wcmContext = this.getPcmHandlerAppContext();
        m_pcmPortlet = (IPcmPortlet) wcmContext.getObject(m_objectId,
                IPcmPortlet.class.getName(), m_session);
        // A null result means the object could not be loaded as a portlet, so the handler refuses
        // it.
        if (m_pcmPortlet == null)
        {
                throw new PcmException(wcmContext.getLocale(),
                        IPcmException.PCM_PORTLET_NOT_EXIST);

        }
        IDfId portletTemplateId = m_pcmPortlet.getTemplateId();

        if (portletTemplateId == null)
        {
        	throw new PcmException(wcmContext.getLocale(),
                    IPcmException.PCM_CONTENT_TEMPLATE_NOT_FOUND, m_pcmPortlet.getObjectName(), null,
                    null);
        }
        // The template is read by the id stored on the portlet, and a missing template id was
        // already rejected above.
        IPcmPortletTemplate  portletTemplate = (IPcmPortletTemplate) wcmContext.getObject(portletTemplateId,
        		IPcmPortletTemplate.class.getName(), m_session);

        // the template class selects the portlet designer service
        m_templateClassStr = portletTemplate.getString("template_class");

        // Null and empty are both rejected here rather than at the first operation, because every
        // operation looks up its service from this string.
        if(m_templateClassStr==null || m_templateClassStr.length() == 0)
        {
        	throw new PcmException(wcmContext.getLocale(),
                    IPcmException.PCM_PORTLET_TEMPLATE_NOT_EXIST);
        }

    }

    /**
     * Move a portlet from source folder to target folder. Link a portlet to
     * target folder when source folder is null.
     */
    @Override
	public void moveObject(IDfId sourceFolderId) throws DfException
    {
        IWcmAppContext wcmContext = this.getPcmHandlerAppContext();
        // The service is looked up even when sourceFolderId is null. In that case linkObject looks
        // it up again and this instance goes unused.
        IPortletDesignerService portletservice =(IPortletDesignerService)
								wcmContext.getService(PcmUtil.getServiceName(m_templateClassStr));
    	// if the source folder doesn't exist, link the portlet in
    	// target folder.
    	 if (sourceFolderId == null)
    	{

    		// A null source folder means the portlet is only linked into the target folder, not
    		// removed from anywhere.
    		linkObject();
    	}
    	else
    	{
    		// Moves from sourceFolderId to the target folder m_folderId.
    		portletservice.movePortlet(m_objectId, sourceFolderId, m_folderId);
		}

    }

    /**
     * Copy the portlet to the target folder.
     */
    @Override
	public void copyObject() throws DfException
    {
    	IWcmAppContext wcmContext = this.getPcmHandlerAppContext();
    	IPortletDesignerService portletservice = (IPortletDesignerService) wcmContext.getService(PcmUtil.getServiceName(m_templateClassStr));

    	portletservice.copyPortlet(m_objectId,m_folderId);

    }

    /**
     * Link the portlet to the target folder.
     */
    @Override
	public void linkObject() throws DfException
    {
    	IWcmAppContext wcmContext = this.getPcmHandlerAppContext();

        IPortletDesignerService portletservice = (IPortletDesignerService) wcmContext
                .getService(PcmUtil.getServiceName(m_templateClassStr));
        portletservice.linkPortlet(m_objectId,m_folderId);

    }

    @Override
	public void validateDelete(IDfId objId, String folderPath) throws DfException
    {
        // if the portlet is locked, throw an exception
        super.validateDelete(objId, folderPath);
        // A non-empty lock owner means the portlet is checked out. The owner's name goes into the
        // error, and an empty string counts as unlocked.
        IDfSysObject sysObj = (IDfSysObject) m_session.getObject(objId);
        String strLockOwner = sysObj.getLockOwner();
        if (null != strLockOwner && strLockOwner.length() > 0)
        {
            throw new PcmException(this.getPcmHandlerAppContext().getLocale(),
                    IPcmException.PCM_DELETE_PORTLET_FAIL_LOCKED, sysObj.getObjectName(), strLockOwner, null);
        }
    }

	@Override
	public void deleteObject(IDfId objId, String folderPath) throws DfException
    {
        IWcmAppContext wcmContext = this.getPcmHandlerAppContext();
        IPortletDesignerService portletservice = (IPortletDesignerService) wcmContext
                .getService(PcmUtil.getServiceName(m_templateClassStr));

      	// The service delete runs first. The portlet is then looked up again to find its name for
      	// the folder cleanup.
      	portletservice.deleteObject(objId, folderPath);


        IDfSysObject portletObj = (IDfSysObject) m_session.getObject(objId);
        // If the service delete removed the object, the lookup yields null and the folder cleanup
        // is skipped, but the superclass delete still runs.
        if (portletObj != null)
        {
            String strPortletName = portletObj.getObjectName();
            // Looks for a dm_folder in folderPath named exactly like the portlet. Single quotes
            // are doubled for the DQL literals, so "Bob's" becomes 'Bob''s', and String.valueOf
            // turns a null into the text "null".
            IDfSysObject portletFolder = (IDfSysObject) m_session
                    .getObjectByQualification("dm_folder WHERE FOLDER('"
                            + String.valueOf(folderPath).replace("'", "''") + "')" + " AND object_name='"
                            + String.valueOf(strPortletName).replace("'", "''") + "'");
            if (portletFolder != null)
            {
                this.deleteCurrentObject(portletFolder);
            }
        }
        super.deleteObject(objId, folderPath);
    }

    @Override
	public void deleteLink(IDfId objId, String folderPath) throws DfException
    {
        super.deleteLink(objId, folderPath);
    }

    /* check the object whether it can be copied to target folder */
    @Override
	protected void checkForCopyOperation(IDfId objId) throws DfException
    {
        super.checkForCopyOperation(objId);
        // Checks objId, the object being pasted, not m_objectId. Any kind other than PCM_PORTLET
        // is refused, while the message uses the handler's own portlet name.
        PcmObjectKind objContentKind = PcmUtil.getObjectKind(
                this.getPcmHandlerAppContext(), objId);
        if (Trace.WCMCLIPBOARDSRVC)
        {
            Trace.println("object - " + objContentKind.toString());
        }
        if (objContentKind != PcmObjectKind.PCM_PORTLET)
        {
            throw new PcmException(this.getPcmHandlerAppContext().getLocale(),
                    IPcmException.PCM_COPY_NOT_ALLOWED_TO_FOLDER, m_pcmPortlet.getObjectName(), null, null);
        }

    }

    /* check the object whether it can be linked and moved to target folder */
    protected void checkForLinkAndMoveOperation(IDfId objId) throws DfException
    {
        // Calls the no-argument superclass check and carries no @Override, so the objId parameter
        // is used only for the kind check below.
        super.checkForLinkAndMoveOperation();
        PcmObjectKind objContentKind = PcmUtil.getObjectKind(
                this.getPcmHandlerAppContext(), objId);
        if (Trace.WCMCLIPBOARDSRVC)
        {
            Trace.println("object - " + objContentKind.toString());
        }
        if (objContentKind != PcmObjectKind.PCM_PORTLET)
        {
            throw new PcmException(this.getPcmHandlerAppContext().getLocale(),
                    IPcmException.PCM_CLIPBOARD_OPERATION_NOT_SUPPORTED, m_pcmPortlet.getObjectName(), null, null);
        }

    }

    /*
     * Pre-check the target folder whether it can accept dropped portlet e.g.
     * Portlet Template doesn't allow drop portlet
     */
    @Override
	protected void checkTargetFolderForOperation(int  errorCode) throws DfException
    {
        super.checkTargetFolderForOperation(errorCode);
        IDfFolder folder = (IDfFolder) m_session.getObject(m_folderId);
        // Only the first folder path (index 0) is checked, and by prefix. "/Portal
        // Manager/Portlets/News" passes. "/Portal Manager/Portals/Main" passes only if its type
        // name equals pcm_portal_folder, ignoring case. Anything else throws the caller's
        // errorCode.
        String destinationFolder = folder.getFolderPath(0);

        boolean isValidDestination = false;

        if (destinationFolder.startsWith("/Portal Manager/Portlets"))
        {
            isValidDestination = true;
        }
        else if (destinationFolder.startsWith("/Portal Manager/Portals"))
        {
            String destinationFolderType = folder.getTypeName();
            if (destinationFolderType.equalsIgnoreCase("pcm_portal_folder"))
            {
                isValidDestination = true;
            }
        }
        if (!isValidDestination)
        {
            throw new PcmException(this.getPcmHandlerAppContext().getLocale(),
            		errorCode, m_pcmPortlet.getObjectName(),
                    null, null);
        }
    }
    /**
     * Set by initHandler and read by the check methods for error messages.
     */
    private IPcmPortlet  m_pcmPortlet = null;
    /**
     * Set by initHandler and never null or empty afterwards. Each operation maps it to a service
     * name through PcmUtil.getServiceName.
     */
    private String m_templateClassStr =null;
}
