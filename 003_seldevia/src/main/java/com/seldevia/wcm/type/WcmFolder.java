package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfFolder;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfDynamicInheritance;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;

import java.util.Date;
import java.util.ResourceBundle;

/**
 * Implementation of the <code>IWcmFolder</code> interface.
 */

public class WcmFolder extends DfFolder implements IWcmFolder, IWcmTypedObject, IDfDynamicInheritance, IDfBusinessObject
{
    /**
     * Sets default ACL for this object.
     */
    public void setDefaultACL() throws DfException
    {
        // The ACL is assigned by WcmUtil through this folder's app context, so init() must have
        // run first; before that the delegate hands back a null context.
        WcmUtil.setDefaultACL(getWcmAppContext(), getObjectId());
    } // setDefaultACL()
    
    /**
     *  Does nothing.
     */
    public void copy(IDfId destinationFolderId) throws DfException
    {
    } //  copy()

    /**
     *  Does nothing.
     */
    public void mirror(IDfId destinationFolderId) throws DfException
    {
    } // mirror()
    
    /**
     *  Does nothing.
     */
    public void deepCopyReset(IDfId origFolder, Date effectiveDate, Date expirationDate)
        throws DfException
    {
    } // deepCopyReset(),    

    /**
     *  Does nothing.
     */
    public void removeMirror(IDfId origFolder) throws DfException
    {
    } // removeMirror()

    /**
     *  Does nothing.
     */
    public void move(IDfId originalFolder, IDfId destinationFolder) throws DfException
    {
        
    } // move()

    /**
     * Tests whether objectName is unique within the current folder.
     *
     * @param objectName object name to be  checked.
     * @param ignoreThisId the object to be exclude for the check. For example, in mirror case, the original one
     * @return true if objectName is unique, false otherwise.
     * @exception DfException if an error occurs in the system.
     */
    public boolean isDocNameUnique(String objectName, IDfId ignoreThisId) throws DfException
    {
        // ignoreThisId lets a caller leave one object out of the clash test, such as the original
        // when mirroring an object that may already sit in this folder.
        return WcmUtil.isNameUniqueWithinFolder(this, objectName, ignoreThisId);
    }

    /**
     * Gets a unique object name within this folder based on the given name.
     *
     * @param name Base object name.
     * @return unique object name within this folder.
     * @exception DfException if an error occurs in the system.
     */
    public String getUniqueNewDocName(String name) throws DfException
    {
        // The name to use is worked out by WcmUtil against this folder's current contents, so the
        // answer holds only until another object is added here.
        return WcmUtil.getUniqueNewDocNameWithinFolder(this, name);
    }

    /**
     * Gets a unique folder name within this folder based on the given name.
     *
     * @param name Base folder name.
     * @return unique folder name.
     * @exception DfException if an error occurs in the system.
     */
    public String getUniqueNewFolderName(String name) throws DfException
    {
        return WcmUtil.getUniqueNewFolderNameWithinFolder(this, name);
    }

    /**
     * Tests whether folderName is unique within the current folder.
     *
     * @param folderName folder name to be  checked.
     * @return true if folderName is unique within the current folder, false otherwise.
     * @exception DfException if an error occurs in the system.
     */
    public boolean isFolderNameUnique(String folderName) throws DfException
    {
        // Passing null leaves no object out, so every name already in this folder counts as a
        // clash.
        return WcmUtil.isNameUniqueWithinFolder(this, folderName, null);
    }

    /**
     * Initializes the interface (required method implementation).
     *
     * @param wcmAppContext Instance of IWcmAppContext.
     */
    public void init(IWcmAppContext wcmAppContext)
    {
        // The context lives in the delegate, not in this object; getWcmAppContext and
        // getResourceBundle both read it from there.
        m_wcmTypedObject.init(wcmAppContext);
    }
    
    /**
     * Gets the current Application Context e.g. user/session/docbase context.
     *
     * @return wcmAppContext Instance of IWcmAppContext.
     */
    public IWcmAppContext getWcmAppContext()
    {
        return m_wcmTypedObject.getWcmAppContext();
    }

    /**
     * Gets the current resource bundle from the application context.
     *
     * @return Instance of ResourceBundle.
     */
    public ResourceBundle getResourceBundle()
    {
        return m_wcmTypedObject.getResourceBundle();
    }

	/* place holder */
	public String getVersion()
	{
		// The version, vendor, compatibility and feature answers are fixed constants and never
		// depend on the object's state.
		return ("6.0");
	}

	/* place holder */
	public String getVendorString()
	{
		return ("Copyright \u00a9 2002-2007 Sample Vendor Inc. All rights reserved.");
	}

	/* place holder */
	public boolean isCompatible(String version)
	{
		// This folder reports itself incompatible with every version asked about, while
		// WcmSysObject answers true for any version.
		return (false);
	}

	/* place holder */
	public boolean supportsFeature(String feature)
	{
		// Every feature name is reported unsupported.
		return (false);
	}
    
    /** Delegate object - contains implmentation for init() and getWcmAppContext(). */
    private IWcmTypedObject m_wcmTypedObject = new WcmTypedObject();
}
