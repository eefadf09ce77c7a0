/*
 * Holds the message bundle name and error message keys that resolvers pass to
 * ErrorMessageFormatter, plus a default resolver map bundle name and a repository-object href
 * prefix. Each key's value equals its constant name, and the resolvers shown pass these keys as
 * string literals. The constant, those literals and the bundle entry must therefore stay
 * identical.
 */
package com.seldevia.wcm.transformation.resolver;

/**
 * Published contract for the URIResolver module strings 
 * @exclude
 *
 */
public interface IUriResolverStringConstants
{
	// Error messages
	public static final String URI_RESOLVER_MSG_RESOURCE_BUNDLE = "com.seldevia.wcm.transformation.resolver.UriResolverMessageProp";
	
	/**
	 * The trailing number matches the template arguments in the shown uses: FileResolver passes
	 * href and the base path, which is null when base has no slash.
	 */
	public static final String URI_RESOLUTION_ERROR_CANNOT_FIND_FILE_2 = "URI_RESOLUTION_ERROR_CANNOT_FIND_FILE_2";
	public static final String URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1 = "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1";
	/**
	 * InMemoryContentResolver passes the missing key as its single argument.
	 */
	public static final String URI_RESOLUTION_ERROR_CANNOT_FIND_INMEMORY_CONTENT_1 = "URI_RESOLUTION_ERROR_CANNOT_FIND_INMEMORY_CONTENT_1";
	
	public static final String URI_RESOLUTION_ERROR_HREF_CANNOT_BE_NULL_OR_BLANK_1 = "URI_RESOLUTION_ERROR_HREF_CANNOT_BE_NULL_OR_BLANK_1";
	public static final String URI_RESOLUTION_ERROR_ZERO_LENGTH_PREFIX_KEY_ENCOUNTERED_1 = "URI_RESOLUTION_ERROR_ZERO_LENGTH_PREFIX_KEY_ENCOUNTERED_1";
	public static final String URI_RESOLUTION_ERROR_INVALID_URI_RESOLVER_CLASS_NAME_1 = "URI_RESOLUTION_ERROR_INVALID_URI_RESOLVER_CLASS_NAME_1";
	public static final String URI_RESOLUTION_ERROR_CANNOT_INSTANTIATE_RESOLVER_CLASS_1 = "URI_RESOLUTION_ERROR_CANNOT_INSTANTIATE_RESOLVER_CLASS_1";
	public static final String URI_RESOLUTION_ERROR_ACCESS_TO_RESOLVER_CLASS_DENIED_1 = "URI_RESOLUTION_ERROR_ACCESS_TO_RESOLVER_CLASS_DENIED_1";
	public static final String URI_RESOLUTION_ERROR_GENERAL_2 = "URI_RESOLUTION_ERROR_GENERAL_2";
  public static final String URI_RESOLUTION_ERROR_EXCEEDED_MAX_NUMBER_OF_INSTANCES_OF_THE_SAME_COMPONENT_2 = "URI_RESOLUTION_ERROR_EXCEEDED_MAX_NUMBER_OF_INSTANCES_OF_THE_SAME_COMPONENT_2";

	// Default resolver map resource bundle name
	public static final String DEFAULT_RESOLVER_MAP_RESOURCE_BUNDLE = "com.seldevia.wcm.transformation.resolver.UriResolverMessageProp";

  // Various URI resolver prefixes
  public static final String PREFIX_REP_OBJECT_URI_RESOLVER = "repository-object/";
}
