/*
 * Resolves any href that begins with the configured prefix to one fixed Source, and returns null
 * for every other href so the transformer falls back to its default resolution.
 */
package com.seldevia.wcm.transformation.resolver;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

public class PcmURSingleSourceResolver implements URIResolver
{
	private String m_strPrefix;
	private Source m_source;
	
	public PcmURSingleSourceResolver(String strPrefix, Source source)
	{
		m_strPrefix = strPrefix;
		m_source = source;
	}

	/* (non-Javadoc)
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	public Source resolve(String href, String base) throws TransformerException
	{
		// A null href is treated as a non-match rather than an error, and base is never consulted.
		if(href == null || !href.startsWith(m_strPrefix))
		{
			return null;
		}		
		return m_source;
	}
}
