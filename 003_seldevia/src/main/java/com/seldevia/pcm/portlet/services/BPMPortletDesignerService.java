/*
 * Adds BPM-specific steps to the generic portlet designer service. After the parent creates or
 * copies a portlet, it finds or copies a workflowconfig_options.xml document in the portlet folder
 * and creates a job from a shared template job. It then records the config file on the portlet and
 * links the portlet to the template's workflow-template component. createPortlet also rewrites
 * fixed options in that config file, and deleteObject destroys the jobs linked through the
 * PORTLET_JOB relation before the parent delete runs. copyPortlet, deleteObject and createPortlet
 * each obtain a session and release it in a finally block.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmBpmUtil;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.WorkflowConfigDomObj;
import com.seldevia.pcm.portlet.type.IPcmBPMPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;

import java.io.ByteArrayOutputStream;

/**
 * Service class for portlet descriptor of BPM 
 * portlet type
 */

public class BPMPortletDesignerService extends PortletDesignerService {
	/**
	 * Create new bpm portlet copy from source portlet to designated folder
	 * @param IDfId of source portlet
	 * @param IDfId of destination folder
	 * @return new bpm portlet copy id
	 */
	public IDfId copyPortlet(IDfId portletId, IDfId folderId) throws DfException {
		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = null;
		IPcmBPMPortlet newBpmPortlet = null;
		try {
			session = getDfSession();			
			// The parent does the generic copy; everything after this only adds the BPM parts to
			// the new object.
			IDfId newPcmPortletId = super.copyPortlet(portletId, folderId);
			newBpmPortlet = (IPcmBPMPortlet)wcmContext.getObject(newPcmPortletId, 
                    IPcmBPMPortlet.class.getName(), session);
			IDfFolder contentFolderFld = newBpmPortlet.getPortletFolder();
			String contentFolderIdStr = contentFolderFld.getObjectId().getId();

			// The config file is looked up by name inside the copied portlet folder, which is the
			// same name createPortlet gives the file when it copies it.
			final String query = "dm_document where object_name='workflowconfig_options.xml' " +
					"and folder(ID('" + contentFolderIdStr + "'))";
			IDfDocument workflowConfigFile = (IDfDocument)session.getObjectByQualification(query);
			// The config document's object id goes into the job name: a portlet named "news" whose
			// config id is X gets the job "news_X_Job", so each copy gets its own job name.
			String subScriptForJobName = workflowConfigFile.getObjectId().getId();
			createJob(newBpmPortlet, subScriptForJobName, newBpmPortlet.getPortletFolder(), wcmContext, session);
			newBpmPortlet.setWorkflowConfigOptionsFile(workflowConfigFile);
			

			IDfId portletTemplateId = newBpmPortlet.getTemplateId();
			IPcmPortletTemplate portletTemplate = (IPcmPortletTemplate)wcmContext.getObject(portletTemplateId, 
                    IPcmPortletTemplate.class.getName(), session);
			// The workflow template comes from the template that the copied portlet references.
			setWorkflowTemplateRelation(newBpmPortlet, portletTemplate);
		} finally {
			releaseDfSession(session);
		}
		return newBpmPortlet.getObjectId();
	}
	
	/**
	 * Delete a portlet
	 * @param objId IDfId of portlet to be deleted
	 * @param folderPath folder path passed on to the parent service
	 */
	public void deleteObject(IDfId objId, String folderPath) throws DfException {
		IDfSession session = null;
		IDfCollection qryCollection = null;
		try {
			session = getDfSession();
			IDfSysObject sysObj = (IDfSysObject)session.getObject(objId);
			
			//Remove the relation between portlet descriptor and the automatically created job
			IDfQuery query = new DfQuery();
			// Linked jobs are found through dm_relation rows whose parent is this portlet and
			// whose relation name is PORTLET_JOB.
			String jobRelationName = PcmRelation.PORTLET_JOB.toString();
			final String qryStr =
                "select child_id from dm_relation"
				+ " where parent_id=(ID ('" + objId.getId() + "'))"
				+ " and relation_name='" + jobRelationName + "'";
			query.setDQL(qryStr);

			qryCollection = query.execute(session, IDfQuery.DF_QUERY);
			while (qryCollection.next()) {
				IDfId jobId = qryCollection.getId("child_id");
				// The relation is removed first, and the job object itself is destroyed only when
				// a non-null id was read.
				sysObj.removeChildRelative(jobRelationName, jobId, null);
				if (jobId != null) {
					IDfSysObject jobObj = (IDfSysObject)session.getObject(jobId);
					//To delete the linked job
					jobObj.destroy();
				}																																											
			}
		} finally {
			// The collection is closed before the session is released.
			if (qryCollection != null)
				qryCollection.close();
			releaseDfSession(session);
		}
		
		// This runs after the session is released; if removing any job throws, the parent delete
		// is skipped.
		super.deleteObject(objId, folderPath);
	}
	
	/**
	 * Specific steps for portlet creation
	 * 1. Setup common attributes (by super.createPortlet())
	 * 2. Set up content folder (by super.createPortlet())
	 * 3. Set up policy Id
	 * 4. Create job and link it with portlet
	 * 5. Set up relation with the workflow template
	 */
	public IDfId createPortlet(String portletName, String portletDescriptorType,
			String portletContentType, IDfId templateId,
			IDfId destinationFolder, IDfId policyId,
			String defaultLocale) throws DfException {
		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = null;
		IDfId portletId;
		try {
			session = getDfSession();		
			// The parent sets the common attributes and the content folder; the steps below add
			// the BPM-specific parts.
			portletId = super.createPortlet(portletName, portletDescriptorType,
					portletContentType, templateId,
					destinationFolder, policyId,
					defaultLocale);
			
			IPcmBPMPortlet portlet = (IPcmBPMPortlet)wcmContext.getObject(portletId, 
                    IPcmBPMPortlet.class.getName(), session);
			// policyId is overwritten with the portlet's stored policy, so the copies below use
			// that value rather than the argument.
			policyId = portlet.getPolicyId();

			IPcmPortletTemplate tempDesc = (IPcmPortletTemplate)wcmContext.getObject(templateId, 
					IPcmPortletTemplate.class.getName(), session);
			IDfSysObject templateWfConfigFile = tempDesc.getDesignTimeComponent("workflow-config-options-file");
			
			String contentFileName = portlet.getTemplateParam("content-xml-file");
		
			IDfFolder contentFolder = portlet.getPortletContentFolder();
			// For example, content folder "/P/content" and template parameter "content.xml" give
			// "/P/content/content.xml", which is later written as the content_destination option.
			String contentDesFldPath = contentFolder.getFolderPath(0) + '/' + contentFileName;

			IDfFolder portletFolder = portlet.getPortletFolder();
			
			// Copy custom workflow config file to portlet folder
			IDfId portletWfConfigId = PcmUtil.performCopyOperation(wcmContext, "workflowconfig_options.xml", templateWfConfigFile, portletFolder.getObjectId(), policyId, null);
			IDfDocument portletWfConfigObj = (IDfDocument)session.getObject(portletWfConfigId);
			if (Trace.PORTLET_DESIGNER_SERVICE) {
				Trace.println("  Created workflow config file: " + portletWfConfigId);
			}
			// The copied config's id becomes the suffix of the job name built in createJob.
			String subScriptForJobName = portletWfConfigId.getId();
			
			// Apply fixed parameters in the option
			WorkflowConfigDomObj optionDom = new WorkflowConfigDomObj(portletWfConfigObj.getContent());
			
			//Copy the payload file template
			if (optionDom.isParamExist("/workflow_config_options/options/fixed/option/name='webservice_payload_file'")) {
				IDfSysObject templatePayloadFile = tempDesc.getDesignTimeComponent("webservice-payload-file");			
				IDfId payloadObjId = PcmUtil.performCopyOperation(wcmContext, null, templatePayloadFile, contentFolder.getObjectId(), policyId, null);
				IDfDocument payloadObj = (IDfDocument)session.getObject(payloadObjId);
				// The path is built from the copy's stored object name, because no name was given
				// to the copy operation.
				String configDesFldPath = contentFolder.getFolderPath(0) + '/' + payloadObj.getObjectName();
				optionDom.setFixedParam("webservice_payload_file", configDesFldPath);
				
				//Create relationship between portlet and payload file object
				portlet.addChildRelative(PcmRelation.PORTLET_FILE.toString(), payloadObjId, null, true, null);
				if (Trace.PORTLET_DESIGNER_SERVICE) {
					Trace.println("  Created payload file: " + configDesFldPath);
				}
			}

			optionDom.setFixedParam("content_destination", contentDesFldPath);	
			// The file is checked out before the modified DOM, which now holds content_destination
			// and possibly the payload path, is set and saved.
			portletWfConfigObj.checkout();
			ByteArrayOutputStream modifiedContent = (ByteArrayOutputStream)optionDom.getModifiedDom();
			portletWfConfigObj.setContent(modifiedContent);
			portletWfConfigObj.save();
			if (Trace.PORTLET_DESIGNER_SERVICE) {
				Trace.println("  Modified workflow config file option DOM.");
			}
			
			// The job is created only after the config file has been saved, and its name uses that
			// file's id.
			createJob(portlet, subScriptForJobName, portletFolder, wcmContext, session);			
			portlet.setWorkflowConfigOptionsFile(portletWfConfigObj);			
			setWorkflowTemplateRelation(portlet, tempDesc);			
 
		} catch (PcmException pe) {
			// PcmException and WcmException pass through unchanged, including those thrown by
			// createJob; any other exception is wrapped in a RuntimeException.
			throw pe;
		} catch (WcmException we) {
			throw we;
		} catch (Exception e) {
			throw new RuntimeException("Error creating portlet", e);
		} finally {
			releaseDfSession(session);
		}
		return portletId;
	}
	
	public void prePublishContent(IDfId portletId,String publishState,boolean bRefreshContent)throws DfException
	{
		// The BPM portlet method is applied only when a content refresh is requested; publishState
		// is not consulted.
		if (bRefreshContent) {
			PcmBpmUtil.applyBpmPortletMethod(portletId, getWcmAppContext());
		}
	}
	
	//This method is called from createPortlet and copyPortlet
	protected void createJob(IPcmBPMPortlet portlet, String subScriptForJobName, IDfFolder folder, 
			IWcmAppContext wcmContext, IDfSession session) throws DfException {
		// Portlet "news" with suffix X gives the job name "news_X_Job".
		String strJobName = portlet.getObjectName() + '_' + subScriptForJobName + "_Job";
		
		IDfId newPortletJobId;
		try{			
			// Create new portlet job object
			IDfId jobId = session.getIdByQualification("dm_job where folder('/Portal Manager/Configurations/Commons') AND object_name='PcmWorkflowLaunch_Job'");
			WcmServerSideUtilActionHandler.createJob(wcmContext, strJobName, jobId, folder.getObjectId());
			// The job is looked up by name in the target folder; single quotes are doubled for the
			// DQL literal, so "O'Neil_X_Job" becomes "O''Neil_X_Job".
			newPortletJobId = session.getIdByQualification("dm_job where folder(ID('" + folder.getObjectId().getId() + 
				"')) and object_name='" + strJobName.replace("'", "''") + "'");
		} catch (DfException e) {
			if (Trace.PORTLET_DESIGNER_SERVICE) {
				Trace.println("  Create job failed: " +e.toString());
			}
			// A DfException from creation or lookup becomes PCM_JOBCOPY_FAILED, carrying the job
			// name, the folder path and the cause text.
			throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_JOBCOPY_FAILED, 
				strJobName, folder.getFolderPath(0), e.toString());
		}
		
		// Creation can return without the job being found; a null id is reported as the same
		// failure, with no cause text.
		if (newPortletJobId.isNull()) {
			if (Trace.PORTLET_DESIGNER_SERVICE) {
				Trace.println("  Create job failed. Null ID. Please check Java method server.");
			}
			throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_JOBCOPY_FAILED, 
				strJobName, folder.getFolderPath(0), null);
		}
		// The job id is stored on the portlet only after both checks pass.
		portlet.setJob(newPortletJobId);
		if (Trace.PORTLET_DESIGNER_SERVICE) {
			Trace.println("  Created job : " + strJobName);
		}
	}

	protected void setWorkflowTemplateRelation(IPcmBPMPortlet portletDesObj, 
			IPcmPortletTemplate tempDesc) throws DfException {
		try {
			// A failure reading the component or setting the template becomes
			// PCM_SET_TEMPLATE_FAIL, carrying the portlet name and the message.
			IDfSysObject wfTemplate = tempDesc.getDesignTimeComponent("workflow-template");
	
			portletDesObj.setWorkflowTemplate(wfTemplate.getObjectId());
		} catch (DfException e) {
			throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_SET_TEMPLATE_FAIL, 
				       portletDesObj.getObjectName(), e.getMessage(), null);
		}	
	}
	
	protected IDfId createPortletContent(IPcmPortlet portletDesObj,
			String portletContentType,
			IPcmPortletTemplate tempDesc, IDfId contentFolderId,
			IDfId policyId, String localeCode) throws DfException
	{
		// Returns null, so this hook creates no content object for BPM portlets.
		return null;
	}
	

}
