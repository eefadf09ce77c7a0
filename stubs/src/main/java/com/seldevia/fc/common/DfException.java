/*
 * Stand-in for the repository client library (see stubs/ in the README): the repository's checked
 * exception. Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An error with a message, an error code (the message id of the bundle forms, else 0) and a message id.
 * The bundle forms look the message up under the decimal message id (key "9115" for id 9115, the key
 * form DfUtil.toString(int) gives) and fill {0}, {1}, {2} from the arguments.
 */
public class DfException extends Exception implements IDfException
{
    private String m_message;
    private int m_errorCode;
    private String m_messageId;

    public DfException()
    {
        super();
    }

    public DfException(String message)
    {
        super(message);
        m_message = message;
    }

    public DfException(Throwable cause)
    {
        super(cause);
        m_message = cause == null ? null : cause.toString();
    }

    public DfException(String message, Throwable cause)
    {
        super(message, cause);
        m_message = message;
    }

    public DfException(ResourceBundle bundle, int messageId)
    {
        this(bundle, messageId, null, null, null);
    }

    public DfException(ResourceBundle bundle, int messageId, String arg1, String arg2, String arg3)
    {
        super();
        m_errorCode = messageId;
        m_messageId = Integer.toString(messageId);
        String pattern = null;
        if (bundle != null)
        {
            try
            {
                pattern = bundle.getString(m_messageId);
            }
            catch (MissingResourceException e)
            {
                pattern = null;
            }
        }
        Object[] args = new Object[] {arg1, arg2, arg3};
        if (pattern == null)
        {
            StringBuilder buf = new StringBuilder("[" + m_messageId + "]");
            for (Object arg : args)
            {
                if (arg != null)
                {
                    buf.append(' ').append(arg);
                }
            }
            m_message = buf.toString();
        }
        else
        {
            m_message = MessageFormat.format(pattern.replace("'", "''"), args);
        }
    }

    public void setMessage(String message)
    {
        m_message = message;
    }

    public String getMessage()
    {
        return m_message;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    public void setMessageId(String messageId)
    {
        m_messageId = messageId;
    }

    public String getMessageId()
    {
        return m_messageId == null ? "" : m_messageId;
    }

    public String getStackTraceAsString()
    {
        StringWriter out = new StringWriter();
        printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
