package com.seldevia.wcm.transformation.resolver;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * <code>UriResolverPrefixMap</code> uses a msg file to supply URI resolver class names corresponding to the 
 * URI prefixes supported by the resolver. The file is located in the same package where UriResolverPrefixMap.class 
 * resides. Alternatively, its name can be passed into the constructor explicitly.
 * 
 * After instantiating a UriResolverPrefixMap, you can register a prefix handler by 
 * invoking the <code>addPriorityResolver</code> method. If a prefix handler is registered with 
 * this method, it takes precedence over the resolvers in the properties file. A typical use 
 * of this method is to register a resolver that references an application-specific context. For 
 * example, if a resolver uses a DFCSession, you may want that session to have a particular 
 * user context at runtime. And the context information is known and available at runtime, 
 * but not at the time when you are building a resolver factory. You can instantiate the resolver 
 * in the context of the request and register it with the UriResolverPrefixMap instance using 
 * <code>addPriorityResolver</code>. 
 * 
 *
 */
public class UriResolverPrefixMap extends com.seldevia.wcm.transformation.resolver.AbstractUriResolver implements javax.xml.transform.URIResolver {
    
    public UriResolverPrefixMap()
    {
        this( "com.seldevia.wcm.transformation.resolver.UriResolverMessageProp" );
    }

    /**
     * @param resolverBundleName The resource bundle name containing class names of concrete URI resolvers
     * corresponding to their prefixes
     */
    public UriResolverPrefixMap( String resolverBundleName )
    {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be
        // found.
        m_resolverMap = ResourceBundle.getBundle( resolverBundleName );
    }

    /**
     * @param prefix The prefix handled by the resolver
     * @param resolver The resolver registered for a given prefix
     */
    public void addPriorityResolver( String prefix, javax.xml.transform.URIResolver resolver )
    {
        // Registering the same prefix again replaces the earlier resolver.
        m_priorityResolverMap.put( prefix, resolver );
    }

    /**
     * <code>resolve</code> method of the XSL URIResolver interface.
     *
     * @param href the literal value of the href attribute
     * @param base the base URI value
     * @return an XSL Source object returned by a URI resolver
     * @exception TransformerException
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    public javax.xml.transform.Source resolve( String href, String base ) throws javax.xml.transform.TransformerException {
        if ( null == href || 0 == href.length() ) {
            throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_HREF_CANNOT_BE_NULL_OR_BLANK_1", new String[] {href} ), new IllegalArgumentException() );
        }

        javax.xml.transform.Source resolvedSource = null;
        String matchedPrefix = null;
        javax.xml.transform.URIResolver matchedResolver = null;

        // The first path segment including its slash, so "repository-object-location/foo" gives
        // "repository-object-location/". With no '/' this is "", which matches no priority prefix.
        // Priority prefixes therefore match only whole first segments ending in '/'.
        String tempHref = href.substring( 0, href.indexOf("/") + 1 );
        // try to look at the priority resolver map first
        for ( Iterator i = getPriorityResolverKeys().iterator(); i.hasNext(); ) {
            String prefix = (String)i.next();
            // An empty prefix aborts resolution instead of matching every href.
            if ( prefix.length() == 0 ) {
                throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_ZERO_LENGTH_PREFIX_KEY_ENCOUNTERED_1", new String[] {"com.seldevia.wcm.transformation.resolver.UriResolverMessageProp"}) );
            }
            if ( tempHref.equals(prefix) ) {
                matchedPrefix = prefix;
                matchedResolver = getPriorityResolver( prefix );
            }
        }

        // if we do not find a matching prefix, then look in the external resource map
        if ( null == matchedResolver  ) {
            // Bundle prefixes match with startsWith, and the first matching key wins. Bundle key
            // order is not defined, so with overlapping prefixes either may be chosen.
            for ( Enumeration e = m_resolverMap.getKeys(); e.hasMoreElements(); ) {
                String prefix = (String)e.nextElement();
                if ( prefix.length() == 0 ) {
                    throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_ZERO_LENGTH_PREFIX_KEY_ENCOUNTERED_1", new String[] {"com.seldevia.wcm.transformation.resolver.UriResolverMessageProp"}) );
                }
                if ( href.startsWith( prefix ) ) {
                    try {
                        Class resolverClass = Class.forName( m_resolverMap.getString( prefix ) );
                        matchedPrefix = prefix;
                        // A new resolver is built on every call, which needs a public no-argument
                        // constructor.
                        matchedResolver = (javax.xml.transform.URIResolver)resolverClass.newInstance();
                    } 
                    catch( ClassNotFoundException cnfe ) {
                        throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_INVALID_URI_RESOLVER_CLASS_NAME_1", new String[] {prefix} ), cnfe );
                    } 
                    catch( InstantiationException ie ) {
                        throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_CANNOT_INSTANTIATE_RESOLVER_CLASS_1", new String[] {prefix} ), ie );
                    } 
                    catch( IllegalAccessException iae ) {
                        throw new javax.xml.transform.TransformerException( formatMessage( "URI_RESOLUTION_ERROR_ACCESS_TO_RESOLVER_CLASS_DENIED_1", new String[] {prefix} ), iae );
                    }
                    break;
                }
            }
        }

        if ( null != matchedResolver ) {
            // before the actual resolving, strip the prefix from the incoming href
            href = href.substring( matchedPrefix.length(), href.length() );
            resolvedSource = matchedResolver.resolve( href, base );
        }

        return resolvedSource;
    }

    /**
     * @param prefix The prefix key to retrieve a prefix handler from a priority resolver map
     * @return the prefix handler registered for a given prefix 
     */
    protected javax.xml.transform.URIResolver getPriorityResolver( String prefix )
    {
        return (javax.xml.transform.URIResolver)m_priorityResolverMap.get( prefix );
    }

    /**
     * @return the key set for the priority resolver map
     */
    protected Set getPriorityResolverKeys()
    {
        return m_priorityResolverMap.keySet();
    }

    /** Resource map from prefix to resolver class */
    protected ResourceBundle m_resolverMap = null;

    private HashMap m_priorityResolverMap = new HashMap();
}
