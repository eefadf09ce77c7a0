package com.seldevia.pcm.portlet.type;

/**
 * Interface describing a portlet child required for portlet children initialization purposes.
 * Portlet's children are never stored in the docbase since they are temporal.
 */
public interface IPcmPortletChild
{
	/**
	 * Initializes portlet children with a portlet object to which the child is attached.
	 */
	void init(IPcmPortlet portletObject);
}
