package com.seldevia.wcm.transformation.resolver;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.pb.aspect.interfaces.ILocationConvertor;
import com.seldevia.wcm.transformation.stream.BufferedStreamSource;
import com.seldevia.wcm.type.IWcmContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * The resolver dynamically locates the Scripts and CSS files imported by a Structured Content
 * 
 * Users are expected to provide resolved link in the following format - 
 * 
 * autoimport-component/tagName2##2objectLink     
 * 		- for publish. objectLink is a managed link or an absolute link to the content.
 * 		Supported values for tagName are :
 * 	  	
 * 		1) css
 * 			to construct link for css file tag
 * 		2) js
 *			to construct link for java script file tag	
 * 		
 * autoimport-component/tagName2##2objectLink2##2paths to files    
 * 		- for author/preview. Multiple file paths are separated by 3###3
 * 
 */
public class ImportedStylesAndScriptsResolver extends RepositoryLocationResolver 
{
  /**
   * The prefix used in the href to signify data should be resolved by this resolver.
   */
  private static final String PREFIX = "autoimport-component/";

  /**
   * The delimeter used to separate tag & objectId/scripts files.
   */
  private static final String DELIMITER = "2##2";
  
  /**
   * The delimeter used to separate each script file value.
   */
  private static final String SCRIPTS_DELIMITER = "3###3";

  /**
   * The error message if the data is not specified in the expected format.
   */
  private static final String DATA_NOT_SPECIFIED = "Data Error";
	
  /**
   * Publish Mode.
   */
  private boolean m_publish;
 
  /**
   * Dctm session.
   */
  private IDfSession m_session;

  /**
   * true if publish happens to World else perform a Section only publish
   */
  private boolean m_globalPublish;

  /**
   * Location convertor supplied by the caller.
   */
  private ILocationConvertor m_locationConvertor;
 

  /**
   * Destination file path supplied by the caller.
   */
  private String m_destFilePath;

  /**
   * Ids of the structured pages on the current recursion path of getRelatedObjects.
   */
  private Set<String> m_pathIds = new HashSet<String>();

  /**
   * @param session Dctm session.
   * @param appContext WCM Application Context
   * @param publish Publish mode.
   */
  public ImportedStylesAndScriptsResolver(IDfSession session, IWcmAppContext appContext, boolean publish) 
  {
    // Builds the resolver with no location convertor and no destination path.
    this(session, appContext, null, null, publish);
  }

  /**
   * @param session
   * @param appContext
   * @param locationConvertor
   * @param destFilePath The destination filepath.
   * @param publish
   */
  public ImportedStylesAndScriptsResolver(IDfSession session, IWcmAppContext appContext, ILocationConvertor locationConvertor, String destFilePath,
  		boolean publish) 
  {
    super(session, appContext);
    m_session = session;
    m_publish = publish;
    m_locationConvertor = locationConvertor;
    m_destFilePath = destFilePath;
  }

  /**
   * @see AbstractUriResolver#resolve(String, String)
   * 
	 * @param href 
	 * Publish -
	 * 		"autoimport-component/tagName2##2objectLink"
	 * where
	 * 		tagName -> css|js
	 *       
	 * 
	 * Author - 
	 * 		"autoimport-component/tagName2##2objectLink2##2path" 
	 * where
	 * 		tagName 	->		css|js
	 * 		path		->    single file path OR file paths separated by 3###3 
	 * 
	 * @param base  The URI of the page that has the reference.
	 * 
	 * @return Source The resolved data.
	 * 
	 */
  public Source resolve(String href, String base) throws TransformerException 
  {
	  
  	if(Trace.WCMPAGEBUILDER) Trace.println("Started Resolver with HREF : " + href + " and base as " + base);


  	// A null href fails here with NullPointerException.
  	if (href.length() == 0) {
    	throw new TransformerException("href is empty ");
    	 
    }

  	// split takes a regex. These delimiters contain no metacharacters, but a new delimiter may
  	// need quoting. For example, "css2##2/site/page.xml" gives {"css", "/site/page.xml"}.
  	if(href.indexOf(DELIMITER)!=-1){
  		String[] str = href.split(DELIMITER);
  		String result= "";
  		
	    if(m_publish){//publish
	    	// Trailing empty strings are dropped, so "css2##2" splits to {"css"} and lands here.
	    	if(str.length<2){
			    return getErrorSource(DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format." + href});
	    	}
	    	
	    	//resolve the repository path of the referenced content
	    	String path = getPathFromManagedLink(str[1]);
	    	
	    	// A null from the managed-link lookup means the link is read as an absolute path
	    	// instead.
	    	if (path == null){
	    		path = getPathFromAbsoluteLink(str[1]);
	    	}

	      try
	      {
					IDfPersistentObject obj = m_appContext.getObjectByPath(path, m_session);
					// A null or non-IWcmContent object leaves result empty, so an empty element is
					// returned rather than an error.
					if(obj instanceof IWcmContent)
					{
						
						//get the array of links of the related objects.
						m_pathIds.clear();
						String[] scripts = getRelatedObjects(str[0], obj.getObjectId(), m_session, m_appContext);
						result= getScriptTags(str[0], scripts);
					}
	      }
	      catch(Exception ex) 
	      {
	    	  // Any failure in the lookup or the walk, whatever its type, is turned into the same
	    	  // data error source.
	    	  if(Trace.WCMPAGEBUILDER) Trace.println("Exception  "+ex);	
	    	  return getErrorSource(DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format." + href});

	    	}

	    }
    	else{
    		// Author mode needs exactly three parts. Any other count yields an empty element, not
    		// an error.
    		if (str.length == 3)
    		{
    			//str[2] contains scripts files value separated by 3###3
    			if(Trace.WCMPAGEBUILDER) Trace.println("Scripts "+str[2]);
    			// For example, "a.css3###3b.css" gives {"a.css", "b.css"}.
    			String scripts[] = str[2].split(SCRIPTS_DELIMITER);
    			result = getScriptTags(str[0], scripts);
    		}
    	}    
    String resultStr = "<unstruct-content><![CDATA[" + result +"]]></unstruct-content>";
    
   	if(Trace.WCMPAGEBUILDER) Trace.println("Complete resolve with " + resultStr);
    
    return new BufferedStreamSource(resultStr);
  	}
  	return getErrorSource(DATA_NOT_SPECIFIED, new String[] {"Data not specified in proper format." + href});
  }
  
  /**
   * Creates the HTML tags for the scripts files.
   * @param tag - css|js
   * @param scripts - array of css or js files
   * @return data HTML tags for corresponding css or js files    
   */
  private String getScriptTags(String tag, String scripts[]){
  		StringBuffer retVal = new StringBuffer();
  		// Only "css" and "js" produce tags; any other tag name yields an empty string. Paths are
  		// inserted into the attribute as they are.
  		if(tag.equals("css")){
  				for(int i=0; i<scripts.length;i++){
  					retVal.append("<link rel=\"stylesheet\" type=\"text/css\" href=\""+scripts[i]+ "\"/>" + "\n");
  				}
    	}else if(tag.equals("js")){
    			for(int i=0; i<scripts.length;i++){
    				retVal.append("<script type=\"text/javascript\" src=\""+scripts[i]+ "\"></script>" + "\n");
    			}
    	}
  		if(Trace.WCMPAGEBUILDER) Trace.println("Script Tag retVal "+retVal.toString());
    	return retVal.toString();
   }
  
  /**
   * Retrieves the children of parent whose type is relationType. It's a recursive function.
   * @param relationType - type of objects in scope
   * @param objectId - objectId of the parent
   * @param dfSession - DFC Session
   * @param appContext - WCM Application Context
   * @return String[] Array of managed link references of children whose type is relationType.      
   */
  @SuppressWarnings("unchecked")
	private String[] getRelatedObjects(String relationType,  IDfId objectId, IDfSession dfSession, IWcmAppContext appContext) throws Exception
  {
  	// Holds the ids on the current recursion path. An id already on the path is a cycle and
  	// contributes nothing. A page reached through two branches is still visited twice.
  	if (!m_pathIds.add(objectId.getId()))
  	{
  		return new String[0];
  	}
  	IWcmContent contentObj = (IWcmContent) appContext.getObject(objectId ,  dfSession);
  	ArrayList pbChildren = new ArrayList();
  	ArrayList retVal = new ArrayList();
  	
  	
  	IDfList childList  = contentObj.getEditorContainLinkIds();
  	StringBuffer sb = new StringBuffer();
  	
  	int childCount = childList.getCount();
      if (childCount > 0)
      {
        // Ids are quoted and comma-joined for the IN list. For example, two ids give 'id1','id2'.
        sb.append("'");
        sb.append(childList.getId(0).getId());
        sb.append("'");
        if (childCount > 1)
        {
          for (int i = 1; i < childList.getCount(); ++i)
          {
            sb.append(",");
            sb.append("'");
            sb.append(childList.getId(i).getId());
            sb.append("'");
          }
        }
      }
  	
      IDfCollection collection = null;
      // String.replace is a literal replacement, so the placeholder needs no escaping.
      String dqlQryStr = QUERY_CHILDREN.replace(OBJID_PLACEHOLDER, sb.toString());
      
      try {
        IDfQuery dql = new DfQuery(dqlQryStr);
        collection = dql.execute(dfSession, IDfQuery.DF_READ_QUERY);
  
        while (collection.next()) 
        {
        	String childId = collection.getString("r_object_id");
  	   		String childContentType = collection.getString("a_content_type");
  	   		stripWebCabinet(collection.getString("location"));
  	      String languageCode = collection.getString("language_code");
  	      String managedLinkId = "/context-placeholder/managed-link/"+ collection.getString("managed_link_id");
  	      
  	      // The content type is compared with the tag name ignoring case. The "pb_xml" check below
  	      // is case-sensitive.
  	      if (childContentType.equalsIgnoreCase(relationType)) 
          {
          	String location = null;
  	        if(m_globalPublish) {
  					location = "/"+languageCode;
  	        }

            retVal.add(managedLinkId);
          } 
          else if (childContentType.equals("pb_xml")) 
          {
          		// pb_xml children are only collected here and descended into after the collection
          		// is closed.
          		pbChildren.add(childId);
          }
          
        }
        // Closed before recursing, so a level's collection is not held open while deeper queries
        // run.
        collection.close();
        
        for (int i = 0; i < pbChildren.size(); i++)
        {
        	//recursive call
         retVal.addAll(Arrays.asList(getRelatedObjects(relationType, new DfId((String) pbChildren.get(i)), dfSession, appContext)));
        	
        }
      }
      catch (DfException dfException) 
      {
		// A DfException drops only this subtree, and the caller still adds the links from its
		// other children. Any other exception propagates to resolve.
		if(Trace.WCMPAGEBUILDER) Trace.println("Failed to get children "+dfException);
        return new String[0];
      } 
      finally 
      {
        // Runs on every exit, so the page leaves the path set even when the query fails.
        m_pathIds.remove(objectId.getId());
        try 
        {
          if (collection != null)
          collection.close();
        }
        catch (DfException closeException)
        {
			if(Trace.WCMPAGEBUILDER) Trace.println("Failed to close collection "+closeException);
        }
      }
      
      // This level's direct matches come first, in row order, followed by each pb_xml subtree's
      // links.
      return (String[]) retVal.toArray(new String[retVal.size()]);
  }
 
  
  /**
   * @return String The prefix string.
   */
  static public String getPrefix() {
    return PREFIX;
  }

  /**
   * Strip off the /web_cabineteName from the physical path
   * @param path 
   * @return String The stripped path String
   */

  private String stripWebCabinet(String path)
  {
    String tempFileName = path;
    // start from index 1 in order to find the next "/" sign
    int index = tempFileName.indexOf("/", 1);
    // Keeps everything from the second '/' on. For example, "/Cab/site/a" gives "/site/a".
    return tempFileName.substring(index);
  }

  private class DependentObjects 
  {
		private String objectPath;
		private String objectLocale;

		private String getObjectPath() {
			return objectPath;
		}

		private String getObjectLocale() {
			return objectLocale;
		}
		private void setObjectPath(String objectPath) {
			this.objectPath = objectPath;
		}

		private void setObjectLocale(String objectLocale) {
			this.objectLocale = objectLocale;
		}
	}
  
  private final String unstructedContentStart = "<unstruct-content><![CDATA[";
  private final String unstructedContentEnd = "]]></unstruct-content>";
  
  private static final String OBJID_PLACEHOLDER = "<%OBJECTID%>";
  private static final String QUERY_CHILDREN = "select d.r_object_id as r_object_id, "
      + "d.object_name as object_name, d.a_content_type as a_content_type, " 
      + "d.language_code as language_code, "
      + "w.object_name as managed_link_id, w.location as location "
      + "from dm_document d, dm_relation r, wcm_managed_link w "
      + "where r_object_id in (" + OBJID_PLACEHOLDER + ") "
      + "and d.r_object_id=r.parent_id and r.relation_name='wcm_link_internal' " 
      + "and r.child_id=w.r_object_id";
  

}
