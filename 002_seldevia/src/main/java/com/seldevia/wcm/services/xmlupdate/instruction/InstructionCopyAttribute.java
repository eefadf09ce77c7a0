/*
 * Generates XSLT templates that walk down a slash-separated path and, on its last element, set one
 * attribute to the string value of an XPath expression; ancestors along the path are copied
 * unchanged.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * Generates copy attribute template
 */
public class InstructionCopyAttribute extends Instruction {
  protected static final String MESSAGE_ATTRIBUTE_COPY =
      "       Value for Attribute \"{0}/@{1}\" has been copied from \"{2}\"\n";
  protected static final String TEMPLATE_ATTRIBUTE_SET_COPY =
      "    <xsl:template match=\"{0}\">\r\n" +
          "        <xsl:copy>\r\n" +
          "            <xsl:attribute name=\"{1}\">\r\n" +
          "                <xsl:value-of select=\"{2}\"/>\r\n" +
          "            </xsl:attribute>\r\n" +
          "            <xsl:apply-templates select=\"@*|node()\"/>\r\n" +
          "        </xsl:copy>\r\n" +
          "        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n" +
          "    </xsl:template>\r\n" +
          "\r\n";
  protected static final String TEMPLATE_ATTRIBUTE_SKIP =
      "    <xsl:template match=\"{0}\"/>\r\n" +
          "\r\n";

  protected String m_name = null;
  protected String m_valueSource = null;

  public InstructionCopyAttribute(InstructionCopyInfo info) {
    this(info.getNodePath(), info.getNodeName(), info.getValueSource());
  }

  public InstructionCopyAttribute(String nodePath, String name, String valueSource) {
    super(nodePath);
    m_name = name;
    m_valueSource = valueSource;
  }

  protected void appendXsltBody(StringBuffer templateBuffer) {
    StringTokenizer pathTokenizer = new StringTokenizer(m_nodePath, "/");
    String pathToken = null;
    StringBuffer path = new StringBuffer("");
    while (pathTokenizer.hasMoreTokens()) {
      pathToken = pathTokenizer.nextToken();
      path.append("/" + pathToken);
      Object[] arguments = {path.toString(), m_name, m_valueSource};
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
        //Add copy value to attribute container
        templateBuffer.append(MessageFormat.format(TEMPLATE_ATTRIBUTE_SET_COPY, arguments));

        //Skip the attribute's old value so only the copied one is kept
        path.append("/@" + m_name);
        // The empty template matters because the container template applies templates to @* after
        // writing the new attribute, so the old attribute would otherwise be processed after it.
        arguments[0] = path.toString();
        templateBuffer.append(MessageFormat.format(TEMPLATE_ATTRIBUTE_SKIP, arguments));
      }
    }
  }

  protected String createLogMessage() {
    Object[] arguments = {m_nodePath, m_name, m_valueSource};
    return MessageFormat.format(MESSAGE_ATTRIBUTE_COPY, arguments);
  }
}
