/*
 * Extends the instruction info with a value-source expression used by copy and append
 * instructions.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

/**
 *  Provides info about copied nodes
 */
public class InstructionCopyInfo extends InstructionInfo {
  private String m_srcValue = null;

  public String getValueSource() {
    return m_srcValue;
  }

  public void setValueSource(String valSrc) {
    this.m_srcValue = valSrc;
  }

  /**
   * Writes the parent's fields first, then value-source in the same format.
   */
  protected void infoToXml(StringBuffer buffer, String offset) {
    super.infoToXml(buffer, offset);
    infoAtrToXml(buffer, IInstructionConstants.VALUE_SOURCE_TAG, m_srcValue, offset);
  }
}
