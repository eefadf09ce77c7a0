package com.seldevia.pcm.portlet.descriptor;

/**
 *  Class to store description for Parameter.
 */

public class DescriptionObj extends NameValueObj {
	/**
     * The object contains name,description and value for the parameter.
     *
     */
    DescriptionObj() {
    
    }

    /**
     * Name and value are kept by NameValueObj. The description may be null, and printString then
     * shows it as "null".
     */
    public DescriptionObj(String name, String val, String des) {
    	super(name,val);
        m_description = des;
        
    }
    public String getDescription() {
        return m_description;
    }

    public void setDescription(String m_description) {
        this.m_description = m_description;
    }
    /**
     * Prints the inherited name and value lines first, then the description.
     */
    public void printString() {
    	super.printString();
        System.out.println("Description= " + m_description);
    }

    private String m_description = null;

    
}
