/*
 * Represents a portlet template whose design-time and run-time component paths are resolved
 * through a TemplateDesDOMObj built once from the template's inheritance list. Those paths are
 * then looked up as repository objects. For deployment, synchronize links each document under the
 * template's own "portal-app-dir" folder into a mirrored folder tree under the target's folder.
 * unsynchronize removes the target links of documents found under both trees. The template class
 * comes from the "template_class" attribute, and the template folder path is cached after first
 * use.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.TemplateDesDOMObj;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.type.WcmContent;

public class PcmPortletTemplate extends WcmContent
implements IPcmPortletTemplate 
{

	public String getTemplatePreviewImageId() {
		String previewImgId = null;
		// Any DfException from resolving or looking up the preview image is swallowed, and null is
		// returned.
		try {
			IDfSysObject previewImgObj = getDesignTimeComponent("template-preview-image");
			previewImgId = previewImgObj.getObjectId().getId();
		}
		catch (DfException e) {
			previewImgId = null;
		}
		return previewImgId;
	}
	
	public IDfSysObject getDesignTimeComponent(String strName) throws DfException {
		// The name is resolved to a repository path through the template DOM. A path with no
		// object behind it raises a PcmException naming the component, this template and the path.
		String strLocation = getTemplateDom().getDesignTimeParamPath(getSession(), strName);
		IDfSysObject obj = (IDfSysObject)getSession().getObjectByPath(strLocation);
		if (obj == null){
			throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_DESIGNTIME_COMPONENT_FILE_NOT_FOUND,
					strName, getObjectName(), strLocation);
		}
		return obj;
	}
	
	/**
	 * @see IPcmPortletTemplate#getRunTimeComponent(String)
	 */
	public IDfSysObject getRunTimeComponent(String strName) throws DfException {
		// Same lookup as getDesignTimeComponent but over run-time parameters, with its own
		// not-found code.
		String strLocation = getTemplateDom().getRunTimeParamPath(getSession(), strName);
		IDfSysObject obj = (IDfSysObject)getSession().getObjectByPath(strLocation);
		if (obj == null){
			throw new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_RUNTIME_COMPONENT_FILE_NOT_FOUND,
					strName, getObjectName(), strLocation);
		}
		return obj;
	}	

	/**
	 * @see IPcmPortletTemplate#getRunTimeComponentPath(String)
	 */
	public String getRunTimeComponentPath(String name) throws DfException {
		return getTemplateDom().getRunTimeParamPath(getSession(), name);
	}

	/**
	 * @see IPcmPortletTemplate#getDesignTimeComponentPath(String)
	 */
	public String getDesignTimeComponentPath(String name) throws DfException {
		return getTemplateDom().getDesignTimeParamPath(getSession(), name);
	}

	/**
	 * @see IPcmPortletTemplate#getRunTimeComponents()
	 */
	public WcmIdInfo[] getRunTimeComponents() throws DfException {
		return getTemplateDom().getRunTimeComponents(getSession());
	}
	
	/**
	 * @see IPcmPortletTemplate#getRunTimeCompoentPathWOInheritance(String)
	 */
	public String getRunTimeCompoentPathWOInheritance(String name) throws DfException {
		return getTemplateDom().getRunTimeParamPathWOInheritance(getSession(), name);
	}

	public String getConfigParam(String name) throws DfException {
	    return getTemplateDom().getConfigParam(getSession(), name);
	}

	public boolean doesParamExist(String name) throws DfException {
		return getTemplateDom().doesParamExist(name);
	}

	public String getTemplateClass() throws DfException {
		return getString("template_class");
	}
	
	public void setTemplateClass(String className) throws DfException {
		setString("template_class", className);
	}

	public String getTemplateFolderPath() throws DfException {
		if (m_templateFolderPath == null) {
			// Uses only the first folder link (i_folder_id index 0) and that folder's first path.
			// It is cached, so later relinking is not reflected.
			IDfFolder tempFolder = (IDfFolder)getSession().getObject(getRepeatingId("i_folder_id", 0));
			m_templateFolderPath = tempFolder.getFolderPath(0);
		}
		return m_templateFolderPath;
	}

	public boolean isAbstractTemplate() throws DfException {
		boolean abstractTemplate = false;
		// Only the exact string "Abstract" marks a template as abstract.
		if (this.getString("template_class").equals("Abstract")) abstractTemplate = true;
		return abstractTemplate;
	}

	public void synchronize(IDfId targetId) throws DfException {
	     if (Trace.DEPLOYMENT) {
           	Trace.println("    Synchronize template '" + getObjectName() + "' (" + getObjectId().getId() + ')');
           }
	     IDfSession session = getSession();
	     IPcmDeploymentTarget target = (IPcmDeploymentTarget)getWcmAppContext()
	         .getObject(targetId, IPcmDeploymentTarget.class.getName(), session);
	     
	     // Without its own portal-app-dir there is nothing of this template to deploy, so the
	     // method returns quietly.
	     String strTemplatePath = getRunTimeCompoentPathWOInheritance("portal-app-dir");
	     if (strTemplatePath == null) {
	    	 return;
	     }
	     
	     String strTargetPath = target.getFolderPath();
	     
	     // single quotes are doubled so folder paths cannot break out of the DQL literals
	     StringBuffer dql = new StringBuffer("SELECT r_object_id FROM dm_document WHERE FOLDER('");
	     // Selects documents anywhere below the template folder that are not yet anywhere below
	     // the target folder, so documents already deployed are skipped.
	     dql.append(strTemplatePath.replace("'", "''"))
	        .append("', DESCEND) AND NOT FOLDER('")
	        .append(strTargetPath.replace("'", "''")).append("', DESCEND)");
	     
	     IDfQuery query  = new DfQuery();
	     query.setDQL(dql.toString());
	     
	     // The collection is closed in the finally block even when linking or saving a document
	     // throws.
	     IDfCollection collection = query.execute(getSession(), 0);
	     try {
	    	 while (collection.next()) {
	    	     IDfId docId = collection.getId("r_object_id");
	    	     
	    	     IDfSysObject doc = (IDfSysObject) session.getObject(docId);
	    	     // A document is saved only when at least one new link was added to it.
	    	     if (linkObjectToTargetFolder(doc, strTemplatePath, strTargetPath)) {
	    	    	 doc.save();
	    	     } 
	    	 }
	     }
	     finally {
	    	 if (collection != null) {
	    		 collection.close();
	    		 collection = null;
	    	 }
	     }
	}
	


    /**
     * Reverses synchronize for one deployment target: each document found both under the
     * template's own portal-app-dir and under the target folder loses its target-folder links.
     */
    public void unsynchronize(IDfId targetId) throws DfException {
	     if (Trace.DEPLOYMENT) {
           	Trace.println("    Unsynchronize template '" + getObjectName() + "' (" + getObjectId().getId() + ')');
           }
	     
	     IDfSession session = getSession();
	     IPcmDeploymentTarget target = (IPcmDeploymentTarget)getWcmAppContext()
	         .getObject(targetId, IPcmDeploymentTarget.class.getName(), session);

	     // With no own portal-app-dir there is nothing to unlink, so the method returns.
	     String strTemplatePath = getRunTimeCompoentPathWOInheritance("portal-app-dir");
	     if (strTemplatePath == null) {
	    	 return;
	     }
	     String strTargetPath = target.getFolderPath();
	     
	     // single quotes are doubled so folder paths cannot break out of the DQL literals
	     StringBuffer dql = new StringBuffer("SELECT r_object_id FROM dm_document WHERE FOLDER('");
	     // Unlike synchronize, both FOLDER conditions must hold, so only documents already
	     // deployed to the target are selected.
	     dql.append(strTemplatePath.replace("'", "''"))
	        .append("', DESCEND) AND FOLDER('")
	        .append(strTargetPath.replace("'", "''")).append("', DESCEND)");
	     
	     IDfQuery query  = new DfQuery();
	     query.setDQL(dql.toString());
	     
	     IDfCollection collection = query.execute(getSession(), 0);
	     try {
	    	 while (collection.next()) {
	    	     IDfId docId = collection.getId("r_object_id");
	    	     
	    	     IDfSysObject doc = (IDfSysObject) session.getObject(docId);
	    	     // Removes the target-folder link from every version of the document, not just the
	    	     // current one.
	    	     PcmUtil.unlinkAllVersionsFromFolder(doc, strTargetPath);
	    	 }
	     }
	     finally {
	    	 if (collection != null) {
	    		 collection.close();
	    		 collection = null;
	    	 }
	     }

    	
    }
 	
	private TemplateDesDOMObj getTemplateDom()  throws DfException{
		// Built once per object; the inheritance list must be set before any path lookup, since
		// inherited parameters are resolved through it.
		if (m_templateDom == null) {
			 m_templateDom   = new TemplateDesDOMObj();
			 m_templateDom.setTemplateInheritanceList(this, getSession());
		}
		return m_templateDom;
	}
	
	/**
	 * For each folder the document is linked to and each of that folder's paths, a path under the
	 * template folder is mirrored under the target folder. For example, template "/T/app",
	 * document path "/T/app/img", target "/Dep" gives relative "/img", so the folder "/Dep/img" is
	 * created and the document is linked there. Returns true if any link was added.
	 */
	protected  boolean linkObjectToTargetFolder(IDfSysObject obj, String strTemplatePath, String strTargetPath ) throws DfException {
		boolean isLinked              = false;
		IDfSession session            = getSession();
		for (int i=0; i<obj.getFolderIdCount(); i++) {
			IDfId folderId = obj.getFolderId(i);
			
			IDfFolder folder = (IDfFolder)session.getObject(folderId);
			for (int j=0; j<folder.getFolderPathCount(); j++) {
				String strPath = folder.getFolderPath(j);
				
				// The match is a plain string prefix test on the folder path.
				if (strPath.startsWith(strTemplatePath)) {
					 String strRelativePath = strPath.substring(strTemplatePath.length());

					 IDfFolder newFolder = PcmUtil.createFolderByPath(strTargetPath, strRelativePath, session);
					 StringBuffer path = new StringBuffer(strTargetPath).append(strRelativePath).append('/').append(obj.getObjectName());
					 // An existing object with the same name at the mirrored location blocks the
					 // link. The warning is traced only when deployment tracing is on.
					 if (session.getObjectByPath(path.toString()) == null) {
						obj.link(newFolder.getObjectId().getId());
						isLinked = true;
						if (Trace.DEPLOYMENT) {
				        	Trace.println("      Link '" + obj.getObjectName() + 
				        			              "' to '" +  strTargetPath + strRelativePath + '\'');
				        }
					 }
					 else if (Trace.DEPLOYMENT) {
						 Trace.println("      Warning! '" + path.toString() + "' already exists. '" + 
								 obj.getObjectId().getId() + "' will not be linked to the target folder.");
					 }
				}
			}
		}
		return isLinked;
	}
	
    /**
     * Lazily built template DOM shared by all path and parameter lookups.
     */
    private TemplateDesDOMObj m_templateDom            = null;
    /**
     * Cached result of getTemplateFolderPath.
     */
    private String            m_templateFolderPath = null;
}
