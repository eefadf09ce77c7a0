/*
 * Stand-in for the repository client library (see stubs/ in the README): named values.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfProperties
{
    IDfList getProperties() throws DfException;

    /** The datatype (IDfAttr constants) of a property. */
    int getPropertyType(String name) throws DfException;

    Object get(String name) throws DfException;

    String getString(String name) throws DfException;

    boolean getBoolean(String name) throws DfException;

    IDfId getId(String name) throws DfException;

    void putString(String name, String value) throws DfException;

    void putInt(String name, int value) throws DfException;

    void putBoolean(String name, boolean value) throws DfException;
}
