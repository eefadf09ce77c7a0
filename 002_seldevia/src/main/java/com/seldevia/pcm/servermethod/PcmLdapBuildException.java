/*
 * Checked exception, holding only a message, raised when building the folder tree fails.
 */
package com.seldevia.pcm.servermethod;

public class PcmLdapBuildException extends Exception
{

   public PcmLdapBuildException(String in_msg)
   {
      super(in_msg);
   }

}
