package com.seldevia.wcm.pb.transformation.filter;

public class URLFilterExternalContent extends URLFilter {

    /**
     * Constructor.
     * @param domainName Set proper domain name that is used to complete the href link with a domain name.
     * @param componentPath Set proper component folder path that is used to prepend with "./" and "?" link.
     */
    public URLFilterExternalContent(String domainName, String componentPath) {
        super(domainName, componentPath);
    }

    /**
     * This logic might have to be updated.
     * Especially whether comp path contains asp or jsp.
     * @param url String
     * @return String
     */
    protected String updateURL(String url) {
        String returnString;
        url = url.trim();
        if (url.indexOf("://") != -1) {
            returnString = url;
        } else if (url.startsWith("/")) {
            returnString = m_domainName + url;
        } else if (url.startsWith("?")) {
            returnString = m_domainName + m_componentPath + url;
        } else {
            returnString = m_domainName + m_componentFolderPath + url; 
        }
        return returnString;
    }

}
