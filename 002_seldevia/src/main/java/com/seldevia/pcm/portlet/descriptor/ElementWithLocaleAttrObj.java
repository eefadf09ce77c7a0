/*
 * Pairs a string value with the locale code it applies to; both come from the two-argument
 * constructor or the setters, and printString writes them to standard output.
 */
package com.seldevia.pcm.portlet.descriptor;

public class ElementWithLocaleAttrObj {
    /**
     * The object contains Value with a Locale Attribute.
     * 
     */
    ElementWithLocaleAttrObj() {   
    }
    
    public ElementWithLocaleAttrObj(String val,String localeCode)
    {
        m_value=val;
        m_localeCode=localeCode;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String m_value) {
        this.m_value = m_value;
    }

    public String getLocaleCode() {
        return m_localeCode;
    }

    public void setLocaleCode(String m_localeCode) {
        this.m_localeCode = m_localeCode;
    }
    
    public void printString(){
        System.out.println("Val= "+m_value);
        System.out.println("Locale Code= "+m_localeCode);
    }

    /**
     * Both stay null after the package-private no-argument constructor until a setter fills them.
     */
    private String m_value=null;
    private String m_localeCode=null;
    
}
