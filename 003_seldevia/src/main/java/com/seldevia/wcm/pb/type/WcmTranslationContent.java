/*
 * Finds locale-specific translations of this content object: objects with the same name in a given
 * folder. A direct match for the requested locale is tried first. If fallback is on, the code then
 * queries all same-named objects in the folder and walks the locale fallback chain, using objects
 * without a locale once the default locale is reached. It also finds the single linked base
 * translation by name and folder path, and points parent objects and managed links at this object.
 */
package com.seldevia.wcm.pb.type;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.WcmContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WcmTranslationContent extends WcmContent implements IWcmTranslationContent
{
    /**
     * Uses the id of the first channel folder path and returns null when there are no channel
     * folders.
     */
    public IDfId getTranslationId (String locale)
    throws DfException
    {
        WcmIdInfo [] channelFolderIdsInfo = getChannelFolderPaths ();

        if (channelFolderIdsInfo == null || channelFolderIdsInfo.length == 0)
            return null;

        return getTranslationId (locale, channelFolderIdsInfo[0].getId ());
   }
    
    /**
     * The location is a file path, and its folder is the part before the last '/'. For example,
     * "/site/en/page.htm" is resolved in folder "/site/en".
     */
    public IDfId getTranslationId (String locale, String location)
    throws DfException
    {
        String folderId = getFolderIdFromPath (location);
        
        
       return getTranslationId (locale, new DfId (folderId));
    }
    
    
    public IDfId getTranslationId (String locale, IDfId folderIdObj)
    throws DfException
    {
        String strDQLKey = "pb.translations";
        
        String folderId = folderIdObj.getId ();
        
        // A null or empty locale returns this object's own id, with no lookup.
        if ((locale == null) || (locale.length() <= 0))
            return this.getObjectId ();

        // A same-named object with exactly the requested locale in the folder wins before any
        // fallback.
        IDfId strTemp = getObjectWithLocale(folderId, getObjectName (), locale);

        if (strTemp != null)
            return strTemp;
        
        if (!isFallbackOn ())
            return null;
        
        // The query arguments are the selected columns, the folder id and the object name, and
        // they fill the "pb.translations" DQL template.
        String[] args = new String[5];
        args[0] = "r_object_id, language_code";
        args[1] = folderId;
        args[2] = getObjectName ();

        IWcmAppContext wcmAppContext = getWcmAppContext ();
        String strQuery = WcmDQLUtil.getDQL(strDQLKey, args);
   
        IDfQuery query = new DfQuery();
        query.setDQL(strQuery);

        IDfCollection collection = null;

        IDfSession session = getSession ();
        try 
        {
            // Maps each language code to an object id. An empty code is stored under the
            // NoLocaleCode key, and a later row with the same code replaces an earlier one.
            HashMap translationsMap = new HashMap ();
            collection = query.execute(session, DfQuery.READ_QUERY);
            while (collection.next()) {
                IDfId translationId = collection.getId ("r_object_id");
                String localeCode = collection.getString ("language_code");
                if (localeCode.equals (""))
                    localeCode = NoLocaleCode;
                translationsMap.put (localeCode, translationId);
            }

            
            IWcmConfig wcmConfig = wcmAppContext.getConfig (session);
            wcmConfig.getDefaultLocaleCode();
            String defaultLocale = wcmConfig.getDefaultLocaleCode();
            IDfList localeList = WcmLocaleUtil.getFallbackLocaleChainCodeList (wcmAppContext, locale);
            
            // Objects without a locale only qualify once the default locale is reached in the fallback chain
            boolean checkObjectWithEmptyLocale = false;
            
            // The chain is walked in order, and the first locale that has a translation wins.
            // Example: with chain fr-CA, fr, en, default en and a map {fr: A, no_locale_code: B},
            // the result is A. With only B in the map, reaching en sets the flag and B is
            // returned.
            for (int i=0; i<localeList.getCount (); i++)
            {
                String thisLocale = localeList.getString (i);
                if (translationsMap.containsKey (thisLocale))
                    return (IDfId) translationsMap.get (thisLocale);
                if (thisLocale.equals (defaultLocale))
                    checkObjectWithEmptyLocale = true;                
            }
            
            // An object without a locale qualifies only if the default locale appeared somewhere
            // in the fallback chain.
            if (checkObjectWithEmptyLocale && translationsMap.containsKey (NoLocaleCode))
                return (IDfId) translationsMap.get (NoLocaleCode);
            
            return null;                
        } 
        finally 
        {
            // The collection is closed on every path, including the early return inside the loop
            // and any exception.
            if (collection != null)
                collection.close();
        }
    }
    
    /**
     * Runs the "pb.linkedtranslation" query with the object name and folder path. It returns null
     * when there is no row and the id when there is one row. A second row throws a DfException
     * that includes the query text.
     */
    public IDfId getLinkedTranslationId (String folderPath)
    throws DfException
    {
        String strDQLKey = "pb.linkedtranslation";
        String [] args = new String [2];
        args[0] = getObjectName ();
        args[1] = folderPath;

        String strQuery = WcmDQLUtil.getDQL(strDQLKey, args);

        IDfQuery query = new DfQuery();
        query.setDQL(strQuery);

        IDfCollection collection = null;

        try 
        {
            collection = query.execute(getSession(), DfQuery.READ_QUERY);
            IDfId translationId;
            if (collection.next()) 
            {
                translationId = collection.getId ("r_object_id");
            }
            else {
                translationId = null;
            }
            
            if (collection.next ())
            {
                throw new DfException ("More than one base translation objects are found. Query: "+strQuery);
            }
            return translationId;
            
        } 
        finally 
        {
            if (collection != null)
                collection.close();
        }
        
    }
    
    /**
     * Uses the name of the first channel folder path as the folder path, and returns null when
     * there are no channel folders.
     */
    public IDfId getLinkedTranslationId ()
    throws DfException
    {
        WcmIdInfo [] channelFolderIdsInfo = getChannelFolderPaths ();
        
        if (channelFolderIdsInfo == null || channelFolderIdsInfo.length == 0)
            return null;
        
        return getLinkedTranslationId (channelFolderIdsInfo[0].getName());
    }
    

    
    /**
     * Each element of both sets is cast to a String id. For each parent id, that parent object's
     * page builder link id is set to this object. For each managed link id, it is recorded as this
     * object's internal managed link id. A null set is skipped.
     */
    public void resetLinkedTranslationObject (Set parentSet, Set managedLinkSet)
    throws DfException
    {
        if (parentSet != null)
        {            
            for (Iterator iterator = parentSet.iterator (); iterator.hasNext (); )
            {
                String parentId = (String) iterator.next ();
                WcmPageBuilderUtil.setPageBuilderLinkId (getSession ().getObject (new DfId (parentId)), this);
            }
        }
        
        if (managedLinkSet != null)
        {
            for (Iterator iterator = managedLinkSet.iterator (); iterator.hasNext ();)
            {
                String managedLinkId = (String) iterator.next ();
                WcmPageBuilderUtil.setInternalManagedLinkId (this, new DfId (managedLinkId));
            }
        }
    }
    
    
    /**
     * Returns the id of the folder in the part of the path before the last '/'. It returns null
     * when that '/' is at index 0 or absent.
     */
    private String getFolderIdFromPath (String filePath)
    throws DfException
    {
        String folderId = null;
        
        int folderPathEnd = filePath.lastIndexOf("/");
        if (folderPathEnd > 0) 
        {
            String folderPath = filePath.substring(0, folderPathEnd);
            folderId = getSession().getObjectByPath (folderPath).getObjectId().getId();
        }
      
        return folderId;
    }    
    
    /**
     * Key that stands in for an empty language code in the translations map.
     */
    private String NoLocaleCode = "no_locale_code";
}
