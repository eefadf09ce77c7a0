package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface describing a pcm_portlet_template document.
 */
public interface IPcmPortletTemplate extends IWcmContent
{
	/**
     * @return Return the thumbnail image id if one exists.
     */
    public String getTemplatePreviewImageId();

    /**
	 * This method returns the control template parameter
	 * @return the value for the class attribute from the
	 *         control template metadata
	 * @throws DfException If there was an error retrieving the template class.
	 */
	public String getTemplateClass() throws DfException;

	/**
	 * This method sets the control template parameter
	 * @param templateClass String to replace the value for the
	 * 		class attribute in the control template metadata
	 * @throws DfException If there was an error setting the template class.
	 */
	public void setTemplateClass(String templateClass) throws DfException;

    public String getTemplateFolderPath() throws DfException;

    public String getConfigParam(String paramName) throws DfException;

    /**
     * Reports whether a configuration parameter named paramName exists.
     */
    public boolean doesParamExist(String paramName) throws DfException;

    /**
     * Design-time and run-time components are looked up separately, using the same cell name.
     */
    public IDfSysObject getDesignTimeComponent(String compCellName) throws DfException;

    public String getDesignTimeComponentPath(String compCellName) throws DfException;

    /**
     * Unlike getRunTimeCompoentPathWOInheritance, this path lookup is not limited to components
     * set explicitly on this template.
     */
    public String getRunTimeComponentPath(String compCellName) throws DfException;

    public IDfSysObject getRunTimeComponent(String compCellName) throws DfException;

    /**
     * Returns dm pointers of run time components.
     * @return Return an array of dm pointers of run time components.
     */
    public WcmIdInfo[] getRunTimeComponents() throws DfException;

    /**
     * This method returns a path to any explicitly specified run time component (w/o inheritance).
     */
    public String getRunTimeCompoentPathWOInheritance(String cellName) throws DfException;

    public boolean isAbstractTemplate() throws DfException;

    public void synchronize(IDfId parentFolderId) throws DfException;
    /**
     * Counterpart of synchronize, taking the same kind of parent folder id.
     */
    public void unsynchronize(IDfId parentFolderId) throws DfException;
}
