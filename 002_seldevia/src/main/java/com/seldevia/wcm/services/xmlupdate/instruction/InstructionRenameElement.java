/*
 * Generates XSLT that renames an element, and builds the log line for it. When the path is "/",
 * the document element is renamed; otherwise a named child below a slash-separated path is
 * renamed. appendXsltBody picks between the two builders, and both end in a template that
 * recreates the matched element under the new name with its attributes and children. The path form
 * first adds identity copy templates for each ancestor prefix, so everything around the renamed
 * element is kept.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class InstructionRenameElement extends Instruction
{
   // rename the root element or the element under an xpath
   protected static final String TEMPLATE_ELEMENT_RENAME = "   <xsl:template match=\"{0}\">\r\n       <xsl:element name=\"{1}\">\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n       </xsl:element>\r\n       <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n    </xsl:template>\r\n\r\n";
   protected static final String MESSAGE_ELEMENT_RENAME  = "       Element \"{0}\" has been renamed to \"{1}\" \n";

   protected String              m_name                  = null;
   protected String              m_newName               = null;

   public InstructionRenameElement( InstructionRenameInfo aInstructionInfo )
   {
      this( aInstructionInfo.getNodePath(), aInstructionInfo.getNodeName(), aInstructionInfo.getNewNodeName() );
   }

   public InstructionRenameElement( String aXpath, String aName, String aNewName )
   {
      super( aXpath );

      m_name = aName;
      m_newName = aNewName;
   }// constructor

   protected void appendXsltBody( StringBuffer xslt )
   {
      // Only the exact string "/" takes the root branch. Any other value, including "", goes
      // through the tokenizer, and a path that yields no tokens produces no templates.
      if ( m_nodePath.equals( "/" ) )
      {
         appendXsltBodyRootOnly( xslt );
      }
      else
      {
         appendXsltBodyXpath( xslt );
      }// else
   }// appendXsltBody

   protected void appendXsltBodyRootOnly( StringBuffer xslt )
   {
      // it's root so we just rename it

      String path = "/" + m_name;

      // For name "doc" and new name "document", the template matches /doc and emits a document
      // element in its place.
      Object arguments[] = { path, m_newName };

      xslt.append( MessageFormat.format( TEMPLATE_ELEMENT_RENAME, arguments ) );
   }// appendXsltBodyRootOnly

   protected void appendXsltBodyXpath( StringBuffer xslt )
   {
      // it's path so we now have to Identity transform out everything prior to
      // the last node;

      StringTokenizer tokens = new StringTokenizer( m_nodePath, "/" );
      String token = null;
      StringBuffer tokenSb = new StringBuffer( "" );

      while ( tokens.hasMoreTokens() )
      {
         token = tokens.nextToken();
         tokenSb.append( "/" + token );

         // Each step fills {0} with the prefix built so far and {1} with the new name; only the
         // rename template uses {1}.
         Object arguments[] = { tokenSb.toString(), m_newName };

         if ( tokens.hasMoreTokens() )
         {
            // not the last token so we build transform under this absolute xpath
            xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );
         }
         else
         {
            // this is the last token so we rename

            xslt.append( MessageFormat.format( "    <xsl:template match=\"{0}\">\r\n        <xsl:copy>\r\n           <xsl:apply-templates select=\"@*\"/>\r\n           <xsl:apply-templates select=\"node()\"/>\r\n        </xsl:copy>\r\n    </xsl:template>\r\n\r\n", arguments ) );

            // The element to rename is a child of the last path step, so its name is appended to
            // the full path: path /a/b with name c renames /a/b/c.
            tokenSb.append( "/" + m_name );

            arguments[0] = tokenSb.toString();

            xslt.append( MessageFormat.format( TEMPLATE_ELEMENT_RENAME, arguments ) );
         }// else
      }// while
   }// appendXsltBodyXpath

   /**
    * Creates log message
    */
   protected String createLogMessage()
   {
      StringBuffer path = new StringBuffer( m_nodePath );

      // The separator is added only when it is missing, so the root path gives "/doc" rather than
      // "//doc", while "/a/b" with name "c" gives "/a/b/c".
      if ( !m_nodePath.endsWith( "/" ) )
      {
         path.append( "/" );
      }// if

      path.append( m_name );

      Object[] arguments = { path.toString(), m_newName };

      return MessageFormat.format( MESSAGE_ELEMENT_RENAME, arguments );
   }// createLogMessage
}
