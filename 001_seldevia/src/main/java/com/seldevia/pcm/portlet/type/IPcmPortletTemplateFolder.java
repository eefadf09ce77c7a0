package com.seldevia.pcm.portlet.type;

/**
 * Interface describing a pcm_portlet_template_folder folder.
 */
public interface IPcmPortletTemplateFolder extends IPcmFolder
{
}
