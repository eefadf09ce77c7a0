/*
 * Stand-in for the repository client library (see stubs/ in the README): a session with a docbase.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IDfSession
{
    String getSessionId();

    String getDocbaseName() throws DfException;

    String getDocbaseId() throws DfException;

    String getLoginUserName() throws DfException;

    String getLoginTicket() throws DfException;

    String getServerVersion() throws DfException;

    boolean isConnected();

    IDfSessionManager getSessionManager();

    IDfTypedObject getSessionConfig() throws DfException;

    IDfTypedObject getDocbaseConfig() throws DfException;

    IDfTypedObject getServerConfig() throws DfException;

    String getMessage(int severity) throws DfException;

    IDfPersistentObject getObject(IDfId id) throws DfException;

    IDfPersistentObject getObjectWithInterface(IDfId id, String interfaceName) throws DfException;

    IDfPersistentObject getObjectByPath(String path) throws DfException;

    IDfPersistentObject getObjectByQualification(String qualification) throws DfException;

    IDfId getIdByQualification(String qualification) throws DfException;

    IDfFolder getFolderByPath(String path) throws DfException;

    IDfEnumeration getObjectPaths(IDfId id) throws DfException;

    IDfPersistentObject newObject(String typeName) throws DfException;

    IDfType getType(String typeName) throws DfException;

    IDfUser getUser(String userName) throws DfException;

    IDfFormat getFormat(String formatName) throws DfException;

    IDfVersionTreeLabels getVersionTreeLabels(IDfId chronicleId) throws DfException;

    String resolveAlias(IDfId sysObjectId, String alias) throws DfException;

    IDfCollection apply(String objectId, String method, IDfList argNames, IDfList argTypes, IDfList argValues) throws DfException;

    void dequeue(IDfId queueItemId) throws DfException;

    IDfWorkflowBuilder newWorkflowBuilder(IDfId processId) throws DfException;
}
