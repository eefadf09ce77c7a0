/*
 * Stand-in for the repository client library (see stubs/ in the README): one input of an XML
 * transform: a repository object's content or a file, transformed by a style sheet object's content
 * to a writer, or else to a rendition (in the output format) of the input object.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.operations.nodes.impl;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.IDfXMLTransformNode;
import com.seldevia.operations.impl.DfOperationNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class DfXMLTransformNode extends DfOperationNode implements IDfXMLTransformNode
{
    public DfXMLTransformNode(Object input)
    {
        super(input);
    }

    public void setTransformation(IDfPersistentObject styleSheet)
    {
        m_styleSheet = styleSheet;
    }

    public void setOutputFormat(String format)
    {
        m_outputFormat = format;
    }

    public void setSession(IDfSession session)
    {
        m_session = session;
    }

    public void setDestination(Writer destination)
    {
        m_destination = destination;
    }

    /** The object the input belongs to: the one that gets the rendition when there is no destination. */
    public void setInputObjectId(IDfId id)
    {
        m_inputObjectId = id;
    }

    /** Runs the transformation. */
    public void transform() throws DfException
    {
        if (!(m_styleSheet instanceof IDfSysObject))
        {
            throw new DfException("The XML transform has no style sheet object");
        }
        IDfSysObject styleSheet = (IDfSysObject) m_styleSheet;
        IDfSession session = m_session != null ? m_session : styleSheet.getSession();
        Object input = getItem();
        Source source;
        if (input instanceof IDfSysObject)
        {
            source = new StreamSource(((IDfSysObject) input).getContent());
        }
        else
        {
            source = new StreamSource(new File(String.valueOf(input)));
        }
        ByteArrayOutputStream rendition = null;
        Result result;
        if (m_destination != null)
        {
            result = new StreamResult(m_destination);
        }
        else
        {
            rendition = new ByteArrayOutputStream();
            result = new StreamResult(rendition);
        }
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance(XALAN_FACTORY, null);
            Transformer transformer = factory.newTransformer(new StreamSource(styleSheet.getContent()));
            transformer.transform(source, result);
            if (m_destination != null)
            {
                m_destination.flush();
            }
        }
        catch (TransformerException e)
        {
            throw new DfException("XML transformation failed: " + e.getMessageAndLocation(), e);
        }
        catch (java.io.IOException e)
        {
            throw new DfException("XML transformation output failed: " + e.getMessage(), e);
        }
        if (rendition != null)
        {
            IDfSysObject target;
            if (input instanceof IDfSysObject
                && (m_inputObjectId == null || m_inputObjectId.getId().equals(((IDfSysObject) input).getObjectId().getId())))
            {
                target = (IDfSysObject) input;
            }
            else if (m_inputObjectId != null)
            {
                target = (IDfSysObject) session.getObject(m_inputObjectId);
            }
            else
            {
                throw new DfException("The XML transform of " + input + " has neither destination nor input object");
            }
            target.setContentEx(rendition, m_outputFormat, 0);
            target.save();
        }
    }

    private static final String XALAN_FACTORY = "org.apache.xalan.processor.TransformerFactoryImpl";

    private IDfPersistentObject m_styleSheet;
    private String m_outputFormat;
    private IDfSession m_session;
    private Writer m_destination;
    private IDfId m_inputObjectId;
}
