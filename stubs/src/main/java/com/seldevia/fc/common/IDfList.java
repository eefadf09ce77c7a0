/*
 * Stand-in for the repository client library (see stubs/ in the README): a list of values.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfList
{
    int getCount();

    Object get(int index) throws DfException;

    String getString(int index);

    IDfId getId(int index) throws DfException;

    void append(Object value);

    void appendString(String value);

    void appendId(IDfId value) throws DfException;

    void appendList(IDfList list);

    int findStringIndex(String value);

    Object remove(int index);

    void removeAll();

    void setElementType(int type);
}
