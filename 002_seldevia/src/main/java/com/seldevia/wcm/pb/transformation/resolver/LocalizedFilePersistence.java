/*
 * Serves a template's content per locale, running it once through two localization filters built
 * from a resource bundle and caching the result in a temporary file keyed by the locale string.
 * Each getter first looks up the locale in m_localizedFile. On a hit it reads the cached file; on
 * a miss localizeContent takes the base content from the superclass, filters it, writes it as
 * UTF-8 to the path from getTmpFilePath and records that path. delete runs the superclass cleanup,
 * then removes each recorded file and empties the map, so later calls localize again.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.transformation.filter.LocalizationFilter;
import com.seldevia.wcm.pb.transformation.filter.UnicodeLocalizationFilter;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class LocalizedFilePersistence extends FilePersistence
{   
    /**
     * Directory and base name that getTmpFilePath joins into each per-locale cache file path.
     */
    protected String m_strTmpDir;
    protected String m_strTmpName;
    /**
     * Bundle name handed to both localization filters; the constructors store it without checks.
     */
    protected String m_resourceBundleName = null;

    /**
     *  For a draft file  
     */
    public LocalizedFilePersistence(String strFilePath, String strTmpDir, String strName, String resourceBundleName) 
    {
        super(strFilePath);
        m_strTmpDir = strTmpDir;
        m_strTmpName = strName;
        m_resourceBundleName = resourceBundleName;
    }

    /**
     *  For a repository object  
     */
    public LocalizedFilePersistence(IDfId objId, IDfSession session, String strTmpDir, String strName, String resourceBundleName) throws DfException, IOException 
    {
        // The repository variant passes the same tmp directory and name to the superclass and also
        // keeps them here for the localized copies.
        super(objId, session, strTmpDir, strName);
        m_strTmpDir = strTmpDir;
        m_strTmpName = strName;
        m_resourceBundleName = resourceBundleName;
    }

    /** 
     * @return Returns the template content
     * @throws IOException 
     */
    public String getContent(Locale locale) throws IOException 
    {
        // Keyed by Locale.toString(), so en_US and en get separate cache entries; a null locale
        // throws NullPointerException here.
        String strFilePath = (String) m_localizedFile.get(locale.toString());

        // A second call with the same locale reads the file from disk instead of filtering again.
        if(strFilePath != null)
            return TransformationUtil.fileToString(strFilePath);
        else
            return localizeContent(locale);
    }

    /** 
     * @return Returns the source of the template
     * @throws IOException 
     */
    public Source getContentSource(Locale locale) throws IOException 
    {
        String strFilePath = (String) m_localizedFile.get(locale.toString());

        if(strFilePath != null)
        {
            File file = new File(strFilePath);
            return new StreamSource(file);
        }
        else
        {
            String strContent = localizeContent(locale);
            // On a miss the freshly filtered string is returned from memory; the file written by
            // localizeContent serves only later calls.
            return new BufferedStreamSource(strContent);        	
        }
    }

    /** 
     * @return Returns the input stream of the template
     * @throws IOException 
     */
    public InputStream getInputStream(Locale locale) throws IOException 
    {
        String strFilePath = (String) m_localizedFile.get(locale.toString());

        if(strFilePath != null)
        {
            return new FileInputStream(strFilePath);
        }
        else
        {
            String strContent = localizeContent(locale);
            // Encoded as UTF-8, the same encoding the cache file is written in, so a hit and a
            // miss yield the same bytes.
            return new ByteArrayInputStream(strContent.getBytes("UTF-8"));        	
        }
    }
    
    /**
     * @see IContentPersistence#delete()
     */
    public void delete()
    {
        super.delete();
        // Only files recorded in the map are deleted; a failed delete is ignored and only a
        // success is traced.
        for (Iterator fileIterator = m_localizedFile.values().iterator(); fileIterator.hasNext();)
        {
            String strFilePath = (String) fileIterator.next();
            File file = new File(strFilePath);
            boolean success = file.delete();
            if (success && Trace.WCMDELETEOBJECT)
            {
                Trace.println("LocalizedFilePersistence temp file deleted");
            }
        }
        // With the map cleared, the next getter for any locale rebuilds its file.
        m_localizedFile.clear();
    }

    protected String getTmpFilePath(Locale locale)
    {
        StringBuffer tmpFilePath = new StringBuffer(m_strTmpDir);
        // Example: directory "/tmp", name "tpl" and locale en_US give "/tmp/tpl_en_US.tmp" where
        // the separator is '/'. A locale always maps to the same path, so localizing it again
        // overwrites the earlier file.
        tmpFilePath.append(File.separatorChar).append(m_strTmpName).append('_').append(locale.toString()).append(".tmp");
        return tmpFilePath.toString();
    }

    protected String localizeContent(Locale locale) throws IOException 
    {
        LocalizationFilter lFilter = new LocalizationFilter(m_resourceBundleName, locale);
        UnicodeLocalizationFilter uFilter =  new UnicodeLocalizationFilter(m_resourceBundleName, locale);
        // Base content comes from the superclass; LocalizationFilter runs first and
        // UnicodeLocalizationFilter works on its output.
        String strContent = super.getContent(locale);
        strContent = lFilter.filter(strContent);
        strContent = uFilter.filter(strContent);
        String tmpFilePath = getTmpFilePath(locale);
        FileOutputStream fos = new FileOutputStream(tmpFilePath);
        OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
        writer.write(strContent);
        writer.close();
        fos.close();
        // The path is recorded only after the write and both closes succeed, so an IOException
        // leaves no entry and the next call tries again.
        m_localizedFile.put(locale.toString(), tmpFilePath);
        return strContent;
    }
    
    /**
     * Locale string to the path of its localized temp file; filled by localizeContent and emptied
     * by delete.
     */
    protected Map m_localizedFile = new HashMap();
    
}
