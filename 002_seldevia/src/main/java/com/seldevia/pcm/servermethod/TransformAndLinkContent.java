package com.seldevia.pcm.servermethod;

import com.seldevia.bpm.rtutil.ActivityParameter;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.mthdservlet.IDmMethod;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.descriptor.WorkflowConfigDomObj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * XSL transform request content and link to specified folder
 */
public class TransformAndLinkContent extends BPMActivity implements IDmMethod {

  /**
   * The order matters: the workitem must be acquired before its id is used to read activity
   * parameters. It is completed only after the content is linked or saved, so any exception leaves
   * it uncompleted. The session is released in every case.
   */
  public void execute(Map params, OutputStream ostream) throws Exception {

    // Get the Documentum docbase session object
    IDfSession session = null;
    try {
      OutputStream outputResultStream = null;

      initWorkflowParams(params);

      // Login the method.
      login();

      // Acquire the workitem passed to this method
      acquireWorkitem();

      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "-----------Workitem acquired----------");

      // Retrieve workflow Activity custom parameters set at workflow design time
      ActivityParameter ap = new ActivityParameter();
      ap.init(this.getSessionManager(), this.getDocbase());
      // Activity parameters are keyed by the acquired workitem's id.
      IDfProperties props = ap.getParameters(new DfId(this.getWorkitemId()));

      // packageName - name of the workflow package with content file to transform
      String resultPackage = props.getString("packageName");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "packageName:    " + resultPackage);

      // configPackage - name of the workflow package with workflow configuration options file
      String configPackage = props.getString("configPackage");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "configPackage:  " + configPackage);

      // portletPackage - name of the workflow package with portlet to publish
      String portletPackage = props.getString("portletPackage");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "portletPackage: " + portletPackage);

      // xslfile Documentum document Id with XSL document to use in transformation process
      IDfId xslDocId = props.getId("xslfile");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "xslfile ID:     " + xslDocId.getId());
      
      // doTransform - transformation is required flag
      // If doTransform = true, content file is transformed before linking
      boolean doTransform = props.getBoolean("doTransform");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "doTransform:    " + Boolean.toString(doTransform));

      // Get the ID of the uploaded document from the package
      IDfId requestDocId = getPackageObjectIdByName(resultPackage);
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Request content ID: " + requestDocId.getId());

      // Get configuration file ID
      IDfId configDocId = getPackageObjectIdByName(configPackage);
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Config ID:          " + configDocId.getId());

      // Get portlet object ID from parameter
      IDfId portletId = getPackageObjectIdByName(portletPackage);
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Portlet ID:         " + portletId.getId());

      // get session to workflow docbase
      session = getSession();

      // Get folder path and file name from configuration file
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Reading workflow config options file");
      WorkflowConfigDomObj pd = new WorkflowConfigDomObj(
              ((IDfDocument) session.getObject(configDocId)).getContent());
      String contentPath = pd.getFixedParam("content_destination");
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "content_destination = " + contentPath);
      // The path splits at its last "/": "/Portal/news/body.xml" gives folder "/Portal/news" and
      // name "body.xml". A path with no "/" gives -1 here, and substring(0, -1) throws.
      int folderPathInd = contentPath.lastIndexOf("/");
      String folderPath = contentPath.substring(0, folderPathInd);
      String contentFileName = contentPath.substring(folderPathInd+1);
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Content folder path=" + folderPath + " name=" + contentFileName);

      // Read portlet publish states
      String[] states = getPortletPublishStates(portletId, session);

      IDfDocument requestDoc = (IDfDocument) session.getObject(requestDocId);
      if (!doTransform) {
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Transformation is not requested. Link the content to folder " + folderPath);

        // Delete old portlet content if exist
        deleteOldContents(folderPath, contentFileName, states, session);

        // rename request document to content destination name
        requestDoc.setObjectName(contentFileName);

        // link to the destination folder
        requestDoc.link(folderPath);

        // unlink from /Temp
        String folderIds = requestDoc.getAllRepeatingStrings("i_folder_id", ",");
        // Unlink from /Temp only if one of the document's folders has an id starting with "0c" and
        // is named "Temp". Otherwise the document stays linked where it was.
        for (StringTokenizer tokens = new StringTokenizer(folderIds, ","); tokens.hasMoreTokens(); ) {
          String folderId = tokens.nextToken();
          if (folderId.startsWith("0c")
              && session.getObject(new DfId(folderId)).getString("object_name").equals("Temp")) {
            requestDoc.unlink("/Temp");
            break;
          }
        }

        String strVerionLabels = arrayToString(states);
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Mark content with labels: " + strVerionLabels);
        // All publish states are applied as version labels in one comma-separated call, then saved
        // together with the new name and links.
        requestDoc.mark(strVerionLabels);
        requestDoc.save();
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Content file linked to the folder " + folderPath);
      } else {
        // Get request document content as an InputStream
        ByteArrayInputStream responseDoc = requestDoc.getContent();
        
        // Get XSL document content as an input stream
        ByteArrayInputStream xslDoc = ((IDfDocument) session.getObject(xslDocId)).getContent();
    
        // Create the TransformerFactory
        outputResultStream = (OutputStream) new ByteArrayOutputStream();
    
        // The namespace-aware parser reads the request content with external general entities,
        // parameter entities and external DTD loading turned off. The XSL is read through the
        // factory's defaults.
        TransformerFactory tFactory = TransformerFactory.newInstance();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    
        StreamResult defaultXML = new StreamResult(outputResultStream);
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Transformation process started");

        /* Transform the ResponseDoc document into acceptable format using xslt.   *
         * Write the new generated content to the ResultDoc document.             */
        Transformer transformer = tFactory.newTransformer(new StreamSource(xslDoc));
        transformer.transform(new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(responseDoc)), defaultXML);
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Transformation process finished");
      
        // Save the transformated content in the DFC document (resultDoc)
        IDfId newDocId = saveResultsDoc(session,
            (ByteArrayOutputStream) outputResultStream, folderPath, contentFileName, states);
        if (Trace.PCMTRANSFORMLINK) {
          if (newDocId != null)
            Trace.println(theClass, "New portlet content ID = " + newDocId.getId());
          else
            Trace.println(theClass, "saveResultsDoc() method returned null ID");
        }
      }

      // Complete the workitem. This also releases the workitem.
      completeWorkitem();
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "----------Workitem completed----------");
    }
    catch (DfException e) {
      // Only DfException is printed before being rethrown; other exceptions propagate unprinted.
      // In both cases the workitem is not completed.
      e.printStackTrace();
      throw e;
    }
    finally {
      if (session != null)
        releaseSession(session);
    }
  }

  /**
   * Try to delete old content from folder
   * @param strFolderPath Package folder path
   * @param strFileName Content file name
   * @param states Publish states
   * @param session Session
   * @throws DfException 
   */
  protected static void deleteOldContents(String strFolderPath, String strFileName,
      String[] states, IDfSession session) throws DfException {
    // Find other content in folder. Look only for content with expected names
    StringBuffer dql = new StringBuffer(256)
      .append("select r_object_id from dm_document where folder ('")
      .append(DfUtil.escapeQuotedString(strFolderPath))
      .append("') and object_name = '")
      .append(DfUtil.escapeQuotedString(strFileName))
      .append("' and any r_version_label in (");
    // Builds the label list from the publish states, for example {"A","B"} gives ('A','B'). Unlike
    // the folder and the name, labels are appended without escaping. An empty array leaves the
    // list empty.
    for (int i = 0; i < states.length; i++) {
      if (i > 0)
        dql.append(',');
      dql.append('\'').append(states[i]).append('\'');
    }
    dql.append(')');
    if (Trace.PCMTRANSFORMLINK)
      Trace.println(theClass, "Search for old content to delete: " + dql.toString());
    DfQuery query = new DfQuery();
    query.setDQL(dql.toString());
    // The collection is closed in finally, even when destroy throws partway through the results.
    IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
    try {
      // existing content files found, delete them
      while (col.next()) {
        IDfId oldContentId = col.getId("r_object_id");
        IDfSysObject oldContent = (IDfSysObject) session.getObject(oldContentId);
        oldContent.destroy();
        
        if (Trace.PCMTRANSFORMLINK)
          Trace.println(theClass, "Delete old content: " + oldContentId.getId());
      }
    } finally {
      if (col != null) {
        col.close();
      }
    }
  }

  /**
   * Save results document to repository
   * @param session Session
   * @param bos Transformed content
   * @param folderPath Destination folder path
   * @param objectName Content file name
   * @param states Publish states
   * @return ID of the new document
   * @throws DfException
   */
  private static IDfId saveResultsDoc(IDfSession session, ByteArrayOutputStream bos, String folderPath, String objectName,
      String[] states) throws DfException
  {
    // Existing contents with this name and these states are deleted first, so after the save the
    // folder holds only the new document under these labels.
    try {
      // Delete old portlet content if exist
      deleteOldContents(folderPath, objectName, states, session);
      
      // Get a IDfDocument object and set initial properties.
      IDfDocument document = (IDfDocument) session.newObject("dm_document");
      document.setObjectName(objectName);
      // The content is stored with content type "xml" regardless of what the XSL produced.
      document.setContentType("xml");
      document.setContent(bos);

      // Link to the folder specified by the user and save the document in the docbase.
      document.link(folderPath);
      // The first save creates the object. The labels are then marked and persisted by the second
      // save.
      document.save();

      // Mark content with all defined states
      String strVerionLabels = arrayToString(states);
      if (Trace.PCMTRANSFORMLINK)
        Trace.println(theClass, "Mark content with labels: " + strVerionLabels);
      document.mark(strVerionLabels);
      document.save();

      // Get the new document ID
      IDfId idfid = document.getObjectId();
      return idfid;
    }
    catch (DfException e) {
      e.printStackTrace();
      throw e;
    }
  } // saveResultsDoc


  /**
   * Joins entries with commas: {"A","B"} gives "A,B", and an empty array gives "".
   */
  private static String arrayToString(String[] array)
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < array.length; i++)
    {
      if (i > 0)
      {
        buf.append(',');
      }
      buf.append(array[i]);

    }
    return buf.toString();
  }

  private static final Class theClass = TransformAndLinkContent.class;
}
