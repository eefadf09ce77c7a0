/*
 * Resolves XSL hrefs naming repository paths: it loads the object at the path, passes its object
 * id to the parent's resolve, and re-wraps the result as a BufferedStreamSource. Missing objects
 * and repository errors produce an error element source rather than an exception. Subclasses share
 * its helpers for path lookup through the application context or session, building error sources,
 * turning managed-link paths into repository paths, and trimming download prefixes from absolute
 * links.
 */
package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.pb.managedlink.ManagedLinkException;
import com.seldevia.wcm.pb.managedlink.ManagedLinkToPhysicalLocationConvertor;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * <code>RepositoryLocationResolver</code> resolves a path like /foo/bar to the object
 * whose path in the repository is /foo/bar.
 *
 */
public class RepositoryLocationResolver extends RepositoryObjectResolver implements javax.xml.transform.URIResolver {

    private static final String PREFIX = "repository-object-location/";

   public RepositoryLocationResolver( IDfSession session )
   {
      super( session );
   }

   /**
    * @param session The session that will be used to access the repository.
    * @param appContext The application context used to load repository objects.
    */
    public RepositoryLocationResolver( IDfSession session, IWcmAppContext appContext )
   {
       super( session, appContext );
   }

   /**
    * Implementation of the XSL resolver.
    *
    */
    public javax.xml.transform.Source resolve( String href, String base ) throws javax.xml.transform.TransformerException {
        javax.xml.transform.Source source = null;
        // A null or empty href skips all lookup and returns null, which under the JAXP URIResolver
        // contract leaves resolution to the processor's default.
        if ( href != null && href.length() != 0 ) {
            String objectPath = (href.startsWith("/") || href.startsWith("http")) ? href : "/" + href;

            try {
                IDfSysObject componentObj = (IDfSysObject)getObjectByPath(objectPath);
                if ( componentObj == null ) {
                    return getErrorSource( "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[] {objectPath});
                }

                // The parent resolver is driven by object id, so the path is first turned into the
                // id of the loaded object.
                String objectId = componentObj.getObjectId().getId();
                source = super.resolve( objectId, base );

                // Re-wraps the parent's result from its string form into a BufferedStreamSource.
                String sourceStr = source.toString();
                source = new BufferedStreamSource( sourceStr );

            } 
            catch( DfException de ) {
                Trace.error( "Fail to resolve repository content '" + objectPath + "'.", de );
                return getErrorSource( "URI_RESOLUTION_ERROR_CANNOT_LOAD_REPOSITORY_OBJECT_1", new String[] {objectPath});
            }
        }

        return source;
    }

    /**
     * Returns the prefix supported by this resolver. The prefix is preprended to
     * the resource's location string.
     *
     * @return the prefix supported by this resolver
     */
    public static String getPrefix() {
        return RepositoryLocationResolver.PREFIX;
    }

    /**
     * Loads the object at a repository path through the application context, or
     * through the session when the resolver was made without a context.
     */
    protected IDfPersistentObject getObjectByPath( String objectPath ) throws DfException
    {
        return m_appContext == null ? m_dfcSession.getObjectByPath( objectPath ) : m_appContext.getObjectByPath( objectPath, m_dfcSession );
    }

    /**
     * Builds "<error>message</error>", where the message comes from formatMessage with the error
     * id and its parameters, e.g. the unresolved objectPath.
     */
    protected Source getErrorSource( String strErrorId, String[] params )
    {
        StringBuffer buf = new StringBuffer("<error>").append(formatMessage( strErrorId, params )).append("</error>");
        return new BufferedStreamSource( buf.toString() );
    }

    /**
     * Shortcut that converts with no location convertor and no URL prefix.
     */
    protected String getPathFromManagedLink(String managedLinkPath) throws javax.xml.transform.TransformerException
    {
        return getPathFromManagedLink(managedLinkPath, null, null);
    }

    protected String getPathFromManagedLink(String managedLinkPath, ILocationConvertor locationConvertor, String urlPrefix) throws javax.xml.transform.TransformerException
    {
        String manageLinkPrefix = "/context-placeholder/managed-link";
        String objectPath = null;
        // Paths without the managed-link prefix return null rather than themselves, so callers
        // must fall back on the original path.
        if(managedLinkPath.startsWith("/context-placeholder/managed-link"))
        {
            String manageLinkName = managedLinkPath.substring("/context-placeholder/managed-link".length() + 1);
            if(Trace.WCMTRANSFORMATION)
            {
                Trace.println("------------------------------- XMLComponentResolver-------------------");

            }
            // The optional locationConvertor is installed on the convertor before process runs.
            ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(m_appContext, getSession(), null);
            convertor.setLocationConvertor( locationConvertor );

            try
            {
                objectPath = convertor.process(manageLinkName);
                if(objectPath == null)
                {
                    if(Trace.WCMTRANSFORMATION)
                    {
                        Trace.println("Could not find managed link: '" + manageLinkName + "'");
                    }
                    throw new TransformerException("Could not find managed link: '" + manageLinkName + "'");
                }
            }
            catch(ManagedLinkException mle)
            {
                String errMsg = mle.getMessage();

                if(Trace.WCMTRANSFORMATION)
                {
                    Trace.error("Failed to get linked object from managed link.", mle);
                }
                // Returning null here cannot be told apart from a non-managed input path; a link
                // that resolves to no path throws instead.
                return null;
            }
            catch(DfException e)
            {
                if(Trace.WCMTRANSFORMATION)
                {
                    Trace.error("Failed to get linked object from managed link: " + manageLinkName,e);
                }
                throw new TransformerException(e);
            }
        }
        return objectPath;
    }

    protected String getPathFromAbsoluteLink(String link) throws javax.xml.transform.TransformerException
    {
       final String objectIDPrefix = "object-download-by-path-prefix";
       // indexOf finds the first marker; everything up to and including it is dropped, e.g.
       // "x/object-download-by-path-prefix/a/b" becomes "/a/b" before the context placeholder is
       // removed.
       final int index = link.indexOf(objectIDPrefix);
       if ( index != -1 )
       {
           link = link.substring((index + objectIDPrefix.length()));
       }

       return WcmPageBuilderUtil.RemoveContextPlaceholder( link );
   }


}
