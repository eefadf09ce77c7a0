/*
 * Stand-in for the repository client library (see stubs/ in the README): a sysobject.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public interface IDfSysObject extends IDfPersistentObject
{
    String getObjectName() throws DfException;

    void setObjectName(String name) throws DfException;

    String getTitle() throws DfException;

    void setTitle(String title) throws DfException;

    void setSubject(String subject) throws DfException;

    String getStatus() throws DfException;

    void setStatus(String status) throws DfException;

    void setHidden(boolean hidden) throws DfException;

    boolean getFullText() throws DfException;

    void setFullText(boolean fullText) throws DfException;

    String getOwnerName() throws DfException;

    void setOwnerName(String name) throws DfException;

    IDfTime getModifyDate() throws DfException;

    IDfId getChronicleId() throws DfException;

    String getLockOwner() throws DfException;

    boolean isCheckedOut() throws DfException;

    boolean isCheckedOutBy(String userName) throws DfException;

    boolean isArchived() throws DfException;

    boolean isReference() throws DfException;

    boolean isImmutable() throws DfException;

    void setSpecialApp(String app) throws DfException;

    IDfId getAliasSetId() throws DfException;

    // folders
    void link(String folderSpec) throws DfException;

    void unlink(String folderSpec) throws DfException;

    int getFolderIdCount() throws DfException;

    IDfId getFolderId(int index) throws DfException;

    // content
    String getContentType() throws DfException;

    void setContentType(String format) throws DfException;

    IDfFormat getFormat() throws DfException;

    void removeRendition(String format) throws DfException;

    ByteArrayInputStream getContent() throws DfException;

    ByteArrayInputStream getContentEx(String format, int page) throws DfException;

    long getContentSize() throws DfException;

    boolean setContent(ByteArrayOutputStream content) throws DfException;

    boolean setContentEx(ByteArrayOutputStream content, String format, int page) throws DfException;

    /** Writes the content to a file (a temporary one when fileName is null) and answers its path. */
    String getFile(String fileName) throws DfException;

    void setFile(String fileName) throws DfException;

    void setFileEx(String fileName, String format, int page, String otherFile) throws DfException;

    /** Writes the content of a format and page to a file (a temporary one when fileName is null) and answers its path. */
    String getFileEx(String fileName, String format, int page, boolean other) throws DfException;

    /** Adds (or replaces) a rendition of a format and page from a file, at once. */
    void addRenditionEx(String fileName, String format, int page, String pageModifier, boolean atomic) throws DfException;

    IDfCollection getRenditions(String attrNames) throws DfException;

    // security
    IDfACL getACL() throws DfException;

    void setACL(IDfACL acl) throws DfException;

    void setACLName(String name) throws DfException;

    void setACLDomain(String domain) throws DfException;

    int getPermit() throws DfException;

    String getXPermitList() throws DfException;

    int getOwnerPermit() throws DfException;

    // versions
    void checkout() throws DfException;

    IDfId checkin(boolean keepLock, String versionLabels) throws DfException;

    void cancelCheckout() throws DfException;

    IDfId saveAsNew(boolean shareContent) throws DfException;

    void saveLock() throws DfException;

    void mark(String versionLabels) throws DfException;

    void unmark(String versionLabels) throws DfException;

    IDfCollection getVersions(String attrNames) throws DfException;

    IDfVersionLabels getVersionLabels() throws DfException;

    IDfVersionPolicy getVersionPolicy() throws DfException;

    int getVersionLabelCount() throws DfException;

    String getVersionLabel(int index) throws DfException;

    void destroyAllVersions() throws DfException;

    // lifecycles
    IDfId getPolicyId() throws DfException;

    int getCurrentState() throws DfException;

    String getPolicyName() throws DfException;

    String getCurrentStateName() throws DfException;

    String getNextStateName() throws DfException;

    String getPreviousStateName() throws DfException;

    void attachPolicy(IDfId policyId, String state, String scope) throws DfException;

    void promote(String state, boolean override, boolean testOnly) throws DfException;

    void demote(String state, boolean toBase) throws DfException;

    // inbox
    IDfId queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message) throws DfException;
}
