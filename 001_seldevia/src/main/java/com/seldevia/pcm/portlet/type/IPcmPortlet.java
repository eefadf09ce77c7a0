package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.type.IWcmContent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Interface describing a pcm_portlet document.
 */
public interface IPcmPortlet extends IWcmContent
{
    /**
     * Returns a portlet template instance id which is either specified
     * in the portlet bean or portlet descriptor (if not overridden).
     * @return A portlet template id or NULLID.
     */
    IDfId getTemplateId() throws DfException;

    /**
     * Returns the value for a given portlet template instance specific parameter.
     * The value is either specified in the portlet bean or portlet template
     * instance options (if not overridden).
     * @param name The name of the portlet template instance specific parameter for which the value is requested.
     * @return The value for a given template param <code>name</code> param.
     */
    String getTemplateParam(String name) throws DfException;

    /**
     * Returns a Portal folder which the portlet belongs to.
     */
    IPcmPortalFolder getPortalFolder() throws DfException;

    /**
     * Return <code>true</code> if the object was constructed while querying a PCM_PORTLET_V view and
     * has its <code>pcm_descriptor_id</code> attribute set.
     */
    boolean isQueryPortlet();

    /**
     * Returns the content folder associated with the portlet, i.e. "/folder/Stylesheets".
     */
    IDfFolder getPortletContentFolder() throws DfException;

    /**
     * Returns the portlet cabinet folder.
     */
    IDfFolder getPortletFolder() throws DfException;

    /**
     * Returns this portlet's descriptor (if the portlet is healthy of course).
     */
    IDfId getPortletDescriptorId() throws DfException;

    /**
     * Returns this portlet's descriptor object (if the portlet is healthy of course).
     */
    IPcmPortletDescriptor getPortletDescriptor() throws DfException;

    /**
     * Returns this portlet's default translation if no locale is specified,
     * or returns a portlet translation for the given locale.
     */
    IDfId getPortletTranslationId(String locale) throws DfException;

    /**
     * Returns this portlet's default translation if no locale is specified,
     * or returns a portlet translation for the given locale.
     */
    IPcmPortletTranslation getPortletTranslation(String locale) throws DfException;

    /**
     * Returns this portlet's default translation object (if the portlet is healthy of course).
     */
    IPcmPortletDefaultTranslation getPortletDefaultTranslation() throws DfException;

    /**
     * Returns this portlet's translations if any exist.
     */
    IDfList getPortletTranslations() throws DfException;

    /**
     * Returns a specified portlet content id for a given locale.
     * Does not attempt to return a default version id.
     */
    IDfId getPortletContentId(String locale) throws DfException;

    /**
     * Returns a specified portlet content object (if the portlet is healthy of course).
     * Returns a default portlet if the specified one can't be found.
     */
    IDfDocument getPortletContent(String locale) throws DfException;

    /**
     * Sets content for the specified portlet.
     */
    IDfId setPortletContent(ByteArrayOutputStream portletContentStream, String locale) throws DfException;

    /**
     * Visitor method for portlets synchronization purposes.
     */
    void synchronize(IDfId deployTargetId) throws DfException;

    /**
     * Returns a portlet descriptor content for a given portlet object.
     */
    BufferedStreamResult getPortletDescriptorForDeploy(HashMap params) throws DfException;

    /**
     * Checks in the portlet and returns an id, in the same form as the checkin declared on
     * IPcmPortletTranslation and IPcmPortletDescriptor. Failures are reported through DfException.
     */
    IDfId checkin() throws DfException;
}
