/*
 * Reads an instruction document through SAX into a list of info objects, one per instruction
 * element, in document order. startElement picks the info type by tag and makes it the current
 * one, and endElement then copies the gathered text of each field tag into it. The current info
 * and the text buffer are shared between callbacks, so field tags must sit inside an instruction
 * element, and any unknown tag aborts the parse.
 */
package com.seldevia.wcm.services.xmlupdate;

import com.seldevia.wcm.services.xmlupdate.instruction.IInstructionConstants;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionAppendInfo;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionCopyInfo;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionInfo;
import com.seldevia.wcm.services.xmlupdate.instruction.InstructionRenameInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InstructionDefHandler extends DefaultHandler {

  /**
   * Text of the element being read; cleared at each start tag and read at each end tag.
   */
  protected StringBuffer m_contentBuffer = new StringBuffer();
  /**
   * Instruction that field tags currently write into; null until the first instruction tag.
   */
  protected InstructionInfo m_instructionInfo = null;
  protected Collection m_insturctions = new ArrayList();

  public Collection getAllInstructions() {
    return m_insturctions;
  }

  public void startDocument() throws SAXException {
  }

  /**
   * SAX may split one text node over several calls, so the pieces are appended rather than
   * replacing the buffer.
   */
  public void characters(char buf[], int offset, int len) throws SAXException {
    m_contentBuffer.append(buf, offset, len);
  }

  public void startElement(String namespaceURI, String sName,
      String qName,
      Attributes attrs)
  throws SAXException {
    m_contentBuffer.setLength(0);

    // Uses the local name, falling back to the qualified name when a parser that is not namespace
    // aware passes an empty local name.
    String eName = sName;

    if ("".equals(eName)) {
      eName = qName;
    }

    if (eName.equals(IInstructionConstants.INSERT_ATTRIBUTE_TAG)
        || eName.equals(IInstructionConstants.INSERT_ELEMENT_TAG)
        || eName.equals(IInstructionConstants.DELETE_ATTRIBUTE_TAG)
        || eName.equals(IInstructionConstants.DELETE_ELEMENT_TAG)
        || eName.equals(IInstructionConstants.UPDATE_ATTRIBUTE_TAG)
        || eName.equals(IInstructionConstants.UPDATE_ELEMENT_TAG)) {
      m_instructionInfo = new InstructionInfo();
      m_instructionInfo.setInstructionName(eName);
      m_insturctions.add(m_instructionInfo);
    }
    else if (eName.equals(IInstructionConstants.COPY_ATTRIBUTE_TAG)
        || eName.equals(IInstructionConstants.COPY_ELEMENT_TAG)) {
      m_instructionInfo = new InstructionCopyInfo();
      m_instructionInfo.setInstructionName(eName);
      m_insturctions.add(m_instructionInfo);
    }
    else if (eName.equals(IInstructionConstants.RENAME_ATTRIBUTE_TAG)
        || eName.equals(IInstructionConstants.RENAME_ELEMENT_TAG)) {
      m_instructionInfo = new InstructionRenameInfo();
      m_instructionInfo.setInstructionName(eName);
      m_insturctions.add(m_instructionInfo);
    }
    else if (eName.equals(IInstructionConstants.APPEND_ELEMENT_TAG)) {
      m_instructionInfo = new InstructionAppendInfo();
      m_instructionInfo.setInstructionName(eName);
      m_insturctions.add(m_instructionInfo);
    }
    else if (eName.equals(IInstructionConstants.ROOT_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.PATH_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.NAME_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.VALUE_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.COMMENT_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.VALUE_SOURCE_TAG)) {

    }
    else if (eName.equals(IInstructionConstants.NEW_NAME_TAG)) {

    }
    else {
      // Root and field tags are accepted but create nothing here; any other tag, such as a
      // misspelled one, stops the parse.
      throw new SAXException("Unknown instruction tag found " + eName);
    }
  }

  public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
    // Trimmed so indentation around a value is dropped; an element with no text gives an empty
    // string.
    String content = m_contentBuffer.toString().trim();
    // value-source only fits copy and append instructions, whose infos extend the copy info, and
    // new-nodename only fits rename ones, as the casts below require.
    if (qName.equals(IInstructionConstants.PATH_TAG)) {
      m_instructionInfo.setNodePath(content);
    }
    else if (qName.equals(IInstructionConstants.NAME_TAG)) {
      m_instructionInfo.setNodeName(content);
    }
    else if (qName.equals(IInstructionConstants.VALUE_TAG)) {
      m_instructionInfo.setValue(content);
    }
    else if (qName.equals(IInstructionConstants.COMMENT_TAG)) {
      m_instructionInfo.setComment(content);
    }
    else if (qName.equals(IInstructionConstants.VALUE_SOURCE_TAG)) {
      ((InstructionCopyInfo) m_instructionInfo).setValueSource(content);
    }
    else if (qName.equals(IInstructionConstants.NEW_NAME_TAG)) {
      ((InstructionRenameInfo) m_instructionInfo).setNewNodeName(content);
    }
  }

  @Override
  public void endDocument() throws SAXException {
  }

  public void ignorableWhitespace(char buf[],
      int offset,
      int Len)
  throws SAXException {
  }
}
