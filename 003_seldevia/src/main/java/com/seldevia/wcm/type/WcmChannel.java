package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmRelation;

public class  WcmChannel extends WcmChannelFolder implements IWcmChannel {


    /**
     * Returns true if site protection is enabled and the channel's ACL
     * differs from the default ACL.
     * @return boolean
     * @throws DfException
     */
	public boolean isProtected() 
	throws DfException 
	{
		IDfSession session = getSession();
        IWcmConfig wcmConfig = getWcmAppContext().getConfig(session);
        // The method returns false whenever the site protection setting is anything but 2. The ACL
        // query runs only when the setting is 2.
        if (wcmConfig.getSiteProtectionSetting() != 2)
        {
        	return false;
        }
		String aclName = null; 
        String defaultAcl = wcmConfig.getDefaultACLName();
    	// The acl_name is read by DQL from wcm_channel for this object's id.
    	String qry = "select acl_name from wcm_channel where  r_object_id='"+getObjectId().getId()+"'";      
		IDfQuery query = new DfQuery();
		query.setDQL(qry);
		IDfCollection collection =query.execute(session,IDfQuery.DF_READ_QUERY);
		// Only the first row is read. When there is no row, aclName stays null and the result is
		// false.
		if (collection.next()){
			aclName = collection.getString("acl_name");
		}
		if (collection != null){
			collection.close();
			collection = null;
		}
		// A channel with no ACL name is never protected. Any other name counts as protected unless
		// it equals the configured default, and if the default is null every name counts.
		if (aclName == null)
		{
			return false;
		}
		else if (! aclName.equals(defaultAcl))
		{
			return true;
		}
		return false;
	}

	/* = IWcmChannel methods = */

    /**
     * Is the channel enabled for ICE. Return true if ICE is enabled.
     * @return boolean
     * @throws DfException
     */
    public boolean isICEEnabled() 
    throws DfException 
    {
        return getBoolean("enable_ice");
    }

    /**
     * Is the channel clonable. Return true if clonable.
     * @return boolean
     * @throws DfException
     */
    public boolean isClonable() 
    throws DfException 
    {
        return getBoolean("is_clonable");
    }

    /**
     * Sets the channel clonable when true, not clonable when set to false.
     * @param bClonable True if clonable, false otherwise.
     * @throws DfException
     */
    public void setClonable(boolean bClonable) 
    throws DfException 
    {
        setBoolean("is_clonable", bClonable);
    }

    /**
     * Is the channel a template or not.
     * @return True when channel is a template.
     * @throws DfException
     */
    public boolean isTemplate() 
    throws DfException 
    {
        return getBoolean("a_is_template");
    }

    /**
     * Sets the channel as a template when set to true, else
     * set to false to make it not a template.
     * @param bTemplate True, when channel is a template, otherwise set to false.
     * @throws DfException
     */
    public void setTemplate(boolean bTemplate) 
    throws DfException 
    {
        setBoolean("a_is_template", bTemplate);
    }

    /**
     * Get the site "main page" or initial entry asset, or the
     * default asset at site is deployed.
     * @return String main page.
     * @throws DfException
     */
    public String getSiteMainPage() 
    throws DfException 
    {
        return getString("site_main_page");
    }

    /**
     * Set the site main page or default entry asset to initialize a site
     * page when deployed.
     * @param entryPage Default landing page for site.
     * @throws DfException
     */
    public void setSiteMainPage(String entryPage) 
    throws DfException 
    {
        setString("site_main_page", entryPage);
    }

    /**
     * Add a link to a taxonomy.
     * @param taxonomyId Taxonomy object ID
     * @throws DfException
     */
    public void setTaxonomyId(IDfId taxonomyId) 
    throws DfException 
    {
        // Despite the setter name, this adds a TAXONOMY_LINK child relation, so a channel can end
        // up with several taxonomy ids.
        addChildRelative(WcmRelation.TAXONOMY_LINK.toString(), taxonomyId, "", true, "");
    }

    /**
     * Remove the link between this channel and one of its taxonomies.
     * @param taxonomyId Taxonomy ID to remove.
     * @throws DfException
     */
    public void removeTaxonomyId(IDfId taxonomyId) 
    throws DfException 
    {
        // Only the relation to the given taxonomy is removed.
        removeChildRelative(WcmRelation.TAXONOMY_LINK.toString(), taxonomyId, "");
    }

    /**
     * Fetch the taxonomies linked to this channel.
     * @return IDfList of IDs
     * @throws DfException
     */
    public IDfList getTaxonomyIds() 
    throws DfException 
    {
    	IDfList list = new DfList();
    	// Collects the child_id of each TAXONOMY_LINK relation. The finally block closes the
    	// collection even if reading fails.
    	IDfCollection collection = getChildRelatives(WcmRelation.TAXONOMY_LINK.toString());
    	try
    	{
	        while (collection.next())
	        {
	            IDfId childId = collection.getId("child_id");
	            list.appendId( childId);
	        }
    	}
    	finally
    	{
    	    if (collection != null)
    	    {
    	        collection.close();
    	    }
    	}
        return list;
    }
}
