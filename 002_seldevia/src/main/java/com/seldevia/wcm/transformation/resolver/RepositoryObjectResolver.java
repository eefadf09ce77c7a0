package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.MainPageContext;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import javax.xml.transform.TransformerException;

/**
 * <code>RepositoryObjectResolver</code> resolves an object ID to a repository object.
 *
 */
public class RepositoryObjectResolver extends com.seldevia.wcm.transformation.resolver.AbstractUriResolver implements javax.xml.transform.URIResolver {
    public RepositoryObjectResolver( IDfSession session )
    {
        m_dfcSession = session;
    }

    /**
     * Initialize a RepositoryObjectResolver.
     * @param session A DFC session that should be used to load repository
     * objects.
     * @param appContext The application context used to load page builder components.
     */
    public RepositoryObjectResolver( IDfSession session, IWcmAppContext appContext )
    {
        m_dfcSession = session;
        m_appContext = appContext;
    }

    /** @return the DFC session being used to load repository components. */
    protected IDfSession getSession()
    {
        return m_dfcSession;
    }

    /**
     * <code>resolve</code> method of the XSL URIResolver interface.
     *
     * @param href the literal value of the href attribute
     * @param base the base URI value
     * @return a stream source created from a <code>IDfSysObject</code>
     * @exception TransformerException
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    public javax.xml.transform.Source resolve( String href, String base ) throws javax.xml.transform.TransformerException {
        // Here href is an object id, not a path.
        IDfId objectId = new DfId( href );
        try {
            IDfSysObject obj = (IDfSysObject)m_dfcSession.getObject( objectId );
            // Without an application context, the content of the object as loaded is returned.
            if ( null == m_appContext ) {
                return new BufferedStreamSource( obj.getContent() );
            }

            /* m_appContext.getContent() does not take the version policy in a layout into account.
            * It simply returns the content of the current object. In the context of a main page,
            * that might not be what we want. We should check whether a version policy is in effect
            * to determine which version of the object to return.
            */
            MainPageContext mainPageContext = (MainPageContext)m_appContext.getHashtable().get( "_main_page_version_locale_" );
            if ( null == mainPageContext ) {
                return new BufferedStreamSource( obj.getContent() );
            }

            IDfSysObject sysObject = mainPageContext.getComponentObjectWithVersionSatus(m_appContext, m_dfcSession, obj );
            return new BufferedStreamSource( sysObject.getContent() );
        } 
        catch( DfException de ) {
            // Every repository failure is reported with the formatted message naming the href.
            throw new TransformerException( formatMessage( "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[]{href} ));
        }
    }

    protected IDfSession m_dfcSession = null;
    protected IWcmAppContext m_appContext = null;
}
