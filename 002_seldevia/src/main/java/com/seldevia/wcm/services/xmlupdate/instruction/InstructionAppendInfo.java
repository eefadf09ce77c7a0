/*
 * Adds nothing to the copy info; the handler creates it for append-element tags.
 */
package com.seldevia.wcm.services.xmlupdate.instruction;

public class InstructionAppendInfo extends InstructionCopyInfo {
}
