/*
 * Represents a portlet content object and finds its related objects (template, descriptor,
 * translations, per-locale content) through PcmRelationUtil, loading each as a typed object from
 * the WCM application context. Content is changed by a checkout, an in-place content replace and a
 * checkin. On checkin, the portlet's child relatives are moved to the new version, and expired
 * children are demoted. Deployment reads the translations and descriptor: synchronize mirrors each
 * resource bundle into a target folder, and getPortletDescriptorForDeploy filters the descriptor
 * through an XSL transformer cached in a map the caller owns. The only instance state is the
 * cached content folder.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * This class represents the Portlet custom WDK object.
 * 
 */
public class PcmPortlet extends WcmContent implements IPcmPortlet
{
	
	public IDfId getTemplateId() throws DfException
	{
		return PcmRelationUtil.getTemplateId(this);
	}

	/**
	 * The value is read from the related portlet descriptor, which is found again on each call.
	 */
	public String getTemplateParam(String paramName) throws DfException
	{
		return getPortletDescriptor().getTemplateSpecificParamValue(paramName);
	}

	public boolean isQueryPortlet()
	{
		// Any DfException from loading the template or reading its parameters is absorbed, so a
		// lookup failure reports the portlet as not being a query portlet.
		try
		{
		IPcmPortletTemplate portletTemplate = (IPcmPortletTemplate)getWcmAppContext().getObject(this.getTemplateId(), 
					IPcmPortletTemplate.class.getName(), getSession());
		
			return portletTemplate.doesParamExist("resolve-query");
		}
		catch(DfException e)
		{
			return false;
		}
	}

	public IPcmPortalFolder getPortalFolder() throws DfException
	{
		// Only the first value of i_folder_id is used, so a portlet linked into several folders
		// resolves to its first parent.
		IDfId portalFolderId = getRepeatingId("i_folder_id", 0);

		return (IPcmPortalFolder)getWcmAppContext().getObject(portalFolderId,
			IPcmPortalFolder.class.getName(), getSession());
	}

	/**
	 * Get Portlet Content folder.
	 * 
	 */
	public IDfFolder getPortletContentFolder() throws DfException
	{
		// The folder is looked up once and then reused; if getObjectByPath finds nothing the field
		// stays null, so the next call looks it up again.
		if (m_contentFolderPath == null)
		{
			IDfSession dfSession = getSession();
			IDfFolder folder = (IDfFolder)getSession().getObject(getFolderId(0));
			// The path is the parent folder path plus the portlet name, for example "/P/Portlets"
			// and "news" give "/P/Portlets/news", which getPortalContentPath then maps into the
			// content tree.
			String path = PcmUtil.getPortalContentPath(folder.getFolderPath(0) + "/"
				+ getObjectName());

			m_contentFolderPath = (IDfFolder)dfSession.getObjectByPath(path);
		}

		return m_contentFolderPath;

	}

	public IDfFolder getPortletFolder() throws DfException
	{
		IDfId portalFolderId = getRepeatingId("i_folder_id", 0);
		// Finds a folder directly inside the first parent that has the same object name as this
		// portlet; escapeDql keeps a name such as O'Neil valid by turning it into O''Neil.
		return (IDfFolder)getSession().getObjectByQualification(
			"dm_folder WHERE FOLDER(ID('" + portalFolderId.getId() + "')) AND object_name='"
				+ escapeDql(getObjectName()) + "'");
	}

	public IDfId getPortletDescriptorId() throws DfException
	{
		return PcmRelationUtil.getPortletDescriptorId(this);
	}

	public IPcmPortletDescriptor getPortletDescriptor() throws DfException
	{
		IDfId portletDescId = getPortletDescriptorId();

		if (portletDescId == null)
		{
			return null;
		}
		else
		{
			return (IPcmPortletDescriptor)getWcmAppContext().getObject(portletDescId,
				IPcmPortletDescriptor.class.getName(), getSession());
		}
	}

	public IDfId getPortletTranslationId(String localeCode) throws DfException
	{
		// A null locale code selects the default resource bundle rather than a locale-specific
		// one.
		if (localeCode == null)
		{
			return PcmRelationUtil.getDefaultPortletResourceBundleId(this);
		}
		else
		{
			return PcmRelationUtil.getPortletResourceBundleId(this, localeCode);
		}
	}

	public IPcmPortletTranslation getPortletTranslation(String localeCode) throws DfException
	{
		if (localeCode == null)
		{
			return getPortletDefaultTranslation();
		}
		else
		{
			IDfId transId = getPortletTranslationId(localeCode);

			if (transId == null)
			{
				return null;
			}
			else
			{
				IPcmPortletTranslation trans = (IPcmPortletTranslation)getWcmAppContext().getObject(transId,
					IPcmPortletTranslation.class.getName(), getSession());

				// Translations that are also portlet children get this portlet through init before
				// they are returned.
				if (trans instanceof IPcmPortletChild)
				{
					((IPcmPortletChild)trans).init(this);
				}

				return trans;
			}
		}
	}

	public IPcmPortletDefaultTranslation getPortletDefaultTranslation() throws DfException
	{
		IDfId transId = PcmRelationUtil.getDefaultPortletResourceBundleId(this);

		if (transId == null)
		{
			return null;
		}
		else
		{
			IPcmPortletDefaultTranslation trans = (IPcmPortletDefaultTranslation)getWcmAppContext().getObject(
				transId, IPcmPortletDefaultTranslation.class.getName(), getSession());

			if (trans instanceof IPcmPortletChild)
			{
				((IPcmPortletChild)trans).init(this);
			}

			return trans;
		}
	}

	public IDfList getPortletTranslations() throws DfException
	{
		return PcmRelationUtil.getAllPortletResourceBundles(this);
	}


	public IDfDocument getPortletContent(String localeCode) throws DfException
	{
		return (IDfDocument)getSession().getObject(getPortletContentId(localeCode));
	}

	public IDfId getPortletContentId(String localeCode) throws DfException
	{
		// A null locale code is replaced by the configured default locale code, so content is
		// never looked up with a null locale.
		if (localeCode == null)
		{
			localeCode = getWcmAppContext().getConfig(getSession()).getDefaultLocaleCode();
		}

		IDfId portletContentId = PcmRelationUtil.getPortletContentId(this, localeCode);

		// Both a missing ID and a null-valued ID count as not found, and the exception names the
		// portlet and the locale that was tried.
		if ((portletContentId != null) && !portletContentId.isNull())
		{
			return portletContentId;
		}
		else
		{
			throw new PcmException(
				getWcmAppContext().getLocale(), 
				IPcmException.PCM_PORTLET_CONTENT_NOT_FOUND, 
				getObjectName(), 
				localeCode,
				null);
		}
	}

	/**
	 * Updates the specified portlet content.
	 * 
	 * @param content the new content to use
	 * @param localeCode the portlet locale code
	 * @return the new portlet ID when the portlet is updated
	 */
	public IDfId setPortletContent(ByteArrayOutputStream content, String localeCode) throws DfException
	{
		IDfId portletContentId = getPortletContentId(localeCode);

		IWcmAppContext appContext = getWcmAppContext();
		IWcmContent portletContent = (IWcmContent)appContext.getObject(portletContentId,
			IWcmContent.class.getName(), this.getSession());

		// Checkout happens only when needed, so content that is already checked out is updated
		// within that existing checkout.
		if (!portletContent.isCheckedOut())
		{
			portletContent.checkout();
		}

		// The existing format name is reused, so the new bytes replace the first content page
		// without changing its format.
		String format = portletContent.getFormat().getName();

		// Update portlet source file in its current format
		portletContent.setContentEx(content, format, 0); // 1-st content page

		// The returned ID comes from the checkin helper and can differ from portletContentId when
		// checkin creates a new version.
		return PcmUtil.performCheckinOperation(appContext, getSession(), portletContent);

	}

	/**
	 * Synchronizes this portlet with its target.
	 * 
	 * @param targetId
	 *           ID of the deployment target
	 * 
	 */
	public void synchronize(IDfId targetId) throws DfException
	{
		if (Trace.DEPLOYMENT)
		{
			Trace.println("    Synchronize portlet '" + getObjectName() + "'");
		}

		IDfSession session = getSession();
		IWcmAppContext appContext = getWcmAppContext();

		IPcmDeploymentTarget target = (IPcmDeploymentTarget)appContext.getObject(targetId,
			IPcmDeploymentTarget.class.getName(), session);

		// This string must equal the path built by createFolderByPath below (target path plus the
		// same suffix), because the mirror lookup qualifies on it.
		String resourceFolderPath = target.getFolderPath() + "/WEB-INF/classes/com/seldevia/pcm/resources";
		IDfFolder resourceFolder = PcmUtil.createFolderByPath(target.getFolderPath(),
			"/WEB-INF/classes/com/seldevia/pcm/resources", session);

		IDfId resourceFolderId = resourceFolder.getObjectId();

		// Synchronize each resource bundle
		IDfList resourceBundles = this.getPortletTranslations();

		for (int i = 0; i < resourceBundles.getCount(); i++)
		{
			IDfId resourceBundleId = resourceBundles.getId(i);
			IPcmPortletTranslation resourceBundle = (IPcmPortletTranslation)appContext.getObject(
				resourceBundleId, IPcmPortletTranslation.class.getName(), session);

			// Check for existing mirror resource bundle file
			IDfId mirrorResourceId = session.getIdByQualification("dm_document where FOLDER('"
				+ escapeDql(resourceFolderPath) + "') AND object_name = '"
				+ escapeDql(resourceBundle.getObjectName()) + "'");

			IDfSysObject mirrorResourceBundle;
			boolean bUpdateContent;

			// A newly copied mirror is always written. An existing mirror is rewritten only when
			// its modify date is earlier than the source bundle's, for example a mirror at 10:00
			// and a source at 11:00 gives compareTo < 0, while equal dates skip the update.
			if (mirrorResourceId.isNull())
			{
				// Create new mirror resource bundle
				mirrorResourceId = PcmUtil.performCopyOperation(resourceBundle, resourceFolderId, null);

				// Set default ACL for the new mirror resource bundle
				WcmUtil.setDefaultACL(appContext, mirrorResourceId);

				mirrorResourceBundle = (IDfSysObject)session.getObject(mirrorResourceId);
				bUpdateContent = true;
			}
			else
			{
				mirrorResourceBundle = (IDfSysObject)session.getObject(mirrorResourceId);
				bUpdateContent = mirrorResourceBundle.getModifyDate().compareTo(
					resourceBundle.getModifyDate()) < 0;
			}

			if (bUpdateContent)
			{
				// Update mirror resource bundle content with title, short title and keywords
				updateMirrorResourceBundleContent(resourceBundle, mirrorResourceBundle);

				if (Trace.DEPLOYMENT)
				{
					Trace.println("        Update resource bundle '"
						+ mirrorResourceBundle.getObjectName() + "' content ("
						+ mirrorResourceBundle.getObjectId().getId() + ')');
				}
			}

		}

	}

	/**
	 * Obtains the deployment descriptor of the current portlet. The result is a filtered descriptor, some
	 * elements of which depend on the current target.
	 * 
	 */
	public BufferedStreamResult getPortletDescriptorForDeploy(HashMap resources) throws DfException
	{
		try
		{
			// The transformer is stored in the caller's map under this key, so across calls that
			// share the map the XSL document is read and compiled once. A Transformer must not be
			// used by two threads at once, so one map should not be shared between threads.
			String KEY = "apply-deploy-filter-xsl";
			
			// Reuse a cached transformer if present
			Transformer transformer = (Transformer)resources.get(KEY);

			if (transformer == null)
			{
				TransformerFactory tFactory = TransformerFactory.newInstance();

				IDfDocument xsl = (IDfDocument)getSession().getObjectByPath(
					"/Portal Manager/Configurations/Commons/applyDeploymentFilter.xsl");

				transformer = tFactory.newTransformer(new StreamSource(xsl.getContent()));
				resources.put(KEY, transformer);
			}

			BufferedStreamResult portletResult = new BufferedStreamResult();

			IPcmPortletDescriptor portletDesc = getPortletDescriptor();
			// The descriptor content is the input, and the transformed XML is collected in memory
			// in portletResult.
			transformer.transform(new BufferedStreamSource(portletDesc.getContent()), portletResult);

			if (Trace.DEPLOYMENT)
			{
				Trace.println("      Transformed portlet descriptor.");
			}

			return portletResult;
		}
		catch (TransformerException tfe)
		{
			// The XSL failure is turned into a PcmException that carries the portlet name and the
			// transformer message, and initCause keeps the original for stack traces.
			PcmException pe = new PcmException(
				getWcmAppContext().getLocale(), 
				IPcmException.PCM_TRANSFORM_PORTLET_DESCRIPTOR_FAIL, 
				getObjectName(), 
				tfe.getMessage(), 
				null);
			pe.initCause(tfe);
			throw pe;
		}
	}
	
	/**
	 * Checks in the current portlet.
	 * 
	 * @return  checkin portlet Id
	 */
	public IDfId checkin() throws DfException
	{
		// Remember whether the portlet is in the expired state before checkin
		IWcmConfig wcmConfig = getWcmAppContext().getConfig(getSession());
		// The expired state is read before checkin because the checkin helper returns the ID of a
		// new portlet instance, and afterwards this object is no longer the one the state should
		// be taken from.
		String strExpiredSymbol = wcmConfig.getExpiredSymbol();
		boolean bExpired = isStateOn(strExpiredSymbol);
		IDfId newPortletId = PcmUtil.performCheckinOperation(getWcmAppContext(), getSession(), this);

		// Update relatives to associate to the new portlet instance
		PcmRelationUtil.updatePortletChildRelatives(newPortletId, 
			getWcmAppContext(), getSession());
		
		// Demotion runs after the relatives have been moved to the new portlet ID, and only when
		// the portlet was expired before checkin.
		if (bExpired) // An expired portlet also needs its expired children demoted
		{
			demoteAllChildren2FirstState(strExpiredSymbol);
		}
		
		return newPortletId;
	}
	
	/**
	 * Demotes to their first state all documents related to this portlet by a 'pcm_portlet_'
	 * relation that carry the given expired version label.
	 * 
	 */
	protected void demoteAllChildren2FirstState(String strExpiredSymbol) throws DfException
	{
       // Find the child relatives: "parent = this" and relation_name like 'pcm_portlet_%'
       StringBuffer qry = new StringBuffer(256);
       // The subquery collects children of any relation named with the 'pcm_portlet_' prefix whose
       // parent is this object; the outer query keeps only documents whose version labels include
       // the expired symbol.
       qry.append("SELECT r_object_id FROM dm_document")
          .append(" WHERE r_object_id IN (")
          .append("SELECT child_id FROM dm_relation")
          .append(" WHERE relation_name LIKE 'pcm_portlet_%'")
          .append(" AND parent_id='")
          .append(getObjectId())
          .append("') AND ANY r_version_label='")
          .append(strExpiredSymbol) // We are interested only in expired children
          .append('\'');
       
       IDfQuery iDfquery = new DfQuery();
       iDfquery.setDQL(qry.toString());
       
       IDfSession session = getSession();
       IDfCollection col = iDfquery.execute(session, IDfQuery.DF_READ_QUERY);
       
       try 
       {
           // Each matching document is demoted on its own, and the finally block closes the
           // collection even if a demotion throws.
           while (col.next())
           {
               IDfId objId = col.getId("r_object_id");
               
               // Demote the object to its first lifecycle state
               PcmUtil.demote2FirstState(objId, session);
               
           }
       }
       finally
       {
           if (col != null)
           {
               col.close();
           }
       }
	}

	protected void updateMirrorResourceBundleContent(IPcmPortletTranslation resourceBundle,
		IDfSysObject mirrorResourceBundle) throws DfException
	{
		// Every property already in the source bundle is kept; only the three portlet metadata
		// keys are overwritten.
		Properties rbprop = new Properties();

		try
		{
			// Load resouce from properties file
			rbprop.load(resourceBundle.getContent());

			// Update the portlet definition with the metadata values of properties title, keywords and
			// short_title
			rbprop.setProperty("javax.portlet.title", resourceBundle.getTitle());
			rbprop.setProperty("javax.portlet.short-title", resourceBundle.getShortTitle());
			// Properties.setProperty rejects null values, so the title, short title and keywords
			// must all be non-null here.
			rbprop.setProperty("javax.portlet.keywords", resourceBundle.getKeywords());

			// Save the modified resource properties in memory
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Properties.store still writes a timestamp comment line and escapes non-Latin-1
			// characters, so the mirror bytes can differ from the source file.
			rbprop.store(out, null); // No header comment

			// The content is replaced and then saved on the mirror object itself, not on the
			// source bundle.
			mirrorResourceBundle.setContent(out);
			mirrorResourceBundle.save();
		}
		catch (IOException ioe)
		{
			if (Trace.DEPLOYMENT)
			{
				Trace.println("Fail to update portlet resource bundle '"
					+ resourceBundle.getObjectName() + "' content: " + ioe.getMessage());
			}

			// The I/O failure is rethrown as a PcmException naming the bundle, with the
			// IOException kept as its cause.
			PcmException pe = new PcmException(
				getWcmAppContext().getLocale(), 
				IPcmException.PCM_UPDATE_PORTLET_RESOURCE_BUNDLE_CONTENT_FAIL, 
				resourceBundle.getObjectName(), 
				null,
				null);
			pe.initCause(ioe);
			throw pe;
		}
	}

	// Doubles single quotes so the value can be used inside a DQL string literal
	private static String escapeDql(String value)
	{
		// Null passes through unchanged; otherwise each single quote is doubled, so "a'b" becomes
		// "a''b".
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Holds the folder found by getPortletContentFolder for this instance and stays null until a
	 * lookup finds one.
	 */
	private IDfFolder m_contentFolderPath = null;

}
