package com.seldevia.wcm.pb.transformation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Update the URLs in HTML document with the substrituting ones.
 */
public abstract class URLFilter implements IContentFilter {

    /**
     * Constructor.
     * @param domainName Set proper domain name that is used to complete the href link with a domain name.
     * @param componentPath Set proper component folder path that is used to prepend with "./" and "?" link.
     */
    public URLFilter(String domainName, String componentPath) {
        m_domainName = domainName;
        m_componentPath = componentPath;
        // componentPath must not be null. "/a/b/page.asp" gives the folder path "/a/b/"; with no
        // slash the whole path is used.
        if ( componentPath.lastIndexOf("/") != -1 ) {
        	m_componentFolderPath = componentPath.substring(0, componentPath.lastIndexOf("/")) + "/";
        } else {
        	m_componentFolderPath = componentPath;
        }
        
    }

    /**
     * Filter the given string and return filtered content.
     * @param source String to filter.
     * @return String Filted string.
     */
    public String filter(String source) {
        // First pass rewrites double-quoted href, src, background and lid values; single-quoted or
        // unquoted values are left alone.
        Matcher patternMatcher = s_urlPattern.matcher(source);
        StringBuffer contentBuffer = new StringBuffer();
        while (patternMatcher.find()) {
            StringBuffer replacementBuffer = new StringBuffer();
            String url = patternMatcher.group(1);
            // update the url in the page to work in DWC
            url = updateURL(url);
            replacementBuffer.append(url);
            // quoteReplacement keeps $ and backslashes in the URL literal.
            patternMatcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementBuffer.toString()));
        }
        patternMatcher.appendTail(contentBuffer);
        
        // Parse style url
        patternMatcher = s_styleUrlPattern.matcher(contentBuffer.toString());
        // Second pass runs on the output of the first and rewrites url('...') in styles; only the
        // single-quoted form matches.
        contentBuffer = new StringBuffer();
        while (patternMatcher.find()) {
            StringBuffer replacementBuffer = new StringBuffer();
            String url = patternMatcher.group(1);
            // update the url in the page to work in DWC
            url = updateURL(url);
            replacementBuffer.append(url);
            patternMatcher.appendReplacement(contentBuffer, Matcher.quoteReplacement(replacementBuffer.toString()));
        }
        patternMatcher.appendTail(contentBuffer);
        return contentBuffer.toString();        
    }

    /**
     * Abstract method for updating URL.
     * @param url URL to be updated
     * @return String updated URL
     */
    protected abstract String updateURL(String url);

   
    /**
     * Manual timing run: filters a sample script four times and prints each duration.
     */
    public static void main(String[] args) {
        URLFilter rewrite = new URLFilterExternalContent("http://www.company.example", "/templates/master/head.asp");
        String test = "<script language=javascript>\n" +
                "now=new Date;\n" +
                "t2=now.getTime();\n" +
                "</script>";
        try {
            long t1 = System.currentTimeMillis();
            String result = rewrite.filter(test);
            long t2 = System.currentTimeMillis();
            System.out.println(result);
            System.out.println("Duration: " + (t2-t1));
            t1 = System.currentTimeMillis();
            rewrite.filter(test);
            t2 = System.currentTimeMillis();
            System.out.println("Duration: " + (t2-t1));
            t1 = System.currentTimeMillis();
            rewrite.filter(test);
            t2 = System.currentTimeMillis();
            System.out.println("Duration: " + (t2-t1));
            t1 = System.currentTimeMillis();
            rewrite.filter(test);
            t2 = System.currentTimeMillis();
            System.out.println("Duration: " + (t2-t1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lookbehind and lookahead leave the attribute name and quotes in place, so only the value is
     * replaced; at most one whitespace character is allowed on each side of the equals sign.
     */
    private final static String s_urlPatternStr  = "(?<=(?:href|src|background|lid)\\s?=\\s?\")([^\"]*)(?=\")";
    private final static Pattern s_urlPattern = Pattern.compile(s_urlPatternStr, Pattern.CASE_INSENSITIVE);

    private final static String s_styleUrlPatternStr  = "(?<=url\\(\\s?')([^']*)(?='\\s?\\))";
    private final static Pattern s_styleUrlPattern = Pattern.compile(s_styleUrlPatternStr, Pattern.CASE_INSENSITIVE);
    
    protected String m_domainName = null;
    protected String m_componentPath = null;
    protected String m_componentFolderPath = null;
}
