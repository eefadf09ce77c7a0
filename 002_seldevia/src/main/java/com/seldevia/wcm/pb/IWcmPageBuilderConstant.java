/*
 * Groups the string constants for page building in one interface, so any class can read them by
 * implementing it or by naming it directly. The constants cover the blueprint folder paths, the
 * names of blueprint and action XSLs, the servlet path prefixes, the keys for session and request
 * parameters, the mode identifiers and the configuration flag names. A few constants are built by
 * joining other constants, so editing a base value also moves the values built from it. Apart from
 * those joins, the interface holds no state and no logic.
 */
package com.seldevia.wcm.pb;

/**
 * The Interface IWcmPageBuilderConstant.
 */
public interface IWcmPageBuilderConstant
{
   /** TEMPLATE_BLUEPRINT_LINK . */
   public static final String TEMPLATE_BLUEPRINT_LINK = "wcm_template_blueprint";

   /** Placeholder format name for Page Builder XML content. */
   public static final String PB_FORMAT_NAME = "pb_xml";


   /**
    * Blueprint folder locations.
    */
   public static final String BLUEPRINTS_FOLDER_LOCATION = "/WebPublisher Configuration/Supporting Templates/Page Builder/Blueprints";
   /**
    * Built by appending "/default" to BLUEPRINTS_FOLDER_LOCATION, so it always sits directly under
    * that folder and follows it if the base path changes.
    */
   public static final String DEFAULT_BLUEPRINT_FOLDER_LOCATION = BLUEPRINTS_FOLDER_LOCATION + "/default";

   /**
    * Blueprint template XSLs: Content schema xsl.
    */
   public static final String CONTENT_SCHEMA = "contentSchema";
   /**
    * These values are bare names with no folder or file extension, unlike the folder constants
    * above, so anything that needs a location must combine them with a path itself.
    */
   public static final String LAYOUT_VIEW_XSL = "layoutViewXSL";
   public static final String CONTENT_VIEW_XSL = "contentViewXSL";
   public static final String PREVIEW_XSL = "previewXSL";
   
   /**
    * The value is not PREVIEW_XSL with "include_" in front: it ends in
    * "renderContentAreaForPreviewXSL". Copy the value exactly and do not build it from
    * PREVIEW_XSL.
    */
   public static final String INCLUDE_RENDER_CONTENT_AREA_FOR_PREVIEW = "include_renderContentAreaForPreviewXSL";
   public static final String SITE_VIEW_XSL = "siteviewXSL";
   public static final String PUBLISH_XSL = "publishXSL";
   public static final String WIDGETS_XSL = "widgetsXSL";
   public static final String CUSTOM_WIDGETS_XSL = "customWidgetsXSL";
   public static final String WIDGETS_XHTML = "widgetsXHTML";
   public static final String CUSTOM_WIDGETS_XHTML = "customWidgetsXHTML";

   /**
    * Active User modifiable DOM XSL
    */
   public static final String ACTION_ADD_CHOICE_ELEMENT = "actionAddChoiceElement";
   /**
    * Every value in this group except the last three begins with "action". ACTION_EXCHANGE_ELEMENT
    * holds the plural "actionExchangeElements", so match the value and not the constant name.
    */
   public static final String ACTION_ADD_ELEMENT = "actionAddElement";
   public static final String ACTION_DELETE_ELEMENT = "actionDeleteElement";
   public static final String ACTION_EXCHANGE_ELEMENT = "actionExchangeElements";
   public static final String ACTION_LOCK_ELEMENT = "actionLockElement";
   public static final String ACTION_PASTE_ELEMENT = "actionPasteElement";
   public static final String ACTION_UPDATE_COMPONENT = "actionUpdateComponent";
   public static final String ACTION_UPDATE_IMAGE = "actionUpdateImage";
   public static final String ACTION_UPDATE_LINK = "actionUpdateLink";
   public static final String ACTION_UPDATE_PROPERTIES = "actionUpdateProperties";
   public static final String ACTION_UPDATE_TEXT = "actionUpdateText";
   public static final String ACTION_UPDATE_MOVIE = "actionUpdateMovie";
   public static final String ACTION_UPDATE_VIRTUAL_INCLUDE = "actionUpdateVirtualInclude";
   public static final String ACTION_UPDATE_SEARCH_RESULTS = "actionUpdateSearchResults";
   /**
    * Both constant names end in _XSL, but their values carry no "XSL" suffix, unlike
    * CONTENT_VIEW_XSL and similar constants.
    */
   public static final String GET_SEARCH_DEFINITION_XSL = "getSearchDefinition";
   public static final String REMOVE_SEARCH_RESULTS_XSL = "removeSearchResults";
   public static final String CREATELISTOFCOMPONENTLINKS = "createListOfComponentLinks";

   /**
    * These names do not mirror their values. For example, GEN_DOC_FROM_SCHEMA_XSL holds
    * "actionCreateDefaultDocument", so search by value when tracing where a name is used.
    */
   public static final String GEN_DOC_FROM_SCHEMA_XSL = "actionCreateDefaultDocument";
   public static final String GEN_DOC_FROM_FLEX_SCHEMA_XSL = "actionCreateDefaultFlexDocument";
   public static final String ADD_ELEMEM_FROM_SCHEMA_XSL = "addElementFromSchema";
   /**
    * The value contains a hyphen followed by "s" ("actionSetNodeId-s"), and it must be kept
    * character for character.
    */
   public static final String GENERATE_NODE_IDs_XSL = "actionSetNodeId-s";
   public static final String VALIDATION_FILTER_XSL = "validationFilterXSL";
   /**
    * The pb and flex values differ only in their final word, for example "actionGenerate_pbxml"
    * and "actionGenerate_flexxml".
    */
   public static final String GENERATE_PB_XML_XSL = "actionGenerate_pbxml";
   public static final String GENERATE_FLEX_XML_XSL = "actionGenerate_flexxml";
   public static final String MIGRATE_PB_XML_XSL = "actionMigrate_pbxml";

   /**
    * SERVLET PREFIXES: Content related servlet prefix
    */
   public static final String GET_CONTENT_SERVLET_PREFIX = "/object-download-by-path-prefix";
   /**
    * The two constants below are built from this prefix. For example, the transform prefix
    * resolves to "/pb-content-resolver/transform", so renaming this value also renames both of
    * them.
    */
   public static final String PB_CONTENT_RESOLVER_SERVLET_PREFIX = "/pb-content-resolver";
   public static final String CONTENT_TRANSFORMATION_RESOLVER_SERVLET_PREFIX = PB_CONTENT_RESOLVER_SERVLET_PREFIX + "/transform";
   public static final String GET_BLUEPRINT_SERVLET_PREFIX = PB_CONTENT_RESOLVER_SERVLET_PREFIX + "/blueprint-component";

   /**
    * PB aspect type
    */
   public static final String PAGE_BUILDER_ASPECT_TYPE = "dmc_aspect_type";

   /**
    * Charset for xhtml content
    */
   public static final String UTF_8_ENCODING = "UTF-8";

   /**
    * FILE_PROTOCOL  prefix.
    */
   public static final String FILE_PROTOCOL_PREFIX = "file:///";

   /**
    * DocbasePathSeparator.
    */
   public static final String DocbasePathSeparator = "/";

   /** DQL_REPLACEMENT_KEY . */
   public static final String DQL_REPLACEMENT_KEY = "<GLOBAL_REPLACEMENT>";

   /**
    * BLUEPRINTNAME_SUFFIX_DELIM
    */
   public static final String BLUEPRINTNAME_SUFFIX_DELIM = "?";
   
   /** Constant for creating main page context */
   public static final String MAIN_PAGE_CONTEXT_ENTRY = "_main_page_version_locale_";

   /** SESSION_CONTENT_CACHE . */
   public static final String SESSION_CONTENT_CACHE = "PageBuilderContent";
   /** S_PARAM_BLUEPRINT_ID constant. */
   public static final String S_PARAM_BLUEPRINT_ID = "blueprintId";
   /** S_PARAM_OBJECT_ID . */
   public static final String S_PARAM_OBJECT_ID = "objectId";
   /** S_PARAM_CONTENT . */
   public static final String S_PARAM_CONTENT = "content";
   /** S_PARAM_SAFE_MODE . */
   public static final String S_PARAM_SAFE_MODE = "safeMode";

   /** SESSION_LAUNCHED_IN_PAGEBUILDER . */
   public static final String SESSION_LAUNCHED_IN_PAGEBUILDER = "PB_SessionLaunchedInPB";

   /** Mode identifiers . */
   public static final String S_PARAM_MODE = "mode";
   /**
    * The three values are distinct strings, so a given mode string matches at most one of them.
    */
   public static final String LAYOUT_MODE = "layoutMode";
   public static final String CONTENT_MODE = "contentMode";
   public static final String PREVIEW_MODE = "previewMode";

   /** The name of the configuration flag that indicates whether to create rendition upon save. */
   public static final String CREATE_RENDITION_UPON_SAVE_FLAG = "pagebuilder.createrenditionuponsave";
   
   /** The name of the configuration flag that indicates whether to migrate pb content to the newest version. */
   public static final String MIGRATE_CONTENT_FLAG = "pagebuilder.contentmigration";
   
   /**
    * The leading dot is part of the value, so appending it straight to a base name gives, for
    * example, "page.dwt".
    */
   public static final String DREAMWEAVER_EXTENSION = ".dwt";

}
