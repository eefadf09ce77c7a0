/*
 * Localizes template text held in memory by the superclass, filtering it once per locale with a
 * LocalizationFilter built from the named resource bundle and caching the result in
 * m_localizedContent under Locale.toString(); delete drops the base content through the superclass
 * and then empties this cache.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.pb.transformation.filter.LocalizationFilter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedMemoryPersistence extends MemoryPersistence
{    
    protected String m_strTmpDir;
    protected String m_strTmpName;
    protected String m_resourceBundleName;

    /**
     *  For a draft file  
     */
    public LocalizedMemoryPersistence(String strFilePath, String resourceBundleName) throws IOException 
    {
        super(strFilePath);
        m_resourceBundleName = resourceBundleName;
    }

    /**
     *  For a repository object  
     */
    public LocalizedMemoryPersistence(IDfId objId, IDfSession session, String resourceBundleName)
            throws DfException, IOException
    {
        super(objId, session);
        m_resourceBundleName = resourceBundleName;
    }

    /** 
     * @return Returns the template content
     */
    public String getContent(Locale locale) throws IOException
    {
        String strContent = (String) m_localizedContent.get(locale.toString());
        // Null means this locale has not been filtered yet; storing the result lets later calls
        // for it skip the filter. Only LocalizationFilter runs here, not the Unicode filter that
        // LocalizedFilePersistence also applies.
        if(strContent == null)
        {
            LocalizationFilter lFilter = new LocalizationFilter(m_resourceBundleName, locale);
            strContent = lFilter.filter(super.getContent(locale));
            m_localizedContent.put(locale.toString(), strContent);
        }
        
        return strContent;
    }
    
    /**
     * @see IContentPersistence#delete()
     */
    public void delete()
    {
        super.delete();
        // Cleared together with the base content, so no localized copy outlives the text it came
        // from.
        m_localizedContent.clear();
    }
    
    /**
     * Locale string to filtered content; filled lazily by getContent.
     */
    protected Map m_localizedContent = new HashMap();
}
