package com.seldevia.wcm.services.xmlupdate.instruction;

/**
 * This class contains an instruction.
 * 
 */
public class InstructionInfo
{
   private String m_instructionName = null;
   private String m_nodePath        = null;
   private String m_nodeName        = null;
   private String m_value           = null;
   /**
    * The comment starts empty, so the no-argument constructor renders an empty comments tag. The
    * other constructor stores whatever it is given, null included.
    */
   private String m_comment         = "";

   /**
    * Creates an <code>instruction</code>.
    */
   public InstructionInfo()
   {
      super();
   }// constructor

   /**
    * Creates an <code>instruction</code>.
    */
   public InstructionInfo( String aInstructionName, String aNodePath, String aNodeName, String aValue, String aComment )
   {
      super();

      m_instructionName = aInstructionName;
      m_nodePath = aNodePath;
      m_nodeName = aNodeName;
      m_value = aValue;

      m_comment = aComment;
   }// constructor

   /**
    * Returns instructionName
    * 
    * @return Returns the instructionName.
    */
   public String getInstructionName()
   {
      return m_instructionName;
   }// getter

   /**
    * Sets <code>instructionName</code>
    * 
    * @param aInstructionName
    *           The instructionName to set.
    */
   public void setInstructionName( String aInstructionName )
   {
      m_instructionName = aInstructionName;
   }// setter

   /**
    * Returns nodePath
    * 
    * @return Returns the nodePath.
    */
   public String getNodePath()
   {
      return m_nodePath;
   }// getter

   /**
    * Sets <code>nodePath</code>
    * 
    * @param aNodePath
    *           The nodePath to set.
    */
   public void setNodePath( String aNodePath )
   {
      m_nodePath = aNodePath;
   }// setter

   /**
    * Returns nodeName
    * 
    * @return Returns the nodeName.
    */
   public String getNodeName()
   {
      return m_nodeName;
   }// getter

   /**
    * Sets <code>nodeName</code>
    * 
    * @param aNodeName
    *           The nodeName to set.
    */
   public void setNodeName( String aNodeName )
   {
      m_nodeName = aNodeName;
   }// setter

   /**
    * Returns value
    * 
    * @return Returns the value.
    */
   public String getValue()
   {
      return m_value;
   }// getter

   /**
    * Sets <code>value</code>
    * 
    * @param aValue
    *           The value to set.
    */
   public void setValue( String aValue )
   {
      m_value = aValue;
   }// setter

   /**
    * Returns comment
    * 
    * @return Returns the comment.
    */
   public String getComment()
   {
      return m_comment;
   }// getter

   /**
    * Sets <code>comment</code>
    * 
    * @param aComment
    *           The comment to set.
    */
   public void setComment( String aComment )
   {
      m_comment = aComment;
   }// setter

   /**
    * Renders instruction as xml
    */
   public void toXml( StringBuffer sb )
   {
      String offset = "    ";

      sb.append( offset + "<" + m_instructionName + ">\r\n" );

      // Example: "delete-element" gives "    <delete-element>", then one "
      // <path>...</path>" line per field, then the closing tag.
      infoToXml( sb, offset + offset );

      sb.append( offset + "</" + m_instructionName + ">\r\n" );
   }// toXML

   /**
    * Subclasses override this to add fields after these ones. Path, nodename and comments are
    * always written, and a null one appears as the text "null". Value is written only when it is
    * non-null.
    */
   protected void infoToXml( StringBuffer sb, String offset )
   {
      infoAtrToXml( sb, "path", m_nodePath, offset );
      infoAtrToXml( sb, "nodename", m_nodeName, offset );

      if ( m_value != null )
      {
         infoAtrToXml( sb, "value", m_value, offset );
      }

      infoAtrToXml( sb, "comments", m_comment, offset );
   }// infoToXml

   protected void infoAtrToXml( StringBuffer sb, String attrTagName, String attrValue, String offset )
   {
      // Writes one line: the offset, then "<tag>value</tag>", then CRLF.
      sb.append( offset + "<" + attrTagName + ">" );
      sb.append( attrValue );
      sb.append( "</" + attrTagName + ">\r\n" );
   }// infoAtrToXml
}
