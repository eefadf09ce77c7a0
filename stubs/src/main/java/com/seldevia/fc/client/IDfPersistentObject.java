/*
 * Stand-in for the repository client library (see stubs/ in the README): a stored object.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfAttr;

public interface IDfPersistentObject extends IDfTypedObject
{
    IDfType getType() throws DfException;

    String getTypeName() throws DfException;

    /** The datatype (IDfAttr constants) of an attribute of the object's type. */
    int getAttrDataType(String attrName) throws DfException;

    int findId(String attrName, IDfId value) throws DfException;

    /** Moves the object to a session of the session manager (for the same docbase). */
    void setSessionManager(IDfSessionManager sessionManager) throws DfException;

    void save() throws DfException;

    void destroy() throws DfException;

    void revert() throws DfException;

    boolean isDirty() throws DfException;

    /** Reloads the attributes from the repository; true when they changed. */
    boolean fetch(String typeNameIgnored) throws DfException;

    boolean isReplica() throws DfException;

    IDfRelation addChildRelative(String relationName, IDfId childId, String childLabel, boolean permanentLink, String description) throws DfException;

    void removeChildRelative(String relationName, IDfId childId, String childLabel) throws DfException;

    void removeParentRelative(String relationName, IDfId parentId, String childLabel) throws DfException;

    IDfCollection getChildRelatives(String relationName) throws DfException;

    IDfCollection getParentRelatives(String relationName) throws DfException;
}
