package com.seldevia.pcm.portlet.descriptor;

public class MimeTypeSupportObj {

    /**
     * The class contains mime-type and corresponding portlet modes supported
     *  
     */
    MimeTypeSupportObj()
    {
    }
    
    /**
     * The modes array is kept by reference and is not copied. Later changes the caller makes to it
     * show through getPortletMode.
     */
    public MimeTypeSupportObj(String type,String[] modes)
    {
        m_mimeType=type;
        m_portletMode=modes;
    }
    /**
     * @return Returns the mimeType.
     */
    public String getMimeType() {
        return m_mimeType;
    }
    /**
     * @param m_mimeType The mimeType to set.
     */
    public void setMimeType(String m_mimeType) {
        this.m_mimeType = m_mimeType;
    }
    /**
     * @return Returns the portletMode.
     */
    public String[] getPortletMode() {
        return m_portletMode;
    }
    /**
     * @param m_portletMode The portletMode to set.
     */
    public void setPortletMode(String[] m_portletMode) {
        this.m_portletMode = m_portletMode;
    }
    /**
     * Throws NullPointerException when no modes array was set, as after the no-arg constructor. An
     * empty array prints only the mime-type line.
     */
    public void printString(){
        System.out.println("Mime-Type= "+m_mimeType);
        for(int i=0;i<m_portletMode.length;i++) {
            System.out.println("Portlet-Mode= "+m_portletMode[i]);
        }
    }
    private String m_mimeType=null;
    private String[] m_portletMode=null;
	
}
