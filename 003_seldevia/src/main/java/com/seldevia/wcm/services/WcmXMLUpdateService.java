package com.seldevia.wcm.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * The WCM XML Update service provides methods for performing generic
 * transformations on XML documents. See the methods in this interface for
 * further information.
 */
public class WcmXMLUpdateService extends WcmService implements
		IWcmXMLUpdateService {
	/**
	 * Each service instance owns its own implementation object and forwards every call to it
	 * unchanged, with the same arguments and exceptions.
	 */
	public WcmXMLUpdateService() {
		m_wcmXMLUpdateServiceImpl = new WcmXMLUpdateServiceImpl();
	}

	/**
	 * Configures the transformation for the XML file based on the instructions
	 * passed in through a <i>InputStream</i>.
	 * 
	 * @param instructionStream -
	 *            The definition of the transformation instructions.
	 * @return Transformation - The prepared instruction sequence for the XML
	 *         file.
	 * @throws IOException -
	 *             Error while reading the instruction stream.
	 * @throws SAXException -
	 *             Error while processing the XML data.
	 * @throws TransformerConfigurationException -
	 *             Invalid configuration parameters.
	 */
	public Transformation configureTransformation(
			InputStream instructionStream) throws IOException, SAXException,
			TransformerConfigurationException {
		return m_wcmXMLUpdateServiceImpl
				.configureTransformation(instructionStream);

	}

	/**
	 * Prepares individual transformation instructions for processing
	 * 
	 * @param instructions -
	 *            The collection of instructions that form the transformation.
	 * @return Transformation - The prepared instruction sequence with one
	 *         transformation step per instruction.
	 */
	public Transformation generateSteps(Collection instructions)
			throws TransformerConfigurationException {

		return m_wcmXMLUpdateServiceImpl.generateSteps(instructions);
	}

	/**
	 * Transforms the input XML file that is defined through the contentStream
	 * parameter by executing the transformation steps in order. The output
	 * XML file stream is provided through the resultStream parameter. Any
	 * log/error messages from the processing are appended to the processLog
	 * parameter.
	 * 
	 * @param steps -
	 *            Configuration of the transformation instructions.
	 * @param contentStream -
	 *            The input XML file to be transformed.
	 * @param resultStream -
	 *            The output XML file.
	 * @param processLog -
	 *            The error/trace logs from the transformation process; may be null.
	 * @throws IOException -
	 *             A generic exception during transform.
	 * @throws TransformerException -
	 *             Invalid transformation parameters.
	 */
	public void transformXML(Transformation steps, InputStream contentStream,
			OutputStream resultStream, StringBuffer processLog)
			throws IOException, TransformerException {
		m_wcmXMLUpdateServiceImpl.transformXML(steps, contentStream,
				resultStream, processLog);
	}

	/**
	 * This field is assigned once, in the constructor, and is never reassigned.
	 */
	private WcmXMLUpdateServiceImpl m_wcmXMLUpdateServiceImpl = null;
}
