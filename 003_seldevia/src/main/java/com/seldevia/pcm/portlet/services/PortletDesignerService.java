package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmObjectKind;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.NameValueObj;
import com.seldevia.pcm.portlet.descriptor.PortletDOMObj;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletDescriptor;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.pcm.portlet.type.IPcmPortletTranslation;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmFolderMapUtil;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.services.IWcmFolderCreationService;
import com.seldevia.wcm.services.WcmService;
import com.seldevia.wcm.services.WcmServiceException;
import com.seldevia.wcm.services.IWcmServiceException;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.TransformerException;

/**
 * Web Content Management IPortletDesignerService<br>
 * This class implements services for CRUD access of Portlet.<br>
 * 
 */

abstract class PortletDesignerService extends WcmService implements IPortletDesignerService {
	/**
	 * Construct new Portlet.<br>
	 * <br>
	 * The creation of portlet will consist of the following steps:<br>
	 * A portlet object will be created in the specified destinationFolderId:<br>
	 * <UL>
	 *  <LI>1. A Portlet content folder is first created to store the content associated with this portlet.</LI>
	 *  <LI>2. The portlet content (view/edit) is created using the given portlet template.</LI>
	 *  <LI>3. Runtime components are copied to the content folder (PORTLET_FILE relations).</LI>
	 *  <LI>4. A default resource bundle is created for the portlet.</LI>
	 * </UL>
	 * 
	 * This method can throw WcmServiceException caused by following reasons:
	 * <ul>
	 * <li> [ErrorCode=10010] ---- name, template, or folder is not specified.
	 * </ul>
	 * 
	 * @param 	strName						 			Name of the portlet
	 * @param 	strType									Object type of the Portlet object
	 * @param 	portletContentType						The type of the portlet content
	 * @param 	templateId							    The ID of the Portlet template object which will be used to construct this Portlet
	 * @param 	destinationFolderId						The ID of the location where the Portlet will be stored
	 * @param 	policyId								The ID of the policy to be used (null can be used to indicate not specifying policyId at creation time)
	 * @param 	defaultLocale							The language code of the default translation's locale (ex: en_US)
	 * @return  IDfId  									Object id of the new Portlet
	 * 
	 * @throws 	DfException when a Documentum server API failure occurs
	 */
	public IDfId createPortlet(String strName, String strType, String portletContentType, IDfId templateId, IDfId destinationFolderId, IDfId policyId, String defaultLocale) throws DfException 
	{	
		// Name, template and destination are required, and an empty name counts as missing. Type,
		// content type and policy are not checked here.
		if (strName == null  || strName.length() == 0 || templateId == null || destinationFolderId == null)
			throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
			
		if(Trace.PORTLET_DESIGNER_SERVICE) 
			Trace.println("Create Portlet '" + strName + "' template='" + templateId.getId() + "' folder='"	+  destinationFolderId.getId() + "'");

		// Any locale other than exactly "en_US", including the empty string, is replaced by
		// "en_US". The value must be non-null because length() is called without a null check.
		if ((defaultLocale.length() == 0) || !(defaultLocale.equals("en_US")))
			defaultLocale = "en_US";
			
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfSession session = null;
		IPcmPortlet portletObj = null;
		try 
		{
			session = this.getDfSession();			
			
			PcmObjectKind objectKind = PcmUtil.getObjectKind(wcmContext, destinationFolderId);
			
			// For a portal destination, the portal's portlet policy replaces whatever policyId the
			// caller passed, and that policy is used for every object created below.
			if (objectKind == PcmObjectKind.PCM_PORTAL)
			{
				IPcmPortalFolder portal = (IPcmPortalFolder) wcmContext.getObject(destinationFolderId, IPcmPortalFolder.class.getName(), session);
				policyId = portal.getPortletPolicyId();
			}

			IPcmPortletTemplate tempDesc = (IPcmPortletTemplate) wcmContext.getObject(templateId, IPcmPortletTemplate.class.getName(), session);
			
			// create the portlet object
			portletObj = this.createPortletObject(wcmContext, session, destinationFolderId, strName, strType, policyId);
			
			// associate with portlet template
			PcmRelationUtil.setPortletTemplateRelation(tempDesc, portletObj);
			if(Trace.PORTLET_DESIGNER_SERVICE) 
				Trace.println("  Added the portlet template relation.");
			
			// create portlet folder in the destination folder
			IDfId portletFolderId = this.createPortletFolder(portletObj, strName, destinationFolderId, session);

			// create the portlet descriptor xml file
			IPcmPortletDescriptor portletDesc = this.createPortletDescriptor(wcmContext, session, tempDesc, portletObj, portletFolderId, policyId, defaultLocale);

			// create the portlet content folder
			IDfFolder contentFolderRoot = PcmUtil.getPcmContentParentFolder(wcmContext, portletObj);
			IWcmFolderCreationService wcmChannelService = (IWcmFolderCreationService) wcmContext.getService(IWcmFolderCreationService.class.getName());
			// The channel folder takes the portlet's name and sits under the content parent
			// folder, which is resolved from the already-linked portlet object.
			IDfId contentFolderId = wcmChannelService.createChannelFolder("wcm_channel_fld", strName, contentFolderRoot.getObjectId());
			if(Trace.PORTLET_DESIGNER_SERVICE) 
				Trace.println("  Created portal content folder: " + contentFolderId.getId());
			
			//create portlet view/edit content
			createPortletContent(portletObj, portletContentType, tempDesc, contentFolderId, policyId, defaultLocale);
			
			// copy the run-time components to the portlet content folder
			createRunTimeFiles(portletObj, tempDesc, contentFolderId, policyId);

			// Create default portlet resource bundle file
			createDefaultPortletTranslation(wcmContext, session, tempDesc, portletObj, portletDesc, portletFolderId, policyId, defaultLocale);
			
			//Set all container pages of the destination folder to out-of-sync status
			PcmUtil.setTargetsOutOfSync(destinationFolderId, wcmContext);
		} 
		finally
		{
			// The session is released on every path. Objects already saved when a later step
			// throws are not removed here.
			this.releaseDfSession(session);
		}	
		// Reached only when the try block completed, so portletObj is non-null here.
		return portletObj.getObjectId();
	}
	
	/**
	 * Copies the specified Portlet.<br>
	 * The portlet object is copied to the new folder and its content folder is copied as well.
	 * If the name is already used in the destination folder, the copy and its resource bundle are renamed.<br>
	 * 
	 * @param 	portletId								 The objectId of the Portlet which will be copied
	 * @param 	folderId	                             The ID of the new destination folder of the portlet copy
	 * @return  IDfId                                    New object Id of the portlet copy
	 * 
	 * @throws 	DfException when a Documentum server API failure occurs
	 */
	public IDfId copyPortlet(IDfId portletId, IDfId folderId) throws DfException
	{	
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfSession session = null;
		try 
		{
			session = this.getDfSession();
			IPcmPortlet pcmPortlet = (IPcmPortlet) wcmContext.getObject(portletId, IPcmPortlet.class.getName(), session);
			String currentPortletName = pcmPortlet.getObjectName();
			
			IDfId portletTemplateId = pcmPortlet.getTemplateId();			
			IPcmPortletTemplate portletTemplate = (IPcmPortletTemplate) wcmContext.getObject(portletTemplateId, IPcmPortletTemplate.class.getName(), session);

			IWcmFolder targetFolder = (IWcmFolder) wcmContext.getObject(folderId, IWcmFolder.class.getName(), session);
			// Uniqueness must be checked before copyObject, because once the copy exists in the
			// target folder the name is always taken and the check would report a clash.
			boolean isDocNameUnique = targetFolder.isDocNameUnique(currentPortletName, null);

			IDfId newObjId = pcmPortlet.copyObject(folderId); //this only copies the portlet object
			IPcmPortlet newPortlet = (IPcmPortlet) wcmContext.getObject(newObjId, IPcmPortlet.class.getName(), session);

			//rename copied portlet's name if there's a document exists with the same name in the destination folder
			if (!isDocNameUnique)
			{
				// Only the copy is renamed. The original keeps its name in its own folder.
				String newPortletName = targetFolder.getUniqueNewDocName(currentPortletName);
				newPortlet.setObjectName(newPortletName);
				newPortlet.save();
			}
			
			// copy the portlet content folder
			IDfFolder contentFolderRoot = PcmUtil.getPcmContentParentFolder(wcmContext, newPortlet);
			copyPortletContentFolder(pcmPortlet, contentFolderRoot.getObjectId());			
			
			// copy the portlet folder under the copy's name (descriptor, translations, workflow options), not its job
			IDfId portletFolderId = this.createPortletFolder(newPortlet, newPortlet.getObjectName(), folderId, session);
			// folder() without descend matches only documents directly inside the original portlet
			// folder. Each one is copied into the new portlet folder.
			IDfCollection portletFiles = new DfQuery("select r_object_id from dm_document where folder(ID('" + pcmPortlet.getPortletFolder().getObjectId().getId() + "'))").execute(session, IDfQuery.DF_READ_QUERY);
			while (portletFiles.next())
				PcmUtil.performCopyOperation((IDfSysObject) session.getObject(portletFiles.getId("r_object_id")), portletFolderId, null);
			portletFiles.close();
			
			//rename copied portlet's resource bundle if there's a document exists with the same name in the same content folder
			IDfFolder contentFolderFld = newPortlet.getPortletFolder();
			String contentFolderIdStr = contentFolderFld.getObjectId().getId();
			
			//Get the portlet resource bundle file
			String propName = pcmPortlet.getObjectName() + ".properties";
			IDfDocument resourceFile = (IDfDocument)session.getObjectByQualification("dm_document where object_name='" + propName.replace("'", "''") + "' and folder(ID('" + contentFolderIdStr + "'))");			
			
			// The resource bundle is renamed only when the portlet itself was renamed, so that its
			// name follows the "<portlet name>.properties" pattern.
			if (!isDocNameUnique)
			{
				resourceFile.setObjectName(newPortlet.getObjectName() + ".properties");
				resourceFile.save();
			}
			
			// remove all relations
			PcmRelationUtil.removeAllChildRelatives(newPortlet);
			PcmRelationUtil.removeAllParentRelatives(newPortlet);

			PcmRelationUtil.setPortletTemplateRelation(portletTemplate, newPortlet);
			
			// sync all pages
			PcmUtil.setTargetsOutOfSync(folderId, wcmContext);
			
			return newPortlet.getObjectId();
		}
		finally
		{
			this.releaseDfSession(session);
		}		
	}

	/**
	 * Move a Portlet to another folder.<br>
	 * 
	 * @param 	portletId								 The objectId of the Portlet which will be moved.
	 * @param 	sourceFolderId						 	 The source folder ID of the Portlet. 
	 * @param 	targetFolderId                           The destination folder ID of the Portlet. 
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 */
	public void movePortlet(IDfId portletId, IDfId sourceFolderId, IDfId targetFolderId) throws DfException
	{
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfSession session = null;
		try 
		{
			session = this.getDfSession();
		
			IPcmPortlet m_pcmPortlet = (IPcmPortlet) wcmContext.getObject(portletId, IPcmPortlet.class.getName(), session);
			IDfFolder contentFolderObj = m_pcmPortlet.getPortletContentFolder();
			IWcmChannelFolder contentFolder = (IWcmChannelFolder) wcmContext.getObject(contentFolderObj.getObjectId(), IWcmChannelFolder.class.getName(), session);
			IDfFolder contentSourceFolder = PcmUtil.getPcmContentParentFolder(wcmContext, m_pcmPortlet);
			IDfFolder portletFolder = m_pcmPortlet.getPortletFolder();

			//Get portal content location
			IDfFolder portletDestinationFolder = (IDfFolder)session.getObject(targetFolderId);
			// Only the first folder path is used, so if the target folder has several paths, the
			// portal content location comes from the first one.
			String portletDestinationPath = portletDestinationFolder.getFolderPath(0);
			String contentDestinationFolderPath = PcmUtil.getPortalContentPath(portletDestinationPath);
			IDfFolder contentDestinationFolder = null;
			// An empty or null path means the target is not under a portal. In that case the
			// content folder is left where it is and only the portlet and its portlet folder move.
			if (contentDestinationFolderPath != null && contentDestinationFolderPath.length() > 0)
			{
				contentDestinationFolder = session.getFolderByPath(contentDestinationFolderPath);
			}	
			
			// Link to the target before unlinking from the source, so the object always keeps at
			// least one folder. The save then commits both changes together.
			m_pcmPortlet.link(targetFolderId.getId());
			m_pcmPortlet.unlink(sourceFolderId.getId());
			m_pcmPortlet.save();
			portletFolder.link(targetFolderId.getId());
			portletFolder.unlink(sourceFolderId.getId());
			portletFolder.save();

			// move content folder to new location
			
			if (contentDestinationFolder != null) // portal
			{
				contentFolder.move(contentSourceFolder.getObjectId(), contentDestinationFolder.getObjectId());
			}
			
			// sync all pages
			PcmUtil.setTargetsOutOfSync(sourceFolderId, wcmContext);
			PcmUtil.setTargetsOutOfSync( targetFolderId, wcmContext);
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}
	
	/**
	 * Link a Portlet to another folder.<br>
	 * 
	 * @param 	portletId								 The objectId of the Portlet which will be linked.
	 * @param 	folderId                                 The destination folder ID the Portlet is linked to. 
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 */
	public void linkPortlet(IDfId portletId, IDfId folderId) throws DfException
	{
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfSession session = null;
		try 
		{
			session = this.getDfSession();
		
			IPcmPortlet m_pcmPortlet = (IPcmPortlet) wcmContext.getObject(portletId, IPcmPortlet.class.getName(), session);
			m_pcmPortlet.link(folderId.getId());
			m_pcmPortlet.save();

			// mirror the content folder
			IDfFolder contentFolderId = m_pcmPortlet.getPortletContentFolder();
			IWcmChannelFolder contentFolder = (IWcmChannelFolder) wcmContext.getObject(contentFolderId.getObjectId(), IWcmChannelFolder.class.getName(), session);
			
			//Get portal content location
			IDfFolder portletDestinationFolder = (IDfFolder)session.getObject(folderId);
			String portletDestinationPath = portletDestinationFolder.getFolderPath(0);
			String contentDestinationFolderPath = PcmUtil.getPortalContentPath(portletDestinationPath);
			IDfFolder contentDestinationFolder = null;
			if (contentDestinationFolderPath != null && contentDestinationFolderPath.length() > 0)
			{
				contentDestinationFolder = session.getFolderByPath(contentDestinationFolderPath);
			}
					
			// Unlike movePortlet, the content folder is mirrored rather than moved, so it stays in
			// its current location as well.
			if (contentDestinationFolder != null)
				contentFolder.mirror(contentDestinationFolder.getObjectId());
			
			// sync all pages
			PcmUtil.setTargetsOutOfSync(folderId, wcmContext);
		}
		finally
		{
			this.releaseDfSession(session);
		}		
	}

	/**
	 * Remove all relations of an object and set the affected pages out of sync.<br>
	 * 
	 * @param 	objId									 The objectId of the object.
	 * @param 	folderPath	                             The folder path of the object (not used).
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 */
	public void deleteObject(IDfId objId, String folderPath) throws DfException 
	{			
		IDfSession session = null;
		try 
		{
			session = this.getDfSession();
			// Only the object's relations are removed. The object itself and its folders remain in
			// the repository.
			IDfSysObject sysObject = (IDfSysObject)session.getObject(objId);
			PcmRelationUtil.removeAllChildRelatives(sysObject);
			PcmRelationUtil.removeAllParentRelatives(sysObject);
						
			// sync all pages
			PcmUtil.setTargetsOutOfSync(objId, this.getWcmAppContext());
		}
		finally
		{
			this.releaseDfSession(session);
		}
	}

	/**
	 * Create the view and edit content for a Portlet.<br>
	 * 
	 * @param 	portletObj		 The portlet object to which the portlet content relation belongs
	 * @param 	sContentType	 The type of the portlet content
	 * @param 	tempDesc		 The portlet template
	 * @param 	contentFolderId	 Content folder of the portlet
	 * @param 	policyId		 The ID of the policy that must be applied
	 * @param 	defaultLocale	 The language code of the default translation's locale (ex: en_US)
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	protected abstract IDfId createPortletContent(IPcmPortlet portletObj, String sContentType, IPcmPortletTemplate tempDesc, IDfId contentFolderId, IDfId policyId, String defaultLocale) throws DfException;

	
	/**
	 * Copy the set of run-time components configured in the portlet template to the portlet. <br>
	 * The copies are stored in the portlet content folder and added to the portlet as PORTLET_FILE relations.<br>
	 * 
	 * @param 	portletDesObj	 The portlet object to which the portlet run time relations belong
	 * @param 	tempDesc	 	 The portlet template
	 * @param 	contentFolderId  The ID of the portlet content folder storing the runtime components
	 * @param 	policyId		 The ID of the policy that must be applied
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	protected void createRunTimeFiles(IPcmPortlet portletDesObj, IPcmPortletTemplate tempDesc, IDfId contentFolderId, IDfId policyId) throws DfException
	{
		IDfSession session = portletDesObj.getSession();
		IDfFolder folderObj = (IDfFolder) session.getObject(contentFolderId);
		String strPortletContentPath = folderObj.getFolderPath(0);
		
		WcmIdInfo[] idInfos = tempDesc.getRunTimeComponents();
		for (int i = 0; i < idInfos.length; i++)
		{
			String strName = portletDesObj.getTemplateParam(idInfos[i].getName());
			// Components with no matching template parameter on the portlet are skipped, so they
			// are neither copied nor given a PORTLET_FILE relation.
			if(strName == null)
			{
				if(Trace.PORTLET_DESIGNER_SERVICE) 
					Trace.println("Component '"+ idInfos[i].getName() + "' is not specified in portlet descriptor. It will not be copied to the portlet content folder.");
				continue;
			}
			// A component name may hold a subpath relative to the content folder. For
			// "images/logo.gif", pos is 6, the file goes into "<content path>/images" and is named
			// "logo.gif". A name whose only slash is at position 0 takes the else branch and keeps
			// its full name.
			int pos = strName.lastIndexOf('/');
			IDfId destFolderId;
			if(pos > 0)
			{
				String strPath = strName.substring(0, pos);
				strPath = strPortletContentPath + '/' + strPath;
				IDfPersistentObject obj = session.getObjectByPath(strPath);
				// Missing intermediate folders are created on demand, and the path is then read
				// again to get the new folder's id.
				if (obj == null)
				{
					// if it does not exist, then create it
					WcmFolderMapUtil.createFoldersByPath(this.getWcmAppContext(), strPath);
					obj = session.getObjectByPath(strPath);
				}
				destFolderId = obj.getObjectId();
				strName = strName.substring(pos+1, strName.length());
			}
			else
			{
				destFolderId = contentFolderId;
			}
			IDfSysObject sysObj = (IDfSysObject) session.getObject(idInfos[i].getId());
			IDfId newObjId = PcmUtil.performCopyOperation(this.getWcmAppContext(), strName, sysObj, destFolderId, policyId, null);
			// Each copied component is recorded on the portlet as a PORTLET_FILE relation to the
			// copy, not to the template's original.
			portletDesObj.addChildRelative(PcmRelation.PORTLET_FILE.toString(), newObjId, null, true, null);	
			if(Trace.PORTLET_DESIGNER_SERVICE) 
				Trace.println("    Copied runtime component '"+ idInfos[i].getName() + "'(" + idInfos[i].getId() + ") to folder '" + destFolderId + "' with name '" + strName + "'.");
		}
		if(Trace.PORTLET_DESIGNER_SERVICE) 
			Trace.println("  Created portlet runtime files.");
	}

	/**
	 * Create the portlet object.<br>
	 * 
	 * @param 	wcmContext			 The WCM application context
	 * @param 	session			 	 The Documentum session
	 * @param 	folderId	         The location of the portlet
	 * @param 	strName		     	 The name of the portlet
	 * @param 	portletObjType		 The object type of the portlet
	 * @param 	policyId		 	 The ID of the policy that must be applied
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	protected IPcmPortlet  createPortletObject(IWcmAppContext wcmContext, IDfSession session, IDfId folderId, String strName, String portletObjType, IDfId policyId) throws DfException
	{
		IPcmPortlet portlet = (IPcmPortlet)wcmContext.newObject(portletObjType, session);
		if (portlet == null)
			throw new PcmException(this.getWcmAppContext().getLocale(), IPcmException.PCM_PORTLET_COULDNOT_CREATE, IPcmPortlet.class.getName(), null, null);

		portlet.setObjectName(strName);
		portlet.link(folderId.getId());
		// The default ACL is applied only when one is found. Otherwise the portlet keeps the ACL
		// it was created with.
		IDfACL pcmACL = PcmUtil.getDefaultACL(session);
		if (pcmACL != null)
			portlet.setACL(pcmACL);
		portlet.save();
		// The policy is attached at state "0" only after the first save and is then promoted one
		// state. Without a policyId, the portlet has no lifecycle.
		if (policyId != null)
		{
			portlet.attachPolicy(policyId, "0", "");
			portlet.promote("", false, false);
		}
		if(Trace.PORTLET_DESIGNER_SERVICE) 
			Trace.println("  Created new portlet object: " + portlet.getObjectId().getId());
		return portlet;
	}
	
	/**
	 * Create the portlet descriptor.<br>
	 * 
	 * @param 	wcmContext		 The WCM application context
	 * @param 	session			 The Documentum session
	 * @param 	template		 The portlet template
	 * @param 	portletObj		 The portlet object to which the portlet descriptor relation belongs
	 * @param 	folderId	     The location of the portlet descriptor
	 * @param 	policyId         The ID of the policy that must be applied
	 * @param 	defaultLocale	 The language code of the default locale (ex: en_US)
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	protected IPcmPortletDescriptor createPortletDescriptor(IWcmAppContext wcmContext, IDfSession session, IPcmPortletTemplate template, IPcmPortlet portletObj, IDfId folderId, IDfId policyId, String defaultLocale) throws DfException
	{
		// The descriptor is named after the portlet, e.g. "news_descriptor", and is created in the
		// portlet folder passed as folderId.
		IPcmPortletDescriptor portletDesc = (IPcmPortletDescriptor)wcmContext.newObject("dm_document", portletObj.getObjectName() + "_descriptor", folderId.getId(), IPcmPortletDescriptor.class.getName(), session);
		
		// generate the default portlet descriptor xml file
		String xmlLocaleCode = PortletDOMObj.getXMLLocaleCode(defaultLocale);
		IDfSysObject file = template.getDesignTimeComponent("portlet-descriptor-schema-file");
		NameValueObj[] params = {new NameValueObj("defaultXmlLang", xmlLocaleCode), 
				                 new NameValueObj("schemaLocation", "portlet-descriptor-schema-file"), 
				                 new NameValueObj("targetPath", "/dctm-portlet")};
		try
		{
			ByteArrayOutputStream outStream = PcmUtil.generateDefaultXML(wcmContext, params, file, false);
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			PortletDOMObj portletDom = new PortletDOMObj(inStream);
			portletDom.setPortletName(portletObj.getObjectName());
			
			outStream = portletDom.getModifiedDomAsContent();
			portletDesc.setContentEx(outStream, "xml", 0);
		}
		catch (TransformerException te)
		{
			if(Trace.PORTLET_DESIGNER_SERVICE)
				Trace.println("  Fail to generate portlet descriptor xml file: "+te.getMessage());
			PcmException pe = new PcmException(wcmContext.getLocale(), IPcmException.PCM_CREATE_PORTLET_DESCRIPTOR_FAIL);
			pe.initCause(te);
			throw pe;
		}

		portletDesc.save();
		// The descriptor follows the same lifecycle order as the portlet: save first, then attach
		// at state "0" and promote.
		if (policyId != null)
		{
			portletDesc.attachPolicy(policyId, "0", "");
			portletDesc.promote("", false, false);
		}
		IDfId portletDescId = portletDesc.getObjectId();

		// add portlet descriptor relation to the portlet
		portletObj.addChildRelative(PcmRelation.PORTLET_DESCRIPTOR.toString(), portletDescId, null, true, null);
		if(Trace.PORTLET_DESIGNER_SERVICE) 
			Trace.println("  Created portlet descriptor: " + portletDescId.getId());
		return portletDesc;
	}

	/**
	 * Create the portlet default translation.<br>
	 * 
	 * @param 	wcmContext		 The WCM application context
	 * @param 	session			 The Documentum session
	 * @param 	tempDesc		 The portlet template
	 * @param 	portlet		 	 The portlet object to which the resource bundle relation belongs
	 * @param 	portletDesc		 The default portlet descriptor.
	 * @param 	destinationFolderId	 The location of the portlet default translation
	 * @param 	policyId         The ID of the policy that must be applied
	 * @param 	defaultLocale	 The language code of the default translation's locale (ex: en_US)
	 *  
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	protected IPcmPortletTranslation createDefaultPortletTranslation(IWcmAppContext wcmContext, IDfSession session, IPcmPortletTemplate tempDesc, IPcmPortlet portlet, IPcmPortletDescriptor portletDesc, IDfId destinationFolderId, IDfId policyId, String defaultLocale) throws DfException
	{
		IDfSysObject file;
		try
		{
			file = tempDesc.getDesignTimeComponent("default-resource-bundle-file");
		}
		catch (DfException f)
		{
			//If no properties file is specified in the template's 'default-resource-bundle-file' element, use default properties file located in /Portal Manager/Configurations/Commons/portlet.properties
			if(Trace.PORTLET_DESIGNER_SERVICE) 
			{
				Trace.println("  Properties file specified in template element 'default-resource-bundle-file' is not found");
				Trace.println("  Properties file located in '/Portal Manager/Configurations/Commons/portlet.properties' will be used");
			}
			
			file = (IDfSysObject)session.getObjectByPath("/Portal Manager/Configurations/Commons/portlet.properties");
			// Null here means the template has no bundle component and the fixed fallback file is
			// also absent.
			if (file == null)
				throw new PcmException(this.getWcmAppContext().getLocale(), IPcmException.PCM_DESIGNTIME_COMPONENT_FILE_NOT_FOUND, "default-resource-bundle-file", "porltet.properties", "/Portal Manager/Configurations/Commons/portlet.properties");
		}
		
		// The bundle is named "<portlet name>.properties", e.g. "news.properties"; copyPortlet
		// finds the bundle by this same pattern inside the portlet folder, so both must change
		// together.
		String resourceBundleName = portlet.getObjectName() + ".properties";

		IDfId newTranslationId = PcmUtil.performCopyOperation(wcmContext, resourceBundleName, file, destinationFolderId, policyId, defaultLocale);
		IPcmPortletTranslation translation = (IPcmPortletTranslation)wcmContext.getObject(newTranslationId, IPcmPortletTranslation.class.getName(), session);
		translation.setAsDefaultTranslation();
		translation.save();

		// set corresponding portlet
		PcmRelationUtil.setPortletResourceBundle(portlet, translation);

		// set the portlet resource-bundle property
		portletDesc.checkout();
		portletDesc.setDefaultLocale(defaultLocale); 
		// The bundle string is the package prefix plus the portlet name, e.g.
		// "com.seldevia.pcm.resources.news" for a portlet named "news".
		portletDesc.setResourceBundleString("com.seldevia.pcm.resources." + portlet.getObjectName());
		portletDesc.checkin();
		
		if(Trace.PORTLET_DESIGNER_SERVICE) 
			Trace.println("  Created default resource bundle file: " + translation.getObjectName());
		
		return translation;
	}
	
	/**
	 * copy the portlet content folder to a new location.<br>
	 * 
	 * @param 	portletObj		 The portlet whose content folder is to be copied
	 * @param 	targetFolderId	 The location of the destination folder
	 * 
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	public void copyPortletContentFolder(IPcmPortlet portletObj, IDfId targetFolderId) throws DfException
	{
		IWcmAppContext wcmContext = this.getWcmAppContext();
		IDfSession session = portletObj.getSession();
		IDfFolder portletContentFolderObject = portletObj.getPortletContentFolder(); 
		IDfId portletContentFolderId = portletContentFolderObject.getObjectId();
		
		// Without a content folder id, nothing is copied and no error is raised.
		if(portletContentFolderId != null)
		{
			IWcmChannelFolder portletContentFolder = (IWcmChannelFolder) wcmContext.getObject(portletContentFolderObject.getObjectId(), IWcmChannelFolder.class.getName(), session);
			portletContentFolder.copy(targetFolderId, null, null, true, true); //copy contents within folder and all subfolders
		}
	}
	
	/**
	 * Create portlet folder.<br>
	 * 
	 * @param 	portlet			 The portlet whose ACL is applied to this folder
	 * @param 	strName			 The name of this folder
	 * @param 	destinationFolderId	 The location of the destination folder
	 * @param 	session          The Documentum session
	 * 
	 * @throws 	DfException when a Documentum server API failure occurs.
	 * 
	 */
	public IDfId createPortletFolder(IPcmPortlet portlet, String strName, IDfId destinationFolderId, IDfSession session) throws DfException
	{
		//create the portlet folder
		IDfFolder portletFolder = (IDfFolder)session.newObject("dm_folder");	
		portletFolder.setObjectName(strName);
		portletFolder.link(destinationFolderId.getId());
		// The folder shares the portlet's ACL, so access to the descriptor folder follows access
		// to the portlet.
		portletFolder.setACL(portlet.getACL());
		portletFolder.save();
		IDfId portletFolderId = portletFolder.getObjectId();
		if(Trace.PORTLET_DESIGNER_SERVICE)
			Trace.println("  Created portlet folder: "+portletFolderId.getId());
		
		return portletFolderId;
	}
}
