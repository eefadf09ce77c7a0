/*
 * Declares a configuration object, extending IDfSysObject, that groups site-wide settings. These
 * cover lifecycle symbols, several format lists, format extensions, defaults for channel, page,
 * ACL, workflow and locale, cache config names, thumbnail sizes, link type lists and assorted
 * flags. Several settings pair a String name getter with a getter that returns a typed object,
 * such as getDefaultACLName with getDefaultACLObject. List settings follow a count, by-index and
 * whole-array pattern with an is-check for membership, and integer constants supply coded values.
 */
package com.seldevia.wcm.type;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public abstract interface IWcmConfig
  extends IDfSysObject
{
  /**
   * These two-value codes are 0 and 1, and the next four groups also start at 0, so a stored 1
   * reads as VERSION_IND_PROMPTED, DISPLAY_COMMENT_IND_DISPLAYED, COMMENTS_REQUIRED or
   * SIMPLE_SEARCH_MODE_FULLTEXT only according to the group it is compared with.
   */
  public static final int VERSION_IND_NOT_PROMPTED = 0;
  public static final int VERSION_IND_PROMPTED = 1;
  public static final int DISPLAY_COMMENT_IND_DONOT_DISPLAYED = 0;
  public static final int DISPLAY_COMMENT_IND_DISPLAYED = 1;
  public static final int COMMENTS_NOT_REQUIRED = 0;
  public static final int COMMENTS_REQUIRED = 1;
  public static final int SIMPLE_SEARCH_MODE_NO_FULLTEXT = 0;
  public static final int SIMPLE_SEARCH_MODE_FULLTEXT = 1;
  /**
   * These two groups each run from 0 to 2, and the int-typed getters and setters below are not
   * confined by their type to any of these ranges.
   */
  public static final int SITE_PROTECTION_TURNED_OFF_ALLOW_CHANGE = 0;
  public static final int SITE_PROTECTION_TURNED_OFF_DISALLOW_CHANGE = 1;
  public static final int SITE_PROTECTION_TURNED_ON = 2;
  /**
   * The editor levels rise from never at 0 through optional at 1 to required at 2.
   */
  public static final int ENABLE_WEB_BASED_EDITOR_NEVER = 0;
  public static final int ENABLE_WEB_BASED_EDITOR_OPTIONAL = 1;
  public static final int ENABLE_WEB_BASED_EDITOR_REQUIRED = 2;
  
  /**
   * Getters for the five lifecycle symbols; each has a matching String setter further down.
   */
  public abstract String getDefaultChannel()
    throws DfException;
  
  public abstract String getWipSymbol()
    throws DfException;
  
  public abstract String getStagingSymbol()
    throws DfException;
  
  public abstract String getApprovedSymbol()
    throws DfException;
  
  public abstract String getActiveSymbol()
    throws DfException;
  
  public abstract String getExpiredSymbol()
    throws DfException;
  
  public abstract int getReviewNotifDuration()
    throws DfException;
  
  /**
   * The valid web formats form an indexed list with a count, a by-index read, a whole-array read
   * and an isFormatWebValid test; the writers are setValidWebFormat, appendValidWebFormat and
   * removeAllValidWebFormats.
   */
  public abstract String getValidWebFormat(int index)
    throws DfException;
  
  public abstract int getValidWebFormatsCount()
    throws DfException;
  
  public abstract String[] getAllValidWebFormats()
    throws DfException;
  
  public abstract boolean isFormatWebValid(String format)
    throws DfException;
  
  /**
   * Format extensions come back as a String[] for one index or a String[][] for all, while
   * setFormatExt and appendFormatExt each take one format and one extension together.
   */
  public abstract String[] getFormatExt(int index)
    throws DfException;
  
  public abstract String[][] getAllFormatExt()
    throws DfException;
  
  public abstract int getFormatExtCount()
    throws DfException;
  
  /**
   * Only a name is read for the WIP cache config, whereas the edition cache config has both a name
   * getter and an IDfPersistentObject getter.
   */
  public abstract String getWipCacheConfig()
    throws DfException;
  
  /**
   * The doc lifecycle is readable as a name or as an IDfId, but setDocLifecycleName writes only
   * the name.
   */
  public abstract String getDocLifecycleName()
    throws DfException;
  
  public abstract IDfId getDocLifecycleId()
    throws DfException;
  
  public abstract String getDefaultPage()
    throws DfException;
  
  public abstract int getExpirationIncrement()
    throws DfException;
  
  public abstract String getDefaultWorkflowName()
    throws DfException;
  
  /**
   * Returns the workflow as an IDfProcess, next to the String from getDefaultWorkflowName; only
   * the name has a setter.
   */
  public abstract IDfProcess getDefaultWorkflowObject()
    throws DfException;
  
  /**
   * The horizontal and vertical sizes are read separately but written together through
   * setThumbnailSize.
   */
  public abstract int getThumbnailHoriozontalSize()
    throws DfException;
  
  public abstract int getThumbnailVerticalSize()
    throws DfException;
  
  public abstract String getEditionCacheConfigName()
    throws DfException;
  
  public abstract IDfPersistentObject getEditionCacheConfigObject()
    throws DfException;
  
  public abstract String getDefaultACLName()
    throws DfException;
  
  public abstract IDfACL getDefaultACLObject()
    throws DfException;
  
  /**
   * IWcmCategoryFolder declares getCpsFormats and getCpsNodeName with these same signatures.
   */
  public abstract String getCpsHost()
    throws DfException;
  
  public abstract String[] getCpsFormats()
    throws DfException;
  
  public abstract String getCpsNodeName()
    throws DfException;
  
  /**
   * The text and graphic format lists each offer all, by-index, count and an is-check, but no
   * writer is declared for either.
   */
  public abstract String[] getAllTextFormats()
    throws DfException;
  
  public abstract String getTextFormat(int index)
    throws DfException;
  
  public abstract int getTextFormatsCount()
    throws DfException;
  
  public abstract boolean isFormatText(String format)
    throws DfException;
  
  public abstract String getGraphicFormat(int index)
    throws DfException;
  
  public abstract String[] getAllGraphicFormats()
    throws DfException;
  
  public abstract int getGraphicFormatsCount()
    throws DfException;
  
  public abstract boolean isFormatGraphic(String format)
    throws DfException;
  
  public abstract int getVersionInd()
    throws DfException;
  
  public abstract int getDisplayCommentInd()
    throws DfException;
  
  public abstract int getCommentsReqInd()
    throws DfException;
  
  public abstract String[] getAvailableEvents()
    throws DfException;
  
  public abstract String getStartPage()
    throws DfException;
  
  public abstract boolean isAllowedToImport()
    throws DfException;
  
  /**
   * The default locale is written as a code string and read back either as getDefaultLocaleCode or
   * as an IWcmLocale object.
   */
  public abstract void setDefaultLocaleCode(String localeCode)
    throws DfException;
  
  public abstract void setWipSymbol(String symbol)
    throws DfException;
  
  public abstract void setStagingSymbol(String symbol)
    throws DfException;
  
  public abstract void setApprovedSymbol(String symbol)
    throws DfException;
  
  public abstract void setActiveSymbol(String symbol)
    throws DfException;
  
  public abstract void setExpiredSymbol(String symbol)
    throws DfException;
  
  public abstract void setDefaultChannelName(String channelName)
    throws DfException;
  
  public abstract void setReviewNotifDuration(int duration)
    throws DfException;
  
  public abstract void setValidWebFormat(String format, int index)
    throws DfException;
  
  public abstract void appendValidWebFormat(String format)
    throws DfException;
  
  public abstract void removeAllValidWebFormats()
    throws DfException;
  
  public abstract void setFormatExt(String format, String extension, int index)
    throws DfException;
  
  public abstract void appendFormatExt(String format, String extension)
    throws DfException;
  
  public abstract void setWipCacheConfigName(String configName)
    throws DfException;
  
  public abstract void setDocLifecycleName(String lifecycleName)
    throws DfException;
  
  public abstract void setThumbnailSize(int horizontalSize, int verticalSize)
    throws DfException;
  
  public abstract void setDefaultPage(String page)
    throws DfException;
  
  public abstract void setExpirationIncrement(int increment)
    throws DfException;
  
  public abstract void setDefaultWorkflowName(String workflowName)
    throws DfException;
  
  public abstract void setEditionCacheConfigName(String configName)
    throws DfException;
  
  public abstract void setDefaultACLName(String aclName)
    throws DfException;
  
  public abstract int getSimpleSearchMode()
    throws DfException;
  
  public abstract IWcmLocale getDefaultWcmLocaleObject()
    throws DfException;
  
  public abstract String getDefaultLocaleCode()
    throws DfException;
  
  public abstract boolean getGlobalContentManagementFlag()
    throws DfException;
  
  public abstract void setGlobalContentManagementFlag(boolean flag)
    throws DfException;
  
  /**
   * Site protection has both an int getter and setter, unlike getWebBasedEditorSetting below,
   * which has no setter here.
   */
  public abstract int getSiteProtectionSetting()
    throws DfException;
  
  public abstract void setSiteProtectionSetting(int setting)
    throws DfException;
  
  public abstract String getDAURL()
    throws DfException;
  
  public abstract void setDAURL(String url)
    throws DfException;
  
  public abstract String[] getLifeCycleStates()
    throws DfException;
  
  public abstract boolean isMultiSiteEnable()
    throws DfException;
  
  public abstract int getWebBasedEditorSetting()
    throws DfException;
  
  /**
   * The web-editable formats follow the same all, by-index, count and is-check pattern, again with
   * no writer declared.
   */
  public abstract String getWebBasedEditableFormat(int index)
    throws DfException;
  
  public abstract String[] getAllWebBasedEditableFormats()
    throws DfException;
  
  public abstract int getWebBasedEditableFormatsCount()
    throws DfException;
  
  public abstract boolean isFormatWebBasedEditable(String format)
    throws DfException;
  
  public abstract boolean getKeepLocalFileFlag()
    throws DfException;
  
  public abstract boolean getConfirmOverwriteFlag()
    throws DfException;
  
  public abstract boolean getSetCreatorFlag()
    throws DfException;
  
  /**
   * Dependent and independent link types each form a list with append, remove by value, count,
   * by-index and whole-array access, plus an is-check; isDependentLinkType is declared last, after
   * the independent group.
   */
  public abstract String[] getAllDependentLinkTypes()
    throws DfException;
  
  public abstract void appendDependentLinkType(String linkType)
    throws DfException;
  
  public abstract int getDependentLinkTypeCount()
    throws DfException;
  
  public abstract String getDependentLinkType(int index)
    throws DfException;
  
  public abstract void removeDependentLinkType(String linkType)
    throws DfException;
  
  public abstract String[] getAllIndependentLinkTypes()
    throws DfException;
  
  public abstract boolean isIndependentLinkType(String linkType)
    throws DfException;
  
  public abstract void appendIndependentLinkType(String linkType)
    throws DfException;
  
  public abstract int getIndependentLinkTypeCount()
    throws DfException;
  
  public abstract String getIndependentLinkType(int index)
    throws DfException;
  
  public abstract void removeIndependentLinkType(String linkType)
    throws DfException;
  
  public abstract boolean isDependentLinkType(String linkType)
    throws DfException;
}
