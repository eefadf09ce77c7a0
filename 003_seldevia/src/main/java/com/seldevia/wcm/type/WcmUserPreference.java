package com.seldevia.wcm.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfList;

/**
 * implementation of the <code>IWcmUserPreference</code> interface.
 */
public class WcmUserPreference extends WcmSysObject implements IWcmUserPreference
{
	/**
	 * These are attribute names on the stored preference object. Changing one makes the getters
	 * and setters read and write a different attribute.
	 */
	private static final String PROPERTIES_DEFAULT_CHANNEL = "default_channel";
	private static final String PROPERTIES_WIP_CACHE_CONFIG = "wip_cache_config";
    private static final String PROPERTIES_DOWNLOAD_LINK_FLAG = "download_link_flag";
    private static final String PROPERTIES_BOUNDING_NUMBER = "bounding_number";
	private static final String PROPERTIES_DEFAULT_LOCALE_FILTER = "default_locale_filter";
	private static final String PROPERTIES_SHOW_WF_CS_CONTENTS = "show_wf_cs_contents";
	private static final String PROPERTIES_LAST_SELECTED_USERS = "last_selected_users";
	private static final String PROPERTIES_WEB_BASED_EDITING = "web_based_editing";
    private static final String PROPERTIES_DIFF_CMD_STR = "diff_cmd_str";
    private static final String PROPERTIES_DIFF_DIRECTORY = "diff_directory";
    private static final String PROPERTIES_INTELLIGENT_VIEWER = "intelligent_viewer";
	private static final String PROPERTIES_LINK_CHECKER_CMD_STR = "link_checker_cmd_str";
	/**
	 * The most names setLastSelectedUsers stores. Extra names beyond this are dropped.
	 */
	private static final int MAX_LAST_SELECTED_USERS_SIZE = 20;
    private static final String PROPERTIES_RULES_EDITING = "rules_editing";

    /**
	 * Gets the default Channel.
	 *
	 * @return Default channel.
	 * @exception DfException When operation fails.
	 */
	public String getDefaultChannel() throws DfException
	{
		return (getString(PROPERTIES_DEFAULT_CHANNEL));
	}

	/**
	 * Gets the bounding number.
	 *
	 * @return The bounding number.
	 * @exception DfException When operation fails.
	 */
	public int getBoundingNumber() throws DfException
	{
		// The number is stored as given, with no range check on read or write.
		return (getInt(PROPERTIES_BOUNDING_NUMBER));
	}

	/**
	 * Gets the download link flag.
	 *
	 * @return The download link flag.
	 * @exception DfException When operation fails.
	 */
    public boolean getDownloadLinkFlag() throws DfException
    {
      return (getBoolean(PROPERTIES_DOWNLOAD_LINK_FLAG));
    }

	/**
	 * Gets the WIP Cache configuration path.
	 *
	 * @return The WIP Cache configuration path.
	 * @exception DfException When operation fails.
	 */
    public String getWipCacheConfig() throws DfException
    {
      return (getString(PROPERTIES_WIP_CACHE_CONFIG));
    }

	/**
	 * Sets default Channel.
	 *
	 * @param cabinetName Default channel.
	 * @exception DfException When operation fails.
	 */
    public void setDefaultChannel(String cabinetName) throws DfException
    {
	  // The parameter is called cabinetName, and it is stored unchanged as the default channel.
	  setString(PROPERTIES_DEFAULT_CHANNEL, cabinetName);

    }

	/**
	 * Sets bounding number.
	 *
	 * @param boundingNumber The bounding number.
	 * @exception DfException When operation fails.
	 */
    public void setBoundingNumber(int boundingNumber) throws DfException
    {
      setInt(PROPERTIES_BOUNDING_NUMBER, boundingNumber);
    }

	/**
	 * Sets download link flag.
	 *
	 * @param downloadLink download link flag
	 * @exception DfException When operation fails.
	 */
    public void setDownloadLinkFlag(boolean downloadLink) throws DfException
    {
      setBoolean(PROPERTIES_DOWNLOAD_LINK_FLAG, downloadLink);
    }

	/**
	 * Sets the WIP Cache configuration path.
	 *
	 * @param wipCacheConfig The WIP Cache configuration path.
	 * @exception DfException When operation fails.
	 */
    public void setWipCacheConfig(String wipCacheConfig) throws DfException
    {
      setString(PROPERTIES_WIP_CACHE_CONFIG, wipCacheConfig);
    }

	/**
	 * Gets locale filter.
	 *
	 * @return locale filter.
	 * @exception DfException When operation fails.
	 */
	public String getDefaultLocaleFilter() throws DfException
	{
		return(getString(PROPERTIES_DEFAULT_LOCALE_FILTER));
	}

	/**
	 * Sets locale filter.
	 *
	 * @param localeCode locale filter.
	 * @exception DfException When operation fails.
	 */
	public void setDefaultLocaleFilter(String localeCode) throws DfException
    {
    	setString(PROPERTIES_DEFAULT_LOCALE_FILTER, localeCode);
    }

	/**
	 * Gets workflow changeset display flag.
	 *
	 * @return workflow changeset display flag.
	 * @exception DfException When operation fails.
	 */
	public boolean getWorkflowChangesetDisplayFlag() throws DfException
	{
		return(getBoolean(PROPERTIES_SHOW_WF_CS_CONTENTS));
	}

	/**
	 * Sets workflow changeset display flag.
	 *
	 * @param displayAttachments workflow changeset display flag.
	 * @exception DfException When operation fails.
	 */
	public void setWorkflowChangesetDisplayFlag(boolean displayAttachments) throws DfException
    {
    	setBoolean(PROPERTIES_SHOW_WF_CS_CONTENTS, displayAttachments);
    }

	/**
	 * Gets list of users who are previously selected by the current user.
	 *
	 * @return the list of users names.
	 * @exception DfException When operation fails.
	 */
	public IDfList getLastSelectedUsersList() throws DfException
	{
		IDfList list = new DfList();
		// Reads the repeating attribute in stored order. A count of zero gives an empty list.
		int count = getValueCount(PROPERTIES_LAST_SELECTED_USERS);
		for (int i = 0; i < count; i ++) {
			list.appendString(getRepeatingString(PROPERTIES_LAST_SELECTED_USERS, i));
		}
    	return(list);
	}

	/**
	 * Sets list of users who are previously selected by the current user to user preference.
	 *
	 * @param nameList A list of previously selected user names.
	 * @exception DfException When operation fails.
	 */
	public void setLastSelectedUsers(IDfList nameList) throws DfException
    {
    	// The attribute is cleared first, so an empty list removes the old names instead of
    	// leaving them.
    	removeAll(PROPERTIES_LAST_SELECTED_USERS);

    	int count = nameList.getCount();
    	if (count == 0) {
    		return;
    	}
    	// Only the first 20 names are kept. Example: a list of 25 names stores indexes 0 to 19, so
    	// the order the caller passes decides which names survive.
    	if (count > MAX_LAST_SELECTED_USERS_SIZE) {
    		count = MAX_LAST_SELECTED_USERS_SIZE;
    	}

    	for (int i = 0; i < count; i ++) {
    		String name = nameList.getString(i);
    		// Names are appended in list order with no check for duplicates.
    		appendString(PROPERTIES_LAST_SELECTED_USERS, name);
    	}
    }

	/**
	 * Gets webtop preference: use web-based editing flag.
	 *
	 * @return true for yes.
	 * @exception DfException When operation fails.
	 */
	public boolean getWebBasedEditingFlag() throws DfException
	{
		return(getBoolean(PROPERTIES_WEB_BASED_EDITING));
	}

	/**
	 * Sets webtop preference: use web-based editing flag.
	 *
	 * @param webBasedEditing web-based editing flag.
	 * @exception DfException When operation fails.
	 */
	public void setWebBasedEditingFlag(boolean webBasedEditing) throws DfException
    {
    	setBoolean(PROPERTIES_WEB_BASED_EDITING, webBasedEditing);
    }

	/**
	 * Gets rules editing flag.
	 * @return True if the rules editing preference is set
	 * @throws DfException When operation fails
	 */
    public boolean getRulesEditingFlag() throws DfException
    {
        // WcmRulesTemplate.getEditingApp reads this flag for objects that are neither marked nor
        // checked out.
        return(getBoolean(PROPERTIES_RULES_EDITING));
    }

    /**
     * Sets rules editing flag.
     * @param rulesEditing
     * @throws DfException When operation fails
     */
    public void setRulesEditingFlag (boolean rulesEditing) throws DfException
      {
        setBoolean(PROPERTIES_RULES_EDITING, rulesEditing);
    }

    /**
     * Sets diff command string.
     *
     * @param strDiff.
     * @exception DfException When operation fails.
     */
    public void setDiffCmdStr(String strDiff) throws DfException
      {
        // The command string is stored exactly as given, without validation.
        setString(PROPERTIES_DIFF_CMD_STR, strDiff);
    }

    /**
     * Gets diff command string.
     *
     * @return diff command string.
     * @exception DfException When operation fails.
     */
    public String getDiffCmdStr() throws DfException
      {
        return (getString(PROPERTIES_DIFF_CMD_STR));
    }

    /**
     * Sets link checker command string.
     *
     * @param strLinkChecker.
     * @exception DfException When operation fails.
     */
    public void setLinkCheckerCmdStr(String strLinkChecker) throws DfException
      {
        // The command string is stored exactly as given, without validation.
        setString(PROPERTIES_LINK_CHECKER_CMD_STR, strLinkChecker);
    }

    /**
     * Gets link checker command string.
     *
     * @return link checker command string.
     * @exception DfException When operation fails.
     */
    public String getLinkCheckerCmdStr() throws DfException
      {
        return (getString(PROPERTIES_LINK_CHECKER_CMD_STR));
    }

    /**
     * Sets diff directory.
     *
     * @param strDiff.
     * @exception DfException When operation fails.
     */
    public void setDiffDirectory(String strDiff) throws DfException
      {
        setString(PROPERTIES_DIFF_DIRECTORY, strDiff);
    }

    /**
     * Gets diff directory.
     *
     * @return diff directory.
     * @exception DfException When operation fails.
     */
    public String getDiffDirectory() throws DfException
      {
        return (getString(PROPERTIES_DIFF_DIRECTORY));
    }

    /**
     * Sets intelligent viewer.
     *
     * @param strIntel.
     * @exception DfException When operation fails.
     */
    public void setIntellViewer(String strIntel) throws DfException
      {
        setString(PROPERTIES_INTELLIGENT_VIEWER, strIntel);
    }

    /**
     * Gets intelligent viewer.
     *
     * @return intelligent viewer.
     * @exception DfException When operation fails.
     */
    public String getIntellViewer() throws DfException
      {
        return (getString(PROPERTIES_INTELLIGENT_VIEWER));
    }
}
