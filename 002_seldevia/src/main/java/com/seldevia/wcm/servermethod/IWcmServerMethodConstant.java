/*
 * Constants shared by the server methods: logical version labels, alias and alias-set names, ID
 * delimiters, trace levels, return codes and the keys of command-line parameters.
 */
package com.seldevia.wcm.servermethod;

/**
 * This interface defines the constants that are used in server methods.
 */
public interface IWcmServerMethodConstant 
{
	public static final String WIP_LOGICAL_STRING="WIP";
    public static final String STAGING_LOGICAL_STRING="Staging";	
    public static final String APPROVED_LOGICAL_STRING="Approved";
	public static final String EXPIRED_ACL_ALIAS = "ExpiredACL";
	public static final String ACTIVE_ACL_ALIAS = "ActiveACL";
	public static final String WP_ALIAS_SET = "WebPublisherAliasSet";
	public static final String ACL_ALIAS_SET = "ACL";
	public static final String BATCH_PROMOTE_ID_DELIMITER = ",";
	public static final String DO_METHOD_ID_DELIMITER = ":";
	
	// Server method trace levels
	public static final int TRACE_OFF = 0;
	/**
	 * Trace levels are ordered by value, from TRACE_OFF at zero up to TRACE_TEST at seven.
	 */
	public static final int TRACE_ERROR = 1;
	public static final int TRACE_RUN = 3;
	public static final int TRACE_DEBUG = 5;
	public static final int TRACE_TEST = 7;
	
	// Server method return codes
	public static final int CONNECTION_ERROR_CODE = 100;	
	/**
	 * The job handlers here return SUCCESS_CODE when all steps worked and GENERIC_ERROR_CODE when
	 * any step failed.
	 */
	public static final int GENERIC_ERROR_CODE = 10;
	public static final int SUCCESS_CODE = 0;
	
	/**
	 * parameter, which is pass to server method through the command line.
	 */
	public static final String DOCBASE_PARAM = "docbase_name";
	/**
	 * USER_PARAM and USERNAME_PARAM are different keys, "user" and "user_name", so a caller must
	 * pass the exact key the method reads.
	 */
	public static final String USER_PARAM = "user";
	public static final String USERNAME_PARAM = "user_name";
	public static final String PASSWORD_PARAM = "password";
	public static final String TICKET_PARAM = "ticket";
	public static final String PACKAGE_ID_PARAM = "packageId";
	public static final String OBJECT_IDS_PARAM = "object_ids";
	public static final String METHOD_TRACE_LEVEL_PARAM = "method_trace_level";	
    /**
     * Same string as the job id key the edition job handler looks up in its parameter map.
     */
    public static final String JOB_ID_PARAM = "job_id";
    public static final String ERROR_LOG_PARAM = "error_log";
}
