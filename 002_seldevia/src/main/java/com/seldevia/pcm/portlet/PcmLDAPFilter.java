/*
 * Builds a folder tree of portlet content, one folder per LDAP context, under a FilteredAccess
 * folder inside the destination folder. The contexts come from the DN attributes of a stored LDAP
 * hierarchy XML document. createEntitlement loads the filter stylesheet and the default ACL and
 * computes the tree path. It then runs fixed steps: collect the DNs, delete earlier content
 * carrying the state label, create the top folder with the entitle-all content, create a folder
 * with filtered content for each DN path segment, and remove empty folders. Each content document
 * comes from two chained XSL transformations of the base portlet content. The session, streams, DN
 * set and path-to-id index are instance state these steps share.
 */
package com.seldevia.pcm.portlet;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.pcm.portlet.type.IPcmEntitlementFilter;
import com.seldevia.pcm.util.PcmTransformationStep;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.transformation.stream.BufferedStreamResult;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance holds state for one destination folder and one state label, and the path index and
 * DN set are never cleared.
 */
public class PcmLDAPFilter implements IPcmEntitlementFilter
{
    // content and folder types.
   protected static final String FOLDER_TYPE="wcm_channel_fld";
   /**
    * Repository type of the generated content documents, and the type deleteAllContent searches
    * for.
    */
   protected static final String CONTENT_TYPE="dm_document";
   
   // error message keys
   private static final int ERROR_PARSE_LDAP=13;
   private static final int ERROR_GET_LDAP_CONTENT=15;
   private static final int ERROR_INIT=16;
   private static final int ERROR_DELETE_CONTENT=17;
   private static final int ERROR_DELETE_EMPTY_FOLDERS=18;
    
   /**
    * Constructor.
    * @param contentStream - input stream for the base portlet content
    * used to construct all the entitlement content.
    * @param destinationFolder - the folder in which to create the entitlement 
    *  structure.
    * @param state - a string which will be applied to the entitlement
    *  content. This will be used later to remove only the entitlement content.
    *  Other content in the folder must not be affected.
    */ 
   public PcmLDAPFilter(ByteArrayInputStream contentStream, 
                         IDfFolder destinationFolder,
                         String state)
   {
      // Runs first so that m_bundle, the entitle-all context string and the folder separator are
      // set before any other step can use them.
      initPropertyProcessing();
      m_session = destinationFolder.getSession();
      m_destinationFolder = destinationFolder;
      m_basePortletContentInStream = contentStream;
      m_state = state;
   }
   /**
    * This is the main processing step for the PcmLDAPFilter class. All 
    * entitlement content is marked with the state label so that it can be
    * removed on the next run.
    * @return - DfId representing the top entitlement folder (FilteredAccess).
    * @throws PcmException
    */
   public IDfId createEntitlement() throws PcmException
   {   
      // Loading is done here rather than in the constructor, so that DfException failures surface
      // from createEntitlement as a PcmException carrying the cause.
      try
      {
         IDfDocument filterContentXsl =
            getDocbaseDocument(m_session,
                               "/Portal Manager/Configurations/Commons",
                               "filterContentDescriptor.xsl");
         // This stream is read once for each generated content document, and
         // addFilteredPortletContent rewinds it before each read.
         m_filterContentXslInStream = filterContentXsl.getContent();
         m_defaultACL = PcmUtil.getDefaultACL(m_session);
         // Index 0 takes the first folder path of the destination folder; the tree path is that
         // path plus the separator plus FilteredAccess.
         String portletPath=m_destinationFolder.getFolderPath(0);
         m_entitleTreeTopPath=portletPath+m_strFolderSep+"FilteredAccess";   
      }
      catch(DfException ex)
      {
         PcmException pe = new PcmException(m_bundle, ERROR_INIT, ex.getMessage(), null,null);
         pe.initCause(ex);
         throw pe;
      }
      
      // create the FilteredAccess folder & content and entitlement folders
      getLdapFolders();
      // Old content is deleted before new content is created because both carry the same state
      // label; in the reverse order the new documents would be deleted. This step also needs
      // m_entitleTreeTopPath, which is set above.
      deleteAllContent();
      makeAllCanViewFolderAndContent();
      makeEntitlementFoldersAndContent();
      deleteEmptyFolders();
      // The top folder id is set by makeAllCanViewFolderAndContent, which must run before
      // makeEntitlementFoldersAndContent because that method starts each DN path from this id.
      return new DfId(m_entitleTreeTopFolderId);
   }
   /*
    * Run a single XSL transformation.
    */
   private void doTransform( StreamSource     in_xslSource, 
                             StreamSource     in_xmlSource,
                             StreamResult     in_streamResult,
                             HashMap          in_parms,
                             URIResolver      in_uriResolver)
      throws Exception
   {
      // Every call in this class passes a null URI resolver; any failure of the step propagates to
      // the caller as an Exception.
      PcmTransformationStep tStep=
         new PcmTransformationStep( in_xslSource,
                                  in_xmlSource,
                                  in_streamResult,
                                  in_parms,
                                  in_uriResolver);
      tStep.run();
   }
   /*
    * Create the top entitlement folder (FilteredAccess) and its content.
    */
   private void makeAllCanViewFolderAndContent( )
      throws PcmException
   {
      // link the "FilteredAccess" folder and add the content
      String portletFolderId;
      try
      {
         // The destination folder's id becomes the parent used when finding or creating the
         // FilteredAccess folder.
         portletFolderId=m_destinationFolder.getObjectId().getId();
      }
      catch(DfException dex)
      {
         throw new PcmException(m_bundle, ERROR_INIT, 
                dex.getMessage(), null, null);
      }
      // The top folder gets content filtered with the entitle-all default string as its context,
      // so it holds what every user may view. Its id is kept for use as the root of every DN path.
      m_entitleTreeTopFolderId=
         createEntitlementFolder("FilteredAccess",
                                 portletFolderId,
                                 m_entitleAllDefaultStr);
   }
    
   /*
    * Connect all folders to their parents to the top entitlement folder.
    */
   private void makeEntitlementFoldersAndContent()
      throws PcmException
   {
      try
      {
         // traverse down the hierarchy for each ldap folder  - from the AllLdapFolders set
         Iterator iterFldrs=m_allLDAPFolders.iterator();
         // The iterator's next() throws NoSuchElementException once the set is exhausted; the
         // catch below turns that into the exit from the while loop, so the null test never ends
         // it.
         if(iterFldrs.hasNext())
         {
            String nxtLDAPFolder=null;
            while((nxtLDAPFolder=(String)iterFldrs.next()) != null)
            {
               // StringTokenizer treats each character of the separator string as a delimiter, and
               // empty tokens are not returned.
               StringTokenizer st = new StringTokenizer(nxtLDAPFolder, m_strFolderSep);
               int cnt=st.countTokens();

               if(cnt>0)
               {
                  // Each DN starts from the top folder. linkedFolderId moves down one level per
                  // token, ending as the id of the deepest folder for that DN.
                  String linkedFolderId=m_entitleTreeTopFolderId;
                  // Holds the lowercased repository path used as the index key; the lowercasing
                  // makes lookups case-insensitive while the created folder keeps the token's
                  // original case.
                  StringBuffer curFullQualFolder=new StringBuffer(m_entitleTreeTopPath);
                  // Holds the context passed to the filter stylesheet: the tokens so far in their
                  // original case, each followed by the separator.
                  StringBuffer curLDAPQualFolder=new StringBuffer();

                  for(int i=0;i<cnt;i++)
                  {
                     String curLDAPFolder=(String)st.nextToken().trim();
                     curLDAPQualFolder.append(curLDAPFolder+m_strFolderSep);
                     // Example: for a DN whose tokens are Sales and East, the first pass looks up
                     // the top path plus separator plus sales, and if absent creates folder Sales
                     // under FilteredAccess with context Sales followed by the separator. The
                     // second pass looks up the path ending in sales, separator, east and creates
                     // East under Sales with context Sales, separator, East, separator.
                     curFullQualFolder.append(m_strFolderSep+curLDAPFolder.toLowerCase());

                     // use fully qualified folder as a key to
                     // lookup the actual DOCBASE folder id. Insertion in a HASH for 
                     // faster lookup.
                     String folderId=(String)m_folderLinkIdIdx.get(curFullQualFolder.toString()); 
                     // The index is shared by all DNs, so a prefix that several DNs have in common
                     // is created, and given content, only once per run.
                     if(folderId==null)
                     {
                        folderId=linkedFolderId;                     
                        linkedFolderId=
                           createEntitlementFolder(curLDAPFolder,
                                                   folderId,
                                                   curLDAPQualFolder.toString());

                        String look=curFullQualFolder.toString();
                        // insert key (fully qualifed ldap folder)
                        // and value (the docbase object id)
                        m_folderLinkIdIdx.put(look, linkedFolderId);
                     }
                     else
                     {
                        // A known prefix reuses its folder without adding content again, because
                        // content is added only inside createEntitlementFolder.
                        linkedFolderId=folderId;
                     }
                  } // for...
               } // if there are tokens
            } // while
         } // if iterator has data
      }
      catch(NoSuchElementException nsee)
      {
         //The iterator has no more elements - come here to exit the while loop.
      }
   }
    
   /*
    * Convert a document into a stream source.
    */
   private StreamSource convertIDFDocToStreamSrc(IDfDocument in_idfDoc)
      throws Exception
   {         
      ByteArrayInputStream inputStream=in_idfDoc.getContent();
      return new StreamSource(inputStream);
   }
    
   /*
    * Get a DfDocument object for the path and name.
    */   
   private IDfDocument getDocbaseDocument(IDfSession session,
                                          String in_folder,
                                          String in_file)
      throws DfException
   {
      // The path is the folder, the separator from the properties bundle, then the file name; the
      // result is cast to a document without a type check.
      return (IDfDocument)session.getObjectByPath(
         new StringBuffer().append(in_folder)
                              .append(m_strFolderSep)
                              .append(in_file).toString());
   }
    
   /*
    * Find or create a folder with the same name as its LDAP folder and add
    * the filtered content for the LDAP context to it.
    */   
   private String createEntitlementFolder(String folderName,
                                          String parentFolderId,
                                          String ldapContextFolder)
      throws PcmException
   {
      try
      {
         StringBuffer qual = new StringBuffer();
         // Single quotes in the folder name are doubled so the name stays inside its DQL string
         // literal; the FOLDER(ID(...)) clause limits the match to folders directly linked into
         // the parent.
         qual.append(FOLDER_TYPE)
            .append(" WHERE FOLDER(ID('")
            .append(parentFolderId)
            .append("'))")
            .append(" AND object_name='")
            .append(folderName.replace("'", "''"))
            .append("'");
               
         IDfId folderId=m_session.getIdByQualification(qual.toString());
         // A null id means no folder of that name exists under the parent, so one is created. An
         // existing folder, for example from an earlier run, is reused.
         if(folderId.isNull())
         {
            if (Trace.LDAP_FILTER)
               Trace.println(PcmLDAPFilter.class, "Create folder '" + folderName + "' " +
                             "under folder '" + parentFolderId+"'");

            IDfSysObject newObj = (IDfSysObject) m_session.newObject(FOLDER_TYPE);
            // The object id is assigned when the object is created, so it can be taken before
            // save.
            folderId=newObj.getObjectId();
            newObj.setObjectName(folderName);
            // A null default ACL leaves the new object's ACL at whatever the repository assigns.
            if ( m_defaultACL != null )
            {
               newObj.setACL(m_defaultACL);
            }
                     
            newObj.link(parentFolderId);
            newObj.save();
         }
         // Content is added both for a new folder and for a found one, since deleteAllContent has
         // removed the earlier labelled content.
         addFilteredPortletContent(ldapContextFolder,
                                   folderId.getId());

         return folderId.getId();
      }
      catch(Exception ex)
      {
         // Any failure while querying, creating or filling the folder is reported under the same
         // message key, with the LDAP context as a detail.
         throw new PcmException(m_bundle, ERROR_DELETE_CONTENT, 
            "Unable to update Repository; folder: ", ldapContextFolder, ex.getMessage());
      }
   }

   /*
    * Create content file for the LDAP context.
    */   
   private void addFilteredPortletContent(String in_ldapContextFolder,
                                          String in_linkToFolderId)
      throws PcmException
   {
      if (Trace.LDAP_FILTER)
         Trace.println(PcmLDAPFilter.class, "Create content for '" + in_ldapContextFolder
                       + "' under folder '" + in_linkToFolderId + "'");
   
      try
      {
         // apply the string search and replace xsl first to the base portlet template content
         m_basePortletContentInStream.reset();
         // Rewinding the template stream to its mark lets each call read the whole template again;
         // without it, every call after the first would transform an exhausted stream.
         StreamSource xmlSource = new StreamSource(m_basePortletContentInStream);          
         // First stage: the search-and-replace stylesheet is applied to the base content with an
         // empty parameter map.
         IDfDocument replaceXsl=(IDfDocument)m_session.getObjectByPath("/Portal Manager/Configurations/Commons/"+
                                                         "searchAndReplaceFilter.xsl");
         StreamSource xslSource=convertIDFDocToStreamSrc(replaceXsl);
         HashMap filterParms=new HashMap();
         BufferedStreamResult streamResult=new BufferedStreamResult();
         doTransform(xslSource, xmlSource, streamResult,filterParms, null);
            
         // Now apply specific context folder (etc) filtering.
         xmlSource=new BufferedStreamSource(streamResult);
         m_filterContentXslInStream.reset();
         xslSource=new StreamSource(m_filterContentXslInStream);
         filterParms=new HashMap();
         // folderContext selects the content for this LDAP context and defaultContext passes the
         // entitle-all string; the top folder passes the same value for both.
         filterParms.put("folderContext",in_ldapContextFolder);
         filterParms.put("defaultContext",m_entitleAllDefaultStr);
         streamResult=new BufferedStreamResult();
         doTransform(xslSource, xmlSource, streamResult,filterParms, null);
         
         // By default will just use the same name for all entitlement contents.
         IDfSysObject newContentObj=(IDfSysObject) m_session.newObject(CONTENT_TYPE);
         // Each entitlement folder gets a document with this same name, kept apart from the others
         // only by the folder it is linked into.
         newContentObj.setObjectName("myPortletContent.xml");
         newContentObj.setContentType("xml");
         newContentObj.setContent(streamResult.toByteArrayOutputStream());
         if ( m_defaultACL != null )
         {
            newContentObj.setACL(m_defaultACL);
         }                  
         newContentObj.link(in_linkToFolderId);
         
         // mark the state -- this will be used when performing a delete of ALL 
         // entitlement content.
         newContentObj.mark(m_state);
         
         // The state label is applied before save; deleteAllContent matches this label against
         // r_version_label on the next run.
         newContentObj.save();
         return;
      }
      catch(Exception ex)
      {
         throw new PcmException(m_bundle, ERROR_DELETE_CONTENT, 
            "unable to place content for entitlement context:",
                  in_ldapContextFolder, ex.getMessage());
      }
   }

   /**
    * Deletes every document under the FilteredAccess tree carrying the state label. It collects
    * all matches into one delete operation, closes the query collection in finally, then runs the
    * delete. A failed delete becomes a PcmException with the operation's error text.
    */
   private void deleteAllContent()
      throws PcmException
   {
      if (Trace.LDAP_FILTER)
         Trace.println(PcmLDAPFilter.class,
                       "Delete all content with state label '" + m_state + "' " +
                       "under folder '" + m_entitleTreeTopPath + "':");
      
      try
      {
         IDfDeleteOperation delOp = new DfClientX().getDeleteOperation();
         StringBuffer dql = new StringBuffer();
         // DESCEND makes the FOLDER clause match documents at any depth below the tree path, and
         // ANY matches the label against any value of the repeating r_version_label attribute;
         // single quotes in both values are doubled for DQL.
         dql.append("SELECT r_object_id FROM ")
            .append(CONTENT_TYPE)
            .append(" WHERE FOLDER('")
            .append(String.valueOf(m_entitleTreeTopPath).replace("'", "''"))
            .append("', DESCEND)")
            .append(" AND ANY r_version_label='")
            .append(String.valueOf(m_state).replace("'", "''"))
            .append("'");
         DfQuery query=new DfQuery();
         query.setDQL(dql.toString());
         IDfCollection collection=query.execute(m_session, IDfQuery.DF_READ_QUERY);
         try
         {
            while (collection.next())
            {
               IDfId contentId=collection.getId("r_object_id");
               IDfSysObject contentObj = (IDfSysObject) m_session.getObject(contentId);
               // Objects are only queued here; nothing is deleted until execute runs, after the
               // collection is closed.
               delOp.add(contentObj);
               if (Trace.LDAP_FILTER)
                  Trace.println(PcmLDAPFilter.class, "   " + contentId.getId());
            }
         }
         finally
         {
            if (collection != null)
               collection.close();
         }
         if (!delOp.execute())
         {
            String error = WcmUtil.getOperationErrorMsg(delOp);
            if (Trace.LDAP_FILTER)
               Trace.println(PcmLDAPFilter.class,
                             "Delete all content failed: " + error);
            throw new PcmException(m_bundle, ERROR_DELETE_CONTENT,
                                   m_entitleTreeTopPath, m_state, error);
         }                     
         else
         {
            if (Trace.LDAP_FILTER)
               Trace.println(PcmLDAPFilter.class, "Delete all content success.");
         }
      }
      catch (PcmException pe)
      {
         // A PcmException raised above is rethrown unchanged, so only DfException failures are
         // wrapped below, with their cause attached.
         throw pe;
      }
      catch (DfException dfe)
      {
         PcmException pe = new PcmException(m_bundle, ERROR_DELETE_CONTENT,
                                   m_entitleTreeTopPath, m_state, dfe.getMessage());
         pe.initCause(dfe);
         throw pe;
      }
   }
   
   /**
    * Deletes folders under the FilteredAccess tree whose r_link_cnt is 0 and that hold no objects,
    * such as folders from a DN no longer in the hierarchy once their labelled content is gone.
    * Emptiness is checked before any deletion, so a parent whose only child is an empty folder is
    * kept on this run.
    */
   private void deleteEmptyFolders()
      throws PcmException
   {
      if (Trace.LDAP_FILTER)
         Trace.println(PcmLDAPFilter.class,
                       "Delete all empty folders under '" + m_entitleTreeTopPath + "':");
      
      try
      {
         IDfDeleteOperation delOp = new DfClientX().getDeleteOperation();
         // Turning off deep folders makes the operation delete only the queued folders themselves,
         // not anything below them.
         delOp.setDeepFolders(false);
         StringBuffer dql = new StringBuffer();
         dql.append("SELECT r_object_id FROM ")
            .append(FOLDER_TYPE)
            .append(" WHERE FOLDER('")
            .append(String.valueOf(m_entitleTreeTopPath).replace("'", "''"))
            .append("', DESCEND)")
            .append(" AND r_link_cnt=0");
         DfQuery query=new DfQuery();
         query.setDQL(dql.toString());
         IDfCollection collection=query.execute(m_session, IDfQuery.DF_READ_QUERY);
         try
         {
            while (collection.next())
            {
               IDfId folderId=collection.getId("r_object_id");
               IDfFolder folderObj = (IDfFolder) m_session.getObject(folderId);
               // The r_link_cnt test alone does not decide deletion; each candidate is checked
               // again by listing its contents.
               if (isFolderEmpty(folderObj))
               {
                  delOp.add(folderObj);
                  if (Trace.LDAP_FILTER)
                     Trace.println(PcmLDAPFilter.class, "   " + folderId.getId());
               }
            }
         }
         finally
         {
            if (collection != null)
               collection.close();
         }
         if (!delOp.execute())
         {
            String error = WcmUtil.getOperationErrorMsg(delOp);
            if (Trace.LDAP_FILTER)
               Trace.println(PcmLDAPFilter.class,
                             "Delete all empty folders failed: " + error);
            // Both failure paths here use the empty-folders message key, with the tree path and
            // the error text as details.
            throw new PcmException(m_bundle, ERROR_DELETE_EMPTY_FOLDERS,
                                   m_entitleTreeTopPath, error, null);
         }                     
         else
         {
            if (Trace.LDAP_FILTER)
               Trace.println(PcmLDAPFilter.class, "Delete all empty folders success.");
         }
      }
      catch (PcmException pe)
      {
         throw pe;
      }
      catch (DfException dfe)
      {
         PcmException pe = new PcmException(m_bundle, ERROR_DELETE_EMPTY_FOLDERS,
                                   m_entitleTreeTopPath, dfe.getMessage(), null);
         pe.initCause(dfe);
         throw pe;
      }
   }
   
   /*
    * Use LDAP stored hierarchy object to get all full LDAP folder DN's.
    */   
   private void getLdapFolders() throws PcmException
   {     
      String pathAndFile=new StringBuffer().append(
         "/Portal Manager/Configurations/Commons/PortalMgrLdapObjects/ldapHier.xml").
         toString();
      ByteArrayInputStream inputStream;
      try
      {
         // The hierarchy document sits at a fixed repository path and is cast to a document
         // without a type check.
         IDfDocument dBaseContent=(IDfDocument)m_session.getObjectByPath(pathAndFile);
         inputStream=dBaseContent.getContent();
      }
      catch(DfException dex)
      {
         PcmException pe = new PcmException(m_bundle, ERROR_INIT, 
                "pcmLDAPFilter.getLdapFolders", pathAndFile, dex.getMessage());
         pe.initCause(dex);
         throw pe;
      }
   
      // A null content stream is reported under its own message key, separate from a lookup
      // failure.
      if (inputStream != null)
      {
         parseLdapHierarchy(inputStream);
      }
      else
      {
         throw new PcmException(m_bundle, ERROR_GET_LDAP_CONTENT, pathAndFile, null, null);
      }
   }

   /*
    * The contents LDAP hierarchical object is parsed for the DN attributes.
    */   
   private void parseLdapHierarchy(ByteArrayInputStream in_inputStream) 
                              throws PcmException
   {
      try
      {
         DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
         // The DN attribute is matched by its plain node name, so namespaces are left off.
         domFactory.setNamespaceAware(false);
         // do not resolve external entities or DTDs
         domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         // setFeature throws ParserConfigurationException when the parser does not support a
         // feature, and that is caught below and reported as a parse error.
         domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         // Entity references are kept as nodes instead of being expanded into text.
         domFactory.setExpandEntityReferences(false);
         DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
         // get an xml dom document
         Document theDoc = domBuilder.parse(in_inputStream);
          
         // process this dom document
         processNode(theDoc);
         // Parse errors of every kind are reported under the same message key, with the exception
         // type named as a detail and without the cause attached.
         return;
      }
      catch(FactoryConfigurationError fcex)
      {
         throw new PcmException(m_bundle, ERROR_PARSE_LDAP,
                                "PcmLDAPFilter Hierarcy DNs", 
                                "FactoryConfigurationError", 
                                fcex.getMessage());
      }
      catch(ParserConfigurationException pcex)
      {
         throw new PcmException(m_bundle, ERROR_PARSE_LDAP,
                                "PcmLDAPFilter Hierarcy DNs", 
                                "ParserConfigurationException", 
                                pcex.getMessage());
      }
      catch(SAXException sex)
      {
         throw new PcmException(m_bundle, ERROR_PARSE_LDAP,
                                "PcmLDAPFilter Hierarcy DNs", 
                                "SAXException", 
                                sex.getMessage());
      }
      catch(IOException ioex)
      {
         throw new PcmException(m_bundle, ERROR_PARSE_LDAP,
                                "PcmLDAPFilter Hierarcy DNs", 
                                "IOException", 
                                ioex.getMessage());
      }
   }
   
   /*
    * Recurse the dom document for all the attributes named as DN.
    */   
   private void processNode(Node node)
   {
      int type = node.getNodeType();
    
      switch (type)
      {
         // Only element nodes are checked for attributes; every node type, the document node
         // included, is still recursed into below.
         case Node.ELEMENT_NODE:
         {
            NamedNodeMap attrList=node.getAttributes();
            int attrLen=0;
            if(attrList!=null)
            {
               attrLen=attrList.getLength();
            }
            for(int i=0;i<attrLen;i++)
            {
               Node attrNode=attrList.item(i);
               String dn=attrNode.getNodeName();
               // The attribute name is compared ignoring case, so DN, dn and Dn all count, at any
               // depth and on any element.
               if(dn.equalsIgnoreCase("DN"))
               {
                  // The set ignores duplicates after trimming. Its iteration order is unspecified,
                  // which does not matter because each DN rebuilds all of its own prefixes.
                  addToAllFolders(attrNode.getNodeValue());
               }
            }
            break;
         }
      }
       
       // recurse
      NodeList children = node.getChildNodes();
      if (children != null) 
      {
         int len = children.getLength();
         for (int i = 0; i < len; i++) 
         {
            processNode(children.item(i));
         }
      }   
   }
    
   /*
    * Add a DN to the internal list.
    */   
   public void addToAllFolders(String in_allFolder)
   {
      // A null value would throw NullPointerException on trim.
      m_allLDAPFolders.add(in_allFolder.trim());
   }
   
   /**
    * Determine whether a folder is empty.
    * @param folder the folder to check for emptiness
    * @return TRUE if the folder is empty, FALSE if it not.
    * @throws DfException
    */
   protected boolean isFolderEmpty(IDfFolder folder)
      throws DfException
   {
      // Only r_object_id is fetched, since the single test needed is whether the folder has any
      // object at all.
      IDfCollection collection = folder.getContents("r_object_id");
      try
      {
         // An empty collection means next() returns false, so the folder is empty; the collection
         // is closed in every case.
         return !collection.next();
      }
      finally
      {
         collection.close();
      }
   }
   /*
    * Utility to fill the properties from the properties file.
    */   
   private void initPropertyProcessing()
   {
      // getString throws MissingResourceException if either key is missing, so the constructor
      // fails before any repository access.
      m_bundle = ResourceBundle.getBundle("com.seldevia.pcm.ldapconfig.PcmDirectoryPrcNlsProp");
      m_entitleAllDefaultStr = m_bundle.getString("MSG_ENTITLE_ALL_DEFAULT");
      // The separator drives tokenizing DNs, building repository paths and building context
      // strings, so all three agree.
      m_strFolderSep     = m_bundle.getString("MSG_PARSE_FOLDER_NAME_SEP");
   }
       
   // PROPERTIES!!
   private String m_entitleTreeTopFolderId = null;
   /**
    * The repository path of the FilteredAccess folder, set in createEntitlement and used by both
    * DQL deletes and as the root of every index key.
    */
   private String m_entitleTreeTopPath = null;
   /**
    * The base template; it must support reset back to its start, since each generated document
    * reads it again.
    */
   private ByteArrayInputStream   m_basePortletContentInStream = null;
   private IDfSession m_session = null;
   private ByteArrayInputStream   m_filterContentXslInStream = null;

   /**
    * Maps a lowercased full folder path to the repository object id string of that folder; it is
    * never cleared.
    */
   private HashMap m_folderLinkIdIdx  = new HashMap();
   private String m_entitleAllDefaultStr = null;
   private String m_strFolderSep     = null;
   private ResourceBundle m_bundle = null;
   /**
    * The trimmed DN values from the hierarchy document.
    */
   private HashSet m_allLDAPFolders  = new HashSet();
   private IDfFolder m_destinationFolder;
   /**
    * May stay null, in which case created folders and documents keep the ACL the repository
    * assigns.
    */
   private IDfACL m_defaultACL = null;
   /**
    * Version label put on every generated document and used to find it for deletion on the next
    * run.
    */
   private String m_state = null;
}
