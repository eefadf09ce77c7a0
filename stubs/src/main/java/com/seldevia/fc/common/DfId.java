/*
 * Stand-in for the repository client library (see stubs/ in the README): an object id.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

/**
 * An id of 16 hex digits: two for the type tag, six for the docbase, eight for the object.
 */
public class DfId implements IDfId
{
    public static final IDfId DF_NULLID = new DfId(DF_NULLID_STR);

    private final String m_id;

    public DfId(String id)
    {
        m_id = id == null ? DF_NULLID_STR : id.trim();
    }

    public static boolean isObjectId(String id)
    {
        return id != null && id.matches("[0-9a-fA-F]{16}") && !id.equals(DF_NULLID_STR);
    }

    public String getId()
    {
        return m_id;
    }

    public boolean isNull()
    {
        return m_id.length() == 0 || m_id.equals(DF_NULLID_STR) || m_id.equalsIgnoreCase("null");
    }

    public boolean isObjectId()
    {
        return isObjectId(m_id);
    }

    public int getTypePart()
    {
        return isObjectId() ? Integer.parseInt(m_id.substring(0, 2), 16) : 0;
    }

    public String getDocbaseId()
    {
        return isObjectId() ? Integer.toString(Integer.parseInt(m_id.substring(2, 8), 16)) : "0";
    }

    public int compareTo(IDfId other)
    {
        return m_id.compareTo(other == null ? DF_NULLID_STR : other.getId());
    }

    public boolean equals(Object other)
    {
        return other instanceof IDfId && m_id.equals(((IDfId) other).getId());
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }

    public String toString()
    {
        return m_id;
    }
}
