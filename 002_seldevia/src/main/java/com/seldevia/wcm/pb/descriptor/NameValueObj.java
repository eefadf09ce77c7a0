package com.seldevia.wcm.pb.descriptor;

/**
 * Holds a name and its value read from a descriptor, e.g. a component name
 * with its location.
 */
public class NameValueObj
{
    private String m_name  = null;
    private String m_value = null;

    /**
     * Creates a name-value pair.
     * 
     * @param name the name
     * @param value the value
     */
    public NameValueObj(String name, String value)
    {
        m_name = name;
        m_value = value;
    }
}
