/*
 * Runs one XSLT transformation. The constructor stores the stylesheet, input, result target,
 * optional parameter map and URI resolver, and creates a TransformerFactory. Each run() call
 * compiles the stylesheet into a new Transformer, applies the resolver and parameters, and writes
 * the transformed input into the result.
 */
package com.seldevia.pcm.util;

import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

public class PcmTransformationStep {
	private StreamSource _xsl;
	private StreamSource _transformInput;
	private Result _transformResult;
	private HashMap _transformParms;
	/**
	 * Created once per step; every run() call builds a fresh Transformer from it, so no per-run
	 * transformer state carries over between calls.
	 */
	private TransformerFactory _transformerFactory;
	private URIResolver _uriResolver;
	
	/**
	 * Class Constructor
	 * @param in_xsl
	 * @param in_stream
	 * @param in_result
	 * @param in_parms
	 * @param in_uriResolver
	 */
	public PcmTransformationStep(StreamSource in_xsl, StreamSource in_stream, Result in_result, HashMap in_parms,URIResolver in_uriResolver) {
		// Create a TransformerFactory
		_transformerFactory = TransformerFactory.newInstance();
		_xsl = in_xsl;
		_transformInput = in_stream;
		_transformResult = in_result;
		_transformParms = in_parms;
		_uriResolver = in_uriResolver;
	}
	
	/**
	 * Perform a transformation step
	 * @throws Exception
	 */	
	public void run() throws Exception {
		// The configuration catch must come before the TransformerException catch because
		// TransformerConfigurationException is a subclass of it; each is rethrown with a distinct
		// prefix.
		try {
			// Create a Transformer
			Transformer transformer = _transformerFactory.newTransformer(_xsl);
			
			// Set a URI Resolver
			transformer.setURIResolver(_uriResolver);
			
			// Set any transform parms
			if (_transformParms != null) {
				// Get the keys
				Object[] keyArray = _transformParms.keySet().toArray();
				// Keys are cast to String; a map with a non-String key throws ClassCastException,
				// which neither catch below handles, so it propagates unchanged.
				for (int i = 0; i < keyArray.length; i++) {
					String strKey = (String)keyArray[i];
					transformer.setParameter(strKey, _transformParms.get(keyArray[i]));
				}
			}
			// Perform the transformation
			transformer.transform(_transformInput, _transformResult);
		} catch (TransformerConfigurationException tce) {
			// Only the message text is carried over, so the original exception and its stack trace
			// are not attached to the new Exception.
			throw new Exception("PcmTransformationStep.TransformerConfigurationException: " + tce.getMessage());
		} catch (TransformerException te) {
			throw new Exception("PcmTransformationStep.TransformerException: " + te.getMessage());
		}
	}
	

}
