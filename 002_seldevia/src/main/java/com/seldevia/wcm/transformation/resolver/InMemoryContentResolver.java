/*
 * Keeps content in memory keyed by href and serves it back as a Source or a string. Content given
 * as a Source is copied once through an identity Transformer into a BufferedStreamResult, while a
 * buffered result is stored as given. The base argument is ignored by every method. Storing under
 * an existing href replaces the earlier entry.
 */
package com.seldevia.wcm.transformation.resolver;

import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.util.HashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

/**
 * This class is used to pass tranformed or explicitly created content as a result for the transformation
 * 
 *
 */
public class InMemoryContentResolver extends AbstractUriResolver implements IInMemoryContentResolver
{
  /**
   * Map that contains an original file names or original file references as keys
   * and the result of transformation as values
   */
  protected HashMap m_contentMap = new HashMap();
  /**
   * Built on first use by the Source overload and reused afterwards; a factory Transformer made
   * without a stylesheet copies its input unchanged.
   */
  private Transformer m_copyTransformer = null;

  public InMemoryContentResolver()
  {
    super();
  }
  
  /**
   * {@inheritDoc}
   */
  public void set(String href, String base, Source source)
      throws TransformerException, TransformerConfigurationException
  {
    if (m_copyTransformer == null)
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      m_copyTransformer = factory.newTransformer();
    }
    BufferedStreamResult result = new BufferedStreamResult();
    m_copyTransformer.transform( source, result );
    setBufferedContent(href, result);
  }
  
  /**
   * {@inheritDoc}
   */
  public void set(String href, String base, BufferedStreamResult result)
  {
    setBufferedContent(href, result);
  }

  /**
   * {@inheritDoc}
   */
  public String reolveAsString(String href, String base)
      throws TransformerException
  {
    return getBufferedContent(href).toString();
  }

  /**
   * {@inheritDoc}
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    // Each call builds a new BufferedStreamSource around the stored buffer; the map entry stays in
    // place after resolving.
    return new BufferedStreamSource(getBufferedContent(href));
  }
  
  protected BufferedStreamResult getBufferedContent(String key)
      throws TransformerException
  {
    BufferedStreamResult result = (BufferedStreamResult) m_contentMap.get(key);
    // A null here means either no entry or a null result stored through the buffered set overload;
    // either way the lookup fails with the key as the message argument.
    if (result == null)
      throw new TransformerException(formatMessage("URI_RESOLUTION_ERROR_CANNOT_FIND_INMEMORY_CONTENT_1", new String[] {key}));
    return result;
  }
  
  protected void setBufferedContent(String key, BufferedStreamResult result)
  {
    m_contentMap.put(key, result);
  }
}
