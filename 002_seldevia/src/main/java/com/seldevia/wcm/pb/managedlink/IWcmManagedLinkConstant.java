/*
 * Groups string constants for managed links: the object type name, the repository folder holding
 * links, path prefixes, and message patterns.
 */
package com.seldevia.wcm.pb.managedlink;

public class IWcmManagedLinkConstant {
    // the place holder to be prefixed to the physical location when it is exported as managed link
    public static final String CONTEXT_PATH_PLACEHOLDER = "/context-placeholder"; 
    public static final String MANAGED_LINK_TYPE = "wcm_managed_link";   
    public static final String MANAGED_LINK_FOLDER_LOCATION = "/WebPublisher Configuration/Managed Links";
    public static final String MANAGED_LINK_PREFIX = "/managed-link";
    /**
     * {0} and {1} are MessageFormat arguments filled in by the ManagedLinkException pattern
     * constructor. For example, the link name and the location are passed as arguments.
     */
    public static final String MANAGED_LINK_OBJECT_DOES_NOT_EXIST_EXCEPTION = "MANAGED_LINK_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = {0})";
    public static final String MANAGED_LINK_TARGET_OBJECT_DOES_NOT_EXIST_EXCEPTION = "MANAGED_LINK_TARGET_OBJECT_DOES_NOT_EXIST_EXCEPTION (managed link name = {0}; location = {1})";
    public static final String MANAGED_LINK_TARGET_OBJECT_LOCATION_INVALID_EXCEPTION = "MANAGED_LINK_TARGET_OBJECT_LOCATION_INVALID_EXCEPTION (location = {0})";    

}
