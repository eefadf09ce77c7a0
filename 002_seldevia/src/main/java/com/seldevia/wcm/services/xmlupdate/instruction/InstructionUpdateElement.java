package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * Update XSLT instruction for editing or creating an XML element at
 * the specified path with the input value.
 */
public class InstructionUpdateElement extends Instruction {

	/*Template to update the node value*/
	protected static final String TEMPLATE_ELEMENT_UPDATE = 	
											"    <xsl:template match=\"{0}\">\r\n" +
											"        <xsl:text>{1}</xsl:text>\r\n" +
											"        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n" +
											"    </xsl:template>\r\n\r\n";
  
	/*Template to create an element and the value of the node*/ 
	protected static final String TEMPLATE_EMPTY_ELEMENT_UPDATE =  									
											"    <xsl:template match=\"{0}\">\r\n" +   
											"        <xsl:copy>\r\n" +
											"           <xsl:apply-templates select=\"@*\"/>\r\n" +
											"           <xsl:text>{1}</xsl:text>\r\n" +
											"           <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n" +
											"        </xsl:copy>\r\n" + 
	 											"    </xsl:template>\r\n\r\n"; 

	/** Template for element update logging. */
    protected static final String MESSAGE_ELEMENT_UPDATE = 	
			            								"        Element \"{0}{1}\" has been updated with value \"{2}\" \n";
	
    /**Name of the element to be updated*/
    protected String m_name = null;
    
    /**Value to set on the element*/
    protected String m_value = null;
    
    /**Constructor  
     * @param info instruction information
     **/
    public InstructionUpdateElement(InstructionInfo info) {    	
    	this(info.getNodePath(),
    	    info.getNodeName(),
    	    info.getValue());
    }


/**
 * Constructor  
 * 
 * @param nodePath path of the parent element
 * @param name name of the element
 * @param value value to set
 */

     public InstructionUpdateElement(String nodePath, String name, String value) {
        super( nodePath );
        m_name = name;
        m_value = value;        
     }
    
     /**
      * For each step of m_nodePath this emits a template that copies the node with its attributes
      * and children. At the last step it adds three templates for the child m_name. Example: path
      * "/a/b" and name "c" give matches "/a", "/a/b", "/a/b/c", "/a/b/c[not(*)]" and
      * "/a/b/c/text()". StringTokenizer drops empty tokens, so "a//b" matches like "/a/b", and an
      * empty path appends nothing.
      */
     protected void appendXsltBody( StringBuffer templateBuffer ) {		    	 // Parse path to the elements
    	 StringTokenizer pathTokenizer = new StringTokenizer( m_nodePath, "/");
    	 String pathToken = null;
    	 StringBuffer path = new StringBuffer("");
    	 //copy each node in the tree with its attributes and apply templates    	 
    	 while( pathTokenizer.hasMoreTokens() ) {
			pathToken = pathTokenizer.nextToken();
			path.append("/" + pathToken);
			// One array serves every template here. The copy templates ignore {1}, so only the
			// value templates use the escaped m_value.
			Object[] arguments = { escapeXml( path.toString() ), escapeXml( m_value ) };
			// copy all nodes before the last one(parent nodes)
			if (pathTokenizer.hasMoreTokens()){
			   templateBuffer.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );
			} else {	 
				// copy the leaf node of the path
				templateBuffer.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );			
				// add the element
				path.append("/" + m_name);
				arguments[0] = escapeXml( path.toString() );
				templateBuffer.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n",  arguments));
				// create a text node if the element has no child elements
				arguments[0] = escapeXml( path.toString() + "[not(*)]" );
				templateBuffer.append( MessageFormat.format( InstructionUpdateElement.TEMPLATE_EMPTY_ELEMENT_UPDATE, arguments));
				// set the text node value
				path.append("/text()");
				arguments[0] = escapeXml( path.toString() );
				// When c has child elements, each of its text nodes is replaced by the value
				// instead.
				templateBuffer.append( MessageFormat.format( InstructionUpdateElement.TEMPLATE_ELEMENT_UPDATE,  arguments));
			}
    	 }
     }
 
     /*
      * Escapes a string for use as XML character data or attribute content.
      */
     public static String escapeXml( String s ) {
    	 // Null gives null. The escapes keep the matches and the value well-formed inside the
    	 // generated attributes and text. The apostrophe is left unescaped.
    	 if ( s == null )
    		 return null;
    	 StringBuffer sb = new StringBuffer( s.length() );
    	 for ( int i = 0; i < s.length(); i++ ) {
    		 char c = s.charAt( i );
    		 switch ( c ) {
    			 case '&': sb.append( "&amp;" ); break;
    			 case '<': sb.append( "&lt;" ); break;
    			 case '>': sb.append( "&gt;" ); break;
    			 case '"': sb.append( "&quot;" ); break;
    			 default: sb.append( c );
    		 }
    	 }
    	 return sb.toString();
     }

     /*
      * Create message for logging.
      */
     protected String createLogMessage() {
    	// MessageFormat writes null arguments as "null".
    	Object[] arguments = { m_name, m_nodePath, m_value };
    	return MessageFormat.format( MESSAGE_ELEMENT_UPDATE, arguments );
     }
}
