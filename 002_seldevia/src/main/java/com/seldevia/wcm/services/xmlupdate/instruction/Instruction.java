package com.seldevia.wcm.services.xmlupdate.instruction;

/**
 * Base of the XML update instructions. An instruction writes one XSLT stylesheet
 * that copies the input document unchanged (identity template) except for the
 * node its templates match, and logs its change through the XSLT logger whose id
 * the caller passes in the <code>loggerId</code> stylesheet parameter.
 * <p>
 * The stylesheet declares for the subclass templates:
 * <ul>
 * <li><code>$logger</code>: the XslLogger registered under <code>$loggerId</code></li>
 * <li><code>$logMessage</code>: the text of createLogMessage()</li>
 * </ul>
 * which the templates hand to <code>java:log( $logger, $logMessage )</code>
 * (Xalan java extension namespace).
 */
public abstract class Instruction
{
   protected static final String XSLT_HEADER   = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                                                 "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
                                                 " xmlns:java=\"http://xml.apache.org/xslt/java\" exclude-result-prefixes=\"java\">\r\n" +
                                                 "\r\n" +
                                                 "    <xsl:output method=\"xml\"/>\r\n" +
                                                 "\r\n" +
                                                 "    <xsl:param name=\"loggerId\"/>\r\n" +
                                                 "\r\n" +
                                                 "    <xsl:variable name=\"logger\" select=\"java:com.seldevia.wcm.services.xmlupdate.instruction.logging.XslLogFactory.getLogger( string( $loggerId ) )\"/>\r\n" +
                                                 "\r\n";

   protected static final String XSLT_LOG_MESSAGE = "    <xsl:variable name=\"logMessage\" select=\"{0}\"/>\r\n\r\n";

   // identity transform: everything not matched by the instruction's templates is copied as is
   protected static final String XSLT_IDENTITY = "    <xsl:template match=\"@*|node()\">\r\n" +
                                                 "        <xsl:copy>\r\n" +
                                                 "           <xsl:apply-templates select=\"@*|node()\"/>\r\n" +
                                                 "        </xsl:copy>\r\n" +
                                                 "    </xsl:template>\r\n" +
                                                 "\r\n";

   protected static final String XSLT_FOOTER   = "</xsl:stylesheet>\r\n";

   /** Absolute path of the element the instruction works on, e.g. "/root/child". */
   protected String              m_nodePath    = null;

   /**
    * Creates an instruction working under the given path.
    * 
    * @param nodePath absolute path of the element the instruction works on
    */
   protected Instruction( String nodePath )
   {
      m_nodePath = nodePath;
   }// constructor

   /**
    * Writes the whole XSLT stylesheet of this instruction: the header with the
    * logger variables, the identity template, the instruction's own templates and
    * the footer.
    * 
    * @param xslt buffer receiving the stylesheet
    */
   public void appendXsltTemplates( StringBuffer xslt )
   {
      xslt.append( XSLT_HEADER );

      String message = createLogMessage();
      xslt.append( XSLT_LOG_MESSAGE.replace( "{0}", escapeAttribute( toXPathLiteral( message == null ? "" : message ) ) ) );

      xslt.append( XSLT_IDENTITY );

      appendXsltBody( xslt );

      xslt.append( XSLT_FOOTER );
   }// appendXsltTemplates

   /**
    * Writes the templates that carry out the instruction.
    * 
    * @param xslt buffer receiving the templates
    */
   protected abstract void appendXsltBody( StringBuffer xslt );

   /**
    * Creates the message logged when the instruction changes a node.
    * 
    * @return the log message
    */
   protected abstract String createLogMessage();

   /*
    * Makes an XPath 1.0 string literal of the text; XPath has no escape for quotes,
    * so a text holding apostrophes is put together with concat().
    */
   private static String toXPathLiteral( String text )
   {
      if ( text.indexOf( '\'' ) < 0 )
      {
         return "'" + text + "'";
      }

      StringBuffer sb = new StringBuffer( "concat(''" );
      int start = 0;
      int pos;
      while ( ( pos = text.indexOf( '\'', start ) ) >= 0 )
      {
         sb.append( ", '" ).append( text.substring( start, pos ) ).append( "', \"'\"" );
         start = pos + 1;
      }
      sb.append( ", '" ).append( text.substring( start ) ).append( "')" );
      return sb.toString();
   }// toXPathLiteral

   /*
    * Escapes the text for use as the content of a double-quoted XML attribute,
    * keeping line breaks and tabs from attribute value normalization.
    */
   private static String escapeAttribute( String text )
   {
      StringBuffer sb = new StringBuffer( text.length() + 16 );
      for ( int i = 0; i < text.length(); i++ )
      {
         char c = text.charAt( i );
         switch ( c )
         {
            case '&':
               sb.append( "&amp;" );
               break;
            case '<':
               sb.append( "&lt;" );
               break;
            case '>':
               sb.append( "&gt;" );
               break;
            case '"':
               sb.append( "&quot;" );
               break;
            case '\n':
               sb.append( "&#10;" );
               break;
            case '\r':
               sb.append( "&#13;" );
               break;
            case '\t':
               sb.append( "&#9;" );
               break;
            default:
               sb.append( c );
         }
      }
      return sb.toString();
   }// escapeAttribute
}
