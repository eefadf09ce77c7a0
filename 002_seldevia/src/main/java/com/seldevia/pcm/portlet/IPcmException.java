package com.seldevia.pcm.portlet;

/**
 * Define all the PCM Error codes
 */
public interface IPcmException
{
    // General errors (400nn)
    public static final int PCM_PORTLET_COULDNOT_CREATE = 40001;
    /**
     * PcmException implements this interface, so callers can reach each code as PcmException.NAME.
     * Each code goes to the PcmNlsException bundle, so a new code needs a matching message there.
     * Codes must stay unique.
     */
    public static final int PCM_PARENT_CHILD_SAME = 40002;
    public static final int PCM_INHERITANCE_EXIST = 40003;  // supertype already exists in the
                                                            // descendant's list of supertypes
    public static final int PCM_INHERITANCE_ANOTHER_EXIST = 40004;  // another type already exists in the
                                                                    // descendant's list of
                                                                    //supertypes with the same identifiers
    public static final int PCM_INHERITANCE_LOOP_EXIST = 40005;     // exception happens when the supertype or one
                                                                    // of its supertypes is a subtype of the type

    // template not allow to create
    public static final int CREATE_TEMPLATE_FOLDER_FAILED = 40006;
    public static final int CREATE_TEMPLATE_COPY_FAILED = 40007;
    public static final int CREATE_TEMPLATE_SUPPORTINGFOLDER_FAILED =40008;
    public static final int PCM_JOBCOPY_FAILED = 40009;
    public static final int PCM_FILECOPY_FAILED = 40010;

    /**
     * 40011 is unassigned, so codes are not contiguous. Never derive a code by arithmetic from a
     * neighbour.
     */
    public static final int CREATE_TEMPLATE_ALREADY_EXIST = 40012;
    public static final int PCM_PORTLET_NOT_EXIST = 40013;
    public static final int PCM_PORTLET_TEMPLATE_NOT_EXIST = 40014;

    public static final int PCM_GET_PORTLET_HANDLER_FAILED = 40015;

    // paste fail;
    public static final int PCM_CLIPBOARD_OPERATION_NOT_SUPPORTED = 40016;

    public static final int PCM_COPY_NOT_ALLOWED_TO_FOLDER = 40017;
    public static final int PCM_CLIPBOARD_OPERATION_NOT_ALLOWED_TO_FOLDER = 40018;

    public static final int PCM_CLIPBOARD_FILENAME_EXIST = 40019;

    public static final int PCM_CONTENT_FOLDER_NOT_FOUND = 40020;
    public static final int PCM_PORTAL_DESCRIPTOR_NOT_FOUND = 40021;


    /**
     * 40022 is unassigned.
     */
    public static final int PCM_CONTENT_TEMPLATE_NOT_FOUND = 40023;
    public static final int PCM_SET_TEMPLATE_FAIL = 40024;
    // error happens if can't create temporary Dom4j document from Runtime component or design time
    // component.
    public static final int PCM_TEMP_DESC_RUNTIME_COMPONENT_NOT_FOUND = 40025;
    public static final int PCM_TEMP_DESC_DESIGNTIME_COMPONENT_NOT_FOUND = 40026;

    // error to retrieve configuration parameter from descrip_xml in dm_folder
    public static final int PCM_TEMP_DESC_CONFIG_PARAM_NOT_FOUND = 40027;

    // error when can't get stream from localize xsl in Portlet fodler
    public static final int PCM_DESIGNTIME_COMPONENT_FILE_NOT_FOUND = 40028;
    public static final int PCM_RUNTIME_COMPONENT_FILE_NOT_FOUND = 40029;

    // error : can't create Locale file content.
    public static final int PCM_NULL_INPUT_STREAM = 40030;
    public static final int PCM_EMPTY_TARGET_FAIL = 40031;
    public static final int PCM_GENERATE_PORTLET_XML_FAIL = 40032;
    public static final int PCM_TRANSFORM_PORTLET_DESCRIPTOR_FAIL = 40033;
    public static final int PCM_GENERATE_BEA_PORTLET_XML_FAIL = 40034;
    public static final int PCM_DELETE_BEA_PORTLET_FILE_FAIL = 40035;
    public static final int PCM_BASE_PATH_NOT_EXIST = 40036;
    public static final int PCM_GET_JOB_METHOD_ARG_FAIL = 40037;
    public static final int PCM_COPY_FAIL = 40038;
    public static final int PCM_OBJECT_NOT_FOUND=40039;
    public static final int PCM_DELETE_TEMPLATE_FAIL_IN_USE=40040;
    public static final int PCM_TARGET_WEBCACHE_NOT_FOUND=40041;
    public static final int PCM_TARGET_CONTENT_WEBCACHE_NOT_FOUND=40042;
    // Error if the BPM Portlet does not reference a job
    public static final int PCM_BPM_PORTLET_JOB_NOT_FOUND=40043;
    public static final int PCM_RUNTIME_CONFIG_NOT_FOUND=40044;
    public static final int PCM_ACCESS_RUNTIME_CONFIG_FAIL=40045;


    // errors to add/publish portlets
    public static final int PCM_UNLINK_OBJECT_FROM_TARGET_FAIL=40046;
    /**
     * 40047 is unassigned.
     */
    public static final int PCM_TRANSFORM_PORTLET_CONTENT_FAIL = 40048;


    // errors while performing lifeCycle action on content
    public static final int PCM_PROMOTE_FAIL_LAST_STATE = 40049;
    public static final int PCM_DEMOTE_FAIL_FIRST_STATE = 40050;
    public static final int PCM_CHECKIN_FAIL = 40051;

    public static final int PCM_PORTLET_CONTENT_NOT_FOUND = 40052;
    public static final int PCM_SAVE_PORTLET_DESCRIPTOR_FAIL = 40053;
    public static final int PCM_VALIDATE_PORTLET_DESCRIPTOR_FAIL = 40054;

    public static final int PCM_CREATE_PORTLET_DESCRIPTOR_FAIL = 40055;
    public static final int PCM_TRANSLATION_ALREADY_EXIST = 40056;
    public static final int PCM_TRANSLATION_NOT_EXIST = 40057;
    public static final int PCM_DELETE_ENTITLEMENT_FAIL = 40058;

    public static final int PCM_QUERY_CONTENT_FAIL = 40059;

    public static final int PCM_UPDATE_PORTLET_RESOURCE_BUNDLE_CONTENT_FAIL = 40060;
    public static final int PCM_ARCHIEVE_COULDNOT_CREATE = 40061;
    public static final int PCM_WAR_COULDNOT_CREATE_WEB_FILE = 40062;

    public static final int PCM_DELETE_FAIL_NO_DELETE_PERMIT = 40063;

    public static final int PCM_DELETE_PORTLET_FAIL_LOCKED = 40064;

    public static final int PCM_DELETE_TARGET_FAIL_NOT_SUPER_USER = 40065;
    public static final int PCM_EXPIRE_NOT_ALLOWED = 40066;
}
