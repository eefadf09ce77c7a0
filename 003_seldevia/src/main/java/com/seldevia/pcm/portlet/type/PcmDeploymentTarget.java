/*
 * Mirrors one portal's portlets into a repository folder laid out as a deployable web application,
 * and keeps that folder in step with the portal. synchronize drives the flow: it optionally
 * empties the folder, then lets a server-specific deployment handler act on the portal. Next it
 * makes sure the runtime properties file carries the current content URL, and merges every
 * portlet's descriptor into one WEB-INF/portlet.xml with an XSL stylesheet. Finally it reconciles
 * template relations with the templates the portlets use, parents included. Handler class names
 * come from a resource bundle that is loaded once into static fields shared by all instances.
 * Destroying a target empties it, deletes its two related web cache configs, then deletes the
 * folder itself.
 */
package com.seldevia.pcm.portlet.type;

import com.seldevia.admin.DaSession;
import com.seldevia.admin.IDaSession;
import com.seldevia.admin.object.IDfWebCacheConfig;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.pcm.portlet.PcmException;
import com.seldevia.pcm.portlet.IPcmException;
import com.seldevia.pcm.portlet.PcmRelation;
import com.seldevia.pcm.portlet.PcmRelationUtil;
import com.seldevia.pcm.portlet.PcmUtil;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.pcm.portlet.env.IDeploymentHandler;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.transformation.resolver.PcmURSingleSourceResolver;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.type.WcmFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * A deployment target folder. It receives synchronization from a given portal
 * and prepares the target portal server to run all the portlets coming from
 * that portal.
 * 
 * @see IPcmDeploymentTarget
 */
public class PcmDeploymentTarget extends WcmFolder implements
    IPcmDeploymentTarget
{
  /**
   * No args constructor
   */
  public PcmDeploymentTarget()
  {
    super();
  }

  public boolean isOutOfSync() throws DfException
  {
    // Cleared by synchronize only after a run finishes without an exception.
    return getBoolean(ATTR_OUT_OF_SYNCH);
  }

  public void setOutOfSync(boolean bOutOfSync) throws DfException
  {
    setBoolean(ATTR_OUT_OF_SYNCH, bOutOfSync);
  }

  public String getPublishState() throws DfException
  {
    // The publish state decides which of the portal's portlets getPortalPortlets takes into this
    // target.
    return getString("publish_state");
  }

  public void setPublishState(String strState) throws DfException
  {
    setString("publish_state", strState);
  }

  public String getPortalServer() throws DfException
  {
    // Server name and version together select the deployment handler in getDeploymentHandler.
    return getString("portal_server");
  }

  public void setPortalServer(String strServer) throws DfException
  {
    setString("portal_server", strServer);
  }

  public String getPortalServerVersion() throws DfException
  {
    return getString("portal_server_version");
  }

  public void setPortalServerVersion(String strVersion) throws DfException
  {
    setString("portal_server_version", strVersion);
  }

  public String getContentURL() throws DfException
  {
    // This URL is written into the runtime properties file under the portlet.resource_root key by
    // synchronizeTarget.
    return getString("content_url");
  }

  public void setContentURL(String strURL) throws DfException
  {
    setString("content_url", strURL);
  }

  public String getContentRootDir() throws DfException
  {
    return getString("content_root");
  }

  public void setContentRootDir(String strRootDir) throws DfException
  {
    setString("content_root", strRootDir);
  }

  /**
   * Returns the first of the folder's paths that starts with the Portals prefix and caches it in
   * m_strFolderPath. If none matches, null is returned and the search is repeated on the next
   * call. Every DQL query and repository path built in this class is based on this value.
   */
  public String getFolderPath() throws DfException
  {
    if (m_strFolderPath == null)
    {
      int count = getFolderPathCount();
      for (int i = 0; i < count; i++)
      {
        String path = getFolderPath(i);
        // A folder can be linked under several parents. For example, with paths "/Other/T" and
        // "/Portal Manager/Portals/P/T", only the second is chosen.
        if (path.startsWith("/Portal Manager/Portals"))
        {
          m_strFolderPath = path;
          break;
        }
      }
    }
    return m_strFolderPath;
  }

  public void synchronize(IDfId portalFolderId, boolean bFull)
      throws DfException
  {
    IDfSession session = getSession();
    IWcmAppContext appContext = getWcmAppContext();
    // The portal folder is loaded through its interface name, so the cast below relies on the
    // repository returning that type.
    IPcmPortalFolder portalFolder = (IPcmPortalFolder) session
        .getObjectWithInterface(portalFolderId, IPcmPortalFolder.class.getName());

    if (Trace.DEPLOYMENT)
      Trace.println("Synchronize portal '" + portalFolder.getObjectName()
          + "' to target '" + this.getObjectName() + '\'');

    // A full run deletes all documents, subfolders and template relations before rebuilding.
    // Otherwise the existing portlet.xml and runtime config get new versions in place.
    if (bFull)
    {
      empty();
    }

    try
    {
      // Let the portal server specific handler synchronize the portal
      IDeploymentHandler handler = getDeploymentHandler();
      // The handler is null when no bundle, no matching entry or no usable class exists, and the
      // run then continues without server-specific steps.
      if (handler != null)
      {
        handler.synchronizePortal(portalFolder, this);
      }

      // Synchronize default setting from configuration folder
      synchronizeTarget();

      // Synchronize all portlet
      IPcmPortlet[] portlets = getPortalPortlets(portalFolder, appContext);
      // The same portlet array feeds both the descriptor merge and the template collection, so
      // both see one consistent set. postSynchornize runs last, after templates are done.
      synchronizePortlets(portlets, handler);

      HashMap templates = getPortletsTemplates(portlets, appContext);
      synchronizeTemplates(templates, appContext);
      if (handler != null)
      {
        handler.postSynchornize(this);
      }
    }
    catch (DfException dfe)
    {
      // Rethrowing skips the flag reset, date stamp and save below, so a failed run leaves the
      // target marked as it was.
      if (Trace.DEPLOYMENT)
        Trace.println("Synchronize fail: " + dfe.toString());
      throw dfe;
    }

    setOutOfSync(false);
    setTime(ATTR_SYNCHRONIZE_DATE, new DfTime());
    // One save persists both the cleared flag and the new synchronize date.
    save();

    if (Trace.DEPLOYMENT)
      Trace
          .println("Synchronization success --------------------------------------");
  }

  public void empty() throws DfException, PcmException
  {
    if (Trace.DEPLOYMENT)
      Trace.println("Empty target '" + this.getObjectName() + "' ("
          + this.getObjectId().getId() + ')');

    IDfSession session = this.getSession();

    // 1. remove all documents from target
    StringBuffer dql = new StringBuffer();
    // DESCEND covers documents in every subfolder. i_folder_id is selected because it is
    // repeating, and its value count tells how many folders a document is linked into.
    dql
        .append("SELECT r_object_id, object_name, i_folder_id FROM dm_document");
    // quoteDql doubles single quotes, so a path such as "/a/O'Neil" becomes "/a/O''Neil" inside
    // the DQL literal.
    dql.append(" WHERE FOLDER('" + quoteDql(getFolderPath())
        + "', DESCEND) ORDER BY 1");
    if (Trace.DEPLOYMENT)
      Trace.println("Query Used To Retrieve objects in path " + dql.toString());
    IDfQuery query = new DfQuery();
    query.setDQL(dql.toString());
    IDfCollection col = query.execute(session, IDfQuery.DF_QUERY);
    try
    {
      if (Trace.DEPLOYMENT)
        Trace.println("  Check documents: (name,folder count)");
      while (col.next())
      {
        IDfId docId = col.getId("r_object_id");
        int folderCnt = col.getValueCount("i_folder_id");
        if (Trace.DEPLOYMENT)
          Trace.println("  " + col.getString("object_name") + "," + folderCnt);
        IDfSysObject doc = (IDfSysObject) session.getObject(docId);
        try
        {
          // A false return means unlinking did not succeed, and it is reported with the document
          // name and the target path.
          if (!PcmUtil.unlinkAllVersionsFromFolder(doc, this.getFolderPath()))
          {
            throw new PcmException(this.getWcmAppContext().getLocale(),
                IPcmException.PCM_UNLINK_OBJECT_FROM_TARGET_FAIL, col
                    .getString("object_name"), this.getFolderPath(), null);
          }
        }
        catch (DfException dfe)
        {
          // If unlinking throws and the document sits in fewer than two folders, it belongs to
          // this target alone, so all its versions are destroyed instead. A document shared with
          // other folders ends the run with a generic message, after the cause is traced.
          if (folderCnt < 2)
          {
            doc.destroyAllVersions();
            continue;
          }

          String errMessage = "Unlink & save exception in PcmDeploymentTarget.empty()";
          Trace.println(errMessage + " message: " + dfe.getMessage());
          throw new DfException(errMessage);
        }
      }
    }
    finally
    {
      // The collection is closed on every exit path, and nulling it marks it as handled.
      if (col != null)
      {
        col.close();
        col = null;
      }
    }

    // 2. recursively destroy all subfolders
    dql = new StringBuffer();
    // Without DESCEND this returns only the direct child folders. Deeper levels are reached by
    // destroyFolders.
    dql.append("SELECT r_object_id FROM dm_folder WHERE FOLDER('").append(
        quoteDql(getFolderPath())).append("')");
    query.setDQL(dql.toString());
    col = query.execute(session, IDfQuery.DF_READ_QUERY);
    try
    {
      Hashtable folderList = new Hashtable();
      while (col.next())
      {
        IDfId folderId = col.getId("r_object_id");
        IDfFolder folder = (IDfFolder) session.getObject(folderId);
        String path = folder.getFolderPath(0);

        if (Trace.DEPLOYMENT)
          Trace.println("1st subfolder path: " + path);

        // Each child folder object is kept as the key, and its first path as the value for the
        // recursive descent.
        folderList.put(folder, path);
        if (Trace.DEPLOYMENT)
          Trace.println("  Target for Delete '" + folder.getObjectName()
              + "' (" + folderId.getId() + ')');
      }
      if (folderList.size() > 0)
      {
        // The cursor is closed before deletion starts, so no query is left open while folders are
        // destroyed. The finally block then sees null and does nothing.
        if (col != null)
        {
          col.close();
          col = null;
        }

        destroyFolders(folderList, session);
      }
    }
    finally
    {
      if (col != null)
      {
        col.close();
        col = null;
      }
    }

    if (Trace.DEPLOYMENT)
      Trace
          .println("Empty success -----------------------------------------------");

    // 3. remove all template relations
    PcmRelationUtil.removeSynchronizedTemplates(this);
  }

  /**
   * Deletes folders depth first. For each path it queries the direct child folders and recurses on
   * them, then destroys the folders of its own map once all descendants are gone. Example: for A
   * containing B containing C, the call with {A} finds {B}, the call with {B} finds {C}, and the
   * call with {C} finds nothing. C is destroyed, then B, then A. An empty map does nothing.
   */
  public void destroyFolders(Hashtable in_folderList, IDfSession session)
      throws DfException
  {
    StringBuffer dql = null;

    Collection paths = in_folderList.values();
    Iterator pathIter = paths.iterator();
    while (pathIter.hasNext())
    {
      dql = new StringBuffer();
      dql.append("SELECT r_object_id FROM dm_folder WHERE FOLDER('").append(
          quoteDql((String) pathIter.next())).append("')");

      IDfQuery query = new DfQuery();
      query.setDQL(dql.toString());

      // A new query object is used per path, and its cursor is closed before recursing, as in
      // empty.
      IDfCollection col = query.execute(session, IDfQuery.DF_READ_QUERY);
      try
      {
        Hashtable folderList = new Hashtable();
        while (col.next())
        {
          IDfId folderId = col.getId("r_object_id");
          IDfFolder folder = (IDfFolder) session.getObject(folderId);
          String path = folder.getFolderPath(0);

          if (Trace.DEPLOYMENT)
            Trace.println("Descendant folder path: " + path);

          folderList.put(folder, path);
          if (Trace.DEPLOYMENT)
            Trace.println("  Target for Delete '" + folder.getObjectName()
                + "' (" + folderId.getId() + ')');
        }
        if (folderList.size() > 0)
        {
          if (col != null)
          {
            col.close();
            col = null;
          }

          destroyFolders(folderList, session);
        }
      }
      finally
      {
        if (col != null)
        {
          col.close();
          col = null;
        }
      }
    }

    // Destruction starts only after every path in this map has been descended and emptied of
    // subfolders.
    Enumeration folders = in_folderList.keys();

    while (folders.hasMoreElements())
    {
      IDfFolder folder = (IDfFolder) (folders.nextElement());

      if (Trace.DEPLOYMENT)
        Trace.println("  Delete Folder '" + folder.getObjectName());

      folder.destroy();
    }
  }

  /**
   * Escapes single quotes for use inside a quoted DQL string literal.
   */
  private static String quoteDql(String value)
  {
    // Null passes through unchanged. "it's" becomes "it''s", the DQL form of a quote inside a
    // string literal.
    return value == null ? null : value.replace("'", "''");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.seldevia.fc.client.IDfPersistentObject#destroy()
   */
  @Override
  public void destroy() throws DfException
  {
    // Delete all document first
    empty();

    // Then destroy all deploy related webcache job
    IDaSession daSession = DaSession.getDaSession(getSession());

    // Each config is deleted only when a relation to it exists; a null id skips that step.
    IDfId deployWebCacheId = getPortletDeploymentWebCacheConfigId();
    if (deployWebCacheId != null)
    {
      IDfWebCacheConfig deployWebCache = (IDfWebCacheConfig) daSession
          .getObject(deployWebCacheId);
      deployWebCache.destroy();
    }

    IDfId contentWebCacheId = getContentWebCacheConfigId();
    if (contentWebCacheId != null)
    {
      IDfWebCacheConfig contentWebCache = (IDfWebCacheConfig) daSession
          .getObject(contentWebCacheId);
      contentWebCache.destroy();
    }

    // Finally destroy itself
    super.destroy();
  }

  public IDfId getPortletDeploymentWebCacheConfigId() throws DfException
  {
    // The id is read from a relation on this target and is null when no such relation exists.
    return PcmRelationUtil.getTargetDeployWebCacheConfigId(this);
  }

  public IDfId getContentWebCacheConfigId() throws DfException
  {
    // The id is read from a relation on this target and is null when no such relation exists.
    return PcmRelationUtil.getTargetContentWebCacheConfigId(this);
  }

  protected IPcmPortlet[] getPortalPortlets(IPcmPortalFolder portalFolder,
      IWcmAppContext appContext) throws DfException
  {
    // The array has one slot per id, and each portlet is loaded through the application context as
    // IPcmPortlet.
    IDfList portletIds = portalFolder.getPortlets(getPublishState());
    IPcmPortlet[] portlets = new IPcmPortlet[portletIds.getCount()];
    for (int i = 0; i < portlets.length; i++)
    {
      portlets[i] = (IPcmPortlet) appContext.getObject(portletIds.getId(i),
          IPcmPortlet.class.getName(), getSession());
    }
    return portlets;
  }

  protected IDfDocument getDefaultPortletXml() throws DfException
  {
    // This shared default is both the starting point of the descriptor merge and the content used
    // when the portal has no portlets.
    return (IDfDocument) getSession().getObjectByPath(
        "/Portal Manager/Configurations/Commons/portlet.xml");
  }

  protected void synchronizeTarget() throws DfException
  {
    // deal with runtime config
    if (Trace.DEPLOYMENT)
      Trace.println("  Synchronize runtime config file:");
    // For a target at "/Portal Manager/Portals/P/T" the path is
    // ".../T/WEB-INF/classes/com/seldevia/pcm/runtime/RuntimeConfig.properties".
    String strConfigTargetPath = new StringBuffer(getFolderPath()).append(
        RUNTIME_CONFIG_PATH).append('/').append(RUNTIME_CONFIG_NAME)
        .toString();
    IDfSysObject configTargetObj = (IDfSysObject) getSession()
        .getObjectByPath(strConfigTargetPath);
    // With no file in the target, one is built from the common default, with its content URL key
    // overwritten by this target's URL.
    if (configTargetObj == null)
    {
      // there is no configuration file in target, create one
      IDfSysObject defaultConfigObj = (IDfSysObject) getSession()
          .getObjectByPath("/Portal Manager/Configurations/Commons/"
              + RUNTIME_CONFIG_NAME);
      // Without the shared default nothing can be created, so the sync stops here.
      if (defaultConfigObj == null)
      {
        // default template is not found!
        throw new PcmException(Locale.getDefault(),
            IPcmException.PCM_RUNTIME_CONFIG_NOT_FOUND, "/Portal Manager/Configurations/Commons/"
                + RUNTIME_CONFIG_NAME, null, null);
      }

      // copy default
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        Properties prop = new Properties();
        prop.load(defaultConfigObj.getContent());
        prop.setProperty(CONTENT_URL_KEY, getContentURL());
        // The properties are stored into memory first and become the new document's content.
        prop.store(out, null);
      }
      catch (IOException ioe)
      {
        PcmException pcme = new PcmException(Locale.getDefault(),
            IPcmException.PCM_ACCESS_RUNTIME_CONFIG_FAIL, ioe.getMessage(), null, null);
        pcme.initCause(ioe);
        throw pcme;
      }

      // create new file in target
      configTargetObj = (IDfSysObject) getSession().newObject("dm_document");
      configTargetObj.setObjectName(RUNTIME_CONFIG_NAME);
      configTargetObj.setContentType("crtext");
      configTargetObj.setContent(out);

      // The new document is linked into the folder returned for the runtime path under this
      // target.
      IDfFolder folder = PcmUtil.createFolderByPath(getFolderPath(),
          RUNTIME_CONFIG_PATH, getSession());
      configTargetObj.link(folder.getObjectId().getId());

      IDfACL acl = PcmUtil.getDefaultACL(getSession());
      configTargetObj.setACL(acl);

      configTargetObj.save();

      if (Trace.DEPLOYMENT)
        Trace.println("    Created " + RUNTIME_CONFIG_NAME + " ("
            + configTargetObj.getObjectId().getId() + ')');
    }
    else
    {
      // check only content url for simplicity
      ByteArrayInputStream in = configTargetObj.getContent();
      Properties prop = new Properties();
      try
      {
        prop.load(in);

        String strURL = getContentURL();
        String strOldURL = prop.getProperty(CONTENT_URL_KEY);

        if ((strURL == null && strOldURL != null)
            || (strURL != null && !strURL.equals(strOldURL)))
        {
          configTargetObj.checkout();
          prop.setProperty(CONTENT_URL_KEY, strURL);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          prop.store(out, null);
          configTargetObj.setContent(out);

          // Checking in creates a new version, and the trace reports the new version's id.
          IDfId newId = configTargetObj.checkin(false, "");
          if (Trace.DEPLOYMENT)
            Trace.println("    Modified " + RUNTIME_CONFIG_NAME + " ("
                + newId.getId() + ')');
        }
      }
      catch (IOException ioe)
      {
        PcmException pcme = new PcmException(Locale.getDefault(),
            IPcmException.PCM_ACCESS_RUNTIME_CONFIG_FAIL, ioe.getMessage(), null, null);
        pcme.initCause(ioe);
        throw pcme;
      }
    }
  }

  /**
   * Folds all portlet descriptors into one portlet.xml. The first merge takes the default
   * portlet.xml and portlet 1; each later merge takes the previous result and the next portlet.
   * For three portlets: default+p1→r1, r1+p2→r2, r2+p3→r3, and r3 is written. An empty array
   * passes null, which makes synchronizePortletXml fall back to the default.
   */
  protected void synchronizePortlets(IPcmPortlet[] portlets,
      IDeploymentHandler handler) throws DfException
  {
    if (Trace.DEPLOYMENT)
      Trace.println("  Synchronize all portlets:");
    ByteArrayOutputStream portletXmlStream = null;
    if (portlets.length > 0)
    {
      BufferedStreamResult mainResult = null;
      try
      {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        IDfDocument xsl = (IDfDocument) getSession().getObjectByPath(
            "/Portal Manager/Configurations/Commons/mergePortlet.xsl");
        // The stylesheet is compiled once and reused for every portlet; only its parameter and
        // resolver change per iteration.
        Transformer mergePortletTrans = tFactory.newTransformer(new StreamSource(
            xsl.getContent()));
        xsl = null;

        // start merging from the default portlet.xml
        ByteArrayInputStream portletInputStream = getDefaultPortletXml()
            .getContent();
        BufferedStreamSource mainSource = new BufferedStreamSource(
            portletInputStream);

        // One map is passed to every portlet's descriptor call, so all portlets share it during
        // this run.
        HashMap resourceMap = new HashMap();
        for (int i = 0; i < portlets.length; i++)
        {
          // Each portlet is synchronized with this target before its deploy descriptor is taken.
          portlets[i].synchronize(getObjectId());
          BufferedStreamResult portletResult = portlets[i]
              .getPortletDescriptorForDeploy(resourceMap);

          if (i > 0)
          {
            // From the second portlet on, the previous merge output becomes the new input.
            mainSource = new BufferedStreamSource(mainResult);
          }

          // transform old portlet with new portlet
          mainResult = new BufferedStreamResult();
          // The stylesheet receives the prefix, and the resolver serves the current portlet's
          // descriptor for URIs under that prefix.
          mergePortletTrans.setParameter("resolverPrefix", URI_RESOLVER_PREFIX);
          mergePortletTrans.setURIResolver(new PcmURSingleSourceResolver(
              URI_RESOLVER_PREFIX, new BufferedStreamSource(portletResult)));
          mergePortletTrans.transform(mainSource, mainResult);

          if (Trace.DEPLOYMENT)
            Trace.println("      Merged portlet '" + portlets[i].getObjectName()
                + "' to portlet.xml");

          if (handler != null)
          {
            // The handler gets the portlet's own descriptor, not the merged file.
            handler.synchronizePortlet(portlets[i], this, portletResult);
          }
        }
      }
      catch (TransformerException tce)
      {
        // Stylesheet errors are wrapped with the target name and the transformer message, keeping
        // the original as the cause.
        PcmException pe = new PcmException(Locale.getDefault(),
            IPcmException.PCM_GENERATE_PORTLET_XML_FAIL, getObjectName(), tce
                .getMessage(), null);
        pe.initCause(tce);
        throw pe;
      }
      // Set only when there was at least one portlet; otherwise the stream stays null.
      portletXmlStream = mainResult.toByteArrayOutputStream();
    }

    synchronizePortletXml(portletXmlStream);
  }

  /**
   * Handles three cases. With no existing file and a merged stream, a new xml document is created
   * in WEB-INF with the default ACL. With no existing file and no stream, the default portlet.xml
   * is copied there. With an existing file, it is checked out and given the merged content, or a
   * copy of the default when there is no stream, then checked in as a new version.
   */
  protected void synchronizePortletXml(ByteArrayOutputStream portletOutputStream)
      throws DfException
  {
    IDfSession session = getSession();
    // WEB-INF is resolved before the lookup because it is needed for linking, copying and tracing
    // in all three cases.
    IDfFolder webInfFolder = PcmUtil.createFolderByPath(getFolderPath(),
        "/WEB-INF", session);

    IDfDocument targetPortletXml = (IDfDocument) session
        .getObjectByPath(getFolderPath() + "/WEB-INF/portlet.xml");
    if (targetPortletXml == null)
    {
      if (portletOutputStream != null)
      {
        // create from portletOutputStream
        IDfACL pcmACL = PcmUtil.getDefaultACL(session);

        targetPortletXml = (IDfDocument) session.newObject("dm_document");
        targetPortletXml.setObjectName("portlet.xml");
        targetPortletXml.link(webInfFolder.getObjectId().getId());
        targetPortletXml.setACL(pcmACL);
        // The content is stored in xml format as page 0.
        targetPortletXml.setContentEx(portletOutputStream, "xml", 0);
        targetPortletXml.save();

        IDfId newId = targetPortletXml.getObjectId();
        if (Trace.DEPLOYMENT)
          Trace.println("    Created '" + webInfFolder.getFolderPath(0)
              + "/portlet.xml' (" + newId.getId() + ')');
      }
      else
      {
        // first time, copy a new one
        IDfId newId = PcmUtil.performCopyOperation(getDefaultPortletXml(),
            webInfFolder.getObjectId(), null);
        if (Trace.DEPLOYMENT)
          Trace.println("    Copied default portlet.xml to '"
              + webInfFolder.getFolderPath(0) + "' (" + newId.getId() + ')');
      }
    }
    else
    {
      // The checkout must come before the content change, because the checkin below needs a
      // checked-out object.
      targetPortletXml.checkout();
      if (portletOutputStream == null)
      {
        // there are no portlets, so just use default
        ByteArrayInputStream portletInputStream = getDefaultPortletXml()
            .getContent();
        portletOutputStream = new ByteArrayOutputStream();
        PcmUtil.copyStream(portletInputStream, portletOutputStream);
      }
      targetPortletXml.setContent(portletOutputStream);

      IDfId newId = targetPortletXml.checkin(false, null);
      if (Trace.DEPLOYMENT)
        Trace.println("    Check in a new version of '"
            + webInfFolder.getFolderPath(0) + "/portlet.xml' ("
            + newId.getId() + ')');
    }
  }

  /**
   * Builds a map from template id to template object covering every portlet's template and its
   * parent chain. The containsKey check avoids loading the same template twice.
   */
  protected HashMap getPortletsTemplates(IPcmPortlet[] portlets,
      IWcmAppContext appContext) throws DfException
  {
    HashMap templates = new HashMap();

    for (int i = 0; i < portlets.length; i++)
    {
      IDfId templateId = portlets[i].getTemplateId();
      if (!templates.containsKey(templateId))
        addTemplatesToMap(templateId, templates, appContext);
    }
    return templates;
  }

  /**
   * Recursion stops at a null parent or at an id already in the map, so shared ancestors are
   * loaded once. Example: T1 and T2 both have parent T0; T1 adds T1 and T0, then T2 adds only T2.
   */
  protected void addTemplatesToMap(IDfId templateId, HashMap templates,
      IWcmAppContext appContext) throws DfException
  {
    IPcmPortletTemplate template = (IPcmPortletTemplate) appContext.getObject(
        templateId, IPcmPortletTemplate.class.getName(), getSession());

    templates.put(templateId, template);

    IDfId parentId = PcmRelationUtil.getTemplateParentId(template);
    if (parentId != null && !templates.containsKey(parentId))
      addTemplatesToMap(parentId, templates, appContext);
  }

  /**
   * Consumes the map, removing each old template it matches. For old templates {A,B} and new
   * {B,C}: B is resynchronized and keeps its relation, A is unsynchronized and its relation
   * removed, and C is synchronized and gets a new relation.
   */
  protected void synchronizeTemplates(HashMap templates,
      IWcmAppContext appContext) throws DfException
  {
    if (Trace.DEPLOYMENT)
      Trace.println("  Synchronize all templates:");
    // 1. get old templates
    IDfList oldIds = PcmRelationUtil.getSynchronizedTemplates(this);

    // 2. compare old templates and new templates
    for (int i = 0; i < oldIds.getCount(); i++)
    {
      IDfId templateId = oldIds.getId(i);

      if (templates.containsKey(templateId))
      {
        // still in use, remove from synchronize list
        IPcmPortletTemplate template = (IPcmPortletTemplate) templates
            .get(templateId);
        template.synchronize(getObjectId());
        // Removing a matched entry keeps it from getting a second relation in step 3.
        templates.remove(templateId);
      }
      else
      {
        IPcmPortletTemplate template = (IPcmPortletTemplate) appContext
            .getObject(templateId, IPcmPortletTemplate.class.getName(),
                getSession());
        // If an old template cannot be loaded, its relation is left untouched.
        if (template != null)
        {
          // unsynchronize it
          template.unsynchronize(getObjectId());

          // remove old relation
          this.removeChildRelative(PcmRelation.TARGET_TEMPLATE.toString(),
              templateId, null);
        }
      }
    }

    // 3. create relation for all new templates
    Iterator newTemplates = templates.values().iterator();
    while (newTemplates.hasNext())
    {
      // synchronize it
      IPcmPortletTemplate template = (IPcmPortletTemplate) newTemplates.next();
      template.synchronize(getObjectId());

      // add relation
      IDfRelation relation = addChildRelative(
          PcmRelation.TARGET_TEMPLATE.toString(), template.getObjectId(),
          null, true, null);
      if (Trace.DEPLOYMENT)
        Trace.println("    Add target-template relation ("
            + relation.getObjectId() + ')');
    }
  }

  /**
   * Uses this target's stored server name and version as lookup keys.
   */
  protected IDeploymentHandler getDeploymentHandler() throws DfException
  {
    return getDeploymentHandler(getPortalServer(), getPortalServerVersion());
  }

  /**
   * Tries the key "server.version" first, then "server" alone. Server "X" with version "6.0" tries
   * "X.6.0", then "X"; a null version goes straight to "X". The class found must be loadable, have
   * an accessible no-arg constructor and implement IDeploymentHandler, or null is returned with a
   * trace.
   */
  protected static IDeploymentHandler getDeploymentHandler(
      String strServerName, String strVersion)
  {
    IDeploymentHandler handler = null;

    if (!s_initHandlers)
    {
      try
      {
        s_handlers = ResourceBundle.getBundle(HANDLER_PROPERTY_FILE);
      }
      catch (MissingResourceException e)
      {
        if (Trace.DEPLOYMENT) 
          Trace.println(HANDLER_PROPERTY_FILE + ".properties file is not found");
      }
      // The flag is set even when the bundle is missing, so the lookup is not retried and
      // s_handlers stays null for every later call.
      s_initHandlers = true;
    }

    if (s_handlers != null)
    {
      String strClass = null;
      if (strVersion != null)
      {
        try 
        {
          strClass = s_handlers.getString(strServerName + '.' + strVersion);
        }
        catch (MissingResourceException mre)
        {
          // just try next to get portal handler class
        }
      }
      if (strClass == null)
      {
        try 
        {
          strClass = s_handlers.getString(strServerName);
        }
        catch (MissingResourceException mre)
        {
          // not configure proper portal server,
          // but still can deploy webapp, so just bypass
        }
      }

      if (strClass != null)
      {
        // try to create handler instance
        try
        {
          Class handlerClass = Class.forName(strClass);
          // A new handler instance is created on each call and is not cached.
          Object handlerObject = handlerClass.newInstance();
          if (handlerObject instanceof IDeploymentHandler)
            handler = (IDeploymentHandler) handlerObject;
          else
            Trace.println("'" + strClass + "' is not an instance of '"
                + IDeploymentHandler.class.getName() + "'");
        }
        catch (Exception e)
        {
          Trace.println("Unable to create deployment handler class: "
              + e.toString());
          // not configure proper deployment handler class,
          // but still can deploy webapp, so just bypass
        }
      }
    }

    return handler;
  }

  protected IDeploymentHandler m_handler = null;
  /**
   * Cache for getFolderPath; it stays null until a matching path is found.
   */
  protected String m_strFolderPath = null;

  private static final String ATTR_OUT_OF_SYNCH = "out_of_sync";
  private static final String ATTR_SYNCHRONIZE_DATE = "synchronize_date";
  /**
   * Shared by the stylesheet parameter and the URI resolver, so both agree on which URIs point to
   * the current portlet descriptor.
   */
  private static final String URI_RESOLVER_PREFIX = "/portlet-resolver/";
  /**
   * Base name of the bundle that maps server names, optionally suffixed with a version, to handler
   * class names.
   */
  private static final String HANDLER_PROPERTY_FILE = "com.seldevia.pcm.portlet.env.DeploymentHandler";
  private static final String RUNTIME_CONFIG_PATH = "/WEB-INF/classes/com/seldevia/pcm/runtime";
  private static final String RUNTIME_CONFIG_NAME = "RuntimeConfig.properties";
  private static final String CONTENT_URL_KEY = "portlet.resource_root";
  
  /**
   * Static, so all targets share the handler bundle once it is loaded.
   */
  private static ResourceBundle s_handlers = null;
  private static boolean s_initHandlers = false;
}
