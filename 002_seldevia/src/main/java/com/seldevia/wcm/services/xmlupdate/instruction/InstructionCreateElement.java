/*
 * Generates XSLT templates that walk down a slash-separated path and add a new element with fixed
 * text after the existing children of its last element; each ancestor is copied unchanged.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * Generates create element template
 */
public class InstructionCreateElement extends Instruction {
  protected static final String MESSAGE_ELEMENT_CREATE =
      "        Element \"{1}/{0}\" with value \"{2}\" has  been created \n";
  /**
   * The namespace is set to empty, so the new element is in no namespace whatever namespace
   * declarations are in scope in the stylesheet.
   */
  protected static final String TEMPLATE_ELEMENT_CREATE =
      "    <xsl:template match=\"{0}\">\r\n" +
      "        <xsl:copy>\r\n" +
      "            <xsl:apply-templates select=\"@*\"/>\r\n" +
      "            <xsl:apply-templates select=\"node()\"/>\r\n" +
      "            <xsl:element namespace=\"\" name=\"{1}\">{2}</xsl:element>\r\n" +
      "        </xsl:copy>\r\n" +
      "        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n" +
      "    </xsl:template>\r\n" +
      "\r\n";

  protected String m_name = null;
  protected String m_value = null;

  public InstructionCreateElement(InstructionInfo info) {
    this(info.getNodePath(), info.getNodeName(), info.getValue());
  }

  public InstructionCreateElement(String nodePath, String name, String value) {
    super(nodePath);
    m_name = name;
    m_value = value;
  }

  /**
   * Example: path a/b, name c, value 1 < 2 gives a copy template for /a and a template for /a/b
   * that copies b and then writes c holding the value after escapeXml. Tokens are rebuilt with a
   * leading slash, so every match is absolute.
   */
  protected void appendXsltBody(StringBuffer templateBuffer) {
    StringTokenizer pathTokenizer = new StringTokenizer(m_nodePath, "/");
    String pathToken = null;
    StringBuffer path = new StringBuffer("");
    while (pathTokenizer.hasMoreTokens()) {
      pathToken = pathTokenizer.nextToken();
      path.append("/" + pathToken);
      Object[] arguments = {path.toString(), m_name, InstructionUpdateElement.escapeXml(m_value)};
      if (pathTokenizer.hasMoreTokens()) {
        templateBuffer.append(MessageFormat.format("    <xsl:template match=\"{0}\">\r\n" +
            "        <xsl:copy>\r\n" +
            "           <xsl:apply-templates select=\"@*\"/>\r\n" +
            "           <xsl:apply-templates select=\"node()\"/>\r\n" +
            "        </xsl:copy>\r\n" +
            "    </xsl:template>\r\n" +
            "\r\n", arguments));
      }
      else {
        templateBuffer.append(MessageFormat.format(TEMPLATE_ELEMENT_CREATE, arguments));
      }
    }
  }

    /**
     * Arguments are name, path and value, so the message shows path/name through placeholders {1}
     * and {0}.
     */
    protected String createLogMessage() {
    Object[] arguments = {m_name, m_nodePath, m_value};
    return MessageFormat.format(MESSAGE_ELEMENT_CREATE, arguments);
  }
}
