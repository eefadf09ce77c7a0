/*
 * Maps an instruction's name to the Instruction subclass that carries it out, passing the same
 * info object to that subclass's constructor. Names are compared case-sensitively against fixed
 * strings. The rename, copy and append names require the info to be the matching subclass
 * (InstructionRenameInfo, InstructionCopyInfo or InstructionAppendInfo); otherwise the cast throws
 * ClassCastException. Every branch either assigns a new instruction or throws, so a null result is
 * never returned.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

public class InstructionFactory
{
   public static Instruction createInstruction( InstructionInfo info )
   {
      Instruction child = null;

      // A null instruction name throws NullPointerException here, before any branch is tried.
      if ( info.getInstructionName().equals( "delete-attribute" ) )
      {
         child = new InstructionRemoveAttribute( info );
      }
      else if ( info.getInstructionName().equals( "delete-element" ) )
      {
         child = new InstructionRemoveElement( info );
      }
      else if ( info.getInstructionName().equals( "rename-element" ) )
      {
         child = new InstructionRenameElement( (InstructionRenameInfo) info );
      }
      else if ( info.getInstructionName().equals( "rename-attribute" ) )
      {
         child = new InstructionRenameAttribute( (InstructionRenameInfo) info );
      }
      else if ( info.getInstructionName().equals( "copy-element-structure" ) )
      {
         child = new InstructionCopyElement( (InstructionCopyInfo) info );
      }
      else if ( info.getInstructionName().equals( "copy-attribute-value" ) )
      {
         child = new InstructionCopyAttribute( (InstructionCopyInfo) info );
      }
      else if ( info.getInstructionName().equals( "update-element-value" ) )
      {
         child = new InstructionUpdateElement( info );
      }
      else if ( info.getInstructionName().equals( "update-attribute-value" ) )
      {
         child = new InstructionUpdateAttribute( info );
      }
      else if ( info.getInstructionName().equals( "insert-element" ) )
      {
         child = new InstructionCreateElement( info );
      }
      else if ( info.getInstructionName().equals( "insert-attribute" ) )
      {
         child = new InstructionCreateAttribute( info );
      }
      else if ( info.getInstructionName().equals( "append-element" ) )
      {
         child = new InstructionAppendElement( (InstructionAppendInfo) info );
      }
      else
      {
         // An unrecognized name such as "move-element" fails here and names the offending value in
         // the message.
         throw new RuntimeException( "Invalid Instruction ..." + info.getInstructionName() );
      }
      return child;
   }
}
