/*
 * Exception type built from a resource bundle and a numeric message id, optionally with three
 * string arguments; both constructors pass their arguments unchanged to DfException and add
 * nothing else.
 */
package com.seldevia.wcm;

import com.seldevia.fc.common.DfException;

import java.util.ResourceBundle;

public class WcmException
   extends DfException
   implements IWcmException
{
   public WcmException(ResourceBundle    theBundle,
                       int            messageId)
   {
      super(theBundle, messageId);
   }

   public WcmException(ResourceBundle    theBundle,
                       int            messageId,
                       String         arg1,
                       String         arg2,
                       String         arg3)
   {
      super(theBundle, messageId, arg1, arg2, arg3);
   }
}
