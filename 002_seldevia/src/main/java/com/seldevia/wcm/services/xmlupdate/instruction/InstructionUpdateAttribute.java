/*
 * Generates XSLT that replaces the value of an existing attribute on the element at a
 * slash-separated path, and builds a log line for the change. Each prefix of the path gets an
 * identity copy template. The last prefix also gets a template matching the attribute itself,
 * which writes a fresh attribute of the same name with the given value in place of the original
 * inside the copied element.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class InstructionUpdateAttribute extends Instruction
{
   // update attribute value
   protected static final String TEMPLATE_ATTRIBUTE_UPDATE = "    <xsl:template match=\"{0}\">\r\n        <xsl:attribute name=\"{1}\">{2}</xsl:attribute>\r\n        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n    </xsl:template>\r\n\r\n";
   protected static final String MESSAGE_ATTRIBUTE_UPDATE  = "        Attribute \"{1}/@{0}\" has been updated with value \"{2}\" \n";

   protected String              m_name                    = null;
   protected String              m_value                   = null;

   public InstructionUpdateAttribute( InstructionInfo aInstructionInfo )
   {
      this( aInstructionInfo.getNodePath(), aInstructionInfo.getNodeName(), aInstructionInfo.getValue() );
   }

   public InstructionUpdateAttribute( String aPath, String aName, String aValue )
   {
      super( aPath );

      m_name = aName;
      m_value = aValue;
   }// constructor

   protected void appendXsltBody( StringBuffer xslt )
   {
      StringTokenizer tokens = new StringTokenizer( m_nodePath, "/" );
      String token = null;
      StringBuffer path = new StringBuffer( "" );

      while ( tokens.hasMoreTokens() )
      {
         token = tokens.nextToken();
         path.append( "/" + token );

         // The value is inserted as literal text into the stylesheet markup, so it passes through
         // InstructionUpdateElement.escapeXml first; the log message uses the unescaped m_value.
         Object arguments[] = { path.toString(), m_name, InstructionUpdateElement.escapeXml( m_value ) };

         if ( tokens.hasMoreTokens() )
         {
            // not the last token so we build transform under this absolute xpath
            xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );
         }
         else
         {
            // this is the last token so we create attr and value

            xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );

            // Example: path "/cfg/item", name "lang" and value "en" add a template for
            // /cfg/item/@lang that produces lang="en". Because the template matches only an
            // attribute that already exists, elements without lang are copied without one.
            path.append( "/@" + m_name );

            arguments[0] = path.toString();

            xslt.append( MessageFormat.format( TEMPLATE_ATTRIBUTE_UPDATE, arguments ) );
         }
      }// while
   }// appendXsltBody

   /**
    * Creates log message
    */
   protected String createLogMessage()
   {
      Object[] arguments = { m_name, m_nodePath, m_value };

      return MessageFormat.format( MESSAGE_ATTRIBUTE_UPDATE, arguments );
   }// createLogMessage

}
