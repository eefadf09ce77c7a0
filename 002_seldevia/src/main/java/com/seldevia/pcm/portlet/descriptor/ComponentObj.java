/*
 * Holds a component's name and location, set once by the public constructor and read through
 * getters; printString writes both to standard output.
 */
package com.seldevia.pcm.portlet.descriptor;

public class ComponentObj {
    /**
     * The object contains name and location for the component.
     * 
     */
    ComponentObj() {
    }

    public ComponentObj(String name, String location) {
        m_compName = name;
        m_compLocation = location;
    }

    public String getComponentName() {
        return m_compName;
    }

    public String getComponentLocation() {
        return m_compLocation;
    }

    public void printString() {
        System.out.println("Component= " + m_compName);
        System.out.println("Location= " + m_compLocation);
    }
    /**
     * No setters exist, so an instance built with the no-argument constructor keeps both fields
     * null.
     */
    private String m_compName = null;
    private String m_compLocation = null;
}
