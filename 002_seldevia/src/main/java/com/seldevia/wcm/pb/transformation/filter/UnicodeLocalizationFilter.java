package com.seldevia.wcm.pb.transformation.filter;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Localization filter that writes the resource strings as unicode escape sequences.
 *
 */
public class UnicodeLocalizationFilter extends LocalizationFilter {

    /**
     * Constructor.
     * @param resourceBundleName Set name of the resource bundle.
     * @param userLocale Set locale of resource bundle.
     * If this is null, default locale will be retrieved from JVM.
     */
	public UnicodeLocalizationFilter(String resourceBundleName, Locale userLocale)
    {
	    super(resourceBundleName, userLocale);
    }

	/**
     * Get string from resource bundle as unicode escape sequences
     * @param key Resource key.
     * @return String corresponding string.   If there is no such one, return the key. 
     */
    protected String getString(String key) 
    {
    	String str = super.getString(key);
    	StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
        {
        	char ch = str.charAt(i);
        	sb.append(String.format("\\u%1$04x", (int) ch));
        }
        
        return sb.toString();
    }
    
    /**
     * Get pattern.
     * @return Pattern pattern.
     */
    protected Pattern getPattern() 
    {
        // Uses umsgbeg_ and _umsgend markers, so plain and escaped messages are matched
        // separately.
        return s_urlPattern;
    }
    
    // message begin in string
    private static final String L18N_FILTER_MSG_BEG = "umsgbeg_";

    // message end in string
    private static final String L18N_FILTER_MSG_END = "_umsgend";
    
    // pattern string
    private final static Pattern s_urlPattern = Pattern.compile("(?:" + L18N_FILTER_MSG_BEG + ")([A-Z,0-9,_]+?)(?:" + L18N_FILTER_MSG_END + ")");
}
