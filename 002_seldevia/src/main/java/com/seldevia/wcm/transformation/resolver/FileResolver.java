package com.seldevia.wcm.transformation.resolver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is used to resolve resources that are resolved as files on a file system
 * including UNIX, Win32, Mac, *nix etc
 *
 */
public class FileResolver extends AbstractUriResolver implements URIResolver
{
  /**
   * Default Constructor
   *
   */
  public FileResolver()
  {
    super();
  }

  /**
   * Resolve parameteters to the file reference 
   * @param href path to the container file
   * @param base initial file path. It is relative to base path and container file.  
   * @return Source content resolved by parameters combination
   * @throws javax.xml.transform.TransformerException
   * @see AbstractUriResolver#resolve(java.lang.String, java.lang.String)
   */
  public Source resolve(String href, String base) throws TransformerException
  {
    String basePath = null;
    boolean fileFound = false;
    char separatorChar = '/';
    String fileProtocolPrefix = "file:///";
    // A null base becomes empty, so lastIndexOf below finds no '/' and the base-relative attempt
    // is skipped.
    if (base==null) base = ""; else {
      try {
        // URLDecoder turns "%20" and '+' into spaces. Decoding must happen before base is joined
        // with href into a file path.
        base = URLDecoder.decode(base, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
      
    File file = new File(href);
    fileFound = file.exists();
    if (!fileFound)
    {
      if (href.startsWith(fileProtocolPrefix))
      {
        href = href.substring(fileProtocolPrefix.length());
        file = new File(href);
        fileFound = file.exists();
      }
      if (!fileFound)
      {
        int basePathEnd = base.lastIndexOf(separatorChar);
        if (basePathEnd != -1)
        {
          basePath = base.substring(0, basePathEnd);
          String fullPath = basePath + separatorChar + href;
          if (fullPath.startsWith(fileProtocolPrefix))
            fullPath = fullPath.substring(fileProtocolPrefix.length());
          file = new File(fullPath); 
          fileFound = file.exists();
          
        }
        if (!fileFound)
          throw new TransformerException(formatMessage("URI_RESOLUTION_ERROR_CANNOT_FIND_FILE_2", new String [] {href, basePath}));
      }
    }

    return new StreamSource(file);
  }

}
