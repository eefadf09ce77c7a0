package com.seldevia.wcm.transformation.resolver;

import com.seldevia.wcm.services.xmlupdate.instruction.InstructionUpdateElement;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Resolver for dynamic PageBuilder component locations.
 * Every location is answered with an error element stating that it is not supported or invalid.
 *
 */
public class DynamicComponentLocationResolver extends AbstractUriResolver implements URIResolver
{
  /**
   * The prefix used in the href to signify data should be resolved by this resolver.
   */
  private static final String PREFIX = "dynamic-component-location/";
  protected static final String ERROR_START ="<error>";
  protected static final String ERROR_END ="</error>";

  /**
   * @see AbstractUriResolver#resolve(java.lang.String, java.lang.String)
   * 
   * @param href The PageBuilder component path eg. "dynamic-component-location/component=/test/testcomponent&publishitemid=17c9e8218000016812e9000000000002"
   * @param base The URI of the page that has the reference.
   * @return Source The error data
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    // A null href fails here with NullPointerException rather than TransformerException.
    if (href.length() == 0) {
    	throw new TransformerException("href is empty ");
    }	        	

    StringBuffer resultBuf = new StringBuffer();
    // Every href, valid or not, is answered with this error element. The href passes through
    // escapeXml before it is placed in the element text.
    resultBuf.append(ERROR_START).append("The component location \"").append(InstructionUpdateElement.escapeXml(href)).append("\" is not supported or invalid."). append(ERROR_END);
    
    return new BufferedStreamSource(resultBuf.toString());
  }

  /**
   *
   * @return String The prefix string.
   */
  static public String getPrefix()
  {
    // The prefix is not checked or stripped in resolve, so whatever href arrives appears whole in
    // the message.
    return PREFIX;
  }

}
