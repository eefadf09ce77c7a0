/*
 * Stand-in for the repository client library (see stubs/ in the README): an object with attributes.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfAttr;

public interface IDfTypedObject
{
    IDfSession getSession();

    IDfId getObjectId() throws DfException;

    boolean hasAttr(String attrName) throws DfException;

    int getAttrCount() throws DfException;

    IDfAttr getAttr(int index) throws DfException;

    boolean isAttrRepeating(String attrName) throws DfException;

    int getValueCount(String attrName) throws DfException;

    String getString(String attrName) throws DfException;

    int getInt(String attrName) throws DfException;

    boolean getBoolean(String attrName) throws DfException;

    IDfId getId(String attrName) throws DfException;

    IDfTime getTime(String attrName) throws DfException;

    String getRepeatingString(String attrName, int index) throws DfException;

    IDfId getRepeatingId(String attrName, int index) throws DfException;

    IDfTime getRepeatingTime(String attrName, int index) throws DfException;

    /** All values of an attribute joined by the separator (a comma when null). */
    String getAllRepeatingStrings(String attrName, String separator) throws DfException;

    /** Index of a value in a repeating attribute, or -1. */
    int findString(String attrName, String value) throws DfException;

    void setString(String attrName, String value) throws DfException;

    void setInt(String attrName, int value) throws DfException;

    void setBoolean(String attrName, boolean value) throws DfException;

    void setId(String attrName, IDfId value) throws DfException;

    void setTime(String attrName, IDfTime value) throws DfException;

    void setRepeatingString(String attrName, int index, String value) throws DfException;

    void setRepeatingTime(String attrName, int index, IDfTime value) throws DfException;

    void appendString(String attrName, String value) throws DfException;

    void appendId(String attrName, IDfId value) throws DfException;

    void removeAll(String attrName) throws DfException;

    void remove(String attrName, int index) throws DfException;
}
