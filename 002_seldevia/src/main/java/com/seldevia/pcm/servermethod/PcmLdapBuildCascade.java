/*
 * Builds a DOM tree of folder elements from an LDAP subtree, walking it depth first. A root
 * instance is created for the top entry and denouement(Document) is called on it. That call
 * appends the root's element to the document and, if the entry reports children, searches beneath
 * it. Each search result becomes a child instance whose DOM parent is this node's element; the
 * child gets setDN and then denouement(), which repeats the same steps. Entry attributes are
 * looked up through symbolic keys mapped by the shared PcmLdapBuildSupport, and each node caches
 * its own display name and ids. A child entry that is not a container is skipped silently, while a
 * root entry that is not a container throws PcmLdapBuildException.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.fc.common.DfLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PcmLdapBuildCascade {

   //root constructor
   public PcmLdapBuildCascade(PcmLdapBuildSupport in_bldSup, DirContext in_entry, Name in_dn,
                        String in_parentFolder)
   {
      DfLogger.debug(this,"PcmLdapBuildCascade @root constructor for: DN "+in_dn.toString(),null,null);

      m_bldSupport = in_bldSup;
      m_entry = in_entry;
      // in_dn must be a CompoundName or this cast throws ClassCastException; the root has no DOM
      // parent and gets its Document later through denouement(Document).
      m_cpdNm = (CompoundName)in_dn;
      m_parentFolder = in_parentFolder.toLowerCase();
   }

   //child constructor
   private PcmLdapBuildCascade(PcmLdapBuildSupport in_bldSup, DirContext in_entry,
         Name in_dn, Element in_domParent, Document in_doc, String in_parentFolder)
   {
      DfLogger.debug(this,"PcmLdapBuildCascade.PcmLdapBuildCascade @child constructor: dn="+in_dn.toString(),null,null);

      m_bldSupport = in_bldSup;
      m_entry = in_entry;
      m_cpdNm = (CompoundName)in_dn;
      m_domParent = in_domParent;
      m_theDoc = in_doc;
      // The child's parent folder path is lowercased here and extended with its own entry id in
      // denouement.
      m_parentFolder = in_parentFolder.toLowerCase();
   }

   protected void denouement() throws Exception
   {
      if(isContainer())
      {
         // The path is extended before the element is built, because the subtree attribute uses
         // it, and before children are created, because they inherit it. For example, a root path
         // "/root/" with entry id "abc" gives "/root/abc"; a child with entry id "def" then gets
         // "/root/abc/folder" from handleChildren and ends as "/root/abc/folderdef".
         m_parentFolder = m_parentFolder + getEntryid().toLowerCase();
         DfLogger.debug(this,"PcmLdapBuildCascade.denouement subnode DN/display: " + m_dn+"/"+m_displayName,null,null);

         //get the display name if needed
         if(getDfltDisplayName() == null)
            parseDisplayName();

         // makeDOMElement must run before handleChildren, because children attach to the
         // m_nextDomParent it sets.
         m_domParent.appendChild(makeDOMElement());

         // A node counted as a container only through the alternate-container check keeps
         // m_iChildren at zero or -1, so no child search is made for it.
         if (m_iChildren > 0) //there are children to handle
            handleChildren();
      }
   }

   protected void denouement(Document in_doc) throws Exception
   {
      // Children reuse the Document stored here, so this overload must be the one called on the
      // root.
      m_theDoc = in_doc;
      if(isContainer())
      {
    	  DfLogger.debug(this,"PcmLdapBuildCascade.denouement, rootnode; DN/display: " + m_dn+"/"+m_displayName,null,null);

    	  m_parentFolder = m_parentFolder + getEntryid().toLowerCase();
    	  //get the display name if needed
    	  if(getDfltDisplayName() == null)
    		  parseDisplayName();

    	  in_doc.appendChild(makeDOMElement());

    	  if (m_iChildren > 0) //there are children to handle
    		  handleChildren();

      }
      else
      {
         String msg = "PcmLdapBuildCascade; Top Level Entry has no children, Entry name: "
               + m_cpdNm.toString();

          DfLogger.fatal(this,msg,null,null);
          throw new PcmLdapBuildException(msg);
      }
   }

   /**
    * The entryid attribute reads the cached m_entryId field directly, so it depends on getEntryid
    * having been called first in denouement.
    */
   private Element makeDOMElement() throws Exception
   {
      DfLogger.debug(this,"PcmLdapBuildCascade.makeDOMElement, DN/display: " + m_dn+"/"+m_displayName,null,null);
      DfLogger.debug(this,"PcmLdapBuildCascade.makeDOMElement, folder name: " + m_parentFolder,null,null);
      m_nextDomParent = m_theDoc.createElement("folder");
      m_nextDomParent.setAttribute("entryid",m_entryId);
      m_nextDomParent.setAttribute("cn",m_displayName);
      m_nextDomParent.setAttribute("parentid",getParentid());
      m_nextDomParent.setAttribute("dn",m_dn);
      m_nextDomParent.setAttribute("subtree",m_parentFolder);

      return m_nextDomParent;
   }


   private boolean isContainer() throws Exception
   {
      // The subordinate count is tried first; if that attribute is absent, or its count is not
      // positive, the alternate container classes decide instead.
      Attribute attr=getOneAttribute("MSG_SUBORDINATE_CNT");

      if (attr==null)
      {
         return chkAltContainer();
      }

      // An attribute with no values yields null here, and parseInt then throws
      // NumberFormatException.
      m_iChildren = Integer.parseInt(getFirstAttributeValue(attr));
      DfLogger.debug(this,"PcmLdapBuildCascade.isContainer, child count: "+m_iChildren,null,null);

      if ( m_iChildren > 0 )
         return true;

      //check the alternate container attribute
      return chkAltContainer();
   }


   private boolean chkAltContainer() throws Exception
   {
      // A match needs only one value: values are lowercased by loadAllAttributeValues and looked
      // up in the support's container map, and the first hit returns true.
      Attribute attr = getOneAttribute("MSG_ALT_CONTAINER");

      if (attr==null)
      {
         return false;
      }

      Hashtable altContainer = loadAllAttributeValues(attr);
      HashMap containers = m_bldSupport.getContainers();

      for (Enumeration e = altContainer.keys() ; e.hasMoreElements() ;)
      {
         String s=(String) e.nextElement();

         DfLogger.debug(this,"PcmLdapBuildCascade.chkAltContainer, checking if "+s+" considered container",null,null);

         if (containers.get(s) != null)
            return true;
      }

      return false;
   }


   /**
    * Takes the first compound-name component and keeps the text after the first separator
    * character, lowercased. With "cn=Sales" and a separator of '=', x goes from 2 to 3 and the
    * name is "sales". If there is no separator, x becomes 0; if the separator is the last
    * character, x equals the length. In both cases the display name is left unchanged.
    */
   private void parseDisplayName() throws Exception
   {
      DfLogger.debug(this,"PcmLdapBuildCascade.PcmLdapBuildCascade @parseDisplayName: dn=" + m_dn,null,null);

      if(m_cpdNm != null)
      {
         String dNm  = (String)m_cpdNm.get(0);
         char lookFor = m_bldSupport.getDirectoryToken("MSG_DIR_DN_NM_VAL_SEP").charAt(0);

         int x = dNm.indexOf(lookFor);
         if(++x > 0 && x < dNm.length())
            m_displayName = dNm.substring(x).toLowerCase();
      }
      else
      {
         m_displayName = null;
         String msg = "PcmLdapBuildCascade.parseDisplayName: Directory Entry has null compound name";

         DfLogger.fatal(this,msg,null,null);
         throw new PcmLdapBuildException(msg);
      }
   }


   private String getDN()
   {
      return m_dn.toLowerCase();
   }


   /**
    * Builds m_dn from the compound-name components, each followed by the Fdelim token, in reverse
    * order when getDNReverse is true. For example, components a, b, c with "/" reversed give
    * "c/b/a/".
    */
   protected void setDN(String dn)
   {
      String Fdelim = m_bldSupport.getDirectoryToken("Fdelim");
      int sz = m_cpdNm.size();	//compound name size
      StringBuffer folderizedDN = new StringBuffer();

      if( m_bldSupport.getDNReverse() )
         for (int i = sz-1; i >= 0; i--)
            folderizedDN.append(m_cpdNm.get(i)+Fdelim);
      else
         for (int i = 0; i < sz; i++)
            folderizedDN.append(m_cpdNm.get(i)+Fdelim);

      m_dn = folderizedDN.toString().toLowerCase();
   }


   /**
    * Every search hit becomes a child node; spaces are stripped from its full name before it is
    * parsed with the support's name properties. Any failure is rewrapped as PcmLdapBuildException
    * with only the message kept. A failure deep in the tree therefore gains this prefix again at
    * each level it passes through.
    */
   private void handleChildren() throws Exception
   {
	   try
	   {
		  SearchControls constraints =  m_bldSupport.getObjSrchControl();
	      DirContext ldapCtx = m_bldSupport.getLDAPCtx();

	      String allkidsFilter = m_bldSupport.getAllKidsFilter();

	      NamingEnumeration resultObj = ldapCtx.search(m_cpdNm, allkidsFilter, constraints);

	      DfLogger.debug(this,"PcmLdapBuildCascade.handleChildren of: " + m_dn + " searching",null,null);

	      int found = 0;
	      while (resultObj.hasMore())
	      {
	         SearchResult si = (SearchResult)resultObj.next();
	         DirContext ldc = (DirContext)si.getObject();
	         String dn = ldc.getNameInNamespace();
	         dn = dn.replaceAll(" ","");
	         CompoundName cpdNm = new CompoundName(dn,m_bldSupport.getNameProperties());

	         PcmLdapBuildCascade node = new PcmLdapBuildCascade(m_bldSupport,ldc,cpdNm,
	                                              m_nextDomParent, m_theDoc, m_parentFolder + "/folder");

	         node.setDN(dn);
	         node.denouement();

	         found++;

	         // Progress is logged once for every hundred children of this one node.
	         if(found % 100 == 0)
	            DfLogger.debug(this,"PcmLdapBuildCascade.handleChildren: added " + found,null,null);

	      }
      }
      catch (Exception ex)
      {
         String msg = "PcmLdapBuildCascade.handleChildren Exception: " + ex.getMessage();

         DfLogger.fatal(this,msg,null,null);
         throw new PcmLdapBuildException(msg);
      }
   }


   public String toString()
   {
      return "PcmLdapBuildCascade for <"+ getDN() + ">";
   }

   //get the default display name attribute value
   private String getDfltDisplayName() throws Exception
   {
      if (m_displayName == null) //not previously loaded
      {
         Attribute attr = getOneAttribute("MSG_DFLT_DISPLAY_NAME_ATTR");

         if (attr==null)
            return null;

         m_displayName = getFirstAttributeValue(attr).toLowerCase();
      }

      return m_displayName;
   }


   /**
    * Returns "Unknown" without caching when the attribute is missing, so m_entryId stays null in
    * that case.
    */
   private String getEntryid() throws Exception
   {
      if (m_entryId == null)
      {
         Attribute attr = getOneAttribute("MSG_ENTRY_IDENTIFIER");

         if (attr==null)
            return "Unknown";

         m_entryId = getFirstAttributeValue(attr).toLowerCase();
      }

      return m_entryId;
   }


   private String getParentid() throws Exception
   {
      if (m_parentId == null)
      {
         Attribute attr = getOneAttribute("MSG_PARENT_IDENTIFIER");

         if (attr==null)
            return "Unknown";

         m_parentId = getFirstAttributeValue(attr).toLowerCase();
      }

      return m_parentId;
   }


   private String getNodeTag() throws Exception
   {
      if (m_nodeName == null)
      {
         Attribute attr = getOneAttribute("MSG_NODE_TAG_SRCH_STR");

         if(attr==null)
            return "Unknown";

         m_nodeName = getLastAttributeValue(attr).toLowerCase();
      }

      return m_nodeName;
   }


   /**
    * Asks the entry itself, by an empty relative name, for just the one mapped attribute, and
    * returns null when that attribute is absent.
    */
   private Attribute getOneAttribute(String in_srchStr) throws Exception
   {
      String at = m_bldSupport.getBuildAttribute(in_srchStr);
      String [] atA = {at};
      Attributes attrs = m_entry.getAttributes("", atA);

      if (attrs == null)
         return null;

      return attrs.get(at);
   }


   /**
    * Returns null, rather than throwing, for an attribute with no values.
    */
   private String getFirstAttributeValue(Attribute in_attr) throws Exception
   {
      int i =in_attr.size();

      if(i > 0)
         return (String)in_attr.get(0);
      else
         return null;
   }


   private String getLastAttributeValue(Attribute in_attr) throws Exception
   {
      int i = in_attr.size() -1;
      if( i >= 0 )
         return (String)in_attr.get(i);
      else
         return "Unknown";
   }


   //some object classes are not in the list of Folder Objects. Look for an alternate Attribute, the possible object classes
   //which can be considered to reclaim Folder Object status.
   private Hashtable loadAllAttributeValues(Attribute in_attr) throws Exception
   {
      int i =in_attr.size();
      if(i > 0)
      {
         Hashtable attrLoad = new Hashtable();
         Enumeration vals = in_attr.getAll();

         while (vals.hasMoreElements())
         {
            String name = (String)vals.nextElement();

            DfLogger.debug(this,"loadAllAttributeValues: "+ name.toLowerCase() + " - " + name,null,null);

            attrLoad.put(name.toLowerCase(), name);
         }

         return  attrLoad;
      }
      else
         return null;
   }

   private ResourceBundle m_resource       = null;
   private Hashtable _objectClasses        = null;

   private PcmLdapBuildSupport m_bldSupport = null;
   private DirContext m_entry             = null;
   /**
    * Stays -1 until isContainer reads a subordinate count.
    */
   private int        m_iChildren         = -1;
   private CompoundName m_cpdNm           = null;
   private String     m_dn                = null;
   private Document   m_theDoc            = null;
   private Element    m_domParent         = null;
   /**
    * This node's own folder element, set by makeDOMElement and used as the DOM parent for its
    * children.
    */
   private Element    m_nextDomParent     = null;
   private String     m_displayName       = null;
   private String     m_parentFolder      = null;
   private String     m_nodeName          = null;
   private String     m_entryId           = null;
   private String     m_parentId          = null;


}
