package com.seldevia.wcm.transformation.resolver;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 *  Base class for all URI resolver implementations
 */
public abstract class AbstractUriResolver implements URIResolver
{
	protected ErrorMessageFormatter m_errMsgFormatter = null;
	
  public AbstractUriResolver()
	{
    // No locale is passed, so the formatter uses the default locale. A missing bundle makes every
    // subclass constructor fail with MissingResourceException.
    m_errMsgFormatter = new ErrorMessageFormatter(IUriResolverStringConstants.URI_RESOLVER_MSG_RESOURCE_BUNDLE, null);
  }

  /**
   * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
   */
	abstract public Source resolve(String href, String base) throws TransformerException;	

  /**
   * Format a message template using given key and arguments
   * @param key template key
   * @param args template arguments
   * @return formatted message
   */
	protected String formatMessage(String key, String[] args)
	{
		// A missing key does not throw; the formatter returns a fallback text that names the key.
		return m_errMsgFormatter.formatMessage(key, args);		
	}


}
