/*
 * Holds a template's full text in memory, loaded once at construction either from a file path or
 * from a repository object's content decoded as UTF-8, and returns it unchanged for every locale.
 * The sources built by getContentSource and getContentSourceMime wrap that same string, and the
 * MIME variant adds a type from getMimeType and the creation time in m_date. Each constructor
 * fills a different identifier, m_strFilePath or m_strObjId, and getMimeType uses whichever is set
 * to decide where the type comes from.
 */
package com.seldevia.wcm.pb.transformation.resolver;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.stream.BufferedStreamSourceMime;
import com.seldevia.wcm.transformation.util.TransformationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.xml.transform.Source;

public class MemoryPersistence implements IContentPersistence
{    
    private String m_strContent;
    
    /**
     *  For a draft file  
     */
    public MemoryPersistence(String strFilePath) throws IOException 
    {
        m_strContent = TransformationUtil.fileToString(strFilePath);
        m_strFilePath = strFilePath;
    }

    /** 
     * @return Returns the template content
     */
    public String getContent(Locale locale) throws IOException
    {
        // The locale is ignored here; subclasses override this to localize. Returns null after
        // delete.
        return m_strContent;
    }
    
    /**
     *  For a repository object  
     */
    public MemoryPersistence(IDfId objId, IDfSession session) throws DfException, IOException 
    {
        // Only m_strObjId is set on this path, so getMimeType later asks the repository object
        // instead of the mime map.
        m_strObjId = objId.getId();
        IDfSysObject sysObj = (IDfSysObject) session.getObject(objId);
        ByteArrayInputStream in = sysObj.getContent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformationUtil.copyStream(in, out);
        // The content bytes are decoded as UTF-8 whatever format the object is stored in.
        m_strContent = out.toString("UTF-8");
        in.close();
        out.close();        
    }

    /** 
     * @return Returns the source of the template
     */
    public Source getContentSource(Locale locale) throws IOException
    {
        return new BufferedStreamSource(getContent(locale));
    }

    /** 
     * @return Returns the source of the template
     */
    public BufferedStreamSourceMime getContentSourceMime(Locale locale, IMimeMap map, IDfSession session)
            throws DfException, IOException
            {
        // m_date is fixed at construction, so every source from this instance carries the same
        // timestamp.
        return new BufferedStreamSourceMime(getContent(locale), getMimeType(map, session), m_date);
            }

    /**
     * @see IContentPersistence#delete()
     */
    public void delete()
    {
        m_strContent = null;
    }
    
    /**
     * Returns the MIME type of the template.
     * @param map Specifies the MimeMap implementation to use
     * @return java.lang.String
     * @throws DfException
     */
    public String getMimeType(IMimeMap map, IDfSession session) throws DfException
    {
        // Resolved on the first call and cached, so later calls return that value even if they
        // pass a different map or session. The session is used only for repository objects and the
        // map only for file-based ones.
        if (m_strMimeType == null)
        {
            if (m_strObjId != null)
            {
                IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(m_strObjId));
                m_strMimeType = sysObj.getFormat().getMIMEType();
            }
            else
            {
                m_strMimeType = map.getMimeType(m_strFilePath);
            }
        }
        return m_strMimeType;
    }
    
    private String m_strMimeType = null;
    private String m_strObjId = null;
    private String m_strFilePath = null;
    /**
     * Creation time in milliseconds, taken when the instance is built.
     */
    protected long m_date = System.currentTimeMillis();
}
