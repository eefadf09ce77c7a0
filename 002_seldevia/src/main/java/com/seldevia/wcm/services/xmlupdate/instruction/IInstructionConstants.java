/*
 * Tag names of the instruction document read by the SAX handler: the root, the instruction tags
 * that each start a new instruction, and the field tags that fill one in.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

public interface IInstructionConstants {
  String PATH_TAG = "path";
  String NAME_TAG = "nodename";
  String VALUE_TAG = "value";
  String COMMENT_TAG = "comments";
  String NEW_NAME_TAG = "new-nodename";
  String VALUE_SOURCE_TAG = "value-source";
  String DELETE_ATTRIBUTE_TAG = "delete-attribute";
  String DELETE_ELEMENT_TAG = "delete-element";
  String RENAME_ATTRIBUTE_TAG = "rename-attribute";
  String RENAME_ELEMENT_TAG = "rename-element";
  String COPY_ATTRIBUTE_TAG = "copy-attribute-value";
  String COPY_ELEMENT_TAG = "copy-element-structure";
  String APPEND_ELEMENT_TAG = "append-element";
  String INSERT_ELEMENT_TAG = "insert-element";
  String INSERT_ATTRIBUTE_TAG = "insert-attribute";
  String UPDATE_ELEMENT_TAG = "update-element-value";
  String UPDATE_ATTRIBUTE_TAG = "update-attribute-value";
  /**
   * Root element; the handler accepts it but it carries no data.
   */
  String ROOT_TAG = "instructions";
}
