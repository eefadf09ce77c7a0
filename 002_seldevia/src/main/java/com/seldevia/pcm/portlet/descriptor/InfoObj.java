/*
 * Holds a portlet's title, short title and keywords as plain mutable strings, set together by the
 * three-argument constructor or one by one through setters, with printString writing all three to
 * standard output.
 */
package com.seldevia.pcm.portlet.descriptor;

public class InfoObj {
    /**
     * The object contains Title,short-title and keywords for portlet.
     * 
     */
    InfoObj() {   
    }
    
    public InfoObj(String title,String shortTitle,String keywords)
    {
        m_title=title;
        m_shortTitle=shortTitle;
        m_keywords=keywords;
    }

    public String getKeywords() {
        return m_keywords;
    }

    public void setKeywords(String m_keyWords) {
        this.m_keywords = m_keyWords;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String m_title) {
        this.m_title = m_title;
    }

    public String getShortTitle() {
        return m_shortTitle;
    }

    public void setShortTitle(String m_shortTitle) {
        this.m_shortTitle = m_shortTitle;
    }
    public void printString(){
        System.out.println("Title= "+m_title);
        System.out.println("Short-Title= "+m_shortTitle);
        System.out.println("Keywords= "+m_keywords);
    }
    /**
     * All three start null and stay so after the package-private no-argument constructor; keywords
     * are kept as one string, not split into a list.
     */
    private String m_title=null;
    private String m_shortTitle=null;
    private String m_keywords=null;
    
    
}
