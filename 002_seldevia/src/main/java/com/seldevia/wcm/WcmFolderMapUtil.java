/*
 * Maps a content object to the folders it should be linked into, using an XML folder map stored as
 * a repository document. getFolderMapRoot loads the map and caches the parsed tree per application
 * context. getFolderPaths walks the map's rule elements, tests each rule's attribute conditions
 * against the object, and expands the first matching rule's path list, substituting $(attr) tokens
 * and fanning wildcard repeating values out into several paths. mirrorObjectToFolders creates
 * missing folders under an existing cabinet, links the object into each path, and rolls back its
 * channel links on a name clash; validateMirrorObjectToFolders runs the same name check without
 * changing anything. Repository lookups are DQL queries built with escaped quotes, and sessions
 * taken from the app context's session manager are released in finally blocks.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.impl.DfFile;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmTypedObject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WcmFolderMapUtil {
  
  /**
   * Key prefix in the app context hashtable for the cached parsed map root; the map path is
   * appended, so each map document gets its own entry.
   */
  private final static String FOLDER_MAP_ROOT_ELEM = "FOLDER_MAP_ROOT_ELEM";

  /**
   * Key prefix for the map document's modify time in milliseconds, stored as a string beside the
   * cached root and compared on each load.
   */
  private final static String FOLDER_MAP_TIMESTAMP = "FOLDER_MAP_TIMESTAMP";

  private final static String FOLDER_MAP_NAME = "FolderMap";

  /**
   * Default folder; getFolderPaths(theDoc) and getFolderMapRoot(appContext) look here for a
   * document named FolderMap.
   */
  public final static String  COMMON_FOLDER    = "/WebPublisher Configuration/Common";

  /**
   * Uses the default map, COMMON_FOLDER/FolderMap, and returns null when the map is missing or
   * unreadable, or when no rule matches.
   */
  public static Vector getFolderPaths(final IWcmContent theDoc)
      throws DfException, IOException, SAXException, ParserConfigurationException {
    String folderMapName = COMMON_FOLDER + "/" + FOLDER_MAP_NAME;

    return getFolderPaths(theDoc, folderMapName);
  }

  /**
   * Returns the folder paths of the first rule whose conditions the object meets, or null. A rule
   * has attr_list and path_list children, and a rule with a path_list but no attr_list matches at
   * once. Each attr needs a non-empty name. A value of * requires the attribute to be non-empty;
   * any other value must equal it exactly, and a missing value is read as the empty string.
   */
  public static Vector getFolderPaths(final IWcmContent theDoc, String folderMapName)
      throws DfException, IOException, SAXException, ParserConfigurationException {
    Element folderMapRootElem = getFolderMapRoot(((IWcmTypedObject) theDoc).getWcmAppContext(),
        folderMapName);

    if (folderMapRootElem == null) {
      return null;
    }

    Node pathListNode = null;

    // getElementsByTagName finds rule elements at any depth in document order, so the order of
    // rules in the map sets their priority.
    NodeList ruleNodeList = folderMapRootElem.getElementsByTagName("rule");
    if (ruleNodeList == null) {
      return null;
    }

    boolean matchFound = false;
    for (int i = 0; i < ruleNodeList.getLength(); i++) {
      Node ruleNode = ruleNodeList.item(i);
      if (ruleNode == null) {
        continue;
      }
      NodeList ruleChildNodes = ruleNode.getChildNodes();
      if (ruleChildNodes != null) {
        Node attrListNode = null;
        // If a rule has several attr_list or path_list children, the last of each wins.
        for (int j = 0; j < ruleChildNodes.getLength(); j++) {
          Node ruleChildNode = ruleChildNodes.item(j);
          if (ruleChildNode == null) {
            break;
          }
          if (ruleChildNode.getNodeName().equals("attr_list")) {
            attrListNode = ruleChildNode;
          } else if (ruleChildNode.getNodeName().equals("path_list")) {
            pathListNode = ruleChildNode;
          }
        }
        if (pathListNode == null) {
          continue;
        }

        // The rule is assumed to match until an attribute test fails; with no attr_list, nothing
        // can clear this flag.
        matchFound = true;
        if (attrListNode != null) {
          NodeList attrNodeList = attrListNode.getChildNodes();
          if (attrNodeList == null) {
            continue;
          }
          for (int j = 0; j < attrNodeList.getLength(); j++) {
            Node attrNode = attrNodeList.item(j);
            if (attrNode == null) {
              matchFound = false;
              break;
            }
            // Whitespace text and comment nodes between attr elements are skipped instead of
            // failing the rule.
            if (attrNode.getNodeType() != Node.ELEMENT_NODE) {
              continue;
            }
            NodeList nameValuePair = attrNode.getChildNodes();
            if (nameValuePair == null) {
              matchFound = false;
              break;
            }
            String sName = null;
            String sValue = null;
            for (int k = 0; k < nameValuePair.getLength(); k++) {
              Node attrChildNode = nameValuePair.item(k);
              if (attrChildNode != null) {
                if (attrChildNode.getNodeName().equals("name")) {
                  sName = getNodeValue(attrChildNode);
                } else if (attrChildNode.getNodeName().equals("value")) {
                  sValue = getNodeValue(attrChildNode);
                }
              }
            }

            if (sName == null || sName.equals("")) {
              matchFound = false;
              break;
            }

            if (sValue == null) {
              sValue = "";
            }

            // Parses subscripts. "subject[1]" gives x=7, s="1", index 1 and sName "subject".
            // "subject[]" or "subject[*]" leaves index at -1, meaning any value may match.
            int index = -1;
            sName = sName.trim();
            boolean repeating = sName.endsWith("]");
            if (repeating) {
              int x = sName.indexOf('[');
              String s = sName.substring(x + 1, sName.length() - 1);
              s = s.trim();
              if (s.length() == 0) {
                s = "*";
              }

              if (!s.equals("*")) {
                index = Integer.parseInt(s);
              }

              sName = sName.substring(0, x);
            }
            
            // An unknown attribute name fails the rule instead of throwing.
            if (!theDoc.hasAttr(sName)) {
              matchFound = false;
              break;
            }

            String attrValue;
            if (repeating) {
              // An index past the value count fails the rule; for example, index 3 on an attribute
              // holding three values, which are 0 to 2.
              if (index != -1) {
                int valueCount = theDoc.getValueCount(sName);
                if (index >= valueCount) {
                  matchFound = false;
                  break;
                }
                attrValue = theDoc.getRepeatingString(sName, index);
                // A single space stored as a repeating value is read as empty, so it fails a *
                // test.
                if (attrValue.equals(" ")) {
                  attrValue = "";
                }
              } else {
                // With a wildcard subscript, the rule value is searched for among all values. A
                // hit copies the rule value so the comparison below succeeds; a miss yields "",
                // which fails unless the rule value is also empty.
                if (theDoc.findString(sName, sValue) != -1) {
                  attrValue = sValue;
                } else {
                  attrValue = "";
                }
              }
            } else {
              attrValue = theDoc.getString(sName);
            }

            if (attrValue == null) {
              attrValue = "";
            }

            // Date attributes that read back as "nulldate" count as unset.
            if (theDoc.getAttrDataType(sName) == IDfType.DF_TIME
                && attrValue.equals("nulldate")) {
              attrValue = "";
            }

            if (sValue.equals("*")) {
              if (attrValue.length() == 0) {
                matchFound = false;
                break;
              }
            } else if (!sValue.equals(attrValue)) {
              matchFound = false;
              break;
            }
          }
        }
        // The first matching rule wins, and later rules are not examined.
        if (matchFound) {
          break;
        }
      }
    }

    if (!matchFound) {
      return null;
    }

    // Only the matched rule's path_list is expanded, against the same object.
    return convertPathListToFolderPaths(theDoc, pathListNode);
  }

  /**
   * Links the object into each path in loc, or into the folder map's paths when loc is null.
   * Returns false when no rule matches, and true only if at least one new link lands in a path
   * whose first segment names a wcm_channel. Missing folders are created first. A path is skipped
   * if it still has no channel folder or if the folder already holds the object. A name clash, or
   * a code 256 repository error other than already-linked, unlinks the channel links counted so
   * far and throws.
   */
  public static boolean mirrorObjectToFolders(final IWcmContent theDoc,
      Vector loc,
      boolean setFolderACL) throws DfException, IOException, SAXException,
      ParserConfigurationException {
    
    // Stays true until an iteration runs to its end, so the ACL comes from the first folder the
    // object is actually linked into, not from a skipped path.
    boolean firstItem = true;
    if (loc == null) {
      loc = getFolderPaths(theDoc);
    }

    if (loc == null) {
      return false;
    }

    IWcmAppContext appContext = ((IWcmTypedObject) theDoc).getWcmAppContext();
    IDfSession session = theDoc.getSession();
    IWcmChannelFolder channelFolder;
    // Counts this call's links into channel paths; it serves as the return value and as the number
    // of trailing i_folder_id entries to undo.
    int newLinks = 0;
    String objectName = theDoc.getObjectName();

    Enumeration pathEnum = loc.elements();

    while (pathEnum.hasMoreElements()) {
      String path = pathEnum.nextElement().toString();
      try {
        channelFolder = (IWcmChannelFolder) appContext.getFolderByPath(path,
            IWcmChannelFolder.class.getName(),session);
        if (channelFolder == null) {
          createFoldersByPath(appContext, path);
          channelFolder = getChannelFolderByPath(appContext, path, session);
          if (channelFolder == null) {
            continue;
          }
        }

        if (isObjLinkToFolder(theDoc, channelFolder)) {
          continue;
        }

        if (!channelFolder.isDocNameUnique(objectName, theDoc.getObjectId())) {
          // Undoes the newLinks most recent links. With 5 folder ids and 2 new links, it reads
          // i_folder_id at position 3 and unlinks that id, twice.
          int linkCnt = theDoc.getValueCount("i_folder_id");
          int index = linkCnt - newLinks;
          for (int i = 1; i <= newLinks; i++) {
            String folderId = theDoc.getRepeatingString("i_folder_id", index);
            theDoc.unlink(folderId);
          }
          newLinks = 0;
          String name = theDoc.getObjectName();
          throw new WcmException(((IWcmTypedObject) theDoc).getResourceBundle(),
              IWcmException.WCM_E_NAME_ALREADY_EXISTS,
              name,
              path,
              "");
        }
        theDoc.link(path);
        // The folder ACL is copied onto the object once, and only when setFolderACL is set.
        if (firstItem && setFolderACL) {
          WcmUtil.setACL(appContext, theDoc.getObjectId(), channelFolder.getACL());
        }
        // Only links whose cabinet segment is also a wcm_channel count toward newLinks, and so
        // toward rollback and the return value.
        if (isPathWcmChannel(appContext, path)) {
          newLinks++;
        }
      } catch (DfException e) {
        // Code 256 with an already-linked message means the link exists, so the path is skipped.
        // Other 256 errors roll back as for a name clash. All other DfExceptions propagate without
        // rollback.
        if (e.getErrorCode() == 256) {
          String msg = e.getMessage();
          if (msg != null && msg.startsWith("[DM_SYSOBJECT_E_ALREADY_LINKED]")) {
            continue;
          } else {
            int linkCnt = theDoc.getValueCount("i_folder_id");
            int index = linkCnt - newLinks;
            for (int i = 1; i <= newLinks; i++) {
              String folderId = theDoc.getRepeatingString("i_folder_id", index);
              theDoc.unlink(folderId);
            }
            newLinks = 0;
            throw e;
          }
        } else {
          throw e;
        }
      }
      firstItem = false;
    }

    return (newLinks > 0);
  }

  /**
   * Dry run of mirrorObjectToFolders' name check, which creates and links nothing. Returns false
   * if any existing channel folder in loc, or in the map's paths, lacks the object and already
   * holds another object of the same name. Returns true when no rule matches. Paths without a
   * channel folder are skipped, since a folder created there would start empty.
   */
  public static boolean validateMirrorObjectToFolders(final IWcmContent theDoc,
      Vector loc) throws DfException, IOException, SAXException, ParserConfigurationException {
    if (loc == null) {
      loc = getFolderPaths(theDoc);
    }
    
    if (loc == null) {
      return true;
    }

    IWcmAppContext appContext = ((IWcmTypedObject) theDoc).getWcmAppContext();
    IDfSession session = theDoc.getSession();
    String path;
    IWcmChannelFolder channelFolder;
    String objectName = theDoc.getObjectName();

    Enumeration pathEnum = loc.elements();

    while (pathEnum.hasMoreElements()) {
      path = pathEnum.nextElement().toString();
      try {
        channelFolder = getChannelFolderByPath(appContext, path, session);
        if (channelFolder == null) {
          continue;
        }

        if (isObjLinkToFolder(theDoc, channelFolder)) {
          continue;
        }

        if (!channelFolder.isDocNameUnique(objectName, theDoc.getObjectId())) {
          return false;
        }
      } catch (DfException e) {
        throw e;
      }
    }

    return true;
  }

  /**
   * Makes sure every folder along an absolute path exists, creating the missing ones under an
   * existing cabinet. The cabinet itself is never created: a missing cabinet throws
   * WCM_E_NO_CABINET, and a path not starting with '/' throws WCM_E_BAD_PATH_START. Uses its own
   * session from the session manager, released in finally.
   */
  public static void createFoldersByPath(IWcmAppContext appContext, String path)
      throws DfException {
    if (path.charAt(0) != '/') {
      WcmException e = new WcmException(appContext.getWcmResourceBundle(),
          IWcmException.WCM_E_BAD_PATH_START,
          path,
          "",
          "");
      throw e;
    }

    // Trailing slashes are dropped so the last segment is not an empty name; "/Web/site/" becomes
    // "/Web/site".
    while (path.charAt(path.length() - 1) == '/') {
      path = path.substring(0, path.length() - 1);
    }

    // The cabinet is the first segment. In "/Web/site/news" the slash at 4 gives cabinet "Web";
    // with no second slash, everything after the leading slash is the cabinet.
    int endIndex = path.indexOf('/', 1);
    String cabinet;

    if (endIndex == -1) {
      cabinet = path.substring(1);
    } else {
      cabinet = path.substring(1, endIndex);
    }

    IDfCollection collection = null;
    IDfSession session = null;
    try {
      session = appContext.getSessionManager().getSession((appContext).getDocbase());

      String qryString = "select r_object_id from dm_cabinet " + "where object_name ='"
          + WcmUtil.escapeQuotes(cabinet, "'")
          + "'";

      IDfQuery query = new DfQuery();
      query.setDQL(qryString);
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);

      if (!collection.next()) {
        // throw an exception if the cabinet doesn't exist.
        throw new WcmException(appContext.getWcmResourceBundle(),
            IWcmException.WCM_E_NO_CABINET,
            cabinet,
            path,
            "");
      }
      // The cabinet id is the parent for the first folder created.
      String parentId = collection.getString("r_object_id");
      collection.close();
      collection = null;

      if (endIndex == -1) {
        // the only folder in the path is the cabinet,
        // it already existed, so return
        return;
      }

      // Type used for new folders. It becomes the type of each existing folder met on the way, so
      // new folders take the type of the last existing folder found along the path, or
      // wcm_channel_fld if none is found.
      String folderType = "wcm_channel_fld";
      String folderPath;
      String strFolderName;
      int beginIndex;

      // process folders under the cabinet
      while (endIndex != -1) {
        folderPath = path.substring(0, endIndex);
        beginIndex = endIndex + 1;
        endIndex = path.indexOf('/', beginIndex);
        if (endIndex == -1) {
          strFolderName = path.substring(beginIndex);
        } else {
          strFolderName = path.substring(beginIndex, endIndex);
        }

        qryString = "select r_object_id,r_object_type from dm_folder" +
            " where object_name ='"
            + WcmUtil.escapeQuotes(strFolderName, "'")
            + "' and folder ('"
            + WcmUtil.escapeQuotes(folderPath, "'")
            + "')";
        query.setDQL(qryString);

        collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        if (collection != null) {
          if (!collection.next()) {
            // A missing segment is created under the current parent with the parent's ACL, and its
            // id becomes the parent for the next segment.
            IWcmChannelFolder channelFolder = (IWcmChannelFolder) appContext.newObject(folderType,
                strFolderName,
                parentId,
                null,
                session);

            channelFolder.setWithParentACL(new DfId(parentId));
            channelFolder.save();
            parentId = channelFolder.getString("r_object_id");
          } else {
            // An existing folder is reused as the next parent, and its type is kept for any
            // folders created below it.
            parentId = collection.getString("r_object_id");
            folderType = collection.getString("r_object_type");
          }

          collection.close();
          collection = null;
        }

      } // end of while loop
    } catch (DfException e) {
      throw e;
    } finally {
      if (collection != null) {
        collection.close();
      }

      // Runs on success and on failure, including the early return after the cabinet check.
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Looks up the folder at path and returns it only if it is a channel folder. Returns null for a
   * path without '/', a missing folder, a non-channel folder or any DfException; the exception is
   * swallowed after closing the open collection.
   */
  public static IWcmChannelFolder getChannelFolderByPath(IWcmAppContext appContext,
      String path,
      IDfSession session) {
    int i = path.lastIndexOf('/');

    if (i == -1) {
      return null;
    }

    IWcmChannelFolder obj;
    IDfCollection collection = null;
    try {
      // A path whose only slash is the first character names a cabinet-level object and is fetched
      // by path. Deeper paths are found with a DQL query on name and parent folder.
      if (i == 0) {
        obj = (IWcmChannelFolder) appContext.getObjectByPath(path, IWcmChannelFolder.class.getName(), session);
      } else {
        String folderName = path.substring(i + 1);
        String folderPath = path.substring(0, i);
        IDfQuery query = new DfQuery();
        String qryStr =
            "select r_object_id from dm_folder where folder ('"
                + WcmUtil.escapeQuotes(folderPath, "'")
                + "') and object_name='"
                + WcmUtil.escapeQuotes(folderName, "'")
                + "'";
        query.setDQL(qryStr);
        collection = query.execute(session, IDfQuery.DF_READ_QUERY);
        String folderId = null;
        if (collection.next()) {
          folderId = collection.getString("r_object_id");
        }
        collection.close();
        if (folderId == null) {
          return null;
        }

        IDfId fid = new DfId(folderId);
        obj = (IWcmChannelFolder) appContext.getObject(fid, IWcmChannelFolder.class.getName(), session);
      }

      if (obj == null) {
        return null;
      }

      if (!WcmUtil.isChannelFolder(appContext, obj.getObjectId())) {
        return null;
      }
      return obj;
    } catch (DfException e) {
      if (collection != null) {
        try {
          collection.close();
        } catch (DfException e2) {
        }
      }
      return null;
    }
  }

  /**
   * Loads the default map, COMMON_FOLDER/FolderMap.
   */
  public static Element getFolderMapRoot(IWcmAppContext appContext)
      throws DfException, IOException, SAXException, ParserConfigurationException {
    return getFolderMapRoot(appContext, COMMON_FOLDER + "/" + FOLDER_MAP_NAME);
  }

  /**
   * Returns the root element of the folder map document at folderMapPath, or null if the document
   * is missing or the user lacks read access. The parsed tree is cached in the app context's
   * hashtable and reused while the document's modify time equals the cached one. Otherwise the
   * content is fetched to a local file, parsed and cached again. The repository document is still
   * read on each call to check its time. Other DfExceptions and parse errors propagate.
   */
  public static Element getFolderMapRoot(IWcmAppContext appContext,
      String folderMapPath)
      throws DfException, IOException, SAXException, ParserConfigurationException {
    // -1 stands for no cached time.
    long oldTimeStamp = -1;
    long newTimeStamp = 0;
    String timeStampStr = (String) appContext.getHashtable().get(FOLDER_MAP_TIMESTAMP + folderMapPath);
    if (timeStampStr != null && timeStampStr.length() != 0) {
      oldTimeStamp = Long.parseLong(timeStampStr);
    }

    Element folderMapRootElem = (Element) appContext.getHashtable().get(FOLDER_MAP_ROOT_ELEM + folderMapPath);

    String fileName = null;
    IDfSession session = null;
    try {
      session = appContext.getSessionManager().getSession((appContext).getDocbase());
      // Splits at the last slash. "/WebPublisher Configuration/Common/FolderMap" gives map name
      // FolderMap in folder "/WebPublisher Configuration/Common".
      int i = folderMapPath.lastIndexOf("/");
      String sMapName = folderMapPath.substring(i + 1);
      String sFolderPath = folderMapPath.substring(0, i);

      String qry = "dm_document where object_name='"
          + WcmUtil.escapeQuotes(sMapName, "'")
          + "' AND FOLDER('"
          + WcmUtil.escapeQuotes(sFolderPath, "'")
          + "')";
      IDfDocument theDoc = (IDfDocument) session.getObjectByQualification(qry);
      if (theDoc == null) {
        return null;
      }
      newTimeStamp = theDoc.getModifyDate().getDate().getTime();
      if (folderMapRootElem != null && oldTimeStamp == newTimeStamp) {
        return folderMapRootElem;
      }
      // Copies the content to a local file, whose name is parsed after the session is released.
      fileName = theDoc.getFile(null);
    } catch (DfException e) {
      String errMsg = e.getMessage();
      // user might not have permissions to read the document
      if (errMsg.startsWith("[DM_SYSOBJECT_E_NO_READ_ACCESS]")) {
        return null;
      }

      throw e;
    } finally {
      appContext.getSessionManager().release(session);
    }

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // external entities are not resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder parser = factory.newDocumentBuilder();
    parser.setErrorHandler(new WcmParserErrorHandler());
    org.w3c.dom.Document document = parser.parse(new DfFile(fileName).getURI());
    folderMapRootElem = document.getDocumentElement();
    // Both entries are overwritten together, so the cached element and its time stay in step.
    appContext.getHashtable().put(FOLDER_MAP_ROOT_ELEM + folderMapPath, folderMapRootElem);
    appContext.getHashtable().put(FOLDER_MAP_TIMESTAMP + folderMapPath, String.valueOf(newTimeStamp));

    return folderMapRootElem;
  }

  /**
   * Expands a matched path_list into concrete folder paths. Children are either include elements,
   * each naming another folder map to evaluate, or path entries; mixing the two throws
   * WCM_E_BAD_FOLDERMAP_PATH_LIST. The first include whose map yields paths is returned, and if
   * none do, the result is null. Path entries get their $(attr) tokens substituted, and a
   * tab-delimited comma list is fanned out into one path per value.
   */
  private static Vector convertPathListToFolderPaths(IWcmContent theDoc, Node pathList)
      throws DfException, IOException, SAXException, ParserConfigurationException {
    NodeList pathNodeList = pathList.getChildNodes();
    if (pathNodeList == null) {
      return null;
    }

    Node pathNode = null;
    Vector folders = new Vector();
    boolean bOnlyPathAllowed = false;
    boolean bOnlyFoldermapAllowed = false;
    
    for (int i = 0; i < pathNodeList.getLength(); i++) {
      pathNode = pathNodeList.item(i);
      if (pathNode == null) {
        continue;
      }
      
      // Whitespace text between elements has no child, so getNodeValue returns null and the node
      // is skipped here, as are empty entries.
      String sPath = getNodeValue(pathNode);
      if (sPath == null || sPath.equals("")) {
        continue;
      }

      if (pathNode.getNodeName().equals("include")) {
        //path list cannot contain paths and <include> entries at the same time
        if (bOnlyPathAllowed) {
          WcmException e = new WcmException(((IWcmTypedObject) theDoc).getResourceBundle(),
            IWcmException.WCM_E_BAD_FOLDERMAP_PATH_LIST);
        throw e; 
        }

        bOnlyFoldermapAllowed = true;
        // Recursion: the included map's rules are applied to the same object.
        folders = getFolderPaths(theDoc, sPath);
        if (folders != null) {
          return folders;
        }
      } else {
        if (bOnlyFoldermapAllowed) {
          WcmException e = new WcmException(((IWcmTypedObject) theDoc).getResourceBundle(),
            IWcmException.WCM_E_BAD_FOLDERMAP_PATH_LIST);
        throw e; 
        }
        
        bOnlyPathAllowed = true;
        sPath = getPathNameBasedOnAttr(theDoc, sPath);
        if (sPath != null) {
          // Tabs mark the wildcard list inserted by getFolderNameBasedOnAttr.
          // "/Web/News/<tab>a,b<tab>" gives pathFirst "/Web/News/", multiPath "a,b" and pathLast
          // "", so "/Web/News/a" and "/Web/News/b" are added.
          int index = sPath.indexOf((char) 9);
          if (index != -1) {
            int index2 = sPath.indexOf((char) 9, index + 1);

            String multiPath = sPath.substring(index + 1, index2);
            String pathFirst = sPath.substring(0, index);
            String pathLast = "";
            if ((index2 + 1) < sPath.length()) {
              pathLast = sPath.substring(index2 + 1);
            }

            StringTokenizer s = new StringTokenizer(multiPath, ",", false);
            while (s.hasMoreTokens()) {
              String pathNew = pathFirst + s.nextToken().trim() + pathLast;
              folders.addElement(pathNew);
            }
          } else {
            folders.addElement(sPath);
          }
        }
      }
    } // end of for loop

    return folders;
  }

  /**
   * Substitutes $(attr) tokens, then replaces reserved characters after the cabinet segment. A
   * result containing "//", such as "/Web//site", is rejected with WCM_E_PATH_SYNTAX.
   */
  private static String getPathNameBasedOnAttr(IWcmContent theDoc, String path)
      throws DfException {
    String pathNew;

    if (path.indexOf("$(") == -1) {
      pathNew = fixAttrValues(path);
    } else {
      pathNew = getFolderNameBasedOnAttr(theDoc, path, false, path);
      pathNew = fixAttrValues(pathNew);
    }
    int endIndex = pathNew.indexOf("//");
    if (endIndex != -1) {
      ResourceBundle resourceBundle = ((IWcmTypedObject) theDoc).getResourceBundle();
      WcmException e = new WcmException(resourceBundle,
          IWcmException.WCM_E_PATH_SYNTAX,
          pathNew,
          "",
          "");
      throw e;
    }
    return pathNew;
  }

  /**
   * Builds the path text by replacing each $(name), $(name[n]), $(name[]) or $(name[*]) with the
   * object's value. A plain name uses getString, a subscript n uses the nth repeating value, and a
   * wildcard inserts all values as a comma list between tabs. An empty value, an unknown
   * subscripted attribute, an unclosed token or an empty name throws. Literal text after a token
   * is trimmed before it is appended; the prefix before the first token is kept as is.
   */
  private static String getFolderNameBasedOnAttr(IWcmContent theDoc,
      String folder,
      boolean hasWild,
      String path)
      throws DfException {
    ResourceBundle resourceBundle = ((IWcmTypedObject) theDoc).getResourceBundle();
    int beginIndex = 0;
    String buffer = "";
    int endIndex = folder.indexOf("$(");
    if (endIndex == -1) {
      return folder;
    }
    if (endIndex != 0) {
      buffer = folder.substring(0, endIndex);
    }
    String s;
    boolean wild = false;
    // Take "/Web/$(subject)/$(keywords[*])" with subject "News" and keywords a and b. It builds
    // "/Web/" + "News" + "/" + tab "a,b" tab, and the loop ends because the last closing
    // parenthesis is the final character.
    while (endIndex != -1) {
      beginIndex = endIndex + 2;
      // The search starts at the token, so the first ')' after "$(" ends the name.
      endIndex = folder.indexOf(')', endIndex);
      if (endIndex == -1) {
        WcmException e = new WcmException(resourceBundle,
            IWcmException.WCM_E_PATH_SYNTAX,
            folder,
            "",
            "");
        throw e;
      }

      String attrName = folder.substring(beginIndex, endIndex);
      attrName = attrName.trim();
      if (attrName.length() == 0) {
        WcmException e = new WcmException(resourceBundle,
            IWcmException.WCM_E_PATH_SYNTAX,
            path,
            "",
            "");
        throw e;
      }

      // parse subscription
      int beginSub = attrName.indexOf('[');
      int index;
      // no subscription
      if (beginSub == -1) {
        String attrString = theDoc.getString(attrName);
        if (attrString == null || attrString.length() == 0) {
          WcmException e = new WcmException(resourceBundle,
              IWcmException.WCM_E_FOLDER_ATTR_NO_VALUE,
              path,
              attrName,
              "");
          throw e;
        }
        buffer += attrString.trim();
      } // done with no subscription
      else {
        // remove the subscript from attrName
        int endSub = attrName.length() - 1;
        if (attrName.charAt(endSub) != ']') {
          WcmException e = new WcmException(resourceBundle,
              IWcmException.WCM_E_PATH_SYNTAX,
              path,
              "",
              "");
          throw e;
        }
        String sIndex = attrName.substring(beginSub + 1, endSub);
        index = 0;
        if (sIndex.length() == 0 || sIndex.equals("*")) {
          // hasWild is set after the first wildcard, so a second wildcard in the same path throws
          // WCM_E_REPEATING_WILD_CARD; only one list can be fanned out.
          if (hasWild) {
            WcmException e = new WcmException(resourceBundle,
                IWcmException.WCM_E_REPEATING_WILD_CARD,
                path,
                "",
                "");
            throw e;
          }
          wild = true;
        } else {
          // A non-numeric subscript makes parseInt throw NumberFormatException.
          index = Integer.parseInt(sIndex);
        }

        attrName = attrName.substring(0, beginSub);
        if (!theDoc.hasAttr(attrName)) {
          WcmException e = new WcmException(resourceBundle,
              IWcmException.WCM_E_BAD_ATTRIBUTE,
              path,
              attrName,
              "");
          throw e;
        }

        // single repeating attribute. Fix subscript since they are interchangeable
        if (theDoc.getValueCount(attrName) == 1) {
          wild = false;
        }

        // if wildcard is present, have to return a comma separated string of the
        // repeating attributes
        if (wild) {
          hasWild = true;
          String repAttrs = theDoc.getAllRepeatingStrings(attrName, ",");
          if (repAttrs == null || repAttrs.length() == 0) {
            WcmException e = new WcmException(resourceBundle,
                IWcmException.WCM_E_FOLDER_ATTR_NO_VALUE,
                path,
                attrName,
                "");
            throw e;
          }
          buffer += "\t" + repAttrs + "\t";
        } else {
          String attrString = theDoc.getRepeatingString(attrName, index);
          if (attrString == null || attrString.length() == 0) {
            WcmException e = new WcmException(resourceBundle,
                IWcmException.WCM_E_FOLDER_ATTR_NO_VALUE,
                path,
                attrName,
                "");
            throw e;
          }
          buffer += attrString.trim();
        }
      } // done with the subscript case

      beginIndex = endIndex + 1;
      // Stops when a token closes the string; otherwise copies the literal up to the next token or
      // the end.
      if (beginIndex == folder.length()) {
        break;
      }

      endIndex = folder.indexOf("$(", beginIndex);

      if (endIndex == -1) {
        s = folder.substring(beginIndex);
      } else {
        s = folder.substring(beginIndex, endIndex);
      }

      buffer += s.trim();
    }

    return buffer;
  }

  /**
   * Replaces space, backslash, colon, *, ?, double quote, <, > and | with '_' after the cabinet
   * segment, which is copied unchanged; "/My Cabinet/a b:c" becomes "/My Cabinet/a_b_c". Tabs pass
   * through, so the wildcard markers survive.
   */
  private static String fixAttrValues(String attr) {
    String s = "";
    char c;

    int intPostionAfterCabinet = findPositionAfterCabinet(attr);
    if (intPostionAfterCabinet != -1) {
      s = attr.substring(0, intPostionAfterCabinet);
    } else {
      intPostionAfterCabinet = 0;
    }
    for (int i = intPostionAfterCabinet; i < attr.length(); i++) {
      c = attr.charAt(i);
      if ((c == ' ')
          || (c == '\\')
          || (c == ':')
          || (c == '*')
          || (c == '?')
          || (c == '"')
          || (c == '<')
          || (c == '>')
          || (c == '|')) {
        c = '_';
      }
      s = s + c;
    }
    return s;
  }

  /**
   * Returns the index just past the second '/' of a path starting with '/', or 0. "/My Cabinet/x"
   * gives 12. "/Web" has no second slash, giving -1 + 1 = 0, so the whole string is then
   * processed, cabinet name included.
   */
  private static int findPositionAfterCabinet(String sfolderMap) {
    String sCabinet = "";

    int intSpacePosition = 0;
    if (sfolderMap.startsWith("/")) {
      intSpacePosition = sfolderMap.indexOf('/', 1) + 1;
    }
    return intSpacePosition;
  }

  /**
   * Checks whether any of the object's folder ids equals the folder's id, comparing id strings;
   * any exception is treated as not linked.
   */
  private static boolean isObjLinkToFolder(IWcmContent theObj,
      IWcmChannelFolder folderObj) {
    try {

      String folderId = folderObj.getObjectId().getId();

      int cnt = theObj.getFolderIdCount();

      for (int i = 0; i < cnt; i++) {
        IDfId iDfId = theObj.getFolderId(i);
        if (iDfId.getId().equals(folderId)) {
          return true;
        }
      }

      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Checks whether the first path segment names a wcm_channel object; "/Web/site" and "Web" both
   * query for "Web". Uses and releases its own session.
   */
  private static boolean isPathWcmChannel(IWcmAppContext appContext, String path)
      throws DfException {
    IDfSession session = null;
    try {
      session = appContext.getSessionManager().getSession((appContext).getDocbase());
      int startChar = (path.charAt(0) == '/') ? 1 : 0;
      int endChar = path.indexOf('/', startChar);
      if (endChar != -1) {
        path = path.substring(startChar, endChar);
      } else {
        if (startChar == 1) {
          path = path.substring(1);
        }
      }

      String qryString = "select r_object_id,r_object_type from wcm_channel " + "where object_name ='"
          + WcmUtil.escapeQuotes(path, "'")
          + "'";

      IDfQuery query = new DfQuery();
      query.setDQL(qryString);
      IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      boolean isChannel = collection.next();
      collection.close();
      return isChannel;
    } finally {
      appContext.getSessionManager().release(session);
    }
  }
  
  /**
   * Returns the text of the node's first child only when that child is a text node. An empty
   * element, or one whose first child is an element, comment or CDATA section, yields null.
   */
  private static String getNodeValue(Node node){
    String strValue = null;
    Node childNode = node.getFirstChild(); 
    if(childNode != null && childNode.getNodeType() == Node.TEXT_NODE){
      strValue = childNode.getNodeValue();
    }
    
    return strValue;
  }
  
}
