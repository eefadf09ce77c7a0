/*
 * Generates XSLT templates that walk down a slash-separated path and, at the child with the given
 * name under its last element, add a copy of the nodes selected by the value-source expression
 * after that child's existing content. Each path step gets a copy template so the ancestors pass
 * through unchanged.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

import java.text.MessageFormat;
import java.util.StringTokenizer;

/**
 * Appends a copy of the value source into the element at the mentioned path.
 * The source element itself is left in place.
 */
public class InstructionAppendElement extends Instruction {
  protected static final String MESSAGE_ELEMENT_APPEND = "        Element \"{0}{1}\" has been appended into element \"{2}\"\n";
  protected static final String TEMPLATE_ELEMENT_APEND = "    <xsl:template match=\"{0}\">\r\n" +
      "        <xsl:copy>\r\n" +
          "            <xsl:apply-templates select=\"@*\"/>\r\n" +
          "            <xsl:apply-templates select=\"node()\"/>\r\n" +
          "            <xsl:copy-of select=\"{1}\"/>\r\n" +
          "        </xsl:copy>\r\n" +
          "        <xsl:variable name=\"pushLogMessage\" select=\"java:log( $logger, $logMessage )\" xmlns:java=\"http://xml.apache.org/xslt/java\"/>\r\n" +
          "    </xsl:template>\r\n" +
          "\r\n";

  protected String m_name = null;
  protected String m_valueSource = null;

  public InstructionAppendElement(InstructionAppendInfo info) {
    this(info.getNodePath(), info.getNodeName(), info.getValueSource());
  }

  public InstructionAppendElement(String nodePath, String name, String valueSource) {
    super(nodePath);
    m_name = name;
    m_valueSource = valueSource;
  }

  /**
   * Example: path a/b, name c, source /x/y yields templates matching /a and /a/b that copy
   * attributes and children, then one matching /a/b/c that does the same and adds copy-of /x/y.
   * StringTokenizer skips empty tokens, so leading, trailing or doubled slashes change nothing,
   * and a path with no tokens emits no template.
   */
  protected void appendXsltBody(StringBuffer templateBuffer) {
    StringTokenizer pathTokenizer = new StringTokenizer(m_nodePath, "/");
    String pathToken = null;
    StringBuffer path = new StringBuffer("");
    while (pathTokenizer.hasMoreTokens()) {
      pathToken = pathTokenizer.nextToken();
      path.append("/" + pathToken);
      Object[] arguments = {path.toString(), m_valueSource};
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
        //Copy the container element as is
        templateBuffer.append(MessageFormat.format("    <xsl:template match=\"{0}\">\r\n" +
            "        <xsl:copy>\r\n" +
            "           <xsl:apply-templates select=\"@*\"/>\r\n" +
            "           <xsl:apply-templates select=\"node()\"/>\r\n" +
            "        </xsl:copy>\r\n" +
            "    </xsl:template>\r\n" +
            "\r\n", arguments));

        //Append a copy of the value source to the target element
        path.append("/"+m_name);
        // Reuses the argument array with the deeper path; the second slot still holds the value
        // source for the copy-of.
        arguments[0] = path.toString();
        templateBuffer.append(MessageFormat.format(TEMPLATE_ELEMENT_APEND, arguments));
      }
    }
  }

  /**
   * Placeholders get name, path and source, so the first quoted text is the name directly followed
   * by the path.
   */
  protected String createLogMessage() {
    Object[] arguments = {m_name, m_nodePath, m_valueSource};
    return MessageFormat.format(MESSAGE_ELEMENT_APPEND, arguments);
  }
}
