package com.seldevia.wcm.pb.component;

import com.seldevia.fc.client.IDfSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Applied to each expanded pb_xml component's serialized XML before it is placed in CDATA.
 */
public interface EmbeddedContentTransformer
{
    /**
     * 
     * @param content The content to be modified.
     * @param request the current HttpServletRequest.
     * @param session the current IDfSession.
     * @return The xhtml string.
     * @throws Exception
     */
    String transformEmbeddedContent( String content, HttpServletRequest request, IDfSession session ) throws Exception ;
    

}
