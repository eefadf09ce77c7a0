package com.seldevia.wcm.pb.transformation.filter;

import com.seldevia.wcm.Trace;

import java.net.URI;
import java.net.URISyntaxException;

public class URLFilterRepositoryContent extends URLFilter {

    /**
     * Constructor.
     * @param domainName Set proper domain name that is used to complete the href link with a domain name.
     * @param componentPath Set proper component folder path that is used to prepend with "./" and "?" link.
     */
    public URLFilterRepositoryContent(String domainName, String componentPath) {
        super(domainName, componentPath);
        // componentPath starts with the web cabinet, e.g. /Cabinet/page.asp/...
        int wcFirstSlash = componentPath.indexOf('/', 1);

        // The cabinet is everything before the second slash, e.g. "/Cabinet". componentPath needs
        // a slash after its first character, or substring throws StringIndexOutOfBoundsException.
        m_webcabinetName = componentPath.substring(0, wcFirstSlash);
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
        try {
            URI uri = new URI(url);
            // Any URL with a scheme, mailto: included, is kept; root-relative paths are placed
            // under the web cabinet.
            if ( uri.getScheme() != null ) {
                returnString = url;
            } else if (url.startsWith("/")) {
                returnString = m_domainName + m_webcabinetName + url;
            } else if (url.startsWith("?")) {
                returnString = m_domainName + m_componentPath + url;
            } else {
                returnString = m_domainName + m_componentFolderPath + url; 
            }
        } catch (URISyntaxException use ) {
            // URLs that URI cannot parse are returned trimmed but otherwise unchanged.
            returnString = url;
        }
        if ( Trace.WCMPAGEBUILDER ) {
            Trace.println(URLFilterRepositoryContent.class, "Update URL: " + url + " -> " + returnString);
        }
        return returnString;
    }

    protected String m_webcabinetName = null;
}
