package com.seldevia.wcm.pb.type;

import com.seldevia.fc.client.DfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.pb.descriptor.TemplateDesDOMObj;

/**
 * Implementation of the <code>IWcmBluePrint</code> interface: a Page Builder blueprint
 * descriptor document, read through <code>TemplateDesDOMObj</code>.
 */
public class WcmBluePrint extends DfDocument implements IWcmBluePrint
{
    /**
     * Gets where a component of the blueprint is: the id of the repository object, or the
     * <code>file:///</code> location of a file system component.
     *
     * @param strComponentName The component name.
     * @return The object id or file location, or null for a batch component.
     * @exception DfException when the component's repository path holds no object.
     */
    public String getComponentObjectId(String strComponentName) throws DfException
    {
        return getComponentObjectId(strComponentName, null);
    }

    /**
     * Gets where a component of the blueprint is for a channel.
     *
     * @param strComponentName The component name.
     * @param strChannel The channel.
     * @return The object id or file location, or null for a batch component.
     * @exception DfException when the component's repository path holds no object.
     */
    public String getComponentObjectId(String strComponentName, String strChannel) throws DfException
    {
        String strLocation = getDescriptor().getParamPath(getSession(), strComponentName, strChannel);
        if (strLocation == null || !strLocation.startsWith("/")
            || LOCATION_TYPE_FILESYSTEM.equals(getComponentLocationType(strComponentName)))
        {
            return strLocation;
        }
        IDfPersistentObject component = getSession().getObjectByPath(strLocation);
        if (component == null)
        {
            throw new DfException("Blueprint " + getObjectName() + ": component " + strComponentName
                + " not found at " + strLocation);
        }
        return component.getObjectId().getId();
    }

    /**
     * Tells whether a component of the blueprint is localizable.
     *
     * @param strComponentName The component name.
     */
    public boolean isComponentLocalizable(String strComponentName) throws DfException
    {
        return getDescriptor().isParamLocalizable(strComponentName);
    }

    /**
     * Gets the names of the components of a batch component.
     *
     * @param strComponentName The batch component name.
     */
    public String[] getBatchComponents(String strComponentName) throws DfException
    {
        return getDescriptor().getBatchComponents(getSession(), strComponentName);
    }

    /**
     * Gets the location type of a component, e.g. "filesystem".
     *
     * @param strComponentName The component name.
     */
    public String getComponentLocationType(String strComponentName) throws DfException
    {
        return getDescriptor().getComponentLocationType(strComponentName);
    }

    private TemplateDesDOMObj getDescriptor()
    {
        TemplateDesDOMObj descriptor = new TemplateDesDOMObj();
        descriptor.setTemplateInheritanceList(this);
        return descriptor;
    }

    private static final String LOCATION_TYPE_FILESYSTEM = "filesystem";
}
