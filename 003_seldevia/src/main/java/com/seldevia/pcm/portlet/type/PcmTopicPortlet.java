/*
 * Topic portlet type that inherits all behavior from PcmPortlet and declares IPcmTopicPortlet.
 */
package com.seldevia.pcm.portlet.type;

public class PcmTopicPortlet extends PcmPortlet
	implements IPcmTopicPortlet {}
