/*
 * Holds the string constants shared across the PCM portlet code: repository folder and file paths,
 * keys for descriptor entries and stylesheets, repository object type names, job argument flags
 * and mode names. Most paths are built by concatenating onto one of two cabinet roots, so they
 * change together with that root. Every field of an interface is implicitly public, static and
 * final, and those initialised from literals are compile-time constants that the compiler copies
 * into each class using them, so changing a value means recompiling those classes too.
 */
package com.seldevia.pcm.portlet;

/**
 * This interface defines all the constants in PCM.
 */
public interface IPcmConstants {

// start of define reused variables

    // Define the owner of the PCM application.
    public static final String APPLICATION_CODE         = "dm_cmpp";

// define folder pathes

    // Define the Paths to the various cabinets, folders, etc.
    public static final String PORTAL_MANAGER_CABINET      = "/Portal Manager";
    /**
     * Expands to "/Portal Manager/Portals"; every path built from PORTAL_MANAGER_CABINET follows
     * it if the cabinet constant is changed.
     */
    public static final String PORTAL_FOLDER               = PORTAL_MANAGER_CABINET + "/Portals";
    public static final String PORTLETS_FOLDER             = PORTAL_MANAGER_CABINET + "/Portlets";
    /**
     * A second, separate root: PORTAL_CONTENT_FOLDER becomes "/Portal Content/Portals", which
     * shares its last segment with PORTAL_FOLDER but sits in another cabinet.
     */
    public static final String PORTAL_CONTENT_CABINET      = "/Portal Content";
    public static final String PORTAL_CONTENT_FOLDER       = PORTAL_CONTENT_CABINET + "/Portals";
    public static final String PORTLET_CONTENT_FOLDER      = PORTAL_CONTENT_CABINET + "/Portlets";
    /**
     * Only a bare file name; PORTLET_PORPERTIES_FILE holds the full path to a file of the same
     * name in the Commons folder.
     */
    public static final String PORTLET_COMMON_PROPERTIES_NAME  = "portlet.properties";
    public static final String PORTLET_TEMPLATES_FOLDER    = PORTAL_MANAGER_CABINET + "/Configurations/Templates";
    public static final String PORTLET_PORPERTIES_FILE     = PORTAL_MANAGER_CABINET + "/Configurations/Commons/portlet.properties";
    /**
     * The paths around this one spell out the same "/Configurations/Commons" text instead of
     * building on PORTLET_COMMONS, so editing this value alone does not move them.
     */
    public static final String PORTLET_COMMONS             = PORTAL_MANAGER_CABINET + "/Configurations/Commons";
    public static final String DEFAULT_TOPICXML_XSLFILE    = PORTAL_MANAGER_CABINET + "/Configurations/Commons/processCreateNew.xsl";
    public static final String ANNOTATE_XSLFILE            = PORTAL_MANAGER_CABINET + "/Configurations/Commons/annotateXmlData.xsl";
    public static final String EMPTY_TEMPLATE_XMLFILE      = PORTAL_MANAGER_CABINET + "/Configurations/Commons/template.xml";
    public static final String PORTLET_WF_JOB              = PORTAL_MANAGER_CABINET + "/Configurations/Commons/PcmWorkflowLaunch_Job";
    public static final String DEFAULT_PORTLET_XMLFILE     = PORTAL_MANAGER_CABINET + "/Configurations/Commons/portlet.xml";
    public static final String DEPLOYMENT_FILTER_XSLFILE   = PORTAL_MANAGER_CABINET + "/Configurations/Commons/applyDeploymentFilter.xsl";
    public static final String MERGE_PORTLET_XSLFILE       = PORTAL_MANAGER_CABINET + "/Configurations/Commons/mergePortlet.xsl";
    public static final String BEA_PORTLET_XSLFILE         = PORTAL_MANAGER_CABINET + "/Configurations/Commons/createBeaDotPortletFile.xsl";
    public static final String BEA_PORTLET_TEMPLATE_XMLFILE= PORTAL_MANAGER_CABINET + "/Configurations/Commons/beaDotPortletFileTemplate.xml";
    /**
     * Does not start from a cabinet root; it is a slash-separated path that mirrors the
     * com.seldevia.pcm.runtime package layout.
     */
    public static final String DIRECTORY_INFO_XMLFILE      = "/com/seldevia/pcm/runtime/LDAPEntitlementFolderLookup.xml";
    /**
     * Ends with a slash so a file name can be appended directly; DIRECTORY_HIERARCHY below is this
     * folder plus "ldapHier.xml", the same name as LDAP_HIER_XML_FILE.
     */
    public static final String LDAP_OBJ_DIRECTORY          = PORTAL_MANAGER_CABINET + "/Configurations/Commons/PortalMgrLdapObjects/";
    public static final String DIRECTORY_HIERARCHY         = PORTAL_MANAGER_CABINET + "/Configurations/Commons/PortalMgrLdapObjects/ldapHier.xml";
    /**
     * Written in dotted form, as a resource bundle base name rather than a repository path.
     */
    public static final String DIR_NLS_BUNDLE              = "com.seldevia.pcm.ldapconfig.PcmDirectoryPrcNlsProp";
    public static final String FILTERED_CONTENT_TREE_TOP_NAME = "FilteredAccess";
    public static final String RUNTIME_CONFIG_FILE         = PORTAL_MANAGER_CABINET + "/Configurations/Commons/RuntimeConfig.properties";
    public static final String SEARCH_AND_REPLACE_FILTER_XSLFILE = PORTAL_MANAGER_CABINET + "/Configurations/Commons/searchAndReplaceFilter.xsl";
    public static final String BASE_WEB_XMLFILE            = PORTAL_MANAGER_CABINET + "/Configurations/Commons/web.xml";
    /**
     * A hyphenated key rather than a path, like the descriptor and stylesheet keys that follow.
     */
    public static final String EXCUTE_QUERY_AND_GENERATE_LINKS_XSL = "excute-query-and-generate-links-xsl-file";

    // define contents for the portlet descriptor
    public static final String PORTLET_TEMPLATE_PREVIEW_IMAGE= "template-preview-image";
    /**
     * These keys are lower-case hyphenated names, and String comparison is case-sensitive, so
     * their spelling must stay exactly as written.
     */
    public static final String PORTLET_DES_SCHEMA          = "portlet-descriptor-schema-file";
    public static final String PORTLET_CONTENT_SCHEMA      = "topic-content-schema-file";

    // define stylesheets
    public static final String PORTLET_PREVIEW_XSL         = "preview-xsl-file";
    public static final String PORTLET_DESIGNVIEW_XSL      = "design-view-xsl-file";
    public static final String PORTLET_EDITVIEW_XSL        = "edit-view-xsl-file";
    public static final String PROCESS_ADD_XSL             = "process-add-xsl-file";
    public static final String PROCESS_DELETE_XSL          = "process-delete-xsl-file";
    public static final String PROCESS_EXCHANGE_XSL        = "process-exchange-xsl-file";
    public static final String PROCESS_CREATE_XSL          = "process-create-new-xsl-file";
    public static final String DEFAULT_RESOURCE_BUNDLE     = "default-resource-bundle-file";
    public static final String PROCESS_EDIT_XSL            = "process-edit-xsl-file";
    public static final String CONTENT_FILTER_XSL          = "content-filter-xsl-file";
    public static final String EXTRACT_NODE_ENTITLE_XSL    = "extract-node-entitle-xsl-file";
    public static final String LDAP_HIER_XML               = "ldap-hier-xml-file";
    public static final String SELECT_ENTITLE_XSL          = "select-entitle-xsl-file";
    public static final String UPDATE_ENTITLE_XSL          = "update-entitle-xsl-file";
    public static final String PROCESS_ANNOTATE_XSL_FILE   = "process-annotate-xsl-file";
    // define workflow parameters
    public static final String WORKFLOW_TEMPLATE           = "workflow-template";
    public static final String WORKFLOW_CONFIG_FILE        = "workflow-config-options-file";
    public static final String WS_PAYLOAD_FILE             = "webservice-payload-file";
    /**
     * These two use underscores while the keys above use hyphens, so "content_destination" never
     * compares equal to a hyphenated form.
     */
    public static final String CONTENT_DESTINATION_PATH    = "content_destination";
    public static final String WEBSERVICE_PAYLOAD_FILE_PATH = "webservice_payload_file";
    /**
     * A file name rather than a key, unlike WORKFLOW_CONFIG_FILE above it.
     */
    public static final String WORKFLOW_CONFIG_FILE_NAME = "workflowconfig_options.xml";


    // define Processing files.
    public static final String BPM_CONFIGURATION_FILE       = "configuration-file";
    /**
     * These two values start with upper-case "BPM-", unlike the other keys, and only match in that
     * case.
     */
    public static final String BPM_CONFIG_FORM_VIEW_XSL       ="BPM-config-form-view-xsl";
    public static final String BPM_CLEAR_CONFIG_FORM_XSL     = "BPM-clean-up-config-form-xsl";

    // define Processing files.
    public static final String PORTLET_CONTENT_XML_FILE       = "content-xml-file";
    public static final String PORTAL_APP_DIR      = "portal-app-dir";
    public static final String LOCALIZATION_XSL_FILE = "localization-xsl-file";
    /**
     * The same file name that ends DIRECTORY_HIERARCHY; that path spells it out separately, so a
     * change here is not carried over.
     */
    public static final String LDAP_HIER_XML_FILE = "ldapHier.xml";
    public static final String BASE_PORTLET_CONTENT_XML_FILE = "myPortletContent.xml";
    public static final String EXTRACT_LDAP_FOLDERS = "extractLDAPFolderHier.xsl";
    public static final String PORTLET_CONTENT_FILTER_XSL = "filterContentDescriptor.xsl";

    // content xsl constants
    public final static String DEFAULT_LOCALE                    = "defaultXmlLang";
    public final static String SCHEMA_ENTITY                     = "schemaLocation";
    public final static String TARGET_PATH                                 = "targetPath";
    /**
     * Absolute, slash-prefixed values, unlike the other constants in this group, which are plain
     * names.
     */
    public final static String TARGET_PATH_FOR_DESCRIPTOR  = "/dctm-portlet";
    public final static String TARGET_PATH_FOR_CONTENT  = "/topic-list";

    // object Types
    // PCM Object types
    public static final String OBJECT_TYPE_PCM_TEMPLATE_FOLDER    = "pcm_template_folder";
    public static final String OBJECT_TYPE_PCM_TEMPLATE_DESCRIPTOR= "pcm_template";
    public static final String OBJECT_TYPE_PCM_PORTAL             = "pcm_portal_folder";
    public static final String OBJECT_TYPE_PCM_PORTAL_DESCRIPTOR  = "pcm_portal";
    public static final String OBJECT_TYPE_PCM_PORTLET_DESCRIPTOR = "pcm_portlet";
    /**
     * This and OBJECT_TYPE_PCM_PORTLET_CONTENT_DESCRIPTOR both equal "dm_document", so comparing
     * an object's type against them cannot tell the two apart.
     */
    public static final String OBJECT_TYPE_PCM_PORTLET_CONTENT    = "dm_document";
    public static final String OBJECT_TYPE_PCM_PORTLET_RESOURCE   ="pcm_portlet_translation";
    public static final String OBJECT_TYPE_PCM_DEPLOYMENT_TARGET  ="pcm_deployment_target";
    public static final String OBJECT_TYPE_PCM_PORTLET_CONTENT_DESCRIPTOR = "dm_document";

    // channel folder type
    public static final String OBJECT_TYPE_CHANNEL_FLD = "wcm_channel_fld";

    // cache
    public static final String PCM_MAX_CACHE_VALUE = Integer.toString( Integer.MAX_VALUE);
    /**
     * PCM_MAX_CACHE_VALUE above yields "2147483647"; because it calls a method it is not a
     * compile-time constant and is set when the interface is initialised, not copied into callers.
     * Both bounds are strings, so a numeric comparison needs them parsed first.
     */
    public static final String PCM_MIN_CACHE_VALUE = "-1";

    // lifecycle name
    public static final String PORTLET_LIFECYCLE = "Portlet Default Lifecycle";

    // job parameters and other constants

    public static final String PCM_JOB_WFOPTIONFILEID_PARAM="-wfoptionfileid";
    /**
     * Dash-prefixed like the "-name value" job arguments that PcmBpmUtil splits; there the dash is
     * dropped, so an argument "-wfid 42" would arrive under the key "wfid".
     */
    public static final String PCM_JOB_WFID_PARAM="-wfid";
    public static final String PCM_USER_ACL = "WebPublisher User Default ACL";

    // Portlet resource bundle file constants
    public static final String PORTLET_RESOURCE_BUNDLE_PACKAGE        = "com.seldevia.pcm.resources";
    /**
     * The same package as PORTLET_RESOURCE_BUNDLE_PACKAGE with dots turned into slashes under
     * /WEB-INF/classes; the two have to be changed together.
     */
    public final static String PORTLET_RESOURCE_BUNDLE_RELATIVE_PATH  = "/WEB-INF/classes/com/seldevia/pcm/resources";

    // Template class type
    public final static String TEMPLATE_CLASS_BPM                     = "BPM";
    public final static String TEMPLATE_CLASS_TOPIC                   = "Topic";
    public final static String TEMPLATE_CLASS_ABSTRACT                = "Abstract";

    // Other constants
    public final static String UTF_8_ENCODING                      = "UTF-8";
    public final static String PREVIEW_MODE="preview";
    public final static String DEPLOY_MODE="deploy";
    public final static String CONTEXT_REPLACEMENT="context-replacement";
    public final static String DEPLOYABLE_WAR_FOLDER = "war";
}
