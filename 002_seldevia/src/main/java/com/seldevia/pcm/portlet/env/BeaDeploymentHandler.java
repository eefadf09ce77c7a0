package com.seldevia.pcm.portlet.env;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.pcm.portlet.type.IPcmPortalFolder;
import com.seldevia.pcm.portlet.type.IPcmPortlet;
import com.seldevia.wcm.transformation.resolver.PcmURSingleSourceResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Writes one BEA .portlet XML document per portlet into the target's /portlets sub-folder, then
 * deletes the .portlet documents not written in this deployment. The fields carry state across the
 * three calls, so an instance serves one deployment at a time.
 */
public class BeaDeploymentHandler implements IDeploymentHandler {
	public BeaDeploymentHandler() {
	}

	/**
	 * This must run before synchronizePortlet. Otherwise m_synPortlets is null and recording the
	 * first id throws a NullPointerException. A fresh set per deployment keeps ids from an earlier
	 * run from protecting stale documents.
	 */
	public void synchronizePortal(IPcmPortalFolder portal,
			IPcmDeploymentTarget deploymentTarget) throws DfException {
		// create the container of portlets
		m_synPortlets = new HashSet();
	}

	public void synchronizePortlet(IPcmPortlet portlet,
			IPcmDeploymentTarget deploymentTarget, BufferedStreamResult sr)
			throws DfException {
		IDfSession session = deploymentTarget.getSession();
		BufferedStreamResult bsr = null;
		if (Trace.DEPLOYMENT)
			Trace.println("      BEA - synchronize portlet:");
		try {
			// The stylesheet and template are read once per deployment. postSynchornize nulls
			// them, so the next deployment rereads both from the repository.
			if (m_transformer == null) {
				// create the transformer from stylesheet
				TransformerFactory tFactory = TransformerFactory.newInstance();
				IDfDocument xsl = (IDfDocument) session
						.getObjectByPath("/Portal Manager/Configurations/Commons/createBeaDotPortletFile.xsl");
				m_transformer = tFactory.newTransformer(new StreamSource(xsl
						.getContent()));

				// cache the template
				IDfDocument templateXml = (IDfDocument) session
						.getObjectByPath("/Portal Manager/Configurations/Commons/beaDotPortletFileTemplate.xml");
				m_template = templateXml.getContent();
			}
			// This rewinds the shared template stream so every portlet reads it from the start.
			// Without the rewind, the second portlet would transform an exhausted stream.
			m_template.reset();

			// create the result stream
			bsr = new BufferedStreamResult();

			// execute transformer
			m_transformer.setParameter("resolverPrefix", URI_RESOLVER_PREFIX);
			// The resolver and parameter are set for every portlet because sr, the portlet's own
			// content, differs on each call. The stylesheet gets the prefix and the resolver
			// serves sr for it.
			m_transformer.setURIResolver(new PcmURSingleSourceResolver(
					URI_RESOLVER_PREFIX, new BufferedStreamSource(sr)));
			m_transformer.transform(new BufferedStreamSource(m_template), bsr);
			if (Trace.DEPLOYMENT)
				Trace.println("        Transformed '"
						+ portlet.getObjectName() + ".portlet" + '\'');
		} catch (TransformerException tre) {
			// Only transform failures are wrapped here. DfException from the repository lookups
			// propagates unchanged.
			throw new PcmException(Locale.getDefault(), IPcmException.PCM_GENERATE_BEA_PORTLET_XML_FAIL, deploymentTarget
					.getObjectName(), tre.getMessage(), null);
		}

		// create the /portlets sub-folder under deployment target
		// for the first time
		IDfFolder portletsFolder = PcmUtil.createFolderByPath(deploymentTarget
				.getFolderPath(0), PORTLETS_DIR, session);

		// 'synchronize' the dm_document residing in the /portlets
		// sub-folder, with the same name as the <link-portlet>.portlet
		String strPortletName = portlet.getObjectName() + ".portlet";

		// look up the corresponding dm_document
		StringBuffer path = new StringBuffer(deploymentTarget.getFolderPath(0))
				.append(PORTLETS_DIR).append('/').append(strPortletName);
		IDfDocument portletXml = (IDfDocument) session
				.getObjectByPath(path.toString());
		IDfId newId;
		if (portletXml == null) {
			// use the default PCM ACL for the new document
			IDfACL pcmACL = PcmUtil.getDefaultACL(session);

			// this is a new <link-portlet>, create new document(name is name
			// of <link-portlet>.portlet) under the /portlets sub-folder and
			// store the transformed PCM xml content into the document
			portletXml = (IDfDocument) session.newObject("dm_document");
			portletXml.setObjectName(strPortletName);
			portletXml.link(portletsFolder.getObjectId().getId());
			portletXml.setACL(pcmACL);
			portletXml.setContentEx(bsr.toByteArrayOutputStream(), "crtext", 0);
			portletXml.save();
			newId = portletXml.getObjectId();
			if (Trace.DEPLOYMENT)
				Trace.println("        Created '" + path.toString() + '\'');
		} else {
			// this is a modification to an existing portlet, all we need to
			// do is check in a new version with the new content,
			// keyed with the same name as before
			portletXml.checkout();
			portletXml.setContent(bsr.toByteArrayOutputStream());
			// checkin yields the id of the new version, which differs from the checked-out one.
			// That new id is what gets recorded, so the cleanup query must return this same id or
			// it deletes the document.
			newId = portletXml.checkin(false, null);
			if (Trace.DEPLOYMENT)
				Trace.println("        Check in a new version of '"
						+ path.toString() + '\'');
		}

		// add to the synchronized portlets
		m_synPortlets.add(newId);
	}

	/**
	 * Deletes every *.portlet document in /portlets whose id was not recorded during this
	 * deployment. If synchronizePortal never ran, m_synPortlets is null and the first query row
	 * throws.
	 */
	public void postSynchornize(IPcmDeploymentTarget deploymentTarget)
			throws DfException {
		if (Trace.DEPLOYMENT)
			Trace.println("  BEA - post synchronize");
		try {
			IDfSession session = deploymentTarget.getSession();

			// clean up, sync is done, the /portlets sub-folder
			// should not contain any more dm_document(portlet)'s
			// than the <link-portlet>'s
			IDfDeleteOperation deleteOp = null;
			// Single quotes in the folder path are doubled for the DQL string literal, e.g.
			// /Dept'A becomes /Dept''A. PORTLETS_DIR is appended after the escaping.
			StringBuffer dql = new StringBuffer(700).append(
					"SELECT r_object_id, object_name FROM dm_document").append(
					" WHERE FOLDER('").append(
					deploymentTarget.getFolderPath(0).replace("'", "''")).append(PORTLETS_DIR)
					.append("') AND object_name LIKE '%.portlet'");
			IDfQuery query = new DfQuery();
			query.setDQL(dql.toString());
			IDfCollection collection = query.execute(session,
					IDfQuery.DF_READ_QUERY);
			try {
				while (collection.next()) {
					IDfId objId = collection.getId("r_object_id");

					// .portlet in /portlets sub-folder was not synchronized
					// during this deployment, delete it
					if (!m_synPortlets.contains(objId)) {
						// The operation is built lazily, so nothing executes when no document is
						// stale.
						if (deleteOp == null) {
							deleteOp = new DfClientX().getDeleteOperation();
							// delete all versions
							deleteOp.setVersionDeletionPolicy(2);
						}
						deleteOp.add(session.getObject(objId));
						if (Trace.DEPLOYMENT)
							Trace.println("    Delete '"
									+ collection.getString("object_name")
									+ "' (" + objId.getId() + ')');
					}
				}
			} finally {
				// The collection is closed before the delete runs and also when getId or getObject
				// throws.
				if (collection != null) {
					collection.close();
					collection = null;
				}
			}

			if (deleteOp != null) {
				// execute returns false on failure. Messages are listed only when tracing, and
				// only the first error's message reaches the exception. An empty error list ends
				// without throwing.
				if (deleteOp.execute()) {
					if (Trace.DEPLOYMENT)
						Trace.println("    Delete success.");
				} else {
					IDfList list = deleteOp.getErrors();
					int count = list.getCount();
					if (Trace.DEPLOYMENT) {
						Trace.println("    Delete fail:");
						for (int i = 0; i < count; i++) {
							IDfOperationError opErr = (IDfOperationError) list
									.get(i);
							Trace.println("    - " + opErr.getMessage());
						}
					}
					if (count > 0) {
						IDfOperationError opErr = (IDfOperationError) list
								.get(0);
						throw new PcmException(Locale.getDefault(), IPcmException.PCM_DELETE_BEA_PORTLET_FILE_FAIL,
								deploymentTarget.getObjectName(), opErr
										.getMessage(), null);
					}
				}
			}
		} finally {
			// These are cleared even on failure, so a later deployment never reuses a stylesheet
			// or template loaded for an earlier one.
			m_transformer = null;
			m_template = null;
		}
	}

	/** the transformer used to generate BEA .portlet from PCM xml */
	protected Transformer m_transformer = null;

	/** template used to generate BEA .portlet xml, defaulted to null */
	protected ByteArrayInputStream m_template;

	/**
	 * the set that contains id's of all the .portlet that is synchronized during
	 * a deployment
	 */
	protected HashSet m_synPortlets;

	/**
	 * This carries its own leading slash because it is appended straight to the folder path, e.g.
	 * /Target + /portlets.
	 */
	protected static final String PORTLETS_DIR = "/portlets";

	private static final String URI_RESOLVER_PREFIX = "/portlet-resolver/";

}
