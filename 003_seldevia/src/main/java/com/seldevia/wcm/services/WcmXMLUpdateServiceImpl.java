package com.seldevia.wcm.services;

import com.seldevia.wcm.services.xmlupdate.ErrHandler;
import com.seldevia.wcm.services.xmlupdate.InstructionDefHandler;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionInfo;
import com.seldevia.wcm.services.xmlupdate.instruction.logging.XslLogFactory;
import com.seldevia.wcm.services.xmlupdate.transform.TransformationStep;
import com.seldevia.xml.common.DfParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The XML Update service implementation provides methods for performing
 * generic transformations on XML documents. See the methods in this class
 * for further information.
 */

public class WcmXMLUpdateServiceImpl {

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

		InputSource source = new InputSource(instructionStream);
		// create the XML reader
		XMLReader parser = DfParserFactory.newXMLReader();
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not support these features; parse with its defaults
		}
		// the content handler collects the instructions
		InstructionDefHandler handler = new InstructionDefHandler();
		ErrHandler erHandler = new ErrHandler();
		// set content handler
		parser.setContentHandler(handler);
		// set error handler
		parser.setErrorHandler(erHandler);
		// start parse
		parser.parse(source);

		Transformation steps = generateSteps(handler.getAllInstructions());
		return steps;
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
		Transformation steps = new Transformation();
		Iterator instSet = instructions.iterator();
		while (instSet.hasNext()) {
			InstructionInfo ins = (InstructionInfo) instSet.next();
			TransformationStep tStep = new TransformationStep(ins);
			steps.addStep(tStep);
		}
		return steps;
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

		Iterator stepsIterator = steps.getSteps();
		OutputStream outputResultStream = null;
		while (stepsIterator.hasNext()) {
			TransformationStep step = (TransformationStep) stepsIterator.next();
			Transformer trans = step.getTransformer();

			// add the logger id
			StringBuffer stepLogBuffer = new StringBuffer();
			String loggerId = XslLogFactory.createLogger(stepLogBuffer);
			trans.setParameter("loggerId", loggerId);

			if (stepsIterator.hasNext()) {
				outputResultStream = new ByteArrayOutputStream();
			} else {
				outputResultStream = resultStream;
			}

			try {
				trans.transform(new StreamSource(contentStream),
						new StreamResult(outputResultStream));
			} finally {
				XslLogFactory.releaseLogger(loggerId);
			}
			if (processLog != null) {
				processLog.append(stepLogBuffer);
			}
			if (stepsIterator.hasNext()) {
				contentStream = new ByteArrayInputStream(
						((ByteArrayOutputStream) outputResultStream)
								.toByteArray());
			}
		}
	}
}
