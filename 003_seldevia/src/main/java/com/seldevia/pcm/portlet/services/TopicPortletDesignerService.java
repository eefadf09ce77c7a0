/*
 * Specializes portlet design for topic portlets. createPortletContent builds the initial content
 * XML from the template's topic-content-schema-file with targetPath set to /topic-list, stores it
 * in the content folder under the name given by the content-xml-file template parameter, and
 * relates it to the portlet. prePublishContent runs the portlet's neutral content through the
 * template's content-filter XSL, plus a query step for query portlets, and feeds the UTF-8 result
 * to PcmLDAPFilter to create an entitlement folder for the publish state. createPortletContent
 * borrows the portlet's own session, while prePublishContent acquires and releases its own.
 */
package com.seldevia.pcm.portlet.services;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmLDAPFilter;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.NameValueObj;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.pcm.portlet.type.IPcmPortletTemplate;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.transformation.resolver.RepositoryPathResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.transformation.transformer.TransformerSeries;
import com.seldevia.wcm.transformation.transformer.TransformerStep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

public class TopicPortletDesignerService extends PortletDesignerService
{
	/**
	 * Uses the session that belongs to portletDesObj and does not release it, because this method
	 * did not acquire it.
	 */
	@Override
	protected IDfId createPortletContent (IPcmPortlet portletDesObj, String portletContentType, IPcmPortletTemplate tempDesc,
			IDfId contentFolderId, IDfId policyId, String localeCode) 
            throws DfException
    {
		IWcmAppContext wcmContext = getWcmAppContext();
		IDfSession session = portletDesObj.getSession();		

        IDfFolder contentFolderFld = (IDfFolder) session.getObject(contentFolderId);
		// The folder's first path becomes the repository path where the new XML is created.
		String contentDesFldPath = contentFolderFld.getFolderPath(0);
		
		//generate content by using the topic-content-schema-file
        IDfSysObject file = tempDesc.getDesignTimeComponent("topic-content-schema-file");
        // The only parameter passed to the generator is targetPath, set to /topic-list.
        NameValueObj[] params = new NameValueObj[] {new NameValueObj("targetPath", "/topic-list") };
        ByteArrayOutputStream contentResultStream = null;
        
        try
        {
            contentResultStream = PcmUtil.generateDefaultXML(wcmContext, params, file, true);
        }
        catch (TransformerException te)
        {
            if(Trace.PORTLET_DESIGNER_SERVICE)
            {
                 Trace.println("Fail to generate portlet content xml" + te);
            }
            // unable to generate portlet content
            PcmException pe = new PcmException(wcmContext.getLocale(), IPcmException.PCM_CREATE_PORTLET_DESCRIPTOR_FAIL);
            // The TransformerException is kept as the cause but reported as
            // PCM_CREATE_PORTLET_DESCRIPTOR_FAIL.
            pe.initCause(te);
            throw pe;
        }     
		
		String contentFileName = portletDesObj.getTemplateParam("content-xml-file");
		
		IDfId contentId = PcmUtil.createXMLContent(session, 
                                                   contentFileName,
                                                   portletContentType,
                                                   contentResultStream,
                                                   contentDesFldPath,
                                                   policyId,
                                                   localeCode);
		
		// Relates the new content to the portlet as PORTLET_CONTENT, the same relation that
		// prePublishContent later reads through getPortletContent.
		portletDesObj.addChildRelative(PcmRelation.PORTLET_CONTENT.toString(), contentId, null, true, null);

        if(Trace.PORTLET_DESIGNER_SERVICE)
        {
            // Null-safe, so tracing a null id does not throw.
            Trace.println("  Created portlet content file: " + (contentId == null ? null : contentId.getId()));
        }
		return contentId;
	}

    public void prePublishContent(IDfId portletId, 
                                  String publishState, 
                                  boolean bRefreshContent) throws DfException
    {
        IDfSession session = null;

        try
        {
            session = getDfSession();
            IPcmPortlet portlet = (IPcmPortlet)getWcmAppContext().getObject(portletId, IPcmPortlet.class.getName(), session);
            if (Trace.DEPLOYMENT)
            {
                Trace.println("  Prepare portlet content for publish. Portlet:" + portlet.getObjectName() + " State:" + publishState);
            }

            // Prepare transformation series to transform portlet content
            TransformerSeries transformerSeries = new TransformerSeries();

            // Add template content filter transformation step
            IPcmPortletTemplate portletTemplate = (IPcmPortletTemplate)getWcmAppContext().getObject(portlet.getTemplateId(), IPcmPortletTemplate.class.getName(), session);
            String strXslPath = portletTemplate.getDesignTimeComponentPath("content-filter-xsl-file");
            // Steps run in the order they are added: the content filter always comes first, then
            // the query step for query portlets. The XSL path is resolved through the repository
            // using this session.
            transformerSeries.addStep(new TransformerStep(strXslPath,
                    null,
                    new RepositoryPathResolver(session)));
            
            // For query portlet, add query transformation step
            if (portlet.isQueryPortlet())
            {
                // Add query transformation step
                transformerSeries.addStep(PcmUtil.getQueryContentTransformerStep(portlet,
                                                                                 "deploy",
                                                                                 getWcmAppContext(),
                                                                                 session));
            }
            
            // Get portlet content and transform it
            IDfDocument portletContent = portlet.getPortletContent(null);
            // Reads the neutral content, locale null, as the transformation input.
            BufferedStreamSource source = new BufferedStreamSource(portletContent.getContent());
            BufferedStreamResult result = new BufferedStreamResult();

            try
            {
                // A transform failure is reported as PCM_TRANSFORM_PORTLET_CONTENT_FAIL and names
                // the portlet.
                transformerSeries.transform(source, result);
            }
            catch (TransformerException te)
            {
                PcmException pe = new PcmException(getWcmAppContext().getLocale(), IPcmException.PCM_TRANSFORM_PORTLET_CONTENT_FAIL, portlet.getObjectName(), null, null);
                pe.initCause(te);
                throw pe;
            }
            byte[] byteBuffer;
            try
            {
                // Java requires every runtime to support UTF-8, so this catch is not expected to
                // fire.
                byteBuffer = result.toString().getBytes("UTF-8");
            } catch(UnsupportedEncodingException uee)
            {
                throw new RuntimeException(uee);
            }
            
            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuffer);
    
            // Create entitlement folders
            PcmLDAPFilter pLF = new PcmLDAPFilter(inStream, portlet.getPortletContentFolder(), publishState);
            // PcmLDAPFilter builds an entitlement folder from the transformed content, the
            // portlet's content folder and the publish state, and returns that folder's id.
            IDfId entFolderId = pLF.createEntitlement();
            if (Trace.DEPLOYMENT)
            {
                Trace.println("    Created entitlement folder '" + entFolderId.getId() + "'");
            }
        }
        finally
        {
            if (session != null)
            {
                releaseDfSession(session);
            }
        }
    }    
}
