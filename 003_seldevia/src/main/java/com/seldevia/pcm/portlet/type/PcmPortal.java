package com.seldevia.pcm.portlet.type;

import com.seldevia.wcm.type.WcmContent;

/**
 * This class represents the Portal WDK object.
 * 
 */
public class PcmPortal extends WcmContent implements IPcmPortal
{
   
}
