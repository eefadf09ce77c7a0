package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;

/**-------------------------------------------------------------------------------
 *  to represent the edition objects in the WEBC repository.
 *
 * Edition is a folder type that contains references to staged or approved content.
 * The edition folder also has target_host, target_root_dir, target_virtual_dir
 * attributes that determines the target server for the edition.
 *
 -------------------------------------------------------------------------------*/
public class WcmEdition extends WcmFolder implements IWcmEdition
{

    /**
     * Attribute names are string literals repeated in each getter and setter, so renaming a
     * repository attribute means changing both places.
     */
    public String getTargetHost() throws DfException
    {
        return getString("target_host");
    }


    public String getTargetVirtualDir() throws DfException
    {
        return getString("target_virtual_dir");
    }


    public String getTargetRootDir() throws DfException
    {
        return getString("target_root_dir");
    }

    /**
     * Setters store the value as given; no check is made on the host or path format.
     */
    public void setTargetHost(String host) throws DfException
    {
         setString("target_host",host);
    }


    public void setTargetVirtualDir(String virtualDir) throws DfException
    {
        setString("target_virtual_dir",virtualDir);
    }


    public void setTargetRootDir(String rootDir) throws DfException
    {
        setString("target_root_dir", rootDir);
    }
}
