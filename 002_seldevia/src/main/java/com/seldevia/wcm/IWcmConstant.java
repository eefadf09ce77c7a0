/*
 * Shared names for the web content application: role and object type names, rendition formats,
 * repository folder paths, attribute names and bit-flag values. Interface fields are implicitly
 * public static final, and these string and int constants are compile-time constants, so classes
 * that use them hold copies of the values and must be recompiled when a value here changes.
 */
package com.seldevia.wcm;

public interface IWcmConstant {
    String SERVICE_VENDOR_COPYRIGHT = "Copyright \u00a9 2002-2007 Example Corp. All rights reserved.";
    String SERVICE_VERSION = "6.0";

    // Docbase application info
    String APPLICATION_CODE = "dm_wcm";
    String WEBDEVELOPER_ROLE = "wcm_web_developer_role";
    String ADMINISTRATOR_ROLE = "wcm_administrator_role";

    // object type
    String OBJECT_TYPE_CHANGE_SET = "wcm_change_set";
    String SUPPORTING_DOC = "Supporting Doc";
    String OBJECT_TYPE_SUPPORTING_DOC = "wcm_supporting_doc";
    String OBJECT_TYPE_CHANNEL_FLD = "wcm_channel_fld";
    String OBJECT_TYPE_CHANNEL = "wcm_channel";

    // rendition types
    String RENDITION_PUB_HTML = "pub_html";
    String RENDITION_ZIP_PUB_HTML = "zip_pub_html";
    String RENDITION_HTM = "htm";
    String RENDITION_HTML = "html";
    String RENDITION_ZIP_HTML = "zip_html";
    String RENDITION_PDF = "pdf";
    // Configuration folders
    String LOCALES_FOLDER = "/WebPublisher Configuration/Locales";
    String DELETED_LOCALES_FOLDER = "/WebPublisher Configuration/Deleted Locales";
    String THUMBNAILS_FOLDER = "/WebPublisher Configuration/Supporting Templates/Thumbnails";
    String PRENSENTATIONS_FOLDER = "/WebPublisher Configuration/Supporting Templates/Editor Presentations";
    String RULES_FOLDER = "/WebPublisher Configuration/Supporting Templates/Editor Rules";
    String PUB_TEMPLATES_FOLDER_NEW = "/WebPublisher Configuration/Supporting Templates/External App Presentations";
    String TEMPLATES_FOLDER = "/WebPublisher Configuration/Supporting Templates";
    /**
     * Evaluates to TEMPLATES_FOLDER followed by "/Instructions", i.e. "/WebPublisher
     * Configuration/Supporting Templates/Instructions".
     */
    String INSTRUCTIONS_FOLDER = "" + TEMPLATES_FOLDER + "/Instructions";

    String CATEGORIES = "Content Templates";
    String COMMON = "Common";
    String LAYOUT_TEMPLATES = "Editor Presentations";
    String PUB_TEMPLATES_NEW = "External App Presentations";
    String PUBLIC_SUPPORTING_DOCS = "Change Set Supporting Files";
    String RULES_TEMPLATES = "Editor Rules";
    String TEMPLATES = "Supporting Templates";
    String THUMBNAILS = "Thumbnails";
    String WCM_SYSTEM = "WebPublisher Configuration";
    String WCM_SYSTEM_CABINET = "/WebPublisher Configuration";
    /**
     * Built from the cabinet path and a folder name, e.g. "/WebPublisher Configuration" + "/" +
     * "Content Templates" gives "/WebPublisher Configuration/Content Templates".
     */
    String CATEGORIES_FOLDER = WCM_SYSTEM_CABINET + "/" + CATEGORIES;
    String COMMON_FOLDER = WCM_SYSTEM_CABINET + "/" + COMMON;
    String PUBLIC_SUPPORTING_FOLDER = WCM_SYSTEM_CABINET + "/" + PUBLIC_SUPPORTING_DOCS;

    /**
     * Resolves to "/WebPublisher Configuration/Common/FolderMap"; its last segment is the same
     * text as FOLDER_MAP_NAME.
     */
    String PATH_FOLDER_MAP_OBJECT = WCM_SYSTEM_CABINET + "/" + COMMON + "/" + "FolderMap";
    String FOLDER_MAP_NAME = "FolderMap";

    String WORKFLOW_FOLDER = "/System/Applications/WebPublisher";

    // attribute
    String EDITOR_LINK = "wcm_editor_link";
    String EDITOR_CHECKIN = "wcm_editor_checkin";

    /**
     * Also derived from WCM_SYSTEM_CABINET, giving "/WebPublisher Configuration/Object Bag".
     */
    String OBJECT_BAG_FOLDER = WCM_SYSTEM_CABINET + "/" + "Object Bag";

    String TAXONOMY_FOLDER = "Taxonomy";

    // LifeCycle
    String ONLINE_TAXONOMY = "online";

    // constants for taxonomy config
    int CHECKIN_REQUIRE_COMMENT = 0x01;
    int CHECKIN_DISPLAY_COMMENT = 0x01;
    int CHECKIN_DISPLAY_VERSION = 0x01;
    /**
     * Uses bit 0x02, so it can be combined with the 0x01 checkin values in one int by bitwise OR
     * and tested separately with bitwise AND.
     */
    int SITE_PROTECTION_ON = 0x02;

    String DEFAULT_ENCODING = "UTF-8";
    String CURRENT_SYMBOL = "CURRENT";

    String INSTRUCTION_DEFAULT_APP = "updatexmlcontent";

    String SUPPORT_SAME_VERSION_CHECKIN = "support_same_version_checkin";
    String NOT_CHECKIN_VERSION_LABEL = "_NOTCKIN_";

    int MAX_IMARKUP_DOCBASE_NAME = 95;

    // Constants for supporting file selection
    int WEB_TEMPLATE_SUPPORT_DATAENTRY = 0x01;
    int WEB_TEMPLATE_SUPPORT_DATASCHEMA = 0x02;
    int WEB_TEMPLATE_SUPPORT_DESIGNPAGE = 0x03;
    int APPLY_LAYOUT = 0x01;
    int APPLY_PUBLISHING = 0x02;
    /**
     * Set to -1 so it cannot collide with APPLY_LAYOUT (1) or APPLY_PUBLISHING (2).
     */
    int APPLY_UNDECIDED = -1;

    String WPSERVERSIDEVERSIONINFO = "wcmVersionInfo";

    String ASPECT_TEMPLATE_SURFIX_TAG = "Template" ;
}
