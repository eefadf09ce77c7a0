/*
 * Declares a URIResolver that also stores content under an href, given either as a Source or as an
 * already buffered result, and can return stored content as a string as well as a Source.
 */
package com.seldevia.wcm.transformation.resolver;

import com.seldevia.wcm.transformation.stream.BufferedStreamResult;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Resolver that serves content kept in memory, keyed by href
 * 
 *
 */
public interface IInMemoryContentResolver extends URIResolver
{
  public void set(String href, String base, Source source) throws TransformerException, TransformerConfigurationException;

  public void set(String href, String base, BufferedStreamResult result);

  public String reolveAsString(String href, String baseuri) throws TransformerException;
  
}
