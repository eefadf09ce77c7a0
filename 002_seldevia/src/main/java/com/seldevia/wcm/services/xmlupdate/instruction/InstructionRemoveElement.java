/*
 * Generates XSLT that removes a named child element below a slash-separated path, and builds a log
 * line for the removal. Every prefix of the path gets an identity copy template so the ancestors
 * are kept. After the last prefix, a template matching path/name is added whose body only invokes
 * the logger, so the element and all of its content are left out of the output.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class InstructionRemoveElement extends Instruction
{

   protected static final String TEMPLATE_ELEMENT_REMOVE = "    <xsl:template match=\"{0}\">\r\n       <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n    </xsl:template>\r\n\r\n";
   protected static final String MESSAGE_ELEMENT_REMOVE  = "       Element \"{1}/{0}\" has been removed \n";

   protected String              m_name                  = null;

   public InstructionRemoveElement( InstructionInfo aInstructionInfo )
   {
      this( aInstructionInfo.getNodePath(), aInstructionInfo.getNodeName() );
   }

   public InstructionRemoveElement( String aXpath, String aName )
   {
      super( aXpath );

      m_name = aName;
   }// constructor

   protected void appendXsltBody( StringBuffer xslt )
   {
      StringTokenizer tokens = new StringTokenizer( m_nodePath, "/" );
      String token = null;
      StringBuffer tokenSb = new StringBuffer( "" );

      // Example: path "/doc/body" and name "note" yield copy templates for /doc and /doc/body and
      // a removal template for /doc/body/note. A path without tokens, such as "/", produces no
      // templates.
      while ( tokens.hasMoreTokens() )
      {
         token = tokens.nextToken();
         tokenSb.append( "/" + token );

         Object arguments[] = { tokenSb.toString() };

         xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );

         if ( !tokens.hasMoreTokens() )
         {
            // this is the last token
            tokenSb.append( "/" + m_name );

            arguments[0] = tokenSb.toString();

            xslt.append( MessageFormat.format( TEMPLATE_ELEMENT_REMOVE, arguments ) );
         }// if
      }// while
   }// appendXsltBody

   /**
    * Creates log message
    */
   protected String createLogMessage()
   {
      // The name fills {0} and the path fills {1}, for example: Element "/doc/body/note" has been
      // removed.
      Object[] arguments = { m_name, m_nodePath };

      return MessageFormat.format( MESSAGE_ELEMENT_REMOVE, arguments );
   }// createLogMessage
}
