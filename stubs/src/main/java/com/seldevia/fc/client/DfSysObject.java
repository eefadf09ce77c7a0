/*
 * Stand-in for the repository client library (see stubs/ in the README): the sysobject class (folders,
 * content, versions, security, lifecycles). Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.impl.DfSession;
import com.seldevia.fc.client.impl.Repository;
import com.seldevia.fc.client.impl.Values;
import com.seldevia.fc.client.impl.server.Lifecycles;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * A sysobject. Content set through the API waits in the working copy (by format and page) until the object
 * is saved; checkin and saveAsNew give the new object the stored content plus the waiting one. Each
 * content page is a dmr_content object (parent_id, full_format, page, rendition) of the repository.
 */
public class DfSysObject extends DfPersistentObject implements IDfSysObject
{
    /** A content change waiting for the next save: set (bytes) or removed (null bytes) per format and page. */
    private static final class ContentChange
    {
        final String format;
        final int page;
        final byte[] bytes;
        final boolean rendition;

        ContentChange(String format, int page, byte[] bytes, boolean rendition)
        {
            this.format = format;
            this.page = page;
            this.bytes = bytes;
            this.rendition = rendition;
        }
    }

    private final List<ContentChange> m_contentChanges = new ArrayList<ContentChange>();
    private boolean m_keepLock;

    void afterReload()
    {
        if (m_contentChanges != null)
        {
            m_contentChanges.clear();
        }
    }

    private String user()
    {
        return getDfSession().getUserName();
    }

    // ------------------------------------------------------------------ plain attributes

    public String getObjectName() throws DfException
    {
        return getString("object_name");
    }

    public void setObjectName(String name) throws DfException
    {
        setString("object_name", name);
    }

    public String getTitle() throws DfException
    {
        return getString("title");
    }

    public void setTitle(String title) throws DfException
    {
        setString("title", title);
    }

    public void setSubject(String subject) throws DfException
    {
        setString("subject", subject);
    }

    public String getStatus() throws DfException
    {
        return getString("a_status");
    }

    public void setStatus(String status) throws DfException
    {
        setString("a_status", status);
    }

    public void setHidden(boolean hidden) throws DfException
    {
        setBoolean("a_is_hidden", hidden);
    }

    public String getOwnerName() throws DfException
    {
        return getString("owner_name");
    }

    public void setOwnerName(String name) throws DfException
    {
        setString("owner_name", name);
    }

    public IDfTime getModifyDate() throws DfException
    {
        return getTime("r_modify_date");
    }

    public IDfId getChronicleId() throws DfException
    {
        return getId("i_chronicle_id");
    }

    public String getLockOwner() throws DfException
    {
        return getString("r_lock_owner");
    }

    public boolean isCheckedOut() throws DfException
    {
        return getLockOwner().length() > 0;
    }

    public boolean isCheckedOutBy(String userName) throws DfException
    {
        return isCheckedOut() && getLockOwner().equals(userName);
    }

    public boolean isArchived() throws DfException
    {
        return getBoolean("a_archive");
    }

    public boolean isReference() throws DfException
    {
        return getBoolean("i_is_reference");
    }

    public boolean isImmutable() throws DfException
    {
        return getBoolean("r_immutable_flag");
    }

    public void setSpecialApp(String app) throws DfException
    {
        setString("a_special_app", app);
    }

    public IDfId getAliasSetId() throws DfException
    {
        return getId("r_alias_set_id");
    }

    public int getAuthorsCount() throws DfException
    {
        return getValueCount("authors");
    }

    public String getAuthors(int index) throws DfException
    {
        return getRepeatingString("authors", index);
    }

    public boolean getFullText() throws DfException
    {
        return getBoolean("a_full_text");
    }

    public void setFullText(boolean fullText) throws DfException
    {
        setBoolean("a_full_text", fullText);
    }

    public int getLinkCount() throws DfException
    {
        return getInt("r_link_cnt");
    }

    public boolean isVirtualDocument() throws DfException
    {
        return getInt("r_is_virtual_doc") != 0;
    }

    // ------------------------------------------------------------------ folders

    /** A folder given by id or path, as its id. */
    private String folderIdOf(String folderSpec) throws DfException
    {
        String id = DfId.isObjectId(folderSpec) ? folderSpec : getRepository().getFolderIdByPath(folderSpec);
        Repository.Obj folder = id == null ? null : getRepository().getSaved(id);
        if (folder == null || !getRepository().isSubtypeOf(folder.type, "dm_folder"))
        {
            throw new DfException("[DM_API_E_EXIST] The folder '" + folderSpec + "' does not exist");
        }
        return id;
    }

    public void link(String folderSpec) throws DfException
    {
        String folderId = folderIdOf(folderSpec);
        if (findString("i_folder_id", folderId) >= 0)
        {
            DfException e = new DfException("[DM_SYSOBJECT_E_ALREADY_LINKED] The object " + getObjectName()
                + " is already linked to " + folderSpec);
            e.setErrorCode(256);
            throw e;
        }
        appendId("i_folder_id", new DfId(folderId));
    }

    public void unlink(String folderSpec) throws DfException
    {
        String folderId = folderIdOf(folderSpec);
        int index = findString("i_folder_id", folderId);
        if (index < 0)
        {
            DfException e = new DfException("[DM_SYSOBJECT_E_NOT_LINKED] The object " + getObjectName()
                + " is not linked to " + folderSpec);
            e.setErrorCode(256);
            throw e;
        }
        remove("i_folder_id", index);
    }

    public int getFolderIdCount() throws DfException
    {
        return getValueCount("i_folder_id");
    }

    public IDfId getFolderId(int index) throws DfException
    {
        return getRepeatingId("i_folder_id", index);
    }

    public IDfCollection getLocations(String attrNames) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < getFolderIdCount(); i++)
        {
            if (getRepository().getSaved(getFolderId(i).getId()) != null)
            {
                ids.add(getFolderId(i).getId());
            }
        }
        return getDfSession().objectsCollection(ids, attrNames);
    }

    // ------------------------------------------------------------------ content

    public String getContentType() throws DfException
    {
        return getString("a_content_type");
    }

    public void setContentType(String format) throws DfException
    {
        setString("a_content_type", format);
    }

    public IDfFormat getFormat() throws DfException
    {
        return getSession().getFormat(getContentType());
    }

    public int getPageCount() throws DfException
    {
        return getInt("r_page_cnt");
    }

    /** The bytes of a format (the primary one when null) and page: waiting ones first, then stored ones. */
    private byte[] contentBytes(String format, int page) throws DfException
    {
        String f = format == null || format.length() == 0 ? getContentType() : format;
        for (int i = m_contentChanges.size() - 1; i >= 0; i--)
        {
            ContentChange c = m_contentChanges.get(i);
            if (c.format.equals(f) && c.page == page)
            {
                return c.bytes;
            }
        }
        Repository.Obj content = getRepository().findContent(getIdString(), f, page);
        return content == null ? null : getRepository().getContentBytes(content.id);
    }

    public ByteArrayInputStream getContent() throws DfException
    {
        return getContentEx(null, 0);
    }

    public ByteArrayInputStream getContentEx(String format, int page) throws DfException
    {
        byte[] bytes = contentBytes(format, page);
        return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
    }

    public long getContentSize() throws DfException
    {
        byte[] bytes = contentBytes(null, 0);
        return bytes == null ? 0 : bytes.length;
    }

    private void addContent(String format, int page, byte[] bytes) throws DfException
    {
        String f = format == null || format.length() == 0 ? getContentType() : format;
        boolean primary = page > 0 || getContentType().length() == 0 || f.equals(getContentType());
        if (format != null && format.length() > 0 && page == 0 && !f.equals(getContentType()) && getPageCount() == 0
            && !hasPrimaryChange())
        {
            setContentType(f);
            primary = true;
        }
        m_contentChanges.add(new ContentChange(f, page, bytes, !primary));
        markDirty();
    }

    private boolean hasPrimaryChange()
    {
        for (ContentChange c : m_contentChanges)
        {
            if (!c.rendition && c.bytes != null)
            {
                return true;
            }
        }
        return false;
    }

    public boolean setContent(ByteArrayOutputStream content) throws DfException
    {
        addContent(null, 0, content.toByteArray());
        return true;
    }

    public boolean setContentEx(ByteArrayOutputStream content, String format, int page) throws DfException
    {
        addContent(format, page, content.toByteArray());
        return true;
    }

    private static byte[] readFile(String fileName) throws DfException
    {
        try
        {
            return Files.readAllBytes(new File(fileName).toPath());
        }
        catch (IOException e)
        {
            throw new DfException("Cannot read the file " + fileName + ": " + e, e);
        }
    }

    public void setFile(String fileName) throws DfException
    {
        if (getContentType().length() == 0)
        {
            setContentType(DfSession.formatOfFile(getSession(), fileName));
        }
        addContent(null, 0, readFile(fileName));
    }

    public void setFileEx(String fileName, String format, int page, String otherFile) throws DfException
    {
        // The otherFile argument is ignored in this stub, and only fileName is read; in the client
        // library, otherFile names a second file holding a resource fork for formats that have
        // one.
        addContent(format, page, readFile(fileName));
    }

    public String getFile(String fileName) throws DfException
    {
        return getFileEx(fileName, null, 0, false);
    }

    public String getFileEx(String fileName, String formatName, int page, boolean other) throws DfException
    {
        byte[] bytes = contentBytes(formatName, page);
        try
        {
            File file;
            if (fileName == null || fileName.length() == 0)
            {
                IDfFormat format = getSession().getFormat(formatName == null ? getContentType() : formatName);
                String ext = format == null ? "" : format.getDOSExtension();
                file = File.createTempFile("content", ext.length() == 0 ? ".tmp" : "." + ext);
                file.deleteOnExit();
            }
            else
            {
                file = new File(fileName);
                if (file.getParentFile() != null)
                {
                    file.getParentFile().mkdirs();
                }
            }
            Files.write(file.toPath(), bytes == null ? new byte[0] : bytes);
            return file.getPath();
        }
        catch (IOException e)
        {
            throw new DfException("Cannot write the content of " + getObjectId() + " to a file: " + e, e);
        }
    }

    public void addRenditionEx(String fileName, String format, int page, String pageModifier, boolean atomic)
        throws DfException
    {
        Repository.Obj content = getRepository().putContent(getIdString(), format, page, readFile(fileName), 1, user());
        getRepository().setValue(content.id, "page_modifier", pageModifier == null ? "" : pageModifier);
    }

    public void removeContent(int page) throws DfException
    {
        m_contentChanges.add(new ContentChange(getContentType(), page, null, false));
        markDirty();
    }

    public void removeRendition(String format) throws DfException
    {
        m_contentChanges.add(new ContentChange(format, -1, null, true));
        markDirty();
    }

    public IDfCollection getRenditions(String attrNames) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        for (Repository.Obj c : getRepository().contents(getIdString()))
        {
            ids.add(c.id);
        }
        return getDfSession().objectsCollection(ids, attrNames);
    }

    void afterStore() throws DfException
    {
        storeContent(getIdString());
        m_contentChanges.clear();
    }

    /** Stores the waiting content changes for an object (this one or its new version) and sets its content attributes. */
    private void storeContent(String objectId) throws DfException
    {
        Repository repository = getRepository();
        for (ContentChange c : m_contentChanges)
        {
            if (c.bytes != null)
            {
                repository.putContent(objectId, c.format, c.page, c.bytes, c.rendition ? 1 : 0, user());
            }
            else
            {
                for (Repository.Obj content : repository.contents(objectId))
                {
                    List<Object> pages = Values.list(content.values.get("page"));
                    boolean formatMatches = c.format.equals(content.values.get("full_format"));
                    if (formatMatches && (c.page < 0 || pages.contains(Integer.valueOf(c.page))))
                    {
                        repository.removeContent(content.id);
                    }
                }
            }
        }
        String primary = Values.asString(repository.getValue(objectId, "a_content_type"));
        int pages = 0;
        int size = 0;
        String firstId = "0000000000000000";
        for (Repository.Obj content : repository.contents(objectId))
        {
            if (primary.equals(content.values.get("full_format")))
            {
                pages++;
                Object s = content.values.get("content_size");
                size += s instanceof Integer ? ((Integer) s).intValue() : 0;
                List<Object> p = Values.list(content.values.get("page"));
                if (p.contains(Integer.valueOf(0)))
                {
                    firstId = content.id;
                }
            }
        }
        repository.setValue(objectId, "r_page_cnt", Integer.valueOf(pages));
        repository.setValue(objectId, "r_content_size", Integer.valueOf(size));
        repository.setValue(objectId, "r_full_content_size", Double.valueOf(size));
        repository.setValue(objectId, "i_contents_id", firstId);
    }

    // ------------------------------------------------------------------ security

    public IDfACL getACL() throws DfException
    {
        return getDfSession().findACL(getString("acl_name"), getString("acl_domain"));
    }

    public void setACL(IDfACL acl) throws DfException
    {
        setString("acl_name", acl.getObjectName());
        setString("acl_domain", acl.getDomain());
    }

    public void setACLName(String name) throws DfException
    {
        setString("acl_name", name);
    }

    public void setACLDomain(String domain) throws DfException
    {
        setString("acl_domain", domain);
    }

    /** The session user's permit: superusers and the owner may do all, others what the ACL grants them, their groups or dm_world. */
    public int getPermit() throws DfException
    {
        DfSession session = getDfSession();
        String user = session.getUserName();
        if (session.isSuperUser() || user.equals(getOwnerName()))
        {
            return IDfACL.DF_PERMIT_DELETE;
        }
        IDfACL acl = getACL();
        if (acl == null)
        {
            return IDfACL.DF_PERMIT_DELETE;
        }
        int permit = 0;
        for (int i = 0; i < acl.getValueCount("r_accessor_name"); i++)
        {
            String accessor = acl.getRepeatingString("r_accessor_name", i);
            int p = i < acl.getValueCount("r_accessor_permit")
                ? Integer.parseInt(acl.getRepeatingString("r_accessor_permit", i)) : IDfACL.DF_PERMIT_NONE;
            if (accessor.equals(user))
            {
                return p;
            }
            if (accessor.equals("dm_world") || session.isGroupMember(user, accessor))
            {
                permit = Math.max(permit, p);
            }
        }
        return permit == 0 ? IDfACL.DF_PERMIT_NONE : permit;
    }

    /**
     * The session user's extended permits: superusers and the owner hold them all, others those the ACL's
     * entries give them, their groups and dm_world. The one the callers name, CHANGE_PERMIT, is bit 0 of
     * r_accessor_xpermit.
     */
    public String getXPermitList() throws DfException
    {
        DfSession session = getDfSession();
        String user = session.getUserName();
        int bits = session.isSuperUser() || user.equals(getOwnerName()) ? -1 : 0;
        IDfACL acl = getACL();
        for (int i = 0; acl != null && i < acl.getValueCount("r_accessor_xpermit"); i++)
        {
            String accessor = acl.getRepeatingString("r_accessor_name", i);
            if (accessor.equals(user) || accessor.equals("dm_world") || session.isGroupMember(user, accessor))
            {
                bits |= Integer.parseInt(acl.getRepeatingString("r_accessor_xpermit", i));
            }
        }
        // This stub can answer only CHANGE_PERMIT or an empty string, built from bit 0 alone. The
        // client library instead lists every extended permit the user holds, comma-separated.
        return (bits & 1) != 0 ? "CHANGE_PERMIT" : "";
    }

    public int getOwnerPermit() throws DfException
    {
        return getInt("owner_permit");
    }

    // ------------------------------------------------------------------ saving and versions

    void beforeSave() throws DfException
    {
        if (!m_keepLock)
        {
            setString("r_lock_owner", "");
            setString("r_lock_machine", "");
            setTime("r_lock_date", null);
        }
        setString("r_modifier", user());
    }

    public void saveLock() throws DfException
    {
        m_keepLock = true;
        try
        {
            save();
        }
        finally
        {
            m_keepLock = false;
        }
    }

    /** Sets the lock attributes of the stored object and of the working copy. */
    private void storeLock(String owner) throws DfException
    {
        Repository repository = getRepository();
        Date now = owner.length() == 0 ? null : new Date();
        // The lock machine is always the fixed string localhost in this stub (checkin does the
        // same for a kept lock), while the client library records the name of the client's host.
        String machine = owner.length() == 0 ? "" : "localhost";
        repository.setValue(getIdString(), "r_lock_owner", owner);
        repository.setValue(getIdString(), "r_lock_date", now);
        repository.setValue(getIdString(), "r_lock_machine", machine);
        boolean dirty = isDirty();
        put("r_lock_owner", owner);
        put("r_lock_date", now);
        put("r_lock_machine", machine);
        if (!dirty)
        {
            reload();
        }
    }

    public void checkout() throws DfException
    {
        Repository repository = getRepository();
        synchronized (repository)
        {
            if (repository.getSaved(getIdString()) == null)
            {
                throw new DfException("The object " + getObjectId() + " is not saved and cannot be checked out");
            }
            String owner = Values.asString(repository.getValue(getIdString(), "r_lock_owner"));
            if (owner.length() > 0 && !owner.equals(user()))
            {
                throw new DfException("[DM_SYSOBJECT_E_LOCKED] " + getObjectName() + " is checked out by " + owner);
            }
            storeLock(user());
        }
    }

    public void cancelCheckout() throws DfException
    {
        storeLock("");
        reload();
    }

    /** The implicit labels of a version tree. */
    private List<String> implicitLabels() throws DfException
    {
        List<String> labels = new ArrayList<String>();
        for (Repository.Obj v : getRepository().versions(getChronicleId().getId()))
        {
            for (Object label : Values.list(v.values.get("r_version_label")))
            {
                if (Repository.isImplicitLabel((String) label))
                {
                    labels.add((String) label);
                }
            }
        }
        return labels;
    }

    /** This version's implicit label. */
    private String implicitLabel() throws DfException
    {
        for (int i = 0; i < getVersionLabelCount(); i++)
        {
            if (Repository.isImplicitLabel(getVersionLabel(i)))
            {
                return getVersionLabel(i);
            }
        }
        return "1.0";
    }

    /** The label after a label: its last number plus one, or a branch when that one is taken. */
    static String nextLabel(String label, List<String> taken)
    {
        int dot = label.lastIndexOf('.');
        String next = label.substring(0, dot + 1) + (Integer.parseInt(label.substring(dot + 1)) + 1);
        if (!taken.contains(next))
        {
            return next;
        }
        String branch = label + ".1.0";
        while (taken.contains(branch))
        {
            branch = nextLabel(branch.substring(0, branch.length() - 2), new ArrayList<String>()) + ".0";
        }
        return branch;
    }

    static String nextMajorLabel(String label)
    {
        int dot = label.indexOf('.');
        return (Integer.parseInt(dot < 0 ? label : label.substring(0, dot)) + 1) + ".0";
    }

    private static List<String> splitLabels(String labels)
    {
        List<String> list = new ArrayList<String>();
        if (labels != null)
        {
            for (String label : labels.split(","))
            {
                if (label.trim().length() > 0)
                {
                    list.add(label.trim());
                }
            }
        }
        return list;
    }

    /** A new object from the working copy (with the stored content and the waiting content changes). */
    private String newObjectFromWorkingCopy(Map<String, Object> values) throws DfException
    {
        Repository repository = getRepository();
        Repository.Obj n = repository.newObject(getTypeName(), user());
        values.put("r_object_id", n.id);
        n.values.clear();
        n.values.putAll(values);
        repository.copyContents(getIdString(), n.id, user());
        storeContent(n.id);
        return n.id;
    }

    public IDfId checkin(boolean keepLock, String versionLabels) throws DfException
    {
        Repository repository = getRepository();
        String newId;
        synchronized (repository)
        {
            if (!isCheckedOut())
            {
                throw new DfException("[DM_SYSOBJECT_E_NOT_LOCKED] " + getObjectName() + " is not checked out");
            }
            List<String> given = splitLabels(versionLabels);
            String implicit = null;
            List<String> labels = new ArrayList<String>();
            for (String label : given)
            {
                if (Repository.isImplicitLabel(label) && implicit == null)
                {
                    implicit = label;
                }
                else if (!labels.contains(label))
                {
                    labels.add(label);
                }
            }
            if (implicit == null)
            {
                implicit = nextLabel(implicitLabel(), implicitLabels());
            }
            labels.add(0, implicit);
            if (!labels.contains("CURRENT"))
            {
                labels.add("CURRENT");
            }
            beforeSave();
            Map<String, Object> values = copyValues();
            values.put("r_version_label", new ArrayList<Object>(labels));
            values.put("i_antecedent_id", getIdString());
            values.put("r_lock_owner", keepLock ? user() : "");
            values.put("r_lock_date", keepLock ? new Date() : null);
            values.put("r_lock_machine", keepLock ? "localhost" : "");
            newId = newObjectFromWorkingCopy(values);
            repository.save(newId);
            movePermanentRelations(newId);
            repository.setValue(getIdString(), "r_lock_owner", "");
            repository.setValue(getIdString(), "r_lock_date", null);
            repository.setValue(getIdString(), "r_lock_machine", "");
        }
        reload();
        return new DfId(newId);
    }

    /** Moves this version's relations (as parent) of a type with permanent_link to the new version. */
    private void movePermanentRelations(String newId)
    {
        Repository repository = getRepository();
        List<Object> permanent = new ArrayList<Object>();
        for (Repository.Obj type : repository.objects())
        {
            if (type.saved && type.type.equals("dm_relation_type")
                && Boolean.TRUE.equals(type.values.get("permanent_link")))
            {
                permanent.add(type.values.get("relation_name"));
            }
        }
        for (String id : getDfSession().relationIds(null, getIdString(), null))
        {
            if (permanent.contains(repository.get(id).values.get("relation_name")))
            {
                repository.setValue(id, "parent_id", newId);
            }
        }
    }

    public IDfId saveAsNew(boolean shareContent) throws DfException
    {
        Repository repository = getRepository();
        String newId;
        synchronized (repository)
        {
            // The shareContent argument is ignored here: newObjectFromWorkingCopy always copies
            // the stored content objects to the new object. In the client library, true makes the
            // new object share the original's content instead of copying it.
            Map<String, Object> values = copyValues();
            List<Object> labels = new ArrayList<Object>();
            labels.add("1.0");
            labels.add("CURRENT");
            values.put("r_version_label", labels);
            values.put("i_chronicle_id", "0000000000000000");
            values.put("i_antecedent_id", "0000000000000000");
            values.put("r_lock_owner", "");
            values.put("r_lock_date", null);
            values.put("r_lock_machine", "");
            values.put("r_creation_date", null);
            values.put("r_creator_name", user());
            values.put("r_modifier", user());
            newId = newObjectFromWorkingCopy(values);
            repository.save(newId);
        }
        return new DfId(newId);
    }

    public void mark(String versionLabels) throws DfException
    {
        for (String label : splitLabels(versionLabels))
        {
            if (findString("r_version_label", label) < 0)
            {
                appendString("r_version_label", label);
            }
        }
    }

    public void unmark(String versionLabels) throws DfException
    {
        for (String label : splitLabels(versionLabels))
        {
            int index = findString("r_version_label", label);
            if (index >= 0)
            {
                remove("r_version_label", index);
            }
        }
    }

    public IDfCollection getVersions(String attrNames) throws DfException
    {
        List<String> ids = new ArrayList<String>();
        for (Repository.Obj v : getRepository().versions(getChronicleId().getId()))
        {
            ids.add(0, v.id); // newest first: callers take the second row as the previous version
        }
        return getDfSession().objectsCollection(ids, attrNames);
    }

    public int getVersionLabelCount() throws DfException
    {
        return getValueCount("r_version_label");
    }

    public String getVersionLabel(int index) throws DfException
    {
        return getRepeatingString("r_version_label", index);
    }

    public IDfVersionLabels getVersionLabels() throws DfException
    {
        final List<String> labels = new ArrayList<String>();
        for (int i = 0; i < getVersionLabelCount(); i++)
        {
            labels.add(getVersionLabel(i));
        }
        return new IDfVersionLabels()
        {
            public int getVersionLabelCount()
            {
                return labels.size();
            }

            public String getVersionLabel(int index)
            {
                return labels.get(index);
            }
        };
    }

    public IDfVersionPolicy getVersionPolicy() throws DfException
    {
        final String label = implicitLabel();
        return new IDfVersionPolicy()
        {
            public String getNextMajorLabel()
            {
                return nextMajorLabel(label);
            }
        };
    }

    public void destroyAllVersions() throws DfException
    {
        String chronicle = getChronicleId().getId();
        List<Repository.Obj> versions = getRepository().versions(chronicle);
        for (Iterator<Repository.Obj> it = versions.iterator(); it.hasNext(); )
        {
            Repository.Obj v = it.next();
            if (!v.id.equals(getIdString()))
            {
                getSession().getObject(new DfId(v.id)).destroy();
            }
        }
        destroy();
    }

    // ------------------------------------------------------------------ lifecycles

    public IDfId getPolicyId() throws DfException
    {
        return getId("r_policy_id");
    }

    public int getCurrentState() throws DfException
    {
        return getInt("r_current_state");
    }

    /** The attached policy, or null. */
    private IDfSysObject policy() throws DfException
    {
        IDfId policyId = getPolicyId();
        if (policyId.isNull() || getRepository().getSaved(policyId.getId()) == null)
        {
            return null;
        }
        return (IDfSysObject) getSession().getObject(policyId);
    }

    public String getPolicyName() throws DfException
    {
        IDfSysObject policy = policy();
        return policy == null ? "" : policy.getObjectName();
    }

    private String stateName(int state) throws DfException
    {
        IDfSysObject policy = policy();
        if (policy == null || state < 0 || state >= policy.getValueCount("state_name"))
        {
            return "";
        }
        return policy.getRepeatingString("state_name", state);
    }

    public String getCurrentStateName() throws DfException
    {
        return stateName(getCurrentState());
    }

    public String getNextStateName() throws DfException
    {
        return stateName(getCurrentState() + 1);
    }

    public String getPreviousStateName() throws DfException
    {
        return stateName(getCurrentState() - 1);
    }

    public void attachPolicy(IDfId policyId, String state, String scope) throws DfException
    {
        Lifecycles.attachPolicy(this, policyId, state, scope);
    }

    public void promote(String state, boolean override, boolean testOnly) throws DfException
    {
        Lifecycles.promote(this, state, override, testOnly);
    }

    public void demote(String state, boolean toBase) throws DfException
    {
        Lifecycles.demote(this, state, toBase);
    }

    // ------------------------------------------------------------------ inbox

    /** Queues the object to a user's inbox: a dmi_queue_item; answers its id. */
    public IDfId queue(String user, String event, int priority, boolean sendMail, IDfTime dueDate, String message)
        throws DfException
    {
        // The sendMail argument is ignored in this stub, and only the queue item is created; in
        // the client library, true also sends an email notice to the user.
        IDfPersistentObject item = getSession().newObject("dmi_queue_item");
        item.setString("name", user);
        item.setString("event", event);
        item.setInt("priority", priority);
        item.setString("message", message == null ? "" : message);
        item.setString("sent_by", getDfSession().getUserName());
        item.setTime("date_sent", new com.seldevia.fc.common.DfTime());
        item.setTime("due_date", dueDate);
        item.setId("item_id", getObjectId());
        item.setString("item_name", getObjectName());
        item.setString("item_type", getTypeName());
        item.setString("content_type", getContentType());
        item.setString("task_state", "dormant");
        item.save();
        return item.getObjectId();
    }
}
