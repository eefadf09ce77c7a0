package com.seldevia.wcm.pb.xslt;

import com.seldevia.wcm.services.xmlupdate.instruction.InstructionUpdateElement;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for serializing parts of a DOM into a
 * java.io.Writer.
 */
public class DOMSerializer {
    public void setWriter(Writer writer) { m_writer = writer; }

    /**
     * Dispatch on the node type to serialize different nodes.
     */    
    public void serialize(Node node) throws IOException
    {
        // Other node types, such as comments, CDATA or processing instructions, produce no output.
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            serializeElement(node);
            break;

        case Node.ATTRIBUTE_NODE:
            serializeAttribute(node);
            break;

        case Node.TEXT_NODE:
            write(InstructionUpdateElement.escapeXml(node.getNodeValue()));
            break;
        }
    }

    /**
     * Serialize all of the attributes.
     */    
    public void serialize(NamedNodeMap attrs) throws IOException
    {
        for (int i=0; i < attrs.getLength(); i++)
            serialize(attrs.item(i));
    }

    /**
     * Serialize all of the nodes.
     */
    public void serialize(NodeList nodes) throws IOException
    {
        for (int i=0; i < nodes.getLength(); i++)
            serialize(nodes.item(i));
    }

    /**
     * Serialize an element and all of its attributes and children.
     */
    protected void serializeElement(Node node) throws IOException {
        
        // An element always gets an explicit end tag, even with no children, and each end tag is
        // followed by CRLF. Names are written as is; only values and text are escaped.
        write("<");
        write(node.getNodeName());
        serialize(node.getAttributes());
        write(">");

        serialize(node.getChildNodes());

        write("</");
        write(node.getNodeName());
        write(">\r\n");
    }

    /**
     * Serialize an attribute (name=value).
     */    
    protected void serializeAttribute(Node node) throws IOException {
        write(" ");
        write(node.getNodeName());        
        write("=\"");
        write(InstructionUpdateElement.escapeXml(node.getNodeValue()));
        write("\"");
    }

    protected void write(String str) throws IOException
    {
        // With no writer set, all output is silently discarded.
        if (m_writer != null)
            m_writer.write(str);
    }

    protected Writer m_writer = null;
}
