package com.seldevia.wcm.transformation.resolver;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class used to format the text line template
 */
public class ErrorMessageFormatter
{
	protected ResourceBundle m_resourceBundle = null;
	protected String m_resourceBundleName = null;

  /**
   * Constructor
   * @param resourceBundleName
   * @param userLocale
   * @exception java.lang.IllegalArgumentException
   */
	public ErrorMessageFormatter(String resourceBundleName, Locale userLocale)
	{
		// A null or empty bundle name is rejected before any bundle lookup is tried.
		if((resourceBundleName == null) || (resourceBundleName.length() == 0))
		{
			throw new IllegalArgumentException("resourceBundleName = " + resourceBundleName);			
		}
		
		if(userLocale == null)
		{
			// The default locale is read once here, so later changes to it do not affect this
			// formatter.
			userLocale = Locale.getDefault();		
		}
		
		m_resourceBundleName = resourceBundleName;
		// Throws MissingResourceException when the bundle cannot be found, so a bad name fails at
		// construction.
		m_resourceBundle = ResourceBundle.getBundle(resourceBundleName, userLocale);
	}

  /**
   * Look up the specified message and return it.
   * @param key
   * @return String
   */
  protected String formatMessage(String key)
  {
  	return formatMessage(key, null);    
  }
  
  /**
   * Look up the specified message template and apply formatter on the arguments
   * @param key
   * @param args templalte arguments
   * @return String formatted template
   */
	protected String formatMessage(String key, String[] args)
	{
    try 
    {
      String message = m_resourceBundle.getString(key);
      // Without arguments the template is returned as stored: untrimmed, with quotes and braces
      // left literal.
      if(args != null)
      {
        // MessageFormat treats a single quote as an escape. For example, "can''t find {0}" with
        // {"x"} gives "can't find x".
        MessageFormat msgFormat = new MessageFormat(message.trim());
        message = msgFormat.format(args);
      }
      return message;
    }
    catch (MissingResourceException mre)
    {
      StringBuffer argsStringBuffer = new StringBuffer();
      // In the fallback text the arguments are joined with no separator.
      for(int i = 0;((args != null) && (i < args.length)); i++)
      {
      	argsStringBuffer.append(args[i].toString());
      }
      	
      return "Unable find to Error Message Template for '" + key + "' in the Resource Bundle '" + m_resourceBundleName + "'. Template Arguments: '" + argsStringBuffer.toString() + "'";
      
    }
	}

}
