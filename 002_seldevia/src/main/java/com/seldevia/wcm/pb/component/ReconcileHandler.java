/*
 * Normalizes the text inside rich-text components of an XML page for a given use. The constructor
 * parses the input into a DOM, and if the parse fails the raw text is kept instead.
 * getReconciledContent then returns that raw text unchanged, or it rewrites the text of every data
 * child of every rich-text element according to the mode code and serializes the document through
 * ComponentDataInsertor.prettyPrint. The edits are made in the stored document, so each later call
 * works on text that was already converted.
 */
package com.seldevia.wcm.pb.component;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReconcileHandler
{
    private static final String RICHTEXT_COMPONENT = "rich-text" ;
    
    public ReconcileHandler( String content ) throws Exception {
        init( content ) ;
    }
    
    /**
     * The stream is read fully and closed before parsing.
     */
    public ReconcileHandler( InputStream is ) throws Exception {
        init( extractToString(is) ) ;
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes the collected bytes as UTF-8. An empty
     * stream yields an empty string.
     */
    private String extractToString(InputStream is) throws IOException {
        String retVal = null ;
        ByteArrayOutputStream os = new ByteArrayOutputStream() ;
        byte[] buffer = new byte[1024] ;
        int nRead = -1 ;
        while ( (nRead = is.read(buffer))  != -1 ) {
            os.write(buffer,0,nRead) ;
        }
        
        retVal = os.toString("UTF-8") ;
        is.close() ;
        os.close() ;
        
        return retVal ;
    }

    /**
     * The factory settings match ComponentDataInsertor: no validation, no namespaces, and no
     * external entities.
     */
    private void init( String content )throws Exception {
        m_dbf = DocumentBuilderFactory.newInstance();
        m_dbf.setValidating(false);
        m_dbf.setNamespaceAware(false);
        m_dbf.setIgnoringElementContentWhitespace(true);
        m_dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        m_dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        m_docBuilder = m_dbf.newDocumentBuilder() ;

        try {
            InputSource source = new InputSource( new StringReader( content ) ) ;
            source.setEncoding( "UTF-8" ) ;
            m_document = m_docBuilder.parse( source ) ;
        }
        catch ( Exception e ) {
            // When the content is not well-formed XML, the raw string is stored and m_document
            // stays null. The content field is what later tells getReconciledContent to skip any
            // rewriting.
            this.content = content ;
        }
    }
    
    
    /**
     * ESCAPE escapes the text. UNESCAPE and PREVIEW_EMBEDDED unescape it. PREVIEW, like any other
     * value, falls through to URL decoding.
     */
    public static final int ESCAPE = 1 ;
    public static final int UNESCAPE = 2 ;
    public static final int PREVIEW = 3 ;
    public static final int PREVIEW_EMBEDDED = 4 ;
    
    public String getReconciledContent( int code )throws Exception {
        String retVal = null ; 

        // Unparseable input is returned exactly as it was given, whatever the code.
        if ( content != null ) {
            retVal = content ;
        }
        else {
            List saxonEvents = new ArrayList() ;
            NodeList richTextNodes = m_document.getElementsByTagName( RICHTEXT_COMPONENT ) ;
            // The loop looks only at direct children of each rich-text element, so a data element
            // nested deeper is left untouched.
            for ( int i = 0; i < richTextNodes.getLength(); i++ ) {
                NodeList children = richTextNodes.item(i).getChildNodes() ;
                for ( int j = 0; j < children.getLength(); j++ ) {
                    Node child = children.item(j) ;
                    if ( child.getNodeName().equals( "data" ) ) {
                        String value = child.getTextContent() ;
                        switch ( code ) {
                        case ESCAPE:
                            value = EscapeUtil.escape(value) ;
                            break ;
                        case UNESCAPE:
                        case PREVIEW_EMBEDDED:
                            value = EscapeUtil.unescape(value) ;
                            break ;
                        default:
                            // UTF-8 URL decoding turns plus signs and percent escapes into
                            // characters. For example, "a%20b+c" becomes "a b c".
                            value = URLDecoder.decode( value, "UTF-8" ) ;
                        }
                        // Setting the text content replaces all children of the data element with
                        // a single text node.
                        child.setTextContent( value ) ;
                    }
                }
            }
            
            retVal = ComponentDataInsertor.prettyPrint(m_document);

        }
        
        return retVal ;
    }
    
    /**
     * reconcile unstruct content
     * @return - the reconciled unstruct content.
     * @throws Exception
     */
    public String getReconciledContent() throws Exception {
        // The no-argument form uses UNESCAPE mode.
        return getReconciledContent( UNESCAPE ) ;
    }

    
    
    /**
     * After init, a successful parse sets m_document and leaves content null. A failed parse
     * stores the raw text in content.
     */
    DocumentBuilder m_docBuilder = null;
    DocumentBuilderFactory m_dbf = null;
    Document m_document = null ;
    String content = null ;

}
