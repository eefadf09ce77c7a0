/*
 * Generates XSLT that renames one attribute on the element at a slash-separated path, and builds
 * the matching log line. The walk over the path emits identity copy templates for every ancestor
 * prefix. The final element gets a template that copies it, writes a new attribute holding the old
 * attribute's value, and then processes the original attributes and children. A separate empty
 * template keeps the old attribute out of that copy.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class InstructionRenameAttribute extends Instruction
{
   // rename attribute
   protected static final String TEMPLATE_ATTRIBUTE_RENAME = "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n            <xsl:attribute name=\"{1}\">\r\n                <xsl:value-of select=\"./@{2}\"/>\r\n            </xsl:attribute>\r\n            <xsl:apply-templates select=\"@*|node()\"/>\r\n        </xsl:copy>\r\n        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n    </xsl:template>\r\n\r\n";
   protected static final String TEMPLATE_ATTRIBUTE_SKIP   = "    <xsl:template match=\"{0}\"/>\r\n\r\n";
   protected static final String MESSAGE_ATTRIBUTE_RENAME  = "       Attribute \"{1}/@{0}\" has been renamed to \"{2}\" \n";

   protected String              m_name                    = null;
   protected String              m_newName                 = null;

   public InstructionRenameAttribute( InstructionRenameInfo aInstructionInfo )
   {
      this( aInstructionInfo.getNodePath(), aInstructionInfo.getNodeName(), aInstructionInfo.getNewNodeName() );
   }

   public InstructionRenameAttribute( String aPath, String aName, String aNewName )
   {
      super( aPath );

      m_name = aName;
      m_newName = aNewName;
   }// constructor

   protected void appendXsltBody( StringBuffer xslt )
   {
      StringTokenizer tokens = new StringTokenizer( m_nodePath, "/" );
      String token = null;
      StringBuffer tokenSb = new StringBuffer( "" );

      while ( tokens.hasMoreTokens() )
      {
         token = tokens.nextToken();
         tokenSb.append( "/" + token );

         // One argument array serves all three templates: {0} is the current prefix, {1} is the
         // new name, and {2} is the old name, which is read through ./@{2}.
         Object arguments[] = { tokenSb.toString(), m_newName, m_name };

         if ( tokens.hasMoreTokens() )
         {
            // identity xform for all but the last token
            xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );
         }
         else
         {
            // The new attribute is written before apply-templates because XSLT accepts attributes
            // on an element only before any child content is added. For example, renaming id to
            // key on /cfg/item gives a template for /cfg/item that adds key.
            xslt.append( MessageFormat.format( TEMPLATE_ATTRIBUTE_RENAME, arguments ) );

            tokenSb.append( "/@" + m_name );

            arguments[0] = tokenSb.toString();

            // An empty template matching /cfg/item/@id means the old attribute produces no output
            // when apply-templates reaches it.
            xslt.append( MessageFormat.format( TEMPLATE_ATTRIBUTE_SKIP, arguments ) );
         }// else
      }// while
   }// appendXsltBody

   /**
    * Creates log message
    */
   protected String createLogMessage()
   {
      Object[] arguments = { m_name, m_nodePath, m_newName };

      return MessageFormat.format( MESSAGE_ATTRIBUTE_RENAME, arguments );
   }// createLogMessage
}
