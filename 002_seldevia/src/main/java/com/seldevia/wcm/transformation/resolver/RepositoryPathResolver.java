package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import javax.xml.transform.TransformerException;

/**
 * <code>RepositoryPathResolver</code> resolves an repository path to a repository object
 *
 */
public class RepositoryPathResolver extends com.seldevia.wcm.transformation.resolver.AbstractUriResolver implements javax.xml.transform.URIResolver {

    /**
     * @param session The dfc session to be used to access repository object.
     */
    public RepositoryPathResolver( IDfSession session )
    {
        m_dfcSession = session;
    }

    /**
     * <code>resolve</code> method of the XSL URIResolver interface.
     *
     * @param href the literal value of the href attribute
     * @param base the base URI value
     * @return a stream source created from the repository object whose path is href
     * @exception TransformerException
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    public javax.xml.transform.Source resolve( String href, String base ) throws javax.xml.transform.TransformerException {

        // The href is used exactly as given. No leading slash is added, unlike in
        // RepositoryLocationResolver.
        try {
            IDfSysObject sysObject = (IDfSysObject)m_dfcSession.getObjectByPath( href );
            return new BufferedStreamSource( sysObject.getContent() );
        } catch( DfException de ) {
            // Repository failures are thrown, not turned into an <error> source.
            throw new TransformerException( formatMessage( "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[] {href} ));
        }
    }

    protected IDfSession m_dfcSession = null;
}
