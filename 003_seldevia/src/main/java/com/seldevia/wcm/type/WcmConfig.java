/*
 * Reads and writes the attributes of a WCM configuration object through the inherited WcmSysObject
 * accessors. Each accessor passes one of the attribute-name constants to those accessors.
 * Repeating lists are read in three ways: by index and count, by a findString membership test, or
 * joined with commas and split back into arrays by convertToStringArray. Name-valued settings are
 * resolved to repository objects by building DQL read queries on the object's session. These cover
 * the lifecycle, default workflow, edition cache, ACL and locale, and every configured name is
 * passed through escapeDql before it is quoted.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;

import java.util.StringTokenizer;

/**
 * The class declares no instance fields, only static constants, so all of its state lives in the
 * inherited object attributes that its getters and setters read and write.
 */
public class WcmConfig extends WcmSysObject implements IWcmConfig
{
    /**
     * Repository folder path that getDefaultWorkflowObject puts into the FOLDER() predicate, so a
     * process with the configured name filed elsewhere is not matched; as a fixed constant it is
     * not escaped.
     */
    private static final String WORKFLOW_FOLDER = "/System/Applications/WebPublisher";

    /**
     * Attribute names of the configuration object; each accessor below passes one of these to the
     * inherited get/set methods, so an attribute rename only needs its constant changed.
     */
    private static final String PROPERTIES_WIP_CACHE_CONFIG             = "wip_cache_config";
    private static final String PROPERTIES_DEFAULT_PAGE                 = "default_page";
    private static final String PROPERTIES_DEFAULT_WORKFLOW             = "default_workflow";
    /**
     * Holds the default_channel attribute name; getDefaultChannel and setDefaultChannelName both
     * use it.
     */
    private static final String PROPERTIES_DEFAULT_CABINET              = "default_channel";
    private static final String PROPERTIES_ALERT_PERIOD                 = "review_notif";
    private static final String PROPERTIES_THUMBNAIL_HEIGHT             = "thumbnail_v_size";
    private static final String PROPERTIES_THUMBNAIL_WIDTH              = "thumbnail_h_size";
    private static final String PROPERTIES_EDITION_CACHE                = "edition_cache";
    private static final String PROPERTIES_WIP_STATE                    = "wip_symbol";
    private static final String PROPERTIES_STAGING_STATE                = "staging_symbol";
    private static final String PROPERTIES_APPROVED_STATE               = "approved_symbol";
    private static final String PROPERTIES_PRODUCTION_STATE             = "active_symbol";
    private static final String PROPERTIES_EXPIRED_STATE                = "expired_symbol";
    private static final String PROPERTIES_DEFAULT_LIFECYCLE            = "doc_lifecycle";
    private static final String PROPERTIES_DEFAULT_EXPIRATION           = "expiration_increment";
    private static final String PROPERTIES_VALID_WEB_FORMATS            = "valid_web_formats";
    /**
     * Each value of this repeating attribute is one pair written as ext=format by setFormatExt and
     * appendFormatExt and split on '=' by getFormatExt and getAllFormatExt.
     */
    private static final String PROPERTIES_FORMAT_EXT                   = "format_ext_list";
    private static final String PROPERTIES_DEFAULT_ACL                  = "default_acl";
    private static final String PROPERTIES_CPS_HOST                     = "cps_host_addr";
    private static final String PROPERTIES_CPS_NODE_NAME                = "cps_node_name";
    private static final String PROPERTIES_CPS_FORMATS                  = "cps_formats";
    private static final String PROPERTIES_TEXT_FORMATS                 = "text_formats";
    private static final String PROPERTIES_GRAPHIC_FORMATS              = "graphic_formats";
    private static final String PROPERTIES_WD_VERSION_IND               = "wd_version_ind";
    private static final String PROPERTIES_DISPLAY_COMMENT_IND          = "display_comment_ind";
    private static final String PROPERTIES_COMMENTS_REQ_IND             = "comments_req_ind";
    private static final String PROPERTIES_AVAILABLE_EVENTS             = "available_events";
    private static final String PROPERTIES_START_PAGE                   = "start_page";
    private static final String PROPERTIES_ALLOW_AUTHOR_IMPORT          = "allow_author_import";
    private static final String PROPERTIES_SIMPLE_SEARCH_MODE           = "simple_search_mode";
    private static final String PROPERTIES_ENABLE_MULTISITE             = "multisite_effectivity";
    private static final String PROPERTIES_DCTM_ADMIN_LOCATION          = "dctm_admin_location";
    /**
     * Integer attribute that setSiteProtectionSetting limits to 0, 1 or 2.
     */
    private static final String PROPERTIES_SITE_PROTECTION              = "site_protection";
    private static final String PROPERTIES_GLOBAL_MANAGEMENT            = "global_management";
    private static final String PROPERTIES_DEFAULT_LOCALE               = "default_locale";
    /**
     * Repeating attribute read only by getLifeCycleStates; this class has no setter for it.
     */
    private static final String PROPERTIES_LIFECYCLE_STATES             = "lifecycle_states";
    private static final String PROPERTIES_ENABLE_WEB_BASED_EDITOR      = "enable_web_based_editor";
    private static final String PROPERTIES_WEB_BASED_EDITABLE_FORMATS   = "web_based_editable_formats";
    private static final String PROPERTIES_KEEP_LOCAL_FILE              = "keep_local_copy";
    private static final String PROPERTIES_CONFIRM_OVERWRITE            = "confirm_overwrite";
    private static final String PROPERTIES_SET_CREATOR                  = "set_creator";
    /**
     * Dependent and independent link types share the same logic: each has a split list, an
     * exact-match test, append-if-absent, a count, an indexed read and a remove-first method.
     */
    private static final String PROPERTIES_DEPENDENT_LINK_TYPES         = "dependent_link_types";
    private static final String PROPERTIES_INDEPENDENT_LINK_TYPES       = "independent_link_types";


    public String getDefaultChannel() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_CABINET);
    }

    /**
     * The five symbol getters each read one string attribute, and each has a matching setter in
     * the setter section.
     */
    public String getWipSymbol() throws DfException
    {
        return getString(PROPERTIES_WIP_STATE);
    }

    public String getStagingSymbol() throws DfException
    {
        return getString(PROPERTIES_STAGING_STATE);
    }

    public String getApprovedSymbol() throws DfException
    {
        return getString(PROPERTIES_APPROVED_STATE);
    }

    public String getActiveSymbol() throws DfException
    {
        return getString(PROPERTIES_PRODUCTION_STATE);
    }

    public String getExpiredSymbol() throws DfException
    {
        return getString(PROPERTIES_EXPIRED_STATE);
    }

    public int getReviewNotifDuration() throws DfException
    {
        return getInt(PROPERTIES_ALERT_PERIOD);
    }

    /**
     * Fetches the repeating values joined with a comma and splits them on the same delimiter;
     * StringTokenizer skips empty tokens, and a null or token-free string yields the shared empty
     * array, so the result is never null.
     */
    public String[] getAllDependentLinkTypes() throws DfException
    {
        String curTypes = getAllRepeatingStrings(PROPERTIES_DEPENDENT_LINK_TYPES, ",");
        return convertToStringArray(curTypes, ",");
    }

    /**
     * Linear, case-sensitive scan of the split list; linkType must be non-null because equals is
     * called on it, while the entries themselves are never null since the tokenizer does not
     * return null.
     */
    public boolean isDependentLinkType(String linkType) throws DfException
    {
        String[] dependentLinkTypeStrings = getAllDependentLinkTypes();

        for(int index = 0; index < dependentLinkTypeStrings.length; index++)
        {
            String curType = dependentLinkTypeStrings[index];
            if(linkType.equals(curType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends only when no existing entry equals the argument, so calling it twice with the same
     * type leaves a single entry.
     */
    public void appendDependentLinkType(String dependentLinkType) throws DfException
    {
        String[] depdendentLinkTypeStrings = getAllDependentLinkTypes();

        for(int index = 0; index < depdendentLinkTypeStrings.length; index++)
        {
            String curType = depdendentLinkTypeStrings[index];
            if(dependentLinkType.equals(curType))
            {
                return;
            }
        }

        appendString(PROPERTIES_DEPENDENT_LINK_TYPES, dependentLinkType);
    }

    /**
     * Counts the stored values directly rather than the length of the split array.
     */
    public int getDependentLinkTypeCount() throws DfException
    {
        return getValueCount(PROPERTIES_DEPENDENT_LINK_TYPES);
    }

    public String getDependentLinkType(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_DEPENDENT_LINK_TYPES, index);
    }

    /**
     * Removes only the first equal entry and returns; with no match the attribute is left
     * untouched. The position in the split array is used as the repeating-value position, which
     * holds only while each stored value yields exactly one token.
     */
    public void removeDependentLinkType(String DependentLinkType) throws DfException
    {
        String[] dependentLinkTypeStrings = getAllDependentLinkTypes();
        for(int index = 0; index < dependentLinkTypeStrings.length; index++)
        {
            String curType = dependentLinkTypeStrings[index];
            if(DependentLinkType.equals(curType))
            {
                remove(PROPERTIES_DEPENDENT_LINK_TYPES, index);
                return;
            }
        }
        return;
    }


    /**
     * Get the list of independent link types
     * @return all link types
     * @throws DfException
     */
    public String[] getAllIndependentLinkTypes() throws DfException
    {
        // Same comma join-and-split as the dependent list, so nothing stored gives an empty array.
        String curTypes = getAllRepeatingStrings(PROPERTIES_INDEPENDENT_LINK_TYPES, ",");
        return convertToStringArray(curTypes, ",");
    }

    /**
     * Check if the link type is defined as independent
     * @param linkType the link type to be tested
     * @return true if the link type is defined as independent, false otherwise
     * @throws DfException
     */
    public boolean isIndependentLinkType(String linkType) throws DfException
    {
        // Exact, case-sensitive match; the argument must be non-null.
        String[] independentLinkTypeStrings = getAllIndependentLinkTypes();

        for(int index = 0; index < independentLinkTypeStrings.length; index++)
        {
            String curType = independentLinkTypeStrings[index];
            if(linkType.equals(curType))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Append the specified independent link type to the config unless it is already present
     * @param independentLinkType link type to be appended
     * @throws DfException
     */
    public void appendIndependentLinkType(String independentLinkType) throws DfException
    {
        String[] inDepdendentLinkTypeStrings = getAllIndependentLinkTypes();

        for(int index = 0; index < inDepdendentLinkTypeStrings.length; index++)
        {
            String curType = inDepdendentLinkTypeStrings[index];
            if(independentLinkType.equals(curType))
            {
                return;
            }
        }

        appendString(PROPERTIES_INDEPENDENT_LINK_TYPES, independentLinkType);
    }

    /**
     * Get the number of independent link types
     * @return the number of independent link types
     * @throws DfException
     */
    public int getIndependentLinkTypeCount() throws DfException
    {
        return getValueCount(PROPERTIES_INDEPENDENT_LINK_TYPES);
    }

    /**
     * Get the  independent link type at the specified index
     * @return  independent link type at the specified index
     * @throws DfException
     */
    public String getIndependentLinkType(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_INDEPENDENT_LINK_TYPES, index);
    }

    /**
     * Remove the first occurrence of the specified independent link type
     * @param IndependentLinkType link type to be removed
     * @throws DfException
     */
    public void removeIndependentLinkType(String IndependentLinkType) throws DfException
    {
        // Uses the split-array position as the repeating index, the same way
        // removeDependentLinkType does.
        String[] independentLinkTypeStrings = getAllIndependentLinkTypes();
        for(int index = 0; index < independentLinkTypeStrings.length; index++)
        {
            String curType = independentLinkTypeStrings[index];
            if(IndependentLinkType.equals(curType))
            {
                remove(PROPERTIES_INDEPENDENT_LINK_TYPES, index);
                return;
            }
        }
        return;
    }

    /**
     * Returns the stored value at that position as is, without the comma splitting that
     * getAllValidWebFormats applies.
     */
    public String getValidWebFormat(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_VALID_WEB_FORMATS, index);
    }

    /**
     * Return all valid web formats of the configuration object
     * @return all valid web formats
     * @throws DfException
     */
    public String[] getAllValidWebFormats() throws DfException
    {
        String formatString = getAllRepeatingStrings(PROPERTIES_VALID_WEB_FORMATS, ",");
        return convertToStringArray(formatString, ",");
    }

    public int getValidWebFormatsCount() throws DfException
    {
        return getValueCount(PROPERTIES_VALID_WEB_FORMATS);
    }

    /**
     * findString compares whole stored values and gives a non-negative position on a hit, so this
     * test does not go through the split array.
     */
    public boolean isFormatWebValid(String format) throws DfException
    {
        int pos = findString(PROPERTIES_VALID_WEB_FORMATS, format);
        return pos >= 0;
    }

    /**
     * Splits one stored pair on '=', so a value "htm=html" becomes {"htm", "html"}: extension
     * first, format second, as setFormatExt writes them; a value without '=' gives a one-element
     * array.
     */
    public String[] getFormatExt(int index) throws DfException
    {
        String ext = getRepeatingString(PROPERTIES_FORMAT_EXT, index);
        return convertToStringArray(ext, "=");
    }

    /**
     * Return all format - extension mapping
     * @return all format - extension mapping
     * @throws DfException
     */
    public String[][] getAllFormatExt() throws DfException
    {
        // Pairs are joined with commas first, then each comma token is split on '='.
        String extList = getAllRepeatingStrings(PROPERTIES_FORMAT_EXT, ",");

        // Both a null join and a zero token count return null here, unlike the list getters, which
        // return an empty array.
        if (extList == null)
        {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(extList, ",", false);
        int tokenCount = tokenizer.countTokens();
        if (tokenCount <= 0)
        {
            return null;
        }

        int inx = 0;
        // One row per comma token; for example "htm=html,jpg=jpeg" gives
        // {{"htm","html"},{"jpg","jpeg"}}.
        String[][] retArray = new String[tokenCount][2];
        while (tokenizer.hasMoreTokens())
        {
            // Each entry is a pair separated by '='.
            String[] oneExt = convertToStringArray(tokenizer.nextToken(), "=");
            // Each token must contain '=' with text on both sides, otherwise oneExt has fewer than
            // two elements and reading index 1 throws ArrayIndexOutOfBoundsException; text after a
            // second '=' is dropped, so "a=b=c" gives {"a","b"}.
            retArray[inx][0] = oneExt[0];
            retArray[inx][1] = oneExt[1];
            inx++;
        }
        return retArray;
    }

    /**
     * Counts stored pairs through getValueCount rather than the rows built by getAllFormatExt.
     */
    public int getFormatExtCount() throws DfException
    {
        return getValueCount(PROPERTIES_FORMAT_EXT);
    }

    public String getWipCacheConfig() throws DfException
    {
        return getString(PROPERTIES_WIP_CACHE_CONFIG);
    }


    public String getDocLifecycleName() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_LIFECYCLE);
    }

     /**
      * Resolves the lifecycle name to an id with a read query on dm_policy, matching only rows
      * whose r_definition_state is 2; if several rows match the loop keeps the last one returned,
      * and with none it returns null.
      */
     public IDfId getDocLifecycleId() throws DfException
     {
        String name = getDocLifecycleName();
        IDfId lifecycleId = null;

        IDfSession session = getSession();
        IDfQuery qry = new DfQuery();
        // escapeDql doubles single quotes, so a name such as it's is sent as it''s and stays
        // inside the literal; a null name is concatenated as the text null.
        qry.setDQL("select r_object_id from dm_policy where r_definition_state=2 and object_name='" + escapeDql(name) + "'");
        IDfCollection collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
        while (collection.next())
        {
            lifecycleId = collection.getId("r_object_id");
        }
        collection.close();
        return lifecycleId;
     }

    public String getDefaultPage() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_PAGE);
    }

    /*
     * Get the expiration increment of a document created in the configuration object
     */
    public int getExpirationIncrement() throws DfException
    {
        return getInt(PROPERTIES_DEFAULT_EXPIRATION);
    }

    /*
     * Get the default workflow name defined in the configuration object
     */
    public String getDefaultWorkflowName() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_WORKFLOW);
    }

    /*
     * Get the default workflow as the process object defined in the configuration object
     */
    public IDfProcess getDefaultWorkflowObject() throws DfException
    {
        IDfSession session = getSession();
        IDfQuery query;
        IDfCollection collection;
        String qryString;
        IDfProcess workflowObj = null;

        String workflowName = getDefaultWorkflowName();
        // The name must be non-null since equals is called on it; an empty name means no default
        // workflow and returns null without running a query.
        if (workflowName.equals(""))
            return null;

        query = new DfQuery();
        String folderName = WORKFLOW_FOLDER;
        // The process has to be installed and located in the workflow folder.

        qryString = "select r_object_id from dm_process where r_definition_state = 2 " +
                   "  AND FOLDER('" + folderName + "') and object_name='" + escapeDql(workflowName) + "'";
        // The query matches only processes filed in WORKFLOW_FOLDER with r_definition_state 2;
        // only the workflow name is escaped.
        query.setDQL(qryString);
        collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        while (collection.next())
        {
            // Every matching row is loaded as an object, so with several matches each one is
            // fetched and the last one is returned; with none the result stays null.
            IDfId id = new DfId(collection.getString("r_object_id"));
            workflowObj = (IDfProcess) session.getObject(id);
        }
        collection.close();
        return workflowObj;
    }

    /*
     * Get the thumbnail size of the configuration object in horizontal direction (in pixel).
     */
    public int getThumbnailHoriozontalSize() throws DfException
    {
        return getInt(PROPERTIES_THUMBNAIL_WIDTH);
    }

    /*
     * Get the thumbnail size of the configuration object in vertical direction (in pixel).
     */
    public int getThumbnailVerticalSize() throws DfException
    {
        return getInt(PROPERTIES_THUMBNAIL_HEIGHT);
    }

    /*
     * Get the name of the edition cache defined in the configuration object.
     */
    public String getEditionCacheConfigName() throws DfException
    {
        return getString(PROPERTIES_EDITION_CACHE);
    }

    /*
     * Get the edition cache configuration  object defined in the configuration object.
     */
    public IDfPersistentObject getEditionCacheConfigObject() throws DfException
    {
        IDfId cacheId = null;
        IDfPersistentObject configObj = null;

        IDfSession session = getSession();
        String name = getEditionCacheConfigName();
        String queryStr = "select r_object_id from dm_webc_config where is_active=1 AND object_name='" + escapeDql(name) + "'";
        IDfQuery qry = new DfQuery();
        qry.setDQL(queryStr);
        IDfCollection collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
        // Unlike the other lookups, only the first row is read, so among several active
        // dm_webc_config objects with this name the first one returned wins; with none the result
        // is null.
        if (collection.next())
        {
            cacheId = collection.getId("r_object_id");
            configObj = session.getObject(cacheId);
        }
        collection.close();
        return configObj;
    }

     /*
     * Get the name of  the default ACL defined in the configuration object.
     */
    public String getDefaultACLName() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_ACL);
    }

     /*
     * Get the default ACL object defined in the configuration object.
     */
    public IDfACL getDefaultACLObject() throws DfException
    {
        String aclName = getDefaultACLName();
        // A null or empty ACL name raises WcmException with the WCM_E_DEFAULT_ACL_NOT_SET code
        // from the app context's resource bundle instead of querying.
        if (aclName == null || aclName.length() == 0)
            throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_DEFAULT_ACL_NOT_SET);
        // Fetches by a qualification on object_name alone, with the name quote-escaped, and casts
        // the result to IDfACL.
        IDfACL theACL = (IDfACL) getSession().getObjectByQualification("dm_acl where object_name='" + escapeDql(aclName) + "'");
        return theACL;
    }


     /*
     * Get the  host address of the publishing node
     */
    public String getCpsHost() throws DfException
    {
        return getString(PROPERTIES_CPS_HOST);
    }

     /*
     * Get the publishing node formats
     */
    public String[] getCpsFormats() throws DfException
    {
        // Comma join-and-split like the other list getters, so nothing stored gives an empty
        // array.
        String formats = getAllRepeatingStrings(PROPERTIES_CPS_FORMATS, ",");
       return convertToStringArray(formats, ",");
    }

     /*
     * Get the publishing node name
     */
    public String getCpsNodeName() throws DfException
    {
        return getString(PROPERTIES_CPS_NODE_NAME);
    }

    /**
     * Text and graphic formats each offer a split list, an indexed read, a count and a findString
     * membership test, in the same way as the valid web format accessors.
     */
    public String[] getAllTextFormats() throws DfException
    {
        String formats = getAllRepeatingStrings(PROPERTIES_TEXT_FORMATS, ",");
        return convertToStringArray(formats, ",");
    }

    public String getTextFormat(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_TEXT_FORMATS, index);
    }

    public int getTextFormatsCount() throws DfException
    {
        return getValueCount(PROPERTIES_TEXT_FORMATS);
    }

    public boolean isFormatText(String format) throws DfException
    {
        int pos = findString(PROPERTIES_TEXT_FORMATS, format);
        return pos >= 0;
    }

    public String getGraphicFormat(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_GRAPHIC_FORMATS, index);
    }

    public String[] getAllGraphicFormats() throws DfException
    {
        String formats = getAllRepeatingStrings(PROPERTIES_GRAPHIC_FORMATS, ",");
        return convertToStringArray(formats, ",");
    }

    public int getGraphicFormatsCount() throws DfException
    {
        return getValueCount(PROPERTIES_GRAPHIC_FORMATS);
    }

    public boolean isFormatGraphic(String format) throws DfException
    {
        int pos = findString(PROPERTIES_GRAPHIC_FORMATS, format);
        return pos >= 0;
    }

    /**
     * These three return the stored integer indicators as they are; this class gives no meaning to
     * their values.
     */
    public int getVersionInd() throws DfException
    {
        return getInt(PROPERTIES_WD_VERSION_IND);
    }

    public int getDisplayCommentInd() throws DfException
    {
        return getInt(PROPERTIES_DISPLAY_COMMENT_IND);
    }

    public int getCommentsReqInd() throws DfException
    {
        return getInt(PROPERTIES_COMMENTS_REQ_IND);
    }

    public String[] getAvailableEvents() throws DfException
    {
        String events = getAllRepeatingStrings(PROPERTIES_AVAILABLE_EVENTS, ",");
        return convertToStringArray(events, ",");
    }

    public String getStartPage() throws DfException
    {
        return getString(PROPERTIES_START_PAGE);
    }

    /**
     * Boolean attribute read through getBoolean; this class has no setter for it.
     */
    public boolean isAllowedToImport() throws DfException
    {
        return getBoolean(PROPERTIES_ALLOW_AUTHOR_IMPORT);
    }

     /*
     * Get the simple search mode of the configuration object.
     */
    public int getSimpleSearchMode() throws DfException
    {
        return getInt(PROPERTIES_SIMPLE_SEARCH_MODE);
    }
 // -------------- Setters for the wcm config type. -----------------


    public void setWipSymbol(String wipSymbol) throws DfException
    {
        // Each setter writes one attribute with no checks, except setThumbnailSize and
        // setSiteProtectionSetting.
        setString(PROPERTIES_WIP_STATE, wipSymbol);
    }

    public void setStagingSymbol(String stagingSymbol) throws DfException
    {
        setString(PROPERTIES_STAGING_STATE, stagingSymbol);
    }

    public void setApprovedSymbol(String approvedSymbol) throws DfException
    {
        setString(PROPERTIES_APPROVED_STATE, approvedSymbol);
    }

    public void setActiveSymbol(String activeSymbol) throws DfException
    {
        setString(PROPERTIES_PRODUCTION_STATE, activeSymbol);
    }

    public void setExpiredSymbol(String expiredSymbol) throws DfException
    {
        setString(PROPERTIES_EXPIRED_STATE, expiredSymbol);
    }

    public void setDefaultChannelName(String channelName) throws DfException
    {
        setString(PROPERTIES_DEFAULT_CABINET, channelName);
    }

    public void setReviewNotifDuration(int duration) throws DfException
    {
        setInt(PROPERTIES_ALERT_PERIOD, duration);
    }

    public void setValidWebFormat(String format, int index) throws DfException
    {
        // Overwrites the value at the given index in place, whereas appendValidWebFormat adds at
        // the end with no duplicate check, unlike the link-type appends.
        setRepeatingString(PROPERTIES_VALID_WEB_FORMATS, index, format);
    }

    public void appendValidWebFormat(String format) throws DfException
    {
        appendString(PROPERTIES_VALID_WEB_FORMATS, format);
    }

    public void removeAllValidWebFormats() throws DfException
    {
        // Clears every valid web format, for example before refilling the list with
        // appendValidWebFormat.
        removeAll(PROPERTIES_VALID_WEB_FORMATS);
    }

    // Stored in the form ext=format
    public void setFormatExt(String ext, String format, int index)
            throws DfException
    {
        // ext and format must not contain ',' or '=', since getAllFormatExt splits on both; for
        // example ext "a=b" with format "c" is stored as "a=b=c" and read back as extension a and
        // format b.
        setRepeatingString(PROPERTIES_FORMAT_EXT, index, ext + "=" + format);
    }
    // Stored in the form ext=format
    public void appendFormatExt(String ext, String format) throws DfException
    {
        appendString(PROPERTIES_FORMAT_EXT, ext + "=" + format);
    }
    public void setWipCacheConfigName(String wipCacheConfig) throws DfException
    {
        setString(PROPERTIES_WIP_CACHE_CONFIG, wipCacheConfig);
    }

     public void setDocLifecycleName(String docLifecycle) throws DfException
     {
        setString(PROPERTIES_DEFAULT_LIFECYCLE, docLifecycle);
     }


    public void setDefaultLocaleCode(String defaultLocaleCode) throws DfException
    {
        // Sets the code that getDefaultLocaleCode returns and that getDefaultWcmLocaleObject
        // queries by.
        setString(PROPERTIES_DEFAULT_LOCALE, defaultLocaleCode);
    }

     public void setDefaultPage(String pageName) throws DfException
    {
        setString(PROPERTIES_DEFAULT_PAGE, pageName);
    }

     /*
     * Set the expiration increment of a document created in the configuration object
     */
    public void setExpirationIncrement(int increment) throws DfException
    {
        setInt(PROPERTIES_DEFAULT_EXPIRATION, increment);
    }

     /*
     * Set the default workflow name defined in the configuration object
     */
    public void setDefaultWorkflowName(String name) throws DfException
    {
        setString(PROPERTIES_DEFAULT_WORKFLOW, name);
    }

    /*
     * Set the thumbnail size of the configuration object; non-positive sizes are ignored
     */
    public void setThumbnailSize(int h_size, int v_size) throws DfException
    {
        // Width comes first in the argument list but height is written first; setThumbnailSize(0,
        // 80) changes only the height.
        if(v_size > 0 ) setInt (PROPERTIES_THUMBNAIL_HEIGHT, v_size);
        if(h_size > 0 ) setInt (PROPERTIES_THUMBNAIL_WIDTH, h_size);
    }

     /*
     * Set the edition cache configuration name defined in the configuration object.
     */
    public void setEditionCacheConfigName(String name) throws DfException
    {
        setString(PROPERTIES_EDITION_CACHE, name);
    }
    /*
    * Set the name of  the default ACL defined in the configuration object.
    */
    public void setDefaultACLName(String name) throws DfException
    {
        setString(PROPERTIES_DEFAULT_ACL, name);
    }

    /**
     * Looks up wcm_locale rows whose language_code equals the default locale code and builds each
     * one through the app context as an IWcmLocale; the last row wins, and the result is null when
     * no row matches.
     */
    public IWcmLocale getDefaultWcmLocaleObject() throws DfException
    {
        IWcmLocale wcmLocale = null;
        IDfSession session = getSession();
        IDfQuery query = new DfQuery();
        String wcmLocaleStr = getDefaultLocaleCode();
        String qryString = "select r_object_id from wcm_locale where language_code ='" + escapeDql(wcmLocaleStr) + "'";
        query.setDQL(qryString);
        IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        while (collection.next())
        {
            wcmLocale = (IWcmLocale) getWcmAppContext().getObject(new DfId(collection.getString("r_object_id")),IWcmLocale.class.getName(),session);
        }
        collection.close();
        return wcmLocale;
    }

    public String getDefaultLocaleCode() throws DfException
    {
        return getString(PROPERTIES_DEFAULT_LOCALE);
    }

    public boolean getGlobalContentManagementFlag() throws DfException
    {
        return getBoolean(PROPERTIES_GLOBAL_MANAGEMENT);
    }

    public void setGlobalContentManagementFlag(boolean status) throws DfException
    {
        setBoolean(PROPERTIES_GLOBAL_MANAGEMENT, status);
    }

    public int getSiteProtectionSetting() throws DfException
    {
        return getInt(PROPERTIES_SITE_PROTECTION);
    }

    public void setSiteProtectionSetting(int Value) throws DfException
    {
        // Only 0, 1 and 2 are accepted; any other value is ignored without an error, so
        // setSiteProtectionSetting(5) changes nothing.
        if (Value >= 0 && Value <= 2)
        {
            int wcmSiteProtectionVal = getInt(PROPERTIES_SITE_PROTECTION);
            // The attribute is written only when the value differs, so passing the value already
            // stored makes no call to setInt.
            if (wcmSiteProtectionVal != Value)
            {
                setInt(PROPERTIES_SITE_PROTECTION, Value);
            }
        }
    }

    /**
     * Reads and writes the dctm_admin_location attribute as a plain string.
     */
    public String getDAURL() throws DfException
    {
        return getString(PROPERTIES_DCTM_ADMIN_LOCATION);
    }

    public void setDAURL(String url) throws DfException
    {
        setString(PROPERTIES_DCTM_ADMIN_LOCATION, url);
    }

    public String[] getLifeCycleStates() throws DfException
    {

        String[] states;
        int count = getValueCount(PROPERTIES_LIFECYCLE_STATES);
        // Returns null rather than an empty array when no values exist.
        if (count <= 0)
            return null;
        states = new String[count];
        // The single-value case is checked on its own so that one blank entry counts as no states;
        // with several values, blank entries are returned as they are.
        if (count == 1)
        {
            states[0] = getRepeatingString(PROPERTIES_LIFECYCLE_STATES, 0);
            if ((states[0] == null) || (states[0].length() == 0))
                return null;
        }
        // Fills from the last index down; for a count of 3 it reads indexes 2, 1 and 0, and for a
        // count of 1 it reads index 0 a second time.
        for (int i = count - 1; i >= 0; i--)
        {
            states[i] = getRepeatingString(PROPERTIES_LIFECYCLE_STATES, i);
        }
        return states;
    }

    public boolean isMultiSiteEnable() throws DfException
    {
        return getBoolean(PROPERTIES_ENABLE_MULTISITE);
    }

    public int getWebBasedEditorSetting() throws DfException
    {
        // Returned as the stored integer; this attribute is not read as a boolean here.
        return getInt(PROPERTIES_ENABLE_WEB_BASED_EDITOR);
    }

    public String getWebBasedEditableFormat(int index) throws DfException
    {
        return getRepeatingString(PROPERTIES_WEB_BASED_EDITABLE_FORMATS, index);
    }

    /*
     * Return all web edited formats
     */
    public String[] getAllWebBasedEditableFormats() throws DfException
    {
        String formats = getAllRepeatingStrings(PROPERTIES_WEB_BASED_EDITABLE_FORMATS, ",");
        return convertToStringArray(formats, ",");
    }

    public int getWebBasedEditableFormatsCount() throws DfException
    {
        return getValueCount(PROPERTIES_WEB_BASED_EDITABLE_FORMATS);
    }

    /**
     * These three flags are read-only in this class.
     */
    public boolean getKeepLocalFileFlag() throws DfException
    {
        return getBoolean(PROPERTIES_KEEP_LOCAL_FILE);
    }

    public boolean getConfirmOverwriteFlag() throws DfException
    {
        return getBoolean(PROPERTIES_CONFIRM_OVERWRITE);
    }

    public boolean getSetCreatorFlag() throws DfException
    {
        return getBoolean(PROPERTIES_SET_CREATOR);
    }

    public boolean isFormatWebBasedEditable(String format) throws DfException
    {
        int pos = findString(PROPERTIES_WEB_BASED_EDITABLE_FORMATS, format);
        return pos >= 0;
    }



    /**
     * StringTokenizer treats the delimiter string as a set of characters, and consecutive
     * delimiters produce no empty tokens, so "a,,b" split on "," gives {"a","b"}.
     */
    private String[] convertToStringArray(String list, String delimiter)
    {
        // A null list or delimiter, or a list with no tokens, returns the shared zero-length
        // array, so callers always get a non-null result.
        if ((list == null) || (delimiter == null))
            return EMPTY_STRING_ARRAY;
        StringTokenizer tokenizer = new StringTokenizer(list, delimiter, false);
        int tokenCount = tokenizer.countTokens();
        if (tokenCount <= 0)
            return EMPTY_STRING_ARRAY;
        int inx = 0;
        String[] retArray = new String[tokenCount];
        while (tokenizer.hasMoreTokens())
        {
            retArray[inx] = tokenizer.nextToken();
            inx++;
        }
        return retArray;
    }

    // Doubles single quotes so a value can be placed inside a quoted DQL literal
    private static String escapeDql(String value)
    {
        // Null is passed through unchanged; for example "it's" becomes "it''s".
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     * Shared zero-length array returned for every empty split; having no elements, it has nothing
     * a caller could overwrite.
     */
    private static final String EMPTY_STRING_ARRAY[] = new String[0];
}
