/*
 * Builds portlet templates in the repository. createTemplate makes a named template folder under a
 * destination folder, copies a common template.xml into it, and sets the copy's template class,
 * optionally linking it to a parent template. setTemplateInheritance guards that link: it walks
 * the parent's chain of pcm_template_parent relations and rejects loops, self-inheritance and a
 * child that already has a parent before recording the relation. createSupportingFilesFolder adds
 * a folder of a caller-chosen type inside a template folder. Each public method opens its own
 * session from the context's session manager and releases it in finally, so createTemplate holds
 * one session while its call to setTemplateInheritance opens a second.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.services.WcmService;
import com.seldevia.wcm.services.WcmServiceException;
import com.seldevia.wcm.services.IWcmServiceException;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps no fields, so all state lives in the repository and in the session each method acquires
 * for the length of its call.
 */
public class PortletTemplateDesignerService extends WcmService
                                            implements IPortletTemplateDesignerService
{
	/**
	 * Returns the id of the copied template.xml object, not the id of the template folder. Either
	 * templateType or parentTemplateId must be given. With only a parent, the new template takes
	 * the parent's template class: a parent of class X and a null templateType give a child of
	 * class X.
	 */
	public IDfId createTemplate(String templateName,
								String templateType,
			                    IDfId destinationFolderId,
	                            IDfId parentTemplateId) throws DfException
	{
        IDfSessionManager sessionManager = null;
        IDfSession session = null;
        IDfId newTemplateId = null;
		
		try
		{
			//Parameter checking
			if (templateName == null || templateName.length() == 0 ||
                destinationFolderId == null || (templateType == null && parentTemplateId == null))
			{
				// Thrown inside the try, so the finally block runs with session still null and
				// skips the release.
				throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
			}

            IWcmAppContext wcmContext = getWcmAppContext();
            String docbaseName = wcmContext.getDocbase();
            sessionManager = wcmContext.getSessionManager();
            // From here on the session is held, and every exit path must reach the release in
            // finally.
            session = sessionManager.getSession(docbaseName);
            
			// Looks for any dm_folder already linked in the destination with the same object name.
			// Single quotes in the name are doubled so they stay inside the DQL literal; a name
			// like it's becomes it''s.
			IDfSysObject exisitingTemplate =
				(IDfSysObject)session.getObjectByQualification("dm_folder where folder(ID('"+destinationFolderId.getId() +
						                                                                              "')) and object_name='" +
						                                                                              templateName.replace("'", "''") + "'");

			// Rejects a duplicate name before anything is created, so a failed call leaves the
			// destination unchanged.
			if (exisitingTemplate != null)
			{
				//the template folder already exists
				throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_ALREADY_EXIST, templateName, null, null);
			}

			//Use the default ACL if there is one
			IDfACL defaultACL = PcmUtil.getDefaultACL(session);
			
			// Declared outside the inner try because the copy step below needs this folder's
			// object id.
			IDfFolder templateFolder = null;
			try
			{
                //create the template folder
                templateFolder = (IDfFolder)session.newObject("pcm_template_folder");
                templateFolder.setObjectName(templateName);
                
                if(defaultACL != null)
                {
                    templateFolder.setACL(defaultACL);
                }
			
                // Linked before save, so the folder is filed under the destination when it is
                // first persisted.
                templateFolder.link(destinationFolderId.getId());
                templateFolder.save();
			}
			catch (DfException d)
			{
				// Any repository failure while building the folder is reported as
				// CREATE_TEMPLATE_FOLDER_FAILED, carrying the underlying message text.
				throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_FOLDER_FAILED, d.toString(), null, null);
			}


			//now create the template object
			templateName = templateName + ".xml";
			
			String templateObjPath = null;
			try
			{
				// The copy is named after the folder with .xml appended: a folder named Header
				// gets Header.xml, copied from this fixed common template path.
				templateObjPath = "/Portal Manager/Configurations/Commons/template.xml";

				// Places the copy inside the new template folder. A DfException here is rewrapped
				// as CREATE_TEMPLATE_COPY_FAILED.
				newTemplateId = PcmUtil.performCopyOperation(wcmContext, templateName, templateObjPath,
						                                     templateFolder.getObjectId(), null, null, session);
			}
			catch (DfException e)
			{
				throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_COPY_FAILED, e.toString(), null, null);
			}

			try
			{
				// If the copy produced no id, the class and inheritance steps are skipped and null
				// is returned.
				if (newTemplateId != null)
				{
					//now we can set template class and the inheritance
					IPcmPortletTemplate newTemplate =
						(IPcmPortletTemplate)wcmContext.getObject(newTemplateId,
								                                  IPcmPortletTemplate.class.getName(), session);
						
					if(parentTemplateId != null)
					{
						// Runs before the class is saved. If it throws for a loop or an existing
						// parent, setTemplateClass below is never reached.
						setTemplateInheritance(parentTemplateId, newTemplateId);

						// An empty string counts as missing, just like null.
						if(templateType == null || templateType.equals(""))
						{
							IPcmPortletTemplate parentTemplate = (IPcmPortletTemplate)wcmContext.getObject(parentTemplateId,
							                                                                               IPcmPortletTemplate.class.getName(), session);
							templateType = parentTemplate.getTemplateClass();
						}
					}
					
					// By this point templateType holds either the caller's value or the parent's
					// class; the argument check guarantees that one of the two was supplied.
					newTemplate.setTemplateClass(templateType);
					newTemplate.save();
				}
			}
			catch (DfException e)
			{
				throw e;	
			}
			
		}
		finally
		{
            // session is still null when the argument check failed or getSession threw, so there
            // is nothing to release.
            if (session != null)
            {
                sessionManager.release(session);
            }			
		}
		return newTemplateId;
	}

	/**
	 * Sets up the Template Inheritance relation between a parent
	 * template and a child template passed in. 
	 *  
	 * @param parentTemplate - parent template
	 * @param childTemplate - child template
	 * @throws DfException if anything goes wrong
	 */
	    public void setTemplateInheritance(IDfId parentTemplate,
	                                       IDfId childTemplate) throws DfException
	{
	    IDfSessionManager sessionManager = null;
	    IDfSession session = null;
	    IDfCollection coll = null;
	    
	
	    try
	    {
	        //Parameter checking
	        if ( parentTemplate == null || childTemplate == null)
	        {
	            // Both ids are required; the parent and the child are loaded and compared below.
	            throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
	        }
	    
	        IWcmAppContext wcmContext = getWcmAppContext();
	        String docbaseName = wcmContext.getDocbase();
	        sessionManager = wcmContext.getSessionManager();
	        session = sessionManager.getSession(docbaseName);
	    
	        //get the child and parent templates
	        IPcmPortletTemplate childTemplateObj = (IPcmPortletTemplate)
	                                               wcmContext.getObject(childTemplate,IPcmPortletTemplate.class.getName(), session);
	        IPcmPortletTemplate parentTemplateObj =(IPcmPortletTemplate)
	                                                wcmContext.getObject(parentTemplate, IPcmPortletTemplate.class.getName(), session);
	    
	        // Raw id strings used for the equality checks below.
	        String parentTemplateId = parentTemplate.getId();
	        String childTemplateId = childTemplate.getId();
	    
	        //directly get the relation using DQL
	        String parentChronId = (parentTemplateObj.getChronicleId()).getId();
	    
	        //walk up the whole inheritance chain of the parent
	        String currentChronId = parentChronId;
	        // Holds the chronicle ids already visited. add returns false on a repeat, so a cycle
	        // already stored in the chain ends the walk instead of looping forever.
	        Set<String> visitedChronIds = new HashSet<String>();
	        // Walks upward one relation per round until no parent is found or a chronicle id
	        // repeats.
	        while (currentChronId != null && visitedChronIds.add(currentChronId))
	        {
	        // Each round finds the relation whose child_id is the current chronicle id, then joins
	        // to the parent sysobject to read the parent's object id and its chronicle id.
	        String dqlStr = "select r.parent_id, s.i_chronicle_id from dm_relation r, dm_sysobject (all) s where r.relation_name='pcm_template_parent"
	                        +"' and r.child_id='" + currentChronId + "' and s.r_object_id=r.parent_id";
	        
	        IDfQuery qry = new DfQuery();
	        qry.setDQL(dqlStr);
	        coll = qry.execute(session, IDfQuery.DF_READ_QUERY);
	        // Cleared first, so the walk stops when the query returns no row.
	        currentChronId = null;
	    
	        // Only the first row is read, so each template is treated as having at most one
	        // parent.
	        if (coll.next() )
	        {
	            String parentId = coll.getString("parent_id");
	            // If any ancestor equals the proposed child, the new link would close a cycle.
	            // Example: B already inherits from A; calling with parent B and child A walks up
	            // from B, finds A, and throws.
	            if(parentId.equals(childTemplateId))
	            {
	                //the parent already inherits from the child: circular dependency
	                throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_LOOP_EXIST,	childTemplateObj.getObjectName(),
	                                                                                                                       parentTemplateObj.getObjectName(), null);
	            }
	            // Moves on to the parent's chronicle id, because the relations are matched on
	            // chronicle ids in child_id.
	            currentChronId = coll.getString("i_chronicle_id");
	        }
	        // Each collection is closed before the next query runs. It is nulled so the finally
	        // block does not close it again.
	        coll.close();
	        coll = null;
	        }
	        if(coll != null)
	        {
	            coll.close();
	        }
	    
	        // Checked after the walk, so a chain that already reaches the child reports the loop
	        // error rather than this one.
	        if(parentTemplateId.equals(childTemplateId))
	        {
	            //A portlet template cannot inherit from itself!
	            throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_PARENT_CHILD_SAME);
	        }
	    
	        // get the template which the child inherits from (if any)
	        IDfId childChronId = childTemplateObj.getChronicleId();
	        // Loads the object named by the child's chronicle id and asks PcmRelationUtil for that
	        // object's existing parent.
	        IPcmPortletTemplate childChronTemplateObj =(IPcmPortletTemplate)wcmContext.getObject(childChronId,IPcmPortletTemplate.class.getName(), session);
	    
	        IDfId anotherParentId = PcmRelationUtil.getTemplateParentId(childChronTemplateObj);
	    
	        // Any existing parent blocks the new link. The same parent gives PCM_INHERITANCE_EXIST
	        // and a different one gives PCM_INHERITANCE_ANOTHER_EXIST, so a template keeps at most
	        // one parent.
	        if (anotherParentId != null)
	        {
	            String anotherParentStrId = anotherParentId.getId();
	        
	            if(anotherParentStrId.equals(parentTemplateId))
	            {
	                //The child is already inheriting from this parent
	                throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_EXIST, childTemplateObj.getObjectName(), parentTemplateObj.getObjectName(), null);
	            }
	            else
	            {
	                //The child already inherits from another template
	                throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_INHERITANCE_ANOTHER_EXIST,  childTemplateObj.getObjectName(), parentTemplateObj.getObjectName(), null);
	            }
	        }
	    
	        //Set template parent relation
	        PcmRelationUtil.setTemplateParentRelation(parentTemplateObj, childTemplateObj);
	    }	    
	    finally
	    {
            // Closes a collection left open when an exception, such as the loop error, left the
            // walk mid-round.
            if(coll != null)
            {
                coll.close();	    
            }
            
            if (session != null)
            {
                sessionManager.release(session);
            }			
	    }
	}
	
	/**
	 * Creates a supporting files folder for a template
	 * @param folderName - the supporting files folder name
	 * @param typeName - the type of the folder to create
	 * @param templateFolder - the template folder containing the supporting files
	 * @return the new supporting files folder's id
	 * @throws DfException if anything goes wrong
	 */
    public IDfId createSupportingFilesFolder(String folderName, String typeName, IDfId templateFolder) 
                throws DfException
    {
        IDfSessionManager sessionManager = null;
        IDfSession session = null;
        IDfId supportingFilesFolderId = null;
        
        try
        {
            //Parameter checking
            if (folderName == null || folderName.length() == 0 || typeName == null || typeName.length() == 0)
            {
                throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
            }

            IWcmAppContext wcmContext = getWcmAppContext();
            String docbaseName = wcmContext.getDocbase();
            sessionManager = wcmContext.getSessionManager();
            session = sessionManager.getSession(docbaseName);
            
            //Use the default ACL if there is one
            IDfACL defaultACL = PcmUtil.getDefaultACL(session);

            try
            {
                //create the supporting files folder
                IDfFolder supportingFilesFolder = (IDfFolder)session.newObject(typeName);
                supportingFilesFolder.setObjectName(folderName);
                
                if(defaultACL != null)
                {
                    supportingFilesFolder.setACL(defaultACL);
                }
                
                // Filed inside the given template folder before the first save.
                supportingFilesFolder.link(templateFolder.getId());
                supportingFilesFolder.save();
                // The id is read only after a successful save.
                supportingFilesFolderId = supportingFilesFolder.getObjectId();
            }
            catch (DfException d)
            {
                // Any failure while creating, linking or saving the folder is reported as
                // CREATE_TEMPLATE_SUPPORTINGFOLDER_FAILED.
                throw new PcmException(getWcmAppContext().getLocale(), IPcmException.CREATE_TEMPLATE_SUPPORTINGFOLDER_FAILED, d.toString(), null, null);
            }
        }
        finally
        {
            if (session != null)
            {
                sessionManager.release(session);
            }           
        }
        // Reached only when no exception was thrown, so the id comes from a saved folder.
        return supportingFilesFolderId;
    }	
}
