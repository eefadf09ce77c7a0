package com.seldevia.wcm.transformation.resolver;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * <code>SimpleResolver</code> resolves a href as a simple Uri.
 * 
 * */
public class SimpleResolver extends AbstractUriResolver implements javax.xml.transform.URIResolver {

	/**
	 * This resolver is designed to resolve simple Uri.
	 * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
	 */
	public Source resolve(String href, String base)
	{
		// The href becomes the StreamSource system id and base is ignored.
		return new StreamSource(href);
	}

}
