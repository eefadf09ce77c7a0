/*
 * A DfException whose message is plain text, a MessageFormat pattern filled with arguments, or the
 * message of a wrapped cause.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.common.DfException;

import java.text.MessageFormat;

public class ManagedLinkException extends DfException  {

    public ManagedLinkException(String message) {
        super();
        setMessage(message);
    }
    public ManagedLinkException(String messagePattern, Object[] arguments) {
        super();
        // Pattern "(location = {0})" with arguments {"/a"} produces "(location = /a)".
        MessageFormat mf = new MessageFormat(messagePattern);
        String message = mf.format(arguments);
        setMessage(message);
    }
    public ManagedLinkException(Exception e) {
        super(e);
    }


}
