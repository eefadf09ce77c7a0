/*
 * Stand-in for the repository server (see stubs/ in the README): the seam between the in-memory
 * repository and its DQL interpreter. Not part of the product.
 */
package com.seldevia.fc.client.impl.dql;

import java.util.Collection;
import java.util.List;

/**
 * What the DQL interpreter needs of the in-memory repository. Values are Java objects:
 * String, Integer, Boolean, Double, java.util.Date (time) and String (16 hex digits) for ids;
 * a repeating attribute's value is a List of those.
 */
public interface DqlStore
{
    /** Datatypes of attributes. */
    int BOOLEAN = 0, INTEGER = 1, STRING = 2, ID = 3, TIME = 4, DOUBLE = 5;

    /** An attribute of a type. */
    final class AttrDef
    {
        public final String name;
        public final int datatype;
        public final boolean repeating;

        public AttrDef(String name, int datatype, boolean repeating)
        {
            this.name = name;
            this.datatype = datatype;
            this.repeating = repeating;
        }
    }

    boolean typeExists(String type);

    /** The attribute of a type (inherited ones included), or null when the type has none of that name. */
    AttrDef getAttr(String type, String attrName);

    /** All attributes of a type, inherited ones first. */
    List<AttrDef> getAttrs(String type);

    void createType(String name, String superType, List<AttrDef> attrs);

    /** Ids of the saved objects of a type and its subtypes; all versions, or only the CURRENT ones. */
    Collection<String> objectIds(String type, boolean allVersions);

    String getTypeName(String objectId);

    /** An attribute's value (a List for a repeating one); the type's empty value when never set. */
    Object getValue(String objectId, String attrName);

    /** Id of the folder or cabinet at a path, or null. */
    String getFolderIdByPath(String path);

    /** A new object of a type, owned by the session's user, not saved yet. */
    String newObject(String type);

    void setValue(String objectId, String attrName, Object value);

    void appendValue(String objectId, String attrName, Object value);

    void removeValue(String objectId, String attrName, int index);

    void link(String objectId, String folderPath);

    void setFile(String objectId, String fileName, String format);

    void save(String objectId);

    void destroy(String objectId);
}
