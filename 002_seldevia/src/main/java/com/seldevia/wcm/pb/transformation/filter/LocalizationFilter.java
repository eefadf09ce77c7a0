package com.seldevia.wcm.pb.transformation.filter;

import com.seldevia.wcm.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each marker msgbeg_KEY_msgend with the resource string for KEY.
 */
public class LocalizationFilter implements IContentFilter {

    /**
     * Constructor.
     * @param resourceBundleName Set name of the resource bundle.
     * @param userLocale Set locale of resource bundle.
     * If this is null, default locale will be retrieved from JVM.
     */
    public LocalizationFilter(String resourceBundleName, Locale userLocale) {
        if ( resourceBundleName == null || resourceBundleName.length() == 0) {
            throw new IllegalArgumentException("resourceBundleName = " + resourceBundleName);
        }

        if ( userLocale == null ) {
            userLocale = Locale.getDefault();
        }

        m_strResourceBundleName = resourceBundleName;
        try
        {
        	// A missing bundle is traced, not thrown; m_resourceBundle stays null and every key is
        	// then written back as itself.
        	m_resourceBundle = ResourceBundle.getBundle(resourceBundleName, userLocale);
        }
        catch(MissingResourceException mre)
        {
        	// can't find resource bundle, print out a message
        	Trace.println("Resource Bundle '" + resourceBundleName + "' is not found.");
        }
    }

    /**
     * Filter the given string and return filtered content.
     * @param source String to filter.
     * @return String Filted string.
     */
    public String filter(String source) {
        Matcher patternMatcher = getPattern().matcher(source);
        StringBuffer contentBuffer = new StringBuffer();
        while (patternMatcher.find()) {
            StringBuffer replacementBuffer = new StringBuffer();
            String strKey = patternMatcher.group(1);

            replacementBuffer.append(getString(strKey));
            // quoteReplacement makes $ or backslashes in translated text appear literally.
            patternMatcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementBuffer.toString()));
        }
        patternMatcher.appendTail(contentBuffer);
        return contentBuffer.toString();        
    }
    
    /**
     * Get string from resource bundle
     * @param key Resource key.
     * @return String corresponding string.   If there is no such one, return the key. 
     */
    protected String getString(String key) 
    {
    	try
    	{
    		if(m_resourceBundle == null)
    			return key;
    		else
    			return m_resourceBundle.getString(key);
    	}
    	catch(MissingResourceException mre)
    	{
    		// can't find the resource key, print out a message and use the raw key
    		Trace.println("Resource string '" + key + "' is not found in resource bundle '" + m_strResourceBundleName + "'.");
    		// A missing key is replaced by the raw key, so the marker text is removed either way.
    		return key;
    	}
    }
    
    /**
     * Get pattern.
     * @return Pattern pattern.
     */
    protected Pattern getPattern() {
        // Subclasses override this to use other markers.
        return s_urlPattern;
    }
    
    protected ResourceBundle m_resourceBundle = null;
    protected String m_strResourceBundleName;
    
    // message begin in string
    private static final String L18N_FILTER_MSG_BEG = "msgbeg_";

    // message end in string
    private static final String L18N_FILTER_MSG_END = "_msgend";
    
    // pattern string
    private final static String s_urlPatternStr  = "(?:" + L18N_FILTER_MSG_BEG + ")([A-Z,0-9,_]+?)(?:" + L18N_FILTER_MSG_END + ")";
    /**
     * Keys may hold upper-case letters, digits, underscores and commas; the lazy match ends at the
     * first "_msgend". Example: "msgbeg_MSG_OK_msgend" gives key "MSG_OK".
     */
    private final static Pattern s_urlPattern = Pattern.compile(s_urlPatternStr);
}
