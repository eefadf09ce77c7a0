package com.seldevia.wcm;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.DfFormatRecognizer;
import com.seldevia.operations.IDfFormatRecognizer;

import java.io.File;
import java.util.Hashtable;

/**
 * Provides methods related to Format Conversions.
 */

public class WcmFormatUtil
{
  private static final String PROPERTIES_VALID_WEB_FORMATS = "valid_web_formats";
  private static final String DEFAULT_FORMAT = "binary";

  /**
   * This method will return a string array containing two elements. The first
   * is the name of the local file without directory. The second is the second
   * is the extension for local file.
   *
   * @param filePath
   * @return the String array containing two elements. The first is the name of
   *         the local file without directory. The second is the second is the
   *         extension for local file.
   */
  public static String[] getLocalFileNameExtension(String filePath)
  {
    // For example, "C:/in/report.pdf" gives {"report.pdf", "pdf"}, and the extension keeps its
    // original case.
    String[] name_extension = new String[2];

    String extension = "";
    // The last dot wins, so "a.tar.gz" gives "gz". Requiring an index above 0 gives ".profile" an
    // empty extension. A null path throws here.
    int extensionIndex = filePath.lastIndexOf(".");
    if (extensionIndex > 0)
    {
      extension = filePath.substring(extensionIndex+1,filePath.length());
    }
    File file = new File(filePath);
    name_extension[0] = file.getName();
    name_extension[1] = extension;
    return name_extension;
  }

  /**
   * Resolves the format of an uploaded file. The extension mapping in getWCMFormat is tried first.
   * The format recognizer runs only when no extension is given or the mapping comes back empty,
   * and "binary" is the last resort.
   */
  public static String getLocalFileFormat(IWcmAppContext appContext, String uploadedFilePath,
                                          String originalExtension)
          throws DfException
  {
    String strFormat = null;
    if (originalExtension != null && originalExtension.length() > 0)
    {
      strFormat = getWCMFormat(appContext, originalExtension);
    }
    if ((strFormat == null) || (strFormat.length() == 0))
    {
      IDfSession session = null;

      try{
        session = appContext.getSessionManager().getSession(appContext.getDocbase());
        IDfFormatRecognizer formatRecognizer = new DfFormatRecognizer(session, uploadedFilePath, originalExtension);

        strFormat = formatRecognizer.getDefaultSuggestedFileFormat();

        if ((strFormat == null) || (strFormat.length() == 0))
        {
          // Same value as DEFAULT_FORMAT; keep the two in step.
          strFormat = "binary";
        }
      }
      finally{
        if (session !=null){
          appContext.getSessionManager().release(session  );
        }
      }
    }
    return strFormat;
  }

  /**
   * This method maps the file extension to values in the WCM configuration
   * object if the WCM configuration object has a definition for it. It runs a
   * DQL query against the dm_format type and maps the file extension to formata
   * name.
   *
   * @param appContext
   * @param fileExt
   * @return the format name for the extension.
   * @throws DfException
   */
  public static String getWCMFormat(IWcmAppContext appContext, String fileExt)
          throws DfException
  {
    IDfSession session = null;
    IDfCollection qryCollection = null;
    // Lower-casing lets "PDF" and "pdf" share the cache entry "WCMFormatExt.pdf". A null extension
    // throws here.
    fileExt = fileExt.toLowerCase();
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      // Every outcome is cached in the context hashtable, including the binary fallback. A format
      // added to the repository later is not seen until that entry is cleared.
      String key = "WCMFormatExt." + fileExt;
      String value = (String) appContext.getHashtable().get(key);
      if ( value != null )
      {
        return value;
      }
      // Configured mappings take precedence over dm_format. Each row's extension is compared
      // exactly, so it has to be stored in lower case to match.
      String[][] allFormatExt = appContext.getConfig(session).getAllFormatExt();

      if ( allFormatExt != null && allFormatExt.length > 0)
      {
        // In WCM configuration object, [][0] format extension, [][1] format name
        for(int ii=0; ii<allFormatExt.length; ii++)
        {
          if ( allFormatExt[ii][0].equals(fileExt))
          {
            // caching the file name format
            appContext.getHashtable().put (key, allFormatExt[ii][1]);

            return allFormatExt[ii][1];
          }
        }
      }
      String format      = null;
      IDfQuery query     = new DfQuery();

      // Single quotes are doubled for the DQL literal, so o'x becomes 'o''x'.
      String qryStr = "select name from dm_format where dos_extension='" + fileExt.replace("'", "''") + "'";
      query.setDQL(qryStr);
      qryCollection = query.execute(session, IDfQuery.DF_READ_QUERY);

      // use the format only if exactly one matches
      while(qryCollection.next()){
        // A second matching row makes the extension ambiguous. The format is reset, so the binary
        // default is returned and cached.
        if(format != null){
          // there is more than one format descripton. return null so it prompts and uses binary.
          format = null;
          break;
        }
        format = qryCollection.getString("name");
      }
      if ( format != null )
      {
        // caching the file name format
        appContext.getHashtable().put (key, format);
        return format;
      }
      else
      {
        // return default value
        appContext.getHashtable().put (key, DEFAULT_FORMAT);
        return DEFAULT_FORMAT;
      }
    }finally{
      if (session !=null){
        appContext.getSessionManager().release(session  );
      }
      if (qryCollection != null)
        qryCollection.close();
    }
  }

  /**
   * This method map format string to format descriptions. It looks up the
   * dm_format object and maps the formart name to formart description.
   * Return format description, if format can not be found, return format name
   *
   * @param appContext
   * @param objFormat
   * @return the format description
   * @throws DfException
   */

  public static String getFormatDescription(IWcmAppContext appContext, String objFormat)
          throws DfException
  {
    // look up the format description in the cache
    String key = "WCMFormatDesc." + objFormat;
    // An unknown format caches its own name as the description, so it is not looked up again.
    if (appContext.getHashtable().containsKey(key))
      return (String) appContext.getHashtable().get(key);

    IDfSession session = null;
    // Defaults to the format name, so the caller always gets displayable text.
    String formatDescription = objFormat;
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      IDfFormat formatObj = session.getFormat(objFormat);
      if (formatObj != null)
        formatDescription = formatObj.getDescription();
    }finally{
      appContext.getSessionManager().release(session);
    }
    appContext.getHashtable().put (key, formatDescription);
    return formatDescription;
  }

  /**
   * Method Name - areFormatsWebSafe Description - Loop through a list of
   * formats and return true if any of them is specified as web safe in the WCM
   * properties object.
   *
   * @param appContext
   * @param formats
   * @return the boolean True or False
   * @throws DfException
   */
  public static boolean areFormatsWebSafe(IWcmAppContext appContext, IDfList formats)
          throws DfException
  {
    IDfSession session = null;
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      // Returns on the first configured match. An empty list gives false.
      for (int indx = 0; indx < formats.getCount(); ++indx)
      {
        // Usee string array config to find format
        if (appContext.getConfig(session).findString(PROPERTIES_VALID_WEB_FORMATS, formats.getString(indx)) >= 0)
          return true;
      }
      return false;
    }finally{
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * Returns the dostextension value for a format.
   *
   * @param appContext
   * @param format
   * @return the format extension
   * @throws DfException
   */
  public static String getFormatDosExt(IWcmAppContext appContext, String format)
          throws DfException
  {
    IDfSession session = null;
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      // A format with no extension is cached as "", which keeps it apart from an unknown format.
      // An unknown format returns null and is not cached.
      String key = format + ".dosExt";
      if (appContext.getHashtable().containsKey(key))
      {
        return (String) appContext.getHashtable().get(key);
      }

      IDfFormat formatObj = session.getFormat(format);
      if (formatObj == null)
      {
        return null;
      }
      String dosExtension = formatObj.getDOSExtension();
      // Null is turned into "" because Hashtable rejects null values.
      if ((dosExtension == null) || (dosExtension.equals("")))
        dosExtension = "";

      appContext.getHashtable().put(key, dosExtension);
      return dosExtension;

    }catch (DfException e){
      throw e;
    }finally{
      appContext.getSessionManager().release(session);
    }
  }

  /**
   * check is richmedia is enabled.
   *
   * @param appContext
   * @return true is richmedia is enabled; false otherwise.
   */
  public static boolean isRichmediaEnabled(IWcmAppContext appContext)
  {
    // The key stays null until the session is obtained. A failure to get a session therefore
    // caches nothing, and the next call retries.
    String      key             = null;
    boolean     richmediaEnabled= false;
    IDfSession  session         = null;
    try{

      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      key = "richmediaEnabled";
      // Cached as "T" or "F". A failed lookup caches "F", so rich media stays off for this context
      // until the entry is cleared.
      if ( appContext.getHashtable().containsKey( key ) )
        return appContext.getHashtable().get(key).equals("T");

      IDfTypedObject docbaseConfig = session.getDocbaseConfig();
      richmediaEnabled = docbaseConfig.getBoolean("richmedia_enabled");

      appContext.getHashtable().put(key, richmediaEnabled ? "T":"F");
    }
    catch(DfException e)
    {
      // Can't or don't log exception
      if (key != null)
      {
        appContext.getHashtable().put(key, "F");
      }
    }
    finally{
      appContext.getSessionManager().release(session);
    }
    return richmediaEnabled;
  }

  /**
   * get the thumbnail i nformation list.
   *
   * @param appContext
   * @return the format list
   */
  public static WcmFormatInfo.List getThumbnailFormatList(IWcmAppContext appContext)
  {
    IDfSession session  = null;
    WcmFormatInfo.List nameList        = null;
    IDfCollection col   = null;
    try{

      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      // Returns null, not an empty list, when rich media is off, so callers must check for null.
      if ( !isRichmediaEnabled(appContext) )
        return null;

      nameList = new WcmFormatInfo.List();
      String key = "thumbnailFormatList";
      if ( appContext.getHashtable().containsKey( key ))
      {
        return (WcmFormatInfo.List) appContext.getHashtable().get(key);
      }

      // Get all formats whose name ends in _th.
      String qryStr = "SELECT name,dos_extension,description FROM dm_format " +
              "where name like '%\\_th' ESCAPE '\\'";
      // The underscore is escaped because LIKE treats it as a single-character wildcard. Only
      // names ending in the literal "_th" match.
      IDfQuery qry = new DfQuery();
      qry.setDQL(qryStr);
      col = qry.execute(session, IDfQuery.DF_READ_QUERY);
      while (col.next())
      {
        String name         = col.getString("name");
        String dosExtension = col.getString("dos_extension");
        String desc         = col.getString("description");

        nameList.add(new WcmFormatInfo(name,dosExtension, desc));

        // Also register the alternate spelling of these extensions
        if (dosExtension.equals("jpg"))
        {
          // Alternate spellings add a second entry with the same name and description. A "jpg"
          // thumbnail format is listed under both "jpg" and "jpeg".
          nameList.add(new WcmFormatInfo(name,"jpeg", desc));
        }
        else if (dosExtension.equals("mpg"))
        {
          nameList.add(new WcmFormatInfo(name,"mpeg", desc));
        }
        else if (dosExtension.equals("mpg2"))
        {
          nameList.add(new WcmFormatInfo(name,"mpeg2", desc));
        }
        else if (dosExtension.equals("tif"))
        {
          nameList.add(new WcmFormatInfo(name,"tiff", desc));
        }
      }
      // Cached only after every row is read. A DfException skips caching and returns whatever was
      // collected.
      appContext.getHashtable().put( key, nameList );
    }
    catch(DfException e)
    {
      // do nothing, just pass
    }finally{
      try{
        if (col != null){
          col.close();
          col = null;
        }
      }catch (DfException ee){}
      appContext.getSessionManager().release(session);
    }
    return nameList;

  }

  /**
   * Get format filename modifier needed for thumbnails.
   *
   * @param appContext
   * @param format
   * @return filename modifier
   */
  public static String getFormatFilenameModifier(IWcmAppContext appContext, String format)
  {
    // With rich media off, "" is returned before the cache is consulted.
    if ( !isRichmediaEnabled(appContext) )
      return "";
    IDfSession session = null;
    String filenameMod = "";
    try{


      // Kept apart from the ".dosExt" key on the same hashtable. A missing format returns ""
      // without caching.
      String key = format + ".filenameMod";

      Hashtable hastable          = appContext.getHashtable();
      /* First look in the cache -- it should contain the necessary info usually */
      if (hastable.containsKey(key))
      {
        return (String) hastable.get(key);
      }

      /* If not in cache, log in and try to get it */
      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      IDfFormat formatObj = session.getFormat(format);
      if (formatObj == null)
      {
        return "";
      }
      filenameMod = formatObj.getString("filename_modifier");

      // cache it
      hastable.put(key, filenameMod);
    }
    catch(DfException e)
    {
    }
    finally{
      appContext.getSessionManager().release(session);
    }
    return filenameMod;

  }

  public static WcmFormatInfo.List getFormatList(IWcmAppContext appContext)
  {
    WcmFormatInfo.List formatList = null;
    // The key includes the docbase, so contexts on different repositories keep separate lists.
    String key = "array.formatlist." + appContext.getDocbase();
    formatList = (WcmFormatInfo.List) appContext.getHashtable().get(key);
    // An empty cached list counts as a miss and is queried again.
    if(formatList!=null && formatList.size()>0)
      return formatList;

    formatList       = new WcmFormatInfo.List();
    IDfSession session  = null;

    try
    {
      String qry;

      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      // Ordered by description so the list can be shown as is.
      qry = "select name, description, dos_extension from dm_format order by description";
      IDfQuery query = new DfQuery();
      query.setDQL(qry);
      IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);

      while (collection.next())
      {
        String strName = collection.getString("name");
        String dosExtension = collection.getString("dos_extension");
        String strDescription = collection.getString("description");
        formatList.add(new WcmFormatInfo(strName,dosExtension, strDescription));
      }
      collection.close();
    }
    catch(DfException e)
    {
    }
    finally{
      appContext.getSessionManager().release(session  );
    }
    // An empty list stored after a failure is not reused, because the check above treats size 0 as
    // a miss.
    appContext.getHashtable().put( key, formatList);
    return formatList;
  }


  /**
   * Return the media type of a format as defined in media_type attribute
   * of a dm_store object where the format's default storage = dm_store.r_object_id.
   * A value of 2 means streaming content.
   * @param appContext
   * @param strFormat the format name.
   * @return the format information.
   * @throws DfException
   */
  public static int getFormatMediaType(IWcmAppContext appContext, String strFormat) throws DfException
  {

    // The store is reached through the format's default_storage. The format name is quote-doubled.
    String qryStr =      "SELECT media_type FROM dm_store " +
            "WHERE r_object_id IN (SELECT default_storage FROM dm_format " +
            "WHERE name='" + strFormat.replace("'", "''") + "')";
    return getMediaType(appContext, strFormat, qryStr);
  }


  /**
   * Return boolean indicating if the contents of the format are streaming content or not.
   *
   * @param appContext
   * @param strFormat the format name.
   * @return boolean true or false.
   * @throws DfException
   */
  public static boolean isFormatStreamingContent(IWcmAppContext appContext, String strFormat)
          throws DfException
  {
    // With rich media off, getMediaType returns 0, so this gives false.
    return (getFormatMediaType(appContext, strFormat) == 2 ? true : false);
  }


  /**
   * Returns the name of the default store for the format.
   * @param appContext
   * @param format the format name.
   * @return the storage name for the format.
   */
  public static String getStoreNameForFormat(IWcmAppContext appContext, String format)
  {
    // Null covers three cases: rich media off, a failed lookup, or a format with no store.
    if ( !isRichmediaEnabled(appContext) )
      return null;

    Hashtable hashTable    = appContext.getHashtable();
    IDfCollection collection    = null;
    IDfSession session          = null;
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      String key = appContext.getDocbase() + "." + format + ".storeName";
      if (hashTable.containsKey(key)) {
        return (String) hashTable.get(key);
      } else {

        String store = null;

        // Perform query to get the SQL needed
        String qryStr = "SELECT name FROM dm_store "  +
                "WHERE r_object_id in (SELECT default_storage FROM dm_format " +
                "where name='"+ format.replace("'", "''") + "')";
        IDfQuery query = new DfQuery();
        query.setDQL(qryStr);
        collection = query.execute(session, IDfQuery.DF_READ_QUERY);

        // Only the first row is used.
        if (collection.next())
        {
          store = collection.getString("name");
        }
        return store;
      }
    }
    catch(DfException e)
    {
      return null;
    }
    finally{
      if (collection != null)
      {
        try{

          collection.close();
        }catch(DfException ee){}
      }
      if (session != null)
        appContext.getSessionManager().release(session);
    }
  }

  /**
   * Get the url for streaming content for the given object and page number
   *
   * @param appContext
   * @param idObj
   * @param page
   * @return url
   */
  public static String getStreamingUrl(IWcmAppContext appContext, IDfId idObj, int page) throws DfException
  {
    String objId = idObj.getId();

    IDfSession session = null;
    String qryStr = "SELECT a_content_type from dm_document where r_object_id='" + objId + "'";
    IDfCollection collection = null;
    try{
      session = appContext.getSessionManager().getSession(appContext.getDocbase());
      IDfQuery query = new DfQuery();
      query.setDQL(qryStr);
      collection = query.execute(session, IDfQuery.DF_READ_QUERY);
      // Null when the object is not found or its content format is not streaming.
      if (collection.next())
      {
        String format = collection.getString("a_content_type");

        if (isFormatStreamingContent(appContext, format))
        {
          return getFileUrl(appContext, objId, format, page);
        }
        else
          return null;
      }

      else
        return null;
    }catch (DfException ex){
      throw ex;
    }
    finally{
      if (collection != null){
        try{

          collection.close();
          collection = null;
        }catch(DfException ee){}
      }
      if (session != null)
        appContext.getSessionManager().release(session);
    }
  }

  /**
   * Page 0 is the default.
   */
  public static String getStreamingUrl(IWcmAppContext appContext, IDfId objId) throws DfException
  {
    return getStreamingUrl(appContext, objId, 0);
  }

  /**
   * qryStr must select a media_type column. The format is used only to build the cache key.
   * Returns 0, uncached, when rich media is off.
   */
  private static int getMediaType(IWcmAppContext appContext, String format, String qryStr)
          throws DfException
  {
    if ( !isRichmediaEnabled(appContext) )
      return 0;

    Hashtable hashTable    = appContext.getHashtable();
    IDfSession session          = null;
    // The value is stored as a string and parsed back. A query with no row caches 0.
    String key = appContext.getDocbase() + "." + format  + ".media_type";
    if (hashTable.containsKey(key)) {
      return Integer.parseInt( (String)hashTable.get( key ) );
    } else {

      IDfCollection collection    = null;
      int mediaType = 0;

      try{
        session = appContext.getSessionManager().getSession(appContext.getDocbase());
        IDfQuery query = new DfQuery();
        query.setDQL(qryStr);
        collection = query.execute(session, IDfQuery.DF_READ_QUERY);

        if (collection.next())
          mediaType = collection.getInt("media_type");
      }
      finally{

        if (collection != null){
          try{

            collection.close();
            collection = null;
          }catch(DfException ee){}
        }
        if (session != null)
          appContext.getSessionManager().release(session);
      }
      // Reached only after a successful query; exceptions propagate without caching.
      hashTable.put( key, String.valueOf(mediaType) );
      return mediaType;
    }
  }


  // Runs the GET_FILE_URL apply method and returns the base url plus path of the content.
  private static String getFileUrl(IWcmAppContext appContext, String objId, String format, int page) throws DfException
  {
    String      val         = null;
    IDfSession session          = null;
    IDfCollection collection    = null;

    try{

      session = appContext.getSessionManager().getSession(appContext.getDocbase());

      // Three parallel lists hold argument names, type codes ("S" and "I") and values, matched by
      // position. The page number is passed as text under type "I".
      IDfList argList = new DfList();

      argList.setElementType(2);
      argList.appendString("FORMAT");
      argList.setElementType(2);
      argList.appendString("PAGE");

      IDfList typeList = new DfList();

      typeList.setElementType(2);
      typeList.appendString("S");
      typeList.setElementType(2);
      typeList.appendString("I");

      IDfList valList = new DfList();

      valList.setElementType(2);
      valList.appendString(format);
      valList.setElementType(2);
      valList.appendString(String.valueOf(page));
      collection = session.apply(objId, "GET_FILE_URL", argList,typeList, valList);

      boolean operationPerformed = false;
      String fullPath = "";
      // With several rows the last base_url plus path wins. No rows gives "".
      while( collection.next())
      {
        String result  = collection.getString("result");
        String baseURL = collection.getString("base_url");
        String path    = collection.getString("path");
        String store   = collection.getString("store");
        fullPath      = baseURL + path;
      }

      return WcmUtil.escapeQuotes(fullPath, "\\");
    }
    catch (DfException ex){
      //reraise it to calling method.
      throw ex;
    }
    finally{
      try{
        if (collection != null)
          collection.close();
      }
      catch(DfException ee){
        Trace.println("Was not able to close the collection successfully");
      }
      if (session != null)
        appContext.getSessionManager().release(session);
    }
  }
}
