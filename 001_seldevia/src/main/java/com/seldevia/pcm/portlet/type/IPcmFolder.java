package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.type.IWcmTypedObject;

/**
 * Interface describing a pcm_folder folder.
 */
public interface IPcmFolder extends IDfFolder, IWcmTypedObject
{
   /**
    * Returns either a content or target folder for a pcm_portal_folder.
    */
   IDfFolder getContentFolder() throws DfException;

   /**
    * Gets either a portlet template or portlet descriptor for a pcm_template_folder.
    * @return An id of a portlet template or portlet descriptor as specified by
    * the <code>pcm_descriptor_id</code> attribute.
    */
   IDfId getDescriptor() throws DfException;
}
