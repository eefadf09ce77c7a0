/*
 * Checks and adjusts search query scopes so that searches over content repositories stay within
 * channel folders. Both isAllWpSources overloads require each source to be a search source whose
 * getType() is 1 and whose repository defines the wcm_channel type, as tested by isWcmDocbase;
 * they also require the locations they test to be channel folders according to WcmUtil.
 * addChannelsForWpSources adds one location scope per channel for each source that has none, and
 * filterOutChannels turns source/location pairs into a display string. Each repository session
 * comes from that source's app context and is released in a finally block.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfObjectPath;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.search.DfUnreachableLocationException;
import com.seldevia.fc.client.search.IDfLocationQueryScope;
import com.seldevia.fc.client.search.IDfQueryBuilder;
import com.seldevia.fc.client.search.IDfQueryScope;
import com.seldevia.fc.client.search.IDfSearchService;
import com.seldevia.fc.client.search.IDfSearchSource;
import com.seldevia.fc.client.search.IDfSearchSourceMap;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class WcmSearchUtil
{

  /**
   * Verify query builder has all WP docbase as sources and valid WCM scope
   */

  public static boolean isAllWpSources(IDfQueryBuilder qb, IWcmAppContext appContext, boolean bVerifyScope)
               throws DfException
  {
    // Any selected source of another type or without the channel type fails the whole check at
    // once; with no selected sources the result rests on the scope check alone.
    IDfEnumeration sources = qb.getSelectedSources();
    while (sources.hasMoreElements())
    {
      IDfSearchSource source = (IDfSearchSource)sources.nextElement();
      if (source.getType() != 1)
        return false;

      String strSource = source.getName();
      if (!isWcmDocbase(strSource, appContext))
        return false;
    }
    // With bVerifyScope set, each scope must be a location scope whose folder is a channel folder;
    // a scope of any other kind fails the check.
    if (bVerifyScope)
    {
      // Verify location scopes
      IDfEnumeration scopes = qb.getScopes();
      while (scopes.hasMoreElements())
      {
        IDfQueryScope scope = (IDfQueryScope)scopes.nextElement();
        if (!(scope instanceof IDfLocationQueryScope))
          return false;

        IDfLocationQueryScope locationScope = (IDfLocationQueryScope)scope;
        String strSource = locationScope.getSource();

        IDfId folderId;
        try
        {
          IDfObjectPath path = locationScope.getLocationPath();
          IDfList pathIds = path.getAccessibleFolderIds();
          // The last id in the accessible folder list is the folder that gets tested; an
          // unreachable location skips the scope instead of failing the check.
          folderId = pathIds.getId(pathIds.getCount() - 1);
        }
        catch (DfUnreachableLocationException dfu)
        {
          // Skip this location scope if inaccessible
          continue;
        }

        IWcmAppContext sourceAppContext = appContext.getAnotherAppContext(strSource);
        // The session is released in the finally block whether the folder test passes, fails or
        // throws.
        IDfSession session = sourceAppContext.getSessionManager().getSession(strSource);
        try
        {
          // A channel folder lets the loop go on to the next scope; any other folder returns false
          // at once.
          if (WcmUtil.isChannelFolder(sourceAppContext, folderId))
            continue;

          return false;
        }
        finally
        {
          if (session != null)
            sourceAppContext.getSessionManager().release(session);
        }
      }
    }
    // Reached only when no source or scope failed, which includes having no sources and no scopes.
    return true;
  }

  /**
   * Verify source and location of documents are all in WP
   */
  public static boolean isAllWpSources(String[][] strSourceLoc,
        IWcmAppContext appContext, IDfSearchService searchService)
  {
    // sourceSet holds the sources already validated, so each repository is checked once;
    // sourceSetWithLocation holds the sources that had at least one row with a non-null location.
    HashSet sourceSet = new HashSet();
    HashSet sourceSetWithLocation = new HashSet();
    IDfSearchSourceMap searchMap = searchService.getSourceMap();
    for (int i = 0; i < strSourceLoc.length; i++)
    {
      String strSource = strSourceLoc[i][0];
      if (!sourceSet.contains(strSource))
      {
        // Verify and add to the set
        try
        {
          // A source missing from the search service's map, of a type other than 1, or without the
          // channel type fails the whole check; a DfException is traced and also fails it.
          IDfSearchSource idfSrc = searchMap.getSource(strSource);
          if (idfSrc == null ||
              idfSrc.getType() != 1 ||
              !isWcmDocbase(strSource, appContext))
          {
            // Not a WCM repository
            return false;
          }
          sourceSet.add(strSource);
        }
        catch (DfException dfe)
        {
          Trace.error(theClass, "Fail to verify source '" + strSource + "'.", dfe);
          return false;
        }
      }
      
      // Verify location if any specified
      String strLocation = strSourceLoc[i][1];
      // A row with a null location only validates its source. A non-null location is looked up by
      // path: if the object exists it must be a channel folder, a null lookup result passes, and a
      // DfException fails the check.
      if (strLocation != null)
      {
        IWcmAppContext sourceAppContext = appContext.getAnotherAppContext(strSource);

        IDfSession session = null;
        try
        {
          session = sourceAppContext.getSessionManager().getSession(strSource);
          IDfSysObject sysObj = (IDfSysObject)session.getObjectByPath(strLocation);
          if (sysObj != null)
          {
            IDfId folderId = sysObj.getObjectId();
            if (!WcmUtil.isChannelFolder(sourceAppContext, folderId))
              return false;
          }
        }
        catch (DfException dfe)
        {
          // Assume this is not a scope
          return false;
        }
        finally
        {
          if (session != null)
            sourceAppContext.getSessionManager().release(session);
        }

        sourceSetWithLocation.add(strSource);
      }
    }
    // True only when every source appeared with at least one location; e.g. rows {A,"/c1"} and
    // {B,null} give sourceSet {A,B} and sourceSetWithLocation {A}, so 2 != 1 and the result is
    // false.
    return (sourceSet.size() == sourceSetWithLocation.size());
  }

  /**
   * Add channels for given WP sources
   */
  public static void addChannelsForWpSources(IDfQueryBuilder qb, IWcmAppContext appContext)
          throws DfException
  {
    // Build a set of all sources
    HashSet sourceSet = new HashSet();
    // Collects the distinct names of all selected sources.
    IDfEnumeration sources = qb.getSelectedSources();
    while (sources.hasMoreElements())
    {
      IDfSearchSource source = (IDfSearchSource)sources.nextElement();
      sourceSet.add(source.getName());
    }
    // Remove specified
    IDfEnumeration scopes = qb.getScopes();
    // Sources that already have a location scope are dropped, and the loop stops early once none
    // are left.
    while (sourceSet.size() > 0 && scopes.hasMoreElements())
    {
      IDfQueryScope scope = (IDfQueryScope)scopes.nextElement();
      if (scope instanceof IDfLocationQueryScope)
      {
        IDfLocationQueryScope locationScope = (IDfLocationQueryScope)scope;
        sourceSet.remove(locationScope.getSource());
      }
    }

    // Add channel scope for remaining sources
    Iterator sourceIt = sourceSet.iterator();
    while (sourceIt.hasNext())
    {
      String strSource = (String)sourceIt.next();

      // Each remaining source gets one location scope per channel, with the flag true; e.g.
      // channels "news" and "sports" add "/news" and "/sports". A null channel list adds nothing.
      IWcmAppContext sourceAppContext = appContext.getAnotherAppContext(strSource);
      IDfList dfChannelList = WcmUtil.getChannelNames(sourceAppContext);
      if (dfChannelList != null)
      {
        for (int i = 0; i < dfChannelList.getCount(); i++)
          qb.addLocationScope(strSource, "/" + dfChannelList.getString(i), true);
      }
    }
  }

  /**
   * Filter out channels from specified scopes if applicable
   */
  public static String filterOutChannels(String[][] strSourceLoc, IWcmAppContext appContext)
  {
    // Rearrange source and locations
    HashMap sourceLocMap = new HashMap();
    // Groups locations by source in a HashMap, so the output follows hash order and not input
    // order; a source whose rows all have null locations gets an empty list, which stands for the
    // whole source.
    for (int i = 0; i < strSourceLoc.length; i++)
    {
      String strSource = strSourceLoc[i][0];
      ArrayList locationList = (ArrayList)sourceLocMap.get(strSource);
      if (locationList == null)
      {
        locationList = new ArrayList();
        sourceLocMap.put(strSource, locationList);
      }
      if (strSourceLoc[i][1] != null)
        locationList.add(strSourceLoc[i][1]);
    }
    // Verify paths
    Iterator sourceIt = sourceLocMap.keySet().iterator();
    while (sourceIt.hasNext())
    {
      String strSource = (String)sourceIt.next();
      ArrayList locationList = (ArrayList)sourceLocMap.get(strSource);
      // Only when every location of a source is a top-level path are they compared with the
      // channel names; each location, with its leading slash stripped, removes its match from the
      // channel list.
      if (locationList.size() > 0 && areAllPathsCabinets(locationList))
      {
        // If all channels, remove all locations since all channels are to be searched by default
        try
        {
          IWcmAppContext sourceAppContext = appContext.getAnotherAppContext(strSource);
          IDfList channelList = WcmUtil.getChannelNames(sourceAppContext);
          for (int j = 0; j < locationList.size(); j++)
          {
            String strLocation = (String)locationList.get(j);
            int iChannel = channelList.findStringIndex(strLocation.substring(1));
            if (iChannel >= 0)
              channelList.remove(iChannel);
          }
          // If every channel was named, the locations are cleared so the source prints as its bare
          // name; e.g. channels {a,b} with locations "/a" and "/b" collapse, while "/a" alone
          // stays. A DfException is traced and leaves the locations as they were.
          if (channelList.getCount() == 0)
            locationList.clear();
        }
        catch (DfException dfe)
        {
          Trace.error(theClass, "Fail to filter out locations for source '" + strSource + "'.", dfe);
        }
      }
    }
    // Rebuild as a display string
    StringBuffer buf = new StringBuffer();
    sourceIt = sourceLocMap.keySet().iterator();
    while (sourceIt.hasNext())
    {
      String strSource = (String)sourceIt.next();
      ArrayList locationList = (ArrayList)sourceLocMap.get(strSource);
      // Entries are joined with "; ": a source with no locations prints as its name, otherwise as
      // one "source:location" entry per location, e.g. "repo1; repo2:/news".
      if (locationList.size() == 0)
      {
        // All channels
        if (buf.length() > 0)
          buf.append("; ");
        buf.append(strSource);
      }
      else
      {
        // Folders
        for (int i = 0; i < locationList.size(); i++)
        {
          if (buf.length() > 0)
            buf.append("; ");
          buf.append(strSource);
          buf.append(':').append(locationList.get(i));
        }
      }
    }
    return buf.toString();
  }

  /**
   * A repository counts as a content repository when its session finds the wcm_channel type; any
   * DfException, including failing to get a session, gives false.
   */
  public static boolean isWcmDocbase(String strSource, IWcmAppContext appContext)
  {
    IWcmAppContext sourceAppContext = appContext.getAnotherAppContext(strSource);
    IDfSession session = null;
    try
    {
      session = sourceAppContext.getSessionManager().getSession(strSource);
      return (session.getType("wcm_channel") != null);
    }
    catch (DfException dfe)
    {
      return false;
    }
    finally
    {
      if (session != null)
        sourceAppContext.getSessionManager().release(session);
    }
  }

  /**
   * A path counts as a cabinet when it has no '/' after its first character: "/news" passes and
   * "/news/sports" fails. An empty list returns true.
   */
  protected static boolean areAllPathsCabinets(ArrayList paths)
  {
    for (int j = 0; j < paths.size(); j++)
    {
      String strPath = (String)paths.get(j);
      if (strPath.indexOf('/', 1) > 0)
        return false;
    }
    return true;
  }

  /**
   * Class tag passed to Trace.error by both error paths.
   */
  private static final Class theClass = WcmSearchUtil.class;
}
