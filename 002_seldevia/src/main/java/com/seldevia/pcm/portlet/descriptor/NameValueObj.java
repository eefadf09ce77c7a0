package com.seldevia.pcm.portlet.descriptor;

/**
 *  Class to store a name and its value, e.g. a parameter of a descriptor or a
 *  component name with its location.
 */

public class NameValueObj {
    /**
     * The object contains a name and a value.
     *
     */
    NameValueObj() {

    }

    public NameValueObj(String name, String val) {
        m_name = name;
        m_value = val;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public void printString() {
        System.out.println("Name= " + m_name);
        System.out.println("Value= " + m_value);
    }

    private String m_name = null;
    private String m_value = null;

}
