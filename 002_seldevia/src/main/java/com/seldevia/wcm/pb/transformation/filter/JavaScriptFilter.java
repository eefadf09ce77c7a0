package com.seldevia.wcm.pb.transformation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convert the JavaScripts.
 */
public class JavaScriptFilter implements IContentFilter {

    /**
     * Constructor.
     * @param javascriptDisabled Set whether JavaScript is disabled. If JavaScript is disabled,
     * this filter will comments out the JavaScripts. 
     */
    public JavaScriptFilter(boolean javascriptDisabled, String strName) {
        // m_strName is passed to parent.jsErrorHandler to say which content raised the script
        // error.
        m_bDisableJS = javascriptDisabled;
        m_strName = strName;
    }

    /**
     * Filter the given string and return filtered content.
     * @param source String to filter.
     * @return String Filted string.
     */
    public String filter(String source) {
        Matcher patternMatcher = s_javascriptPattern.matcher(source);
        if ( m_bDisableJS ) { // disable scripts
            // Script blocks become comments, then the listed inline handlers are renamed so
            // browsers ignore them; the whitespace before each one becomes a single space.
            source = patternMatcher.replaceAll("<!-- script disabled here -->");
            patternMatcher = s_eventTagPattern.matcher(source);
            source = patternMatcher.replaceAll(" disabledEventHandler=");
        } else {
            // enable the scritps and enclose them with try...catch structure to handle JS error.
            StringBuffer contentBuffer = new StringBuffer();
            while (patternMatcher.find()) {
                StringBuffer replacementBuffer = new StringBuffer();

                // Example: "<script>f();</script>" with name "nav" becomes "<script>try {f();}
                // catch (e) { parent.jsErrorHandler('nav', e); }</script>".
                replacementBuffer.append(patternMatcher.group(1))
                .append(JAVASCRIPT_PREFIX)
                .append(patternMatcher.group(2))
                .append(JAVASCRIPT_SUFFIX1)
                .append(m_strName)
                .append(JAVASCRIPT_SUFFIX2)
                .append(patternMatcher.group(3));
                
                // quoteReplacement keeps $ and backslashes in script code literal.
                patternMatcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementBuffer.toString()));
            }
            patternMatcher.appendTail(contentBuffer);
            source = contentBuffer.toString();
        }

        return source;
    }

    
    // JavaScript use: group1 - opening tag ; group2 - script code ; group3 - closing tag
    private final static String s_javascriptPatternStr  = "(<script[^>]*>)(.*?)(</script\\s*?>)";
    private final static Pattern s_javascriptPattern = Pattern.compile(s_javascriptPatternStr, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only these six handlers are matched, and only when whitespace precedes the name; handlers
     * such as onload are kept.
     */
    private final static String s_eventPatternStr  = "(\\s|\n)(onmouseover|onmouseout|onclick|ondblclick|onfocus|onblur)(\\s|\n)*?=";
    private final static Pattern s_eventTagPattern = Pattern.compile(s_eventPatternStr, Pattern.CASE_INSENSITIVE);
    
    private static final String JAVASCRIPT_PREFIX   = "try {";
    private static final String JAVASCRIPT_SUFFIX1  = "} catch (e) { parent.jsErrorHandler('";
    private static final String JAVASCRIPT_SUFFIX2  = "', e); }";
    
    protected boolean m_bDisableJS;
    protected String m_strName;
}
