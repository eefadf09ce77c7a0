package com.seldevia.wcm;

/**
 * IWcmException is an interface defining the exception codes return by WCM.
 * Note the WcmException object directly implements this interface.<br>
 */
public interface IWcmException
{    
    /**
     * Each code is a compile-time constant, so classes that use it keep their own copy of the
     * number. Changing a value means recompiling every user, and a value already issued should not
     * be given to another name.
     */
    public static final int WCM_E_LOAD_FAIL                     	= 9000;
    public static final int WCM_E_VALIDATION_ERROR              	= 9001;
	public static final int WCM_E_NAME_ALREADY_EXISTS           	= 9002;
	public static final int WCM_E_FORMATS_NOT_PRESENT			    = 9003;
	public static final int WCM_E_NAME_URL_UNSAFE		 		    = 9004;
	
	// The second set of WCM error codes are related to a set of attribute
    // handler methods. They are in the range 9011-9013.
    // The first set of WCM error codes are in the range 9000-9010 and one of
    // those error code are associate with each attribute handler exception.
    // For example, when someone did not have "Read" permission on a content file,
    // the error message that handler will return will look like the following:
    // <atthdler method="read">
    // <error code="9012">The current user does not have permission to 
    // </error>
    // </atthandler>
    public static final int WCM_E_DELETE_NOT_ALLOWED			= 9005;
    public static final int WCM_E_NO_PROMOTE_DEMOTE				= 9006;
    public static final int WCM_E_STATE_NOT_ALLOWED				= 9007;
	public static final int WCM_E_NO_OBJ_TYPE				    = 9008;
	public static final int WCM_E_NO_OBJ_FORMAT				    = 9009;
	public static final int WCM_E_NO_OBJ_FILE				    = 9010;  
    
    public static final int WCM_E_OPERATION_NOTALLOWED			= 9011;
    public static final int WCM_E_NO_PERMISSION             	= 9012;
    public static final int WCM_E_OPERATION_NOTALLOWED_STATE    = 9013;
    /**
     * No constant here has 9014 to 9016; the numbering resumes at 9017.
     */
    public static final int WCM_E_NO_DELETE_EDITION 			= 9017;
    
    public static final int WCM_E_NO_DELETE_BETWEEN_STAGING_ACTIVE       = 9018;
    public static final int WCM_E_NO_DELETE_THIS_VERSION                 = 9019;
    public static final int WCM_E_NO_DELETE_WORKFLOW                     = 9020;
    public static final int WCM_E_HTML_RENDITION_NOT_PRESENT             = 9021;
    public static final int WCM_E_RENDITION_NOT_SAFE                     = 9022;
    public static final int WCM_E_QUEUED_AUTORENDER                      = 9023;
    public static final int WCM_E_COPY_OPERATION                         = 9024;
    public static final int WCM_E_OBJ_NO_CHNANNEL_FOLDER                 = 9025;
    public static final int WCM_E_DELETE_OPERATION                       = 9026;
    public static final int WCM_E_PUBLISH_TEMPLATE_DONOT_HAVE_BODYTEXT_TAG = 9027;
    public static final int WCM_E_EXPIRATION_BEFORE_EFFECTIVE               = 9028;
    public static final int WCM_E_EXPIRATION_BEFORE_TODAY                   = 9029;
    
    // WCM_E_NOOPER_CHECKOUT message = "Please contact your system administrator since you do not have any object checked out"
    public static final int WCM_E_NOOPER_CHECKOUT         = 9030;
    
    // WCM_E_BAD_TEMPLATE message = "File {0} is not a valid bodytext template"
    public static final int WCM_E_BAD_TEMPLATE              = 9031;
    
    // WCM_E_INVALID_DATE message = "Invalid {0}. [a LocalizedSupport object was missing]"
    public static final int WCM_E_INVALID_DATE		    	= 9032;
    
    // WCM_E_NO_FILE_FORMAT message = "the file format can not be null. please check if the file format name exists"
    public static final int WCM_E_NO_FILE_FORMAT = 9033;
    
    /**
     * 9034 is not assigned in this interface.
     */
    public static final int WCM_E_EXPIRE_NOT_ALLOWED	= 9035;
    
    public static final int WCM_E_PROMOTE_NOT_ALLOWED = 9036;
    public static final int WCM_E_DEMOTE_NOT_ALLOWED  = 9037;
    
    //WCM_E_NOT_CURRENT message = "it is not the latest '{0}'."
    public static final int WCM_E_NOT_CURRENT = 9038;
    
    //WCM_E_NOT_CURRENT2 = 9039;
    //message = "it is not the latest {0}." in future, the other input parameter that make it as version current will be {1} , for example macType "STAGING"
    public static final int WCM_E_NOT_CURRENT2 = 9039;
    
    //WCM_E_NOT_CURRENT3 = 9040;
    //message = "{ in future, the other input parameter that make it as version current will be ", 1 ," is not version current" , for example webLocation
    public static final int WCM_E_NOT_CURRENT3 = 9040;
    
    
    /**
     * This is a separate code from WCM_E_DEMOTE_NOT_ALLOWED (9037) and from
     * WCM_E_DEMOTE_NOT_ALLOWED2 (9092).
     */
    public static final int WCM_E_DEMOTE2_NOT_ALLOWED = 9041;
    
    //WCM_E_FORMAT_CANT_AUTORENDER = 9042;
    //message = "couldn't autorender for this format '{0}'" 
    public static final int WCM_E_FORMAT_CANT_AUTORENDER = 9042;
    
    /**
     * 9043 is not assigned in this interface.
     */
    public static final int WCM_E_NO_PROMOTE_SET	= 9044;
    public static final int WCM_E_NO_DEMOTE_SET     = 9045;

    /**
     * This is a separate code from WCM_E_NAME_ALREADY_EXISTS (9002); a test for one will not match
     * the other.
     */
    public final static int WCM_E_NAME_ALREADY_EXISTS2 = 9046;
    public static final int WCM_E_NO_CABINET           = 9047;

    public static final int WCM_E_CHANGE_SET_NO_ADD    = 9048;

    public static final int WCM_E_WORKFLOW_NO_ADD      = 9049;

    public static final int WCM_E_LIFECYCLE_NO_ADD     = 9050;

    public static final int WCM_E_CHANGE_SET_APPROVED  = 9051;

    public static final int WCM_E_CHECKOUT_NO_ADD      = 9052;
    public static final int WCM_E_CHECKOUT_NO_REMOVE   = 9053;

    //     E.g., WCM_E_BAD_PATH_START in the following format
    //       <error code="$param1" message="Path {0} is {1}"/>
    //       where {0} is the path and {1} is the bad characters
    //       The error should look like: Path is badly formated (".//" is not allowed to start the path)
    public static final int WCM_E_BAD_PATH_START       = 9054;

    //     E.g., WCM_E_PATH_SYNTAX in the following format
    //       <error code="$param1" message="Path is badly formated (valid characters: {0})"/>
    //       where {0} are the valid path characters.
    //       The error returned also have below format
    //       "Path is badly formated (valid characters: 0123456789ABC..XYZ_-)"
    public static final int WCM_E_PATH_SYNTAX          = 9055;

    //     E.g., WCM_E_REPEATING_WILD_CARD in the following format
    //       Path is badly formated (wildcard characters cannot be repeated)
    //       <error code="$param1" message="Path is badly formated (wildcard characters cannot be repeated)"/>
    public static final int WCM_E_REPEATING_WILD_CARD  = 9056;

    //     E.g., WCM_E_BAD_ATTRIBUTE in the following format
    //       <error code="$param1" message="Attribute param1 value param2 is invalid."/>
    //       where {0} is the name of attribute and {1} is the value
    public static final int WCM_E_BAD_ATTRIBUTE        = 9057;
    
    public static final int WCM_E_POLICY_NOTVALID      = 9058;
    
    public static final int WCM_E_CHANGE_SET_NAME_EXIST = 9059;
    public static final int WCM_E_WORKFLOW_NAME_EXIST   = 9060;

    /**
     * 9061 is not assigned in this interface.
     */
    public static final int WCM_E_NO_CABINET_CA           = 9062;
    
    public static final int WCM_E_NO_CABINET_WD           = 9063;
    public static final int WCM_E_NO_CABINET_ATTRIBUTE    = 9064;
    
    public static final int WCM_E_RENDITION_NOT_SAFE_BU   = 9065;
    
    /**
     * This is separate from WCM_E_POLICY_NOTVALID (9058) despite the near-identical name, so
     * compare against the exact constant intended.
     */
    public static final int WCM_E_POLICY_NOT_VALID        = 9066;
    
    public static final int WCM_E_CANNOT_COPY_TO_SAME_FOLER = 9067;
    // "Creating a change set where one of the objects contained in the change set is in the given variation lifecycle policy"
    public static final int WCM_E_NO_POLICY_CS = 9068;
    public static final int WCM_E_OPERATION_MERGE_NOTSUPPORTED = 9069;
    public static final int WCM_E_OPERATION_ZIP_NOTSUPPORTED = 9070;
    
        // utility error codes
    public static final int WCM_E_CONNECTION        = 9071;
    public static final int WCM_E_LINK_SAVE         = 9072;
    public static final int WCM_E_LINK_LINK         = 9073;
    public static final int WCM_E_LINK_FETCH        = 9074;
    public static final int WCM_E_EXPIRE_SAVE       = 9075;
    public static final int WCM_E_EXPIRE_FETCH      = 9076;
    
    public static final int WCM_E_STOP_WF_CS_CHECKED_OUT      = 9077;
    public static final int WCM_E_CS_STAGING_WORKFLOW_NO_REMOVE = 9078;
    public static final int WCM_E_CANNOT_GET_UNIQUE_AUTO_NAME   = 9079; 
    public static final int WCM_E_CANNOT_GET_AN_AUTO_NAME       = 9080;     
    public static final int WCM_E_CANNOT_GET_URLSAFE_AUTO_NAME  = 9081; 
    public static final int WCM_E_ADD_TRANSLATION_CHECKED_OUT   = 9082;
    public static final int WCM_E_BAD_STAGING_ASYNCH_JOB        = 9083;
    public static final int WCM_E_BAD_ACTIVE_ASYNCH_JOB         = 9084;
    public static final int WCM_E_CANNOT_CHANGE_OBJECT_NAME_STATE    = 9085;
    public static final int WCM_E_CANNOT_CHANGE_OBJECT_NAME_LOCKED   = 9086;    
    public static final int WCM_E_MULTIPLE_VERSION_METHODS      = 9087;
    public static final int WCM_E_BAD_WCM_DEFUALT_ACL           = 9088; 
    public static final int WCM_E_CANNOT_MOVE_AS_LOCKED         = 9089;
    public static final int WCM_E_CANNOT_CHECKED_OUT_STAGING_APPROVED = 9090;
    /**
     * These are distinct from WCM_E_PROMOTE_NOT_ALLOWED (9036) and WCM_E_DEMOTE_NOT_ALLOWED
     * (9037).
     */
    public static final int WCM_E_PROMOTE_NOT_ALLOWED2  = 9091;
    public static final int WCM_E_DEMOTE_NOT_ALLOWED2   = 9092;
    
    // utility error codes
    public static final int WCM_NO_PRES_OBJ_FOR_CONTEMT = 9093;
    public static final int WCM_E_ADD_TRANSLATION_IN_WORKFLOW = 9094;
    /**
     * This is distinct from WCM_E_STATE_NOT_ALLOWED (9007).
     */
    public static final int WCM_E_STATE_NOT_ALLOWED1    = 9095;    
    
    public static final int WCM_E_SYSTEM_CONFIG_NOT_FOUND = 9096;
    public static final int WCM_E_OPERATION_NOTALLOWED_PARENT         = 9097;
    
    // change set
    public static final int WCM_E_FILE_LOCKED_CHANGE_SET_CANNOT_DELETE = 9098;
    public static final int WCM_E_CHANGE_SET_IN_WORKFLOW               = 9099;
    public static final int WCM_E_CHANGE_SET_FILE_IN_ANOTHER_CHANGESET = 9100;
    /**
     * Interface fields are implicitly public, static and final, so "public final static" means the
     * same as "public static final".
     */
    public final static int WCM_E_FILE_LOCKED_CHANGE_SET_CANNOT_RESTART = 9101;
    public final static int WCM_E_CHANGE_SET_NOT_APPROVED = 9102;
    
    public final static int WCM_E_CHECKOUT_NOT_CURRENT = 9103;
    public final static int WCM_E_LOGIN_NOT_WCM_USER = 9104;
    
    public static final int WCM_E_PUBLISH_VIA_WEBCACHE      = 9105;
    public static final int WCM_E_BATCH_PUBLISH_MIX_TYPE	= 9106;

    public final static int WCM_E_PROMOTE_UNDETERMINED_REASON = 9107;
    public final static int WCM_E_BATCH_PROMOTE = 9108;
    public final static int WCM_E_PROMOTE_APPROVED_CS = 9109;
    public final static int WCM_E_PROMOTE_CS_REASON   = 9110;
    public static final int WCM_E_EXCEPTION_LIST = 9111;
    
    public static final int WCM_E_PUBLISH_OBJECT_REASON = 9112;
    
    public static final int WCM_E_FOLDER_COPY_FAILED = 9113;
    
    public static final int WCM_E_INCOMPATIBLE_LIFECYCLE = 9114;
    public static final int WCM_E_SERVER_SIDE_UTIL = 9115;
    
    public static final int WCM_E_WEBCACHE_NOT_INSTALLED = 9116;
    
    public static final int WCM_E_PROMOTE_EMPTY_CS = 9117;

    public static final int WCM_E_ADD_TRANSLATION_NEW = 9118;
    
    public final static int WCM_E_FOLDER_ATTR_NO_VALUE = 9119;
    
    public final static int WCM_E_BAD_FOLDERMAP_PATH_LIST = 9120;

    public final static int WCM_E_REPLICA_NO_ADD = 9121;    // can't add from replica or from check-out from replica

    public static final int WCM_E_DEFAULT_ACL_NOT_SET = 9122; // global AOF ACL is not set
    
    public static final int WCM_E_WEBCACHE_NOT_RUNNING = 9123;
    
    public static final int WCM_E_VALIDATE_CONTENT = 9124;
    
    public final static int WCM_E_INTERFACE_NOT_FOUND = 9125;
    
    /** 
     * User Defined Metadata related error codes (WCM_CATEGORY)
    */
    public final static int WCM_E_ATTACH_ASPECT = 9126;
    /**
     * 9127 is the highest value defined here; a new code must not reuse any value above.
     */
    public static final int WCM_E_CATEGORY_EXIST = 9127;
}
