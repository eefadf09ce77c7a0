/*
 * Represents a page builder template that finds its blueprint through the blueprint folder linked
 * to it. The blueprint is loaded from that folder's descriptor on first request and cached for
 * later calls. Reading and saving content pass straight through to the stored content.
 */
package com.seldevia.wcm.pb.type;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.type.WcmContentTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WcmPageBuilderContentTemplate extends WcmContentTemplate implements IWcmPageBuilderContentTemplate
{
    
    /**
     * The first call resolves the blueprint folder, loads its descriptor id as a blueprint and
     * caches the result. Later calls return the cached object without another lookup.
     */
    public IWcmBluePrint getBluePrint ()
    throws DfException
    {
        if (m_blueprint == null)
        {
            IWcmAppContext wcmContext = getWcmAppContext ();
            m_blueprint = (IWcmBluePrint) wcmContext.getObject (getBlueprintFolder ().getDescriptorId (), 
                    IWcmBluePrint.class.getName (), getSession ());
        }
        return m_blueprint;
    }

    
    public ByteArrayInputStream readContentFromTemplate() throws DfException
    {
      return getContent();
    }
    
    public void saveContentFromEditor(ByteArrayOutputStream outputStream) throws DfException
    {
      setContent(outputStream);
    }

    
    public void checkin() throws DfException
    {
        // Do nothing.
    }
    
    
    
    /**
     * The folder id comes from WcmPageBuilderUtil for this template and is loaded through the app
     * context as a folder with a descriptor.
     */
    private IWcmFolderWithDescriptor getBlueprintFolder ()
    throws DfException
    {
        IDfId blueprintFolderId = WcmPageBuilderUtil.getPageBuilderTemplateBlueprintFolderId (this);
        IWcmAppContext wcmContext = getWcmAppContext ();
        IWcmFolderWithDescriptor blueprintFolder = (IWcmFolderWithDescriptor) wcmContext.getObject (blueprintFolderId, 
                IWcmFolderWithDescriptor.class.getName (), getSession ());
        return blueprintFolder;
    }
    
    /**
     * Stays null until getBluePrint first runs, and holds the loaded blueprint after that.
     */
    private IWcmBluePrint m_blueprint = null;
}
