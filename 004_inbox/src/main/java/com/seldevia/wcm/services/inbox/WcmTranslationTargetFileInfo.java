package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.WcmWorkflowUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
public class WcmTranslationTargetFileInfo
	extends WcmTranslationTargetFile
	implements IWcmTranslationTargetFileInfo {
    
    /** the set of available locales associated with this target file. */
    private Set m_availableLocales;
    
    /**
     * Initializes a new instance of the WcmTranslationTargetFileInfo class.
     * 
     * @param fileName
     *    the target file name.
     * @throws NullPointerException
     *    where the input file name is null.
     */
    protected WcmTranslationTargetFileInfo(String fileName) {
        super(fileName);
        // Starts with the shared, immutable empty set. addAvailableLocale() swaps it for a mutable
        // set on the first add.
        m_availableLocales = Collections.EMPTY_SET;
    }

	/**
	 * {@inheritDoc}
	 */
	public IDfList getAvailableLocales() throws DfException {
		return WcmWorkflowUtil.dfList(m_availableLocales);
	}
    
    /**
     * Sets the set of available locales.
     * 
     * @param locales
     *    the set of available locales.
     */
    protected void setAvailableLocales(Collection locales) {
        // The locales are copied into a new set, so later changes to the argument do not reach
        // this object. A null collection throws NullPointerException. Duplicates collapse, and
        // entries are not checked the way addAvailableLocale() checks them.
        m_availableLocales = new HashSet(locales.size(), 1.0f);
        m_availableLocales.addAll(locales);
    }
    
    /**
     * Adds a locale to the current available set of locales.  This
     * operation has no effect if the locale has been previously 
     * added to the set.
     * 
     * @param locale
     *    the locale to add.
     * @return
     *    <code>true</code> if the locale was added successfully or
     *    <code>false</code> if the locale was previously added.
     */
    protected boolean addAvailableLocale(String locale) {
        
        //validate method arguments
        if(locale == null) {
            throw new NullPointerException();
        }
        if(locale.length() == 0) {
            throw new IllegalArgumentException(
                "Locale value cannot be empty.");
        }
        // This identity test detects the untouched initial set, which cannot be added to. An empty
        // set from setAvailableLocales() is already mutable and is kept.
        if(m_availableLocales == Collections.EMPTY_SET) {
            m_availableLocales = new HashSet(3, 1.0f);
        }
        // Set.add returns false for a locale already present and leaves the set unchanged.
        return m_availableLocales.add(locale);
    }
}
