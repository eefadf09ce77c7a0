/*
 * Finishes a JSR portlet deployment by turning the shared web.xml template into a target-specific
 * copy, packaging the target folder as a WAR and pointing the target's web cache config at it.
 * Portal setup and per-portlet .portlet generation are inherited unchanged; only the exit step is
 * overridden. That step copies the template into WEB-INF, puts the target's content root directory
 * into its placeholder parameter and saves the result. It then makes sure a "war" subfolder
 * exists, sets it as the web cache config's source folder, zips the target into it and runs the
 * parent's stale .portlet cleanup last.
 */
package com.seldevia.pcm.portlet.env;

import com.seldevia.admin.object.IDfWebCacheConfig;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.PcmZipUtil;
import com.seldevia.pcm.portlet.type.IPcmDeploymentTarget;
import com.seldevia.wcm.WcmParserErrorHandler;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSRDeploymentHandler extends BeaDeploymentHandler {
	public JSRDeploymentHandler() {
	}

	@Override
	public void postSynchornize(IPcmDeploymentTarget deploymentTarget)
			throws DfException {

		ByteArrayOutputStream outputResultStream = null;

		IDfSession session = deploymentTarget.getSession();

		// 1.get web.xml
		IDfDocument defaultWebXml = (IDfDocument) session
				.getObjectByPath("/Portal Manager/Configurations/Commons/web.xml");

		// 2.copy web.xml to WEB-INF
		IDfFolder targetWebFolder = (IDfFolder) session
				.getObjectByPath(deploymentTarget.getFolderPath()
						+ "/WEB-INF");

		// the web.xml of an earlier synchronization gives way to the new copy
		IDfSysObject oldWebXml = (IDfSysObject) session.getObjectByPath(deploymentTarget
				.getFolderPath() + "/WEB-INF/web.xml");
		// All versions of the web.xml from an earlier run are destroyed first, so the copy made
		// next is the only web.xml left in WEB-INF.
		if (oldWebXml != null) {
			oldWebXml.destroyAllVersions();
		}

		IDfId newWebFileId = PcmUtil.performCopyOperation(defaultWebXml,
				targetWebFolder.getObjectId(), null);

		// 3.get the web.xml copy
		IDfDocument newWebFile = (IDfDocument) session.getObject(newWebFileId);

		try {
			// 4.modify web.xml - updating the content_root_dir
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or the external DTD subset
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			parser.setErrorHandler(new WcmParserErrorHandler());
			Document document = parser.parse(newWebFile
					.getContent());
			// The DOCTYPE ids are read now so the serializer can write them back out; without the
			// doctype-public and doctype-system properties the output would carry no DOCTYPE.
			DocumentType docType = document.getDoctype();
			String systemId = docType.getSystemId();
			String publicId = docType.getPublicId();
			NodeList paramList = document.getElementsByTagName("param-value");

			int currentIndex = 0;
			int nodelength = paramList.getLength();
			// Only the first param-value whose text equals TO_BE_REPLACED, ignoring case, is
			// changed; for example, with values "x", "to_be_replaced" and "TO_BE_REPLACED", only
			// the second becomes the content root directory, because of the break.
			for (currentIndex = 0; currentIndex < nodelength; currentIndex++) {
				Node currentNode = paramList.item(currentIndex);

				if (currentNode.getFirstChild().getNodeValue()
						.equalsIgnoreCase("TO_BE_REPLACED")) {
					currentNode.getFirstChild().setNodeValue(
							deploymentTarget.getContentRootDir());
					break;
				}
			}
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty("omit-xml-declaration", "no");
			serializer.setOutputProperty("doctype-public", publicId);
			serializer.setOutputProperty("doctype-system", systemId);
			outputResultStream = new ByteArrayOutputStream();
			StreamResult modifiedContent = new StreamResult(
					outputResultStream);
			serializer.transform(new DOMSource(document),
					modifiedContent);
		} catch (Exception e) {
			// Any parse or serialization failure becomes this exception, so the code after the try
			// only runs once outputResultStream holds the finished content.
			throw new PcmException(Locale.getDefault(), IPcmException.PCM_WAR_COULDNOT_CREATE_WEB_FILE,
					deploymentTarget.getObjectName(), e.getMessage(), null);
		}
		// 5.save the new web.xml content
		newWebFile.checkout();
		// The rewritten content goes onto the checked-out copy, and save() keeps it on the copy's
		// current version instead of checking in a new one.
		newWebFile.setContent(outputResultStream);
		newWebFile.save();

		// 6.create a 'war' folder under the deployment folder
		IDfEnumeration enumObjectPaths = session.getObjectPaths(deploymentTarget
				.getObjectId());
		// Only the first path of the deployment target is used. The object at that path names the
		// WAR: a target named "hr" on portal server "srv" gives "hr-srv.war".
		IDfObjectPath objectPath = (IDfObjectPath) enumObjectPaths.nextElement();
		String strObjectPath = objectPath.getFullPath();

		IDfSysObject parentObject = (IDfSysObject) session
				.getObjectByPath(strObjectPath);
		String warFileName = parentObject.getObjectName() + "-"
				+ deploymentTarget.getPortalServer() + ".war";

		// The "war" folder is searched only directly inside the deployment target. It is created
		// on the first deployment and reused afterwards, so repeated runs don't pile up extra
		// folders.
		IDfFolder warfileFolder = (IDfFolder) session
				.getObjectByQualification("dm_folder where object_name='war' and Folder(ID('"
						+ deploymentTarget.getObjectId() + "'))");
		if (warfileFolder == null)
		{
			warfileFolder = (IDfFolder) session.newObject("dm_folder");
			warfileFolder.setObjectName("war");
			warfileFolder.link(deploymentTarget.getObjectId().getId());
			warfileFolder.save();
		}

		// 7.point the webcacheconfig to the 'war' folder
		IDfId sourceDeployFolderId = warfileFolder.getObjectId();
		// The target's web cache config is repointed to the war folder, so the war folder is now
		// its source folder.
		IDfId webcacheConfigId = deploymentTarget
				.getPortletDeploymentWebCacheConfigId();
		IDfWebCacheConfig config = (IDfWebCacheConfig) session
				.getObject(webcacheConfigId);
		config.setSourceFolderID(sourceDeployFolderId);
		config.save();

		// 8.create zip file in this war folder: Creates the zip file that will
		// be published to the portlet engine to deploy the JSR portlet

		PcmZipUtil.createZip(warfileFolder.getObjectId(),
				deploymentTarget.getFolderPath(), warFileName, session);

		// 9.remove stale .portlet documents
		super.postSynchornize(deploymentTarget);
	}
}
