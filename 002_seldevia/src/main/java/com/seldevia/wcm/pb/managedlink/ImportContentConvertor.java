/*
 * Converts absolute paths found in imported content into managed links by giving the superclass a
 * pattern that locates them.
 */
package com.seldevia.wcm.pb.managedlink;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.wcm.IWcmAppContext;

import java.util.regex.Pattern;

public class ImportContentConvertor extends PhysicalLocationToManagedLinkConvertor {

    // matches absolute paths in href or src attribute values
    private static final String  s_patternPhysicalLocationStr = "(?<=href\\s?=\\s?\"|src\\s?=\\s?\")(/.*?)(?=(?:<|\"))";
    /**
     * Compiled once and shared. It is case-insensitive, so SRC="/img/a.gif" yields /img/a.gif; the
     * lazy group stops before the first quote or '<'.
     */
    private static final Pattern s_patternPhysicalLocation     = Pattern.compile(s_patternPhysicalLocationStr, Pattern.CASE_INSENSITIVE);
    
    public ImportContentConvertor(IWcmAppContext wcmAppContext, IDfSession session, String parentId) {
        super(wcmAppContext, session, parentId, null, s_patternPhysicalLocation);
    }

} // end of class ImportContentConvertor
