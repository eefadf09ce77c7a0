/*
 * Builds an XML hierarchy from an LDAP directory subtree and stores it as an XML document in a
 * repository folder. The constructor finds the target folder through DQL, opens a JNDI directory
 * context for the given host and port, and loads name tokens, naming syntax, container types and
 * search controls from the resource bundle. It then creates the empty DOM document that the build
 * fills. buildCascade sets optional simple-bind credentials, resolves the base DN to a root
 * context, lets PcmLdapBuildCascade fill the shared DOM, then serializes it and replaces any
 * same-named document in the folder. The protected accessors expose this shared state to the
 * cascade.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.WcmUtil;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PcmLdapBuildSupport
{
    /**
     * The order matters: the folder lookup uses m_session, and the context setup reads m_resource,
     * so both are assigned first. Any query, directory or parser failure is thrown out of the
     * constructor.
     */
    public PcmLdapBuildSupport(ResourceBundle in_bundle, IDfSysObject in_buildParmObj, IDfSession in_dfSession) throws Exception
    {
        m_resource  = in_bundle;       
        m_session   = in_dfSession;
        establishXmlSaveFolder();  
        establishInitialContext( in_buildParmObj.getString("build_host"), in_buildParmObj.getInt("build_port") );
        initialize();
        
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        m_theDoc = domBuilder.newDocument();              
    }
    
    /**
     * Takes the r_object_id of the first row the folder query returns. The finally block closes
     * the collection even when reading a row throws.
     */
    private void establishXmlSaveFolder() throws DfException
    {
        IDfQuery fldrQuery = new DfQuery();
        fldrQuery.setDQL(m_fldrDql);
        
        IDfCollection fldrColl = fldrQuery.execute(m_session, IDfQuery.DF_READ_QUERY );
        
        try{        
          if( fldrColl.next() )
          {
              m_fldrObjId = fldrColl.getId("r_object_id");  
              DfLogger.debug(this,"Hier XML folder id: " + m_fldrObjId.toString(),null,null);

          }
        }finally{
          if( fldrColl != null ) 
          {
              fldrColl.close();
              fldrColl = null;
          }
        }    
        m_hierFldrObj = (IDfFolder)m_session.getObject(m_fldrObjId);
    }
    
    private void establishInitialContext(String in_host, int in_port) throws Exception
    {       
       // Initial context for the directory server at the given host and port.
       Hashtable env = new Hashtable(5, 0.75f);
       env.put(Context.INITIAL_CONTEXT_FACTORY, m_resource.getString("MSG_DIR_INIT_CTX_FACTORY") );
       env.put(Context.PROVIDER_URL, 
                               m_resource.getString("MSG_DIR_SERVICE") + in_host + ":" + in_port);
       m_ldapCtx = new InitialDirContext(env);    
    }
    
    /**
     * The order of these calls is required, because buildNameProperties reads values that
     * loadDirectoryTokens stores in m_DirectoryTokens.
     */
    public void initialize()
    {
        //  Establish which DName elements used in this build.
        loadDirectoryTokens();

        //  Create this set of properties for JNDI to perform LDAP syntax activities.
        buildNameProperties(); 
        
        //  Configure the recognized container types.
        initContainerNames();

        // Create the search controls object necessary for LDAP partial search
        // controls.
        establishObjSrchControl();      
               
    }
    
    private void loadDirectoryTokens()
    {
        // Only "yes", in any letter case, sets reverse DN order; any other value clears it.
        // ResourceBundle.getString throws MissingResourceException when a key is absent, and that
        // applies to every lookup here.
        String rev = m_resource.getString("MSG_REVERSE_DN");
        if( rev.equalsIgnoreCase("yes"))
        {
            m_reverseDN = true;
        }
        else
        {
            m_reverseDN = false;
        }

        // Keys are short aliases such as "DNsep" or the bundle key itself, and values are the
        // bundle strings. getDirectoryToken reads them back by the same keys.
        m_DirectoryTokens = new Hashtable(9);
        String token = null;
        
        

        //  These entries are related to processing LDAP names.
        token = m_resource.getString("MSG_DN_SEPARATOR");
        m_DirectoryTokens.put("DNsep", token);
        
        token = m_resource.getString("MSG_PARSE_FOLDER_NAME_SEP");
        m_DirectoryTokens.put("Fdelim", token);

        token = m_resource.getString("MSG_PARSE_CHKBOX_NAME_SEP");
        m_DirectoryTokens.put("chkB1", token);

        token = m_resource.getString("MSG_PARSE_CHKBOX_NAME_SEP");
        m_DirectoryTokens.put("chkB2", token);

        token = m_resource.getString("MSG_DIR_DN_NM_VAL_SEP");
        m_DirectoryTokens.put("MSG_DIR_DN_NM_VAL_SEP",token);
        
        token = m_resource.getString("MSG_DIR_DN_PART_SEP");
        m_DirectoryTokens.put("MSG_DIR_DN_PART_SEP",token);
        
        token = m_resource.getString("MSG_DIR_DN_LO_TO_HI");
        m_DirectoryTokens.put("MSG_DIR_DN_LO_TO_HI",token);
        
        token = m_resource.getString("MSG_DIR_DN_PART_SEP");
        m_DirectoryTokens.put("MSG_DIR_DN_PART_SEP",token);

        token = m_resource.getString("MSG_DIR_DN_NM_VAL_SEP");
        m_DirectoryTokens.put("MSG_DIR_DN_NM_VAL_SEP",token);
        
    }

    private void buildNameProperties()
    {
        // Create properties to control LDAP naming mechanisms.
        m_nameProp = new Properties();
        // JNDI CompoundName reads these four properties. The direction value must be a syntax
        // direction that JNDI accepts, and typeval is the separator between attribute type and
        // value within one DN part.
        m_nameProp.put("jndi.syntax.direction", getDirectoryToken("MSG_DIR_DN_LO_TO_HI"));
        m_nameProp.put("jndi.syntax.separator", getDirectoryToken("MSG_DIR_DN_PART_SEP"));
        m_nameProp.put("jndi.syntax.trimblanks", "true");
        m_nameProp.put("jndi.syntax.typeval", getDirectoryToken("MSG_DIR_DN_NM_VAL_SEP") );
    }

    // Register the container type names, keyed by their lower-case form.
    private void initContainerNames()
    {
        String  items = null;
        items = m_resource.getString("MSG_DIR_CONTAINERS");
        if( items != null )
        {
            // The list is split on single spaces. For example, "organizationalUnit o" stores
            // "organizationalunit"→"organizationalUnit" and "o"→"o". A repeated name, compared in
            // lower case, overwrites the earlier entry.
            StringTokenizer st = new StringTokenizer(items, " ");
            while (st.hasMoreTokens())
            {
                String name = st.nextToken();
                DfLogger.debug(this,"Adding container type " + name, null, null);        
                m_cContainers.put(name.toLowerCase(),name);
            }
        }
    }

    /**
     * Set during initialize, so it is non-null once the constructor has finished.
     */
    public SearchControls getObjSrchControl()
    {
      return m__objCon1Lvl;
    }
    private void establishObjSrchControl()
    {
        String[] baseAttrs = buildBaseAttrs();

        // partial searches, attributes to return
        //USE ONEONLY for 1 level deep searches
        m__objCon1Lvl = new SearchControls(SearchControls.ONELEVEL_SCOPE,0,0,baseAttrs,true,false);
    }

    /**
     * Reads the six bundle keys in a fixed order. Each resolved attribute name goes into the
     * returned array at the same index and into m_bldAttrs under its bundle key, so
     * getBuildAttribute("MSG_ENTRY_IDENTIFIER") gives the same name as baseAttrs[4]. The array
     * always has six entries.
     */
    private String[] buildBaseAttrs()
    {
        int attrInUseCnt = 6;
        String attr = null;
        String[] baseAttrs = new String[attrInUseCnt];
        final String[] keys = {"MSG_SUBORDINATE_CNT","MSG_ALT_CONTAINER", "MSG_NODE_TAG_SRCH_STR",
            "MSG_PARENT_IDENTIFIER", "MSG_ENTRY_IDENTIFIER", "MSG_DFLT_DISPLAY_NAME_ATTR"};
       
        for (int i = 0; i < attrInUseCnt; i++)
        {
            attr = m_resource.getString(keys[i]);
            baseAttrs[i] = attr;
            m_bldAttrs.put(keys[i],attr);
        }

        if (baseAttrs.length > 0) return baseAttrs;
        else                      return null;
    }
    
    /**
     * Returns null for a key that loadDirectoryTokens did not store.
     */
    protected String getDirectoryToken(String in_key)
    {
        return (String)m_DirectoryTokens.get( in_key );   
    }
    
    protected Hashtable getDirectoryTokens()
    {
        return m_DirectoryTokens;
    }
    
    protected boolean getDNReverse()
    {
        return m_reverseDN;
    }
    
    protected Properties getNameProperties()
    {
        return m_nameProp;
    }
    
    protected boolean getReferralsEnabled()
    {
        return m_followReferrals;
    }

    protected void setReferralsEnabled(boolean on)
    {
         m_followReferrals = on;   
    }
    
    /**
     * Returns the live map, so a caller's changes affect this object.
     */
    protected HashMap getContainers()
    {
        return m_cContainers;
    }
    
    protected String getBuildAttribute(String in_key)
    {
        return (String)m_bldAttrs.get( in_key );
    }

    protected DirContext getLDAPCtx()
    {
        return m_ldapCtx ;
    }
    
    protected ResourceBundle getResourceBundle()
    {
        return m_resource;
    }
    
    protected Document getHierDocument()
    {
        return m_theDoc;
    }
    
    /**
     * Null until buildCascade assigns it from the bundle.
     */
    protected String getAllKidsFilter()
    {
        return m_allkidsFilter;
    }
        
    
      
    /**
     * Object scope tests only the named entry itself against the filter. Because the
     * returning-object flag is set, the first result's bound object is the entry as a DirContext.
     * Null means the entry did not match the filter.
     */
    private DirContext searchForRootContext(DirContext in_ctx, CompoundName in_name, String in_filter) throws Exception
    {
        SearchControls objCon = new SearchControls();
        objCon.setReturningObjFlag(true);
        objCon.setSearchScope(SearchControls.OBJECT_SCOPE);
        
        NamingEnumeration resultObj = in_ctx.search(in_name,in_filter, objCon);
        SearchResult si;
        
        if( resultObj.hasMore() )
        {
            si = (SearchResult)resultObj.next();
            return (DirContext)si.getObject();
        }
        else
          return null;
    }
     

    
    public void buildCascade(String in_connectDN, String in_connectPswd, String in_baseDN) throws Exception
    {

         String objClass = m_resource.getString("MSG_CASCADE_BASE_OBJCLASS_FILTER");
         // Credentials are added only for a non-empty bind DN; otherwise the context keeps its
         // existing environment. A null password is sent as an empty string.
         if( in_connectDN != null && in_connectDN.length() > 0 )
         {
             m_ldapCtx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
             m_ldapCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, in_connectDN);
             m_ldapCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, in_connectPswd != null ? in_connectPswd : "");
         }
         // Stored before the cascade is built so that getAllKidsFilter returns it during the
         // build.
         m_allkidsFilter = m_resource.getString("MSG_CASCADE_CHILDREN_FILTER");
         // The base DN is parsed with the direction, separator and type/value syntax from
         // m_nameProp.
         CompoundName cpdNm = new CompoundName(in_baseDN, m_nameProp);           
         
         DfLogger.debug(this,"Cascade Base DN compound name: " + cpdNm.toString(),null,null);
         DirContext nodeObj = searchForRootContext(m_ldapCtx, cpdNm, objClass);
         
         // A base entry that fails the object-class filter ends the build with
         // PcmLdapBuildException, before anything is written to the repository.
         if( nodeObj == null )
         {
             String msg = "PcmLdapBuildSupport.buildCascade; Root Context is null, top level node not found name = " + cpdNm.toString();    
             DfLogger.fatal(this, msg,null,null);
             throw new PcmLdapBuildException( msg );   
         }

         String dn = nodeObj.getNameInNamespace();  
//        The top node always gets the folder name "/folder".
         PcmLdapBuildCascade treeTop = new PcmLdapBuildCascade(this, nodeObj, cpdNm, "/folder");
         treeTop.setDN(dn);  
         // The cascade receives the shared DOM document. saveHierDocument then serializes whatever
         // it holds.
         treeTop.denouement(m_theDoc);
         saveHierDocument();
    }
    
    private void saveHierDocument() throws Exception
    {
        ByteArrayOutputStream hierXml = createHierDocument();
        // isNameUniqueWithinFolder returning false means a document with that name already exists.
        // That document is fetched by its fixed path and destroyed, so the folder ends with one
        // copy.
        boolean dupContentDoc = WcmUtil.isNameUniqueWithinFolder(m_hierFldrObj, "ldapHier.xml",null)?false:true;
        IDfDocument dupDoc;
        if( dupContentDoc )
        {
            dupDoc = (IDfDocument)m_session.getObjectByPath(m_ldapHierXml);
            dupDoc.destroy();
        }
        
        String strType = "dm_document";
        IDfDocument newContentObj =
            (IDfDocument) m_session.newObject(strType);

        newContentObj.setObjectName( m_ldapHierXmlNm );
        newContentObj.setContentType("xml");
        // The serialized XML bytes become the document content, with content type "xml".
        newContentObj.setContent(hierXml);
    
        String look = m_fldrObjId.toString();
        
        // Links the new document into the folder found by establishXmlSaveFolder, using that
        // folder's id string.
        newContentObj.link(look);
        
        newContentObj.save();
 
    }
    
    /**
     * A Transformer created without a stylesheet copies the DOM unchanged into XML text. getBytes
     * then encodes that text with the platform default charset.
     */
    private ByteArrayOutputStream createHierDocument() throws Exception
    {
        TransformerFactory tranFactory = TransformerFactory.newInstance();
        Transformer aTransformer = tranFactory.newTransformer();
        
        Source src = new DOMSource( m_theDoc );
        CharArrayWriter caw = new CharArrayWriter();
        
        StreamResult streamResult = new StreamResult();
        streamResult.setWriter( caw );
        
        aTransformer.transform(src,streamResult);

        byte[] buf = caw.toString().getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        out.write(buf,0,buf.length);

        return out;
    }
    
    //  Bindings
    private DirContext m_ldapCtx = null;
  
    //  Properties
    private ResourceBundle m_resource; 
    
    /**
     * Maps the lower-case container type name to its spelling in the bundle.
     */
    private HashMap m_cContainers = new HashMap();
    /**
     * Maps each bundle key from buildBaseAttrs to the attribute name it resolved to.
     */
    private HashMap m_bldAttrs    = new HashMap();
    
    /**
     * Only the getter and setter here touch this flag; it starts enabled.
     */
    private boolean m_followReferrals = true;
    /**
     * Always overwritten by loadDirectoryTokens during construction.
     */
    private boolean m_reverseDN = true;

    //  Directory peculiar tokens
    private Hashtable m_DirectoryTokens = null;

    //  LDAP search controls and session preferences
    private SearchControls m__objCon1Lvl;

    private Properties  m_nameProp;

    //  Hier structure doc, pass around for building hier structure xml
    private Document m_theDoc = null;
    
    private IDfId m_fldrObjId = null;
    private IDfFolder m_hierFldrObj = null;
    private IDfSession m_session = null;
    
    private String m_allkidsFilter;
    
    private final String m_ldapHierXmlNm = "ldapHier.xml";
    private final String m_fldrDql = "select r_object_id from dm_folder where object_name = 'PortalMgrLdapObjects'";
    /**
     * Deleting the duplicate relies on this path naming the same object as m_ldapHierXmlNm inside
     * the folder that m_fldrDql finds.
     */
    private final String m_ldapHierXml = "/Portal Manager/Configurations/Commons/PortalMgrLdapObjects/ldapHier.xml";
}
