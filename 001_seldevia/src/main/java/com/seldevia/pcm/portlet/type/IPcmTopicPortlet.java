package com.seldevia.pcm.portlet.type;

/**
 * Interface describing a pcm_topic_portlet document.
 */
public interface IPcmTopicPortlet extends IPcmPortlet
{
}
