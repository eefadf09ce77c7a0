/*
 * Stand-in for the repository client library (see stubs/ in the README): the document class.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

/**
 * A document: a sysobject of dm_document or a subtype (the registry's classes for document types extend it).
 */
public class DfDocument extends DfSysObject implements IDfDocument
{
}
