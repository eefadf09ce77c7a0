/*
 * Expands component placeholders in an XML page into their fetched content, recursing into nested
 * pages up to a fixed depth. insertComponentData parses the page, and doInsertComponentData
 * replaces each component element with an unstruct-content element that holds a CDATA section.
 * getComponentContent builds that text: it maps the file-link src to a repository path, loads the
 * object, and formats the content by its content type. Content of type pb_xml is reconciled, has
 * its link paths resolved, and is sent back through doInsertComponentData with a higher depth
 * count. The request, session, link map and one shared DocumentBuilder are held for the life of
 * the instance and used at every depth.
 */
package com.seldevia.wcm.pb.component;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.managedlink.ManagedLinkMapByLocation;
import com.seldevia.wcm.pb.managedlink.ManagedLinkToPhysicalLocationConvertor;
import com.seldevia.wcm.pb.transformation.filter.HtmlFilter;
import com.seldevia.wcm.pb.transformation.filter.JavaScriptFilter;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wp.app.WcmHttpAppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ComponentDataInsertor
{

    private HttpServletRequest m_request = null ;
    private IDfSession m_session = null ;
    private EmbeddedContentTransformer m_embeddedContentTransformer = null ;
    private ManagedLinkMapByLocation managedLinkMapByLocation = null;

    /**
     * Keeps the collaborators and prepares one DocumentBuilder that is reused for the top-level
     * parse and for every nested parse.
     */
    public ComponentDataInsertor( 
        EmbeddedContentTransformer embeddedContentTransformer
        , HttpServletRequest request
        , IDfSession session
        , ManagedLinkMapByLocation managedLinkMapByLocation
        ) throws Exception {
        m_embeddedContentTransformer = embeddedContentTransformer ;
        m_request = request;
        m_session = session;
        this.managedLinkMapByLocation = managedLinkMapByLocation;
        
        // The parser does not validate and is not namespace aware, so element names such as
        // component and file-link match by their plain tag name.
        m_dbf = DocumentBuilderFactory.newInstance();
        m_dbf.setValidating(false);
        m_dbf.setNamespaceAware(false);
        m_dbf.setIgnoringElementContentWhitespace(true);
        // External general and parameter entities are switched off, so parsing a page never loads
        // entity content from outside the string.
        m_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_docBuilder = m_dbf.newDocumentBuilder();
    }
    
    /**
     * The expanded document is serialized with prettyPrint, then passed through HtmlFilter and
     * JavaScriptFilter, in that order.
     */
    public String insertComponentData( String content ) throws Exception {
        Document document = doInsertComponentData( content, 0 );
        String result = new HtmlFilter().filter(prettyPrint( document ));
        		result = new JavaScriptFilter(true, " ").filter(result);
        return result ;
    }

    DocumentBuilder m_docBuilder = null;
    DocumentBuilderFactory m_dbf = null;
    
    /**
     * The count parameter is the nesting depth, and it starts at 0 for the top page. Each nested
     * pb_xml component parses its own content with count + 1.
     */
    private Document doInsertComponentData( String content, int count ) throws Exception {
        Document retVal = m_docBuilder.parse(new InputSource(new StringReader( content ) )) ;
        
        NodeList componentNodes = retVal.getElementsByTagName( "component" ) ;
        String componentContent = "" ;
        // getElementsByTagName returns a live list, and replacing components would shrink it
        // during the loop, so the nodes are first copied into a fixed array.
        Node[] components = new Node[componentNodes.getLength() ];
        for ( int i = 0; i < components.length; i++ ) {
            components[i] = componentNodes.item(i) ;
        }
        List<String> updatedContent = new LinkedList<String>();
        // Worked depth example with RECURSION_LIMIT 3: depths 0, 1 and 2 fetch and expand their
        // components. At depth 3 the components are deleted without being fetched.
        if ( count < RECURSION_LIMIT ) {
            Node parentNode = null;
            for ( int i = 0; i < components.length; i++ ) {
                Node componentNode = components[i] ;
                NodeList children = componentNode.getChildNodes() ;
                Node fileLinkNode = null ;
                // Only the first child named file-link is used; any later ones are ignored.
                for ( int j = 0; j < children.getLength(); j++ ) {
                    Node child = children.item(j) ;
                    if ( child.getNodeName().equals( "file-link" ) ) {
                        fileLinkNode = child ;
                        break ;
                    }
                }
                NamedNodeMap attributes = fileLinkNode.getAttributes() ;
                Node srcNode = attributes.getNamedItem( "src" ) ;
                String src = srcNode.getNodeValue() ;
                // The content is fetched only when src is non-empty. Otherwise componentContent
                // keeps the value it last held in this loop, which starts as the empty string.
                if ( src.length() > 0 ) {
                    componentContent = getComponentContent( src, count ) ;
                }
                parentNode = componentNode.getParentNode() ;
                CDATASection section = retVal.createCDATASection(componentContent) ;
                Element contentNode = retVal.createElement( "unstruct-content" ) ;
                contentNode.appendChild( section ) ;
                // The new element takes the component's place under the same parent, so sibling
                // order is unchanged.
                parentNode.replaceChild( contentNode, componentNode ) ;
            }
        }
        else {
            // Past the depth limit, component elements are removed together with their children,
            // and no content is loaded for them.
            for ( int i = 0; i < components.length; i++ ) {
                components[i].getParentNode().removeChild(components[i]) ;
            }
        }
        
        return retVal ;
    }

    
    /**
     * Converts managed links to physical locations, then replaces each "/context-placeholder/"
     * with an absolute download base URL built from the current request.
     */
    private String resolveContentPaths(String strContent) throws Exception {
        ManagedLinkToPhysicalLocationConvertor convertor = new ManagedLinkToPhysicalLocationConvertor(WcmHttpAppContext.getCurrentDocbaseAppContext(m_request.getSession())
        																							 , m_session
        																							 , managedLinkMapByLocation
        																							);
        String protocol = m_request.getScheme();
        // Only the part of the scheme before any slash is kept. For example, a value of "HTTP/1.1"
        // becomes "HTTP".
        int idx = protocol.indexOf("/");
        if (-1 != idx) {
        	protocol = protocol.substring(0, idx);
        }
        URL appContextUrl = new URL(protocol,
        		 m_request.getServerName(),
        		 m_request.getServerPort(),
                 m_request.getContextPath());
        String appContextPath = appContextUrl.toString();
        	String objectDownload = "/object-download-by-path-prefix/";
        String basePath = appContextPath + objectDownload;
        strContent = convertor.convert(strContent);
        strContent = strContent.replace("/context-placeholder/", basePath);
        return strContent;
    }


    /**
     * Serializes any DOM node with an identity Transformer and indentation on. The output bytes
     * are decoded as UTF-8, which matches the transformer's default XML output encoding.
     */
    public static String prettyPrint(Node node ) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        transformer.transform(new DOMSource(node), new StreamResult(bos));
        bos.flush();
        return bos.toString("UTF-8");
    }

    /**
     * Returns null when the path does not resolve to an object or when the object's content is
     * empty. Otherwise it returns expanded XHTML, filtered HTML, or plain text escaped inside a
     * pre element.
     */
    private String getComponentContent( String path, int count ) throws Exception {
        String retVal = null;
        StringBuffer contentBuffer = new StringBuffer();
        String objectId = null ;
        
        if( path != null ) {
            if( path.startsWith("http") ) {
                String prefix = "object-download-by-path-prefix" ;
                int index = path.indexOf(prefix);
                if (index != -1)
                    path = path.substring(index + prefix.length() );
            }
            // A placeholder-based src is stripped in the same way: "/context-placeholder/a/b.xml"
            // becomes "/a/b.xml".
            String placeHolder = "/context-placeholder";
            if (path.startsWith(placeHolder)) {
            	path = path.substring( placeHolder.length());
            }
            IWcmAppContext appContext = WcmHttpAppContext.getCurrentDocbaseAppContext(m_request.getSession());
            IDfSysObject sysObj = (IDfSysObject)appContext.getObjectByPath(path, m_session);
			if ( sysObj != null ) {
				objectId = sysObj.getObjectId().getId();
			}
        }

        // The id string is checked for a valid object-id form before the object is fetched by id.
        // A malformed id stops the whole expansion with an exception.
        if( null != objectId && objectId.trim().length() > 0 ) {
            IDfId dfId = new DfId( objectId );
            if( !dfId.isObjectId() ){
                throw new Exception( "Malformed object id" );
            }
            IDfSysObject sysObj = (IDfSysObject)m_session.getObject( dfId ) ;
            ByteArrayInputStream istream = sysObj.getContent();
            contentBuffer.append(new BufferedStreamSource(istream).toString());
        } 

        if( contentBuffer.length() > 0 ) {
            String strContent = contentBuffer.toString() ;
            IDfId dfId = new DfId( objectId );
            IDfSysObject sysObj = (IDfSysObject)m_session.getObject( dfId );
            String contentType = sysObj.getString("a_content_type");
            // The a_content_type attribute selects the format: pb_xml is expanded recursively,
            // html is filtered, and any other type is shown as escaped text.
            if( contentType.equals("pb_xml") ){
                strContent = new ReconcileHandler(strContent).getReconciledContent(ReconcileHandler.PREVIEW_EMBEDDED);
                strContent = resolveContentPaths(strContent);
                // Raising count here is what lets doInsertComponentData stop at RECURSION_LIMIT
                // instead of recursing through nested pages without end.
                ++count;
                Document componentContent = doInsertComponentData(strContent,count);
                retVal = prettyPrint(componentContent);
                retVal = m_embeddedContentTransformer.transformEmbeddedContent( retVal, m_request, m_session );
            } else if (contentType.equals("html")) {
                String html = new HtmlFilter().filter(strContent);
                // The JavaScript filter receives the component's path, whereas the top-level call
                // in insertComponentData passes a single space.
                html = new JavaScriptFilter(true, path).filter(html);
                retVal = html;
            }  else {
                retVal = "<pre>" + escapeHtml( strContent ) + "</pre>" ;
            }
        }
        
        return retVal ;
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml( String text ) {
        StringBuilder sb = new StringBuilder( text.length() );
        for ( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            switch ( c ) {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            case '\'': sb.append( "&#39;" ); break;
            default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * This is the maximum nesting depth checked in doInsertComponentData. At this depth,
     * components are deleted rather than expanded.
     */
    private static final int RECURSION_LIMIT = 3 ;

       
}
