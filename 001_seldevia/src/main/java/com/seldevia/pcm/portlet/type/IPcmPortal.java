package com.seldevia.pcm.portlet.type;

import com.seldevia.wcm.type.IWcmContent;

/**
 * Interface describing a pcm_portal object.
 */
public interface IPcmPortal extends IWcmContent
{
}
