/*
 * Extends instruction data with a new node name, used by the rename instructions, and renders it
 * as a trailing new-nodename element after the inherited fields.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

public class InstructionRenameInfo extends InstructionInfo
{
   private String m_newNodeName = null;

   public String getNewNodeName()
   {
      return m_newNodeName;
   }

   public void setNewNodeName( String aNewNodeName )
   {
      m_newNodeName = aNewNodeName;
   }

   protected void infoToXml( StringBuffer sb, String offset )
   {
      super.infoToXml( sb, offset );

      infoAtrToXml( sb, "new-nodename", m_newNodeName, offset );
   }
}
