package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.pcm.portlet.IPcmConstants;
import com.seldevia.pcm.portlet.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Validates a portlet descriptor against the descriptor schema of its portlet
 * template (the template's design time component
 * <code>portlet-descriptor-schema-file</code>).
 */
public class XMLValidator
{
	/**
	 * Constructor: reads the descriptor schema of the template.
	 * 
	 * @param template the portlet template of the descriptor
	 * @exception DfException if the template has no descriptor schema or it cannot be read
	 */
	public XMLValidator(IPcmPortletTemplate template) throws DfException
	{
		IDfSysObject schemaObj = template.getDesignTimeComponent(IPcmConstants.PORTLET_DES_SCHEMA);
		m_schemaName = schemaObj.getObjectName();
		m_schemaBytes = schemaObj.getContent().readAllBytes();
	}

	/**
	 * Validates the XML against the schema.
	 * 
	 * @param src the XML to validate
	 * @exception SAXException if the XML is not well formed or not valid against the schema
	 * @exception IOException if the XML cannot be read
	 */
	public void performValidation(InputStream src) throws SAXException, IOException
	{
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		StreamSource schemaSrc = new StreamSource(new ByteArrayInputStream(m_schemaBytes), m_schemaName);
		Schema schema = factory.newSchema(schemaSrc);

		// errors and fatal errors are thrown, warnings ignored
		Validator validator = schema.newValidator();
		validator.validate(new StreamSource(src));

		if (Trace.PORTLET_DESIGNER_SERVICE)
		{
			Trace.println("Portlet descriptor is valid against schema '" + m_schemaName + "'");
		}
	}

	private String m_schemaName = null;
	private byte[] m_schemaBytes = null;
}
