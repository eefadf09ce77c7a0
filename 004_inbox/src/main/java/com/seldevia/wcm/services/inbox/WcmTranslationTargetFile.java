package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;

/**
 * <p>
 * Represents a target file implementation used by translation workflows.
 * A target file represents a file resource associated processes such as
 * translation that may result to a translated file or a set of translated
 * file results.  The term target file used here may be interchanged with
 * &quot;target file info&quot; or &quot;tfi&quot;; their differences
 * are more semantic than anything else where a tfi is equated to a
 * file result unit.
 * </p>
 */
public class WcmTranslationTargetFile implements IWcmTranslationTargetFile {
    
    /** the file name text that uniquely identifies this file. */
    private String m_fileName;
    
    /** the base locale associated with this file. */
    private String m_baseLocale;
 
    
    /**
     * Initializes a new instance of the WcmTranslationTargetFile class
     * with a file name.
     * 
     * @param fileName
     *    the target file name.
     * @throws NullPointerException
     *    where the input file name is null.
     */
    public WcmTranslationTargetFile(String fileName) {
        
        //validate input arguments
        if(fileName == null) {
            throw new NullPointerException();
        }
        // The name cannot be null after this constructor, which hashCode() relies on.
        m_fileName = fileName;
    }

    /**
     * Initializes a new instance of the WcmTranslationTargetFile class
     * with a target file source instance.
     * 
     * @param src
     *    the target file source instance.
     * @throws DfException
     *    where there is an interaction problem with the repository.
     */
    public WcmTranslationTargetFile(IWcmTranslationTargetFile src) 
    	throws DfException {
        // Both values are taken as the source returns them, without the empty-to-null conversion
        // that setBaseLocale() applies.
        m_fileName = src.getFileName();
        m_baseLocale = src.getBaseLocale();
    }
	
    /**
     * {@inheritDoc}
     */
    public String getFileName() throws DfException {
        return m_fileName;
    }
    
	/**
	 * {@inheritDoc}
	 */   
    public void setBaseLocale(String locale) throws DfException {
    	// An empty string is stored as null, so "no base locale" has one form. null itself is kept
    	// as given.
    	if(locale != null && locale.length() == 0) {
    		m_baseLocale = null;
    	} else {
    		m_baseLocale = locale;
    	}
    }    

	/**
	 * {@inheritDoc}
	 */   
    public String getBaseLocale() throws DfException {
        return m_baseLocale;
    }  

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // The hash depends only on the file name, so two instances with the same name hash alike
        // whatever their locales are.
        return m_fileName.hashCode();
    }
}
