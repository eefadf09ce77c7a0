/*
 * Declares a two-step XML service: configureTransformation builds a Transformation from a rules
 * stream, and transformXML takes such a Transformation together with input and output streams and
 * a caller-supplied StringBuffer.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.IDfService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public abstract interface IWcmXMLUpdateService
  extends IDfService
{
  public abstract void transformXML(Transformation transformation, InputStream input, OutputStream output, StringBuffer messages)
    throws IOException, TransformerException;
  
  public abstract Transformation configureTransformation(InputStream rules)
    throws IOException, SAXException, TransformerConfigurationException;
}
