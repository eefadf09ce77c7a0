package com.seldevia.wcm.pb;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.IWcmPromoteItem;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmLinkedItemFinder;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.pb.type.IWcmTranslationContent;
import com.seldevia.wcm.type.IWcmConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class overrides WcmLinkedItemFinder and handles pagebuilder specific needs related linkitem promotion.
 * */
public class WcmPageBuilderLinkedItemFinder extends WcmLinkedItemFinder
  implements IWcmPromoteItem
{


   /**
    * Public contructor to initialize instance.
    *
    * @param appContext    the app context
    * @param parents       List of parent items that will do the promoting.
    * @param promoteContext the promoting content
    * @param errorListToBeAdded list to have any error messages added to
    */
   public WcmPageBuilderLinkedItemFinder(IWcmAppContext appContext, ArrayList parents, WcmLifecycleUtil.ContainerContext promoteContext, WcmExceptionInfo.List errorListToBeAdded)
   {
  
      super(appContext,  parents, promoteContext, errorListToBeAdded);
   }

   /**
    * Override parent: Get the list of linked candidates that should be promoted. The page builder
    * objects among the parents are looked up first, then their linked children are collected
    * and validated for promotion.
    *
    * @return ArrayList of linked items to promote.
    *
    * @throws DfException if a dfc error occurs
    */

   @Override
   public ArrayList getLinkIdsToPromote()
     throws DfException
   {
      // This is the candidate list that is finally returned
      ArrayList candidateList = new ArrayList();
      // Ids of the page builder objects among the parents
      ArrayList pbParents = new ArrayList();

      // Starts as null so the finally block still runs if getSession throws.
      IDfSession session = null;
      try
      {
         session = m_appContext.getSessionManager().getSession(m_appContext.getDocbase());         
         IWcmConfig wcmConfig = m_appContext.getConfig(session);
         boolean globalizationFlag = wcmConfig.getGlobalContentManagementFlag();
         
         // Becomes a quoted, comma-separated id list for the query. Example: ids a and b give
         // "'a', 'b'". With no parents it stays "".
         String parentsIdStr = "";
         //Map whose key is locale and value is a hashset of object ids
         HashMap localIdsmap = new HashMap();
         // Loop through all of the parents of the item to be promoted. Build the id list
         // and remember the main page locale of each parent.
         for (int i = 0; i < m_parents.size(); i++)
         {
            WcmLifecycleUtil.parentItem item = (WcmLifecycleUtil.parentItem)m_parents.get(i);
            
            String id = item.getId().getId();
            
            if (i == 0)
            {
               parentsIdStr = "'" + id + "'";
            }
            else
            {
               parentsIdStr += ", '" + id + "'";
            }
            
            String mainPageLocale = item.getMainPageLocale();
            // Only parents that carry a main page locale are mapped here; the others get a locale
            // only from the query below.
            if (mainPageLocale != null)
            {              
               HashSet idSet = (HashSet) localIdsmap.get(mainPageLocale);
               if (idSet == null)
               {                  
                  idSet = new HashSet();
                  localIdsmap.put(mainPageLocale, idSet);                              
               }
              
               idSet.add(id);
               
            }
         }

         String pagebuilderQryStr;
         
         // The first argument is the select list. With globalization on, language_code is also
         // selected so each page builder object can be mapped to a locale.
         if (globalizationFlag)
         {
            //If globalization is on, we need to know the main page language version
            pagebuilderQryStr = WcmDQLUtil.getDQL("relations.pagebuilderlist", new String[]{"r_object_id, language_code", parentsIdStr, IWcmPageBuilderConstant.PB_FORMAT_NAME});
         }
         else
         {
            pagebuilderQryStr = WcmDQLUtil.getDQL("relations.pagebuilderlist", new String[]{"r_object_id", parentsIdStr, IWcmPageBuilderConstant.PB_FORMAT_NAME});
         }
         IDfQuery pbQry = new DfQuery();
         pbQry.setDQL(pagebuilderQryStr);
         IDfCollection pbCol = pbQry.execute(session, DfQuery.READ_QUERY);

         while (pbCol.next())
         {   
            String objectId = pbCol.getString("r_object_id");
            pbParents.add(objectId);
                     
            if (globalizationFlag)
            {
               String languageCode = pbCol.getString("language_code");
               // A missing language code is filed under the default locale.
               if (languageCode == null || languageCode.length()==0)
               {
                  languageCode = WcmLocaleUtil.getDefaultLocaleCode(m_appContext);
               }
               HashSet idSet = (HashSet) localIdsmap.get(languageCode);
               if (idSet == null)
               {                  
                  idSet = new HashSet();
                  localIdsmap.put(languageCode, idSet);                              
               }
               if (!idSet.contains(objectId))
               {
                  idSet.add(objectId);
               }              
            }            
         }
         pbCol.close();


         
         // Query the linked children in batches of MAX_ITEM_FOR_ITIRATION ids
         int remain = (pbParents.size() % MAX_ITEM_FOR_ITIRATION);
         // This is a ceiling division. With a batch size of 100, 250 ids give 2 + 1 = 3 batches;
         // an empty list gives 0 batches and no query.
         int interations = (pbParents.size() / MAX_ITEM_FOR_ITIRATION) + ((remain > 0) ? 1 : 0);

         for (int n = 0; n < interations; n++)
         {
            int startIndex = n * MAX_ITEM_FOR_ITIRATION;
            
            // The first id goes outside the loop so commas fall only between ids. Every batch has
            // at least one id, because the batch count never exceeds the id count.
            StringBuffer idsClause = new StringBuffer()
               .append("'").append( pbParents.get(startIndex)).append("'");
            
            // Each batch stops at the batch size or the list end, whichever comes first. With 250
            // ids and size 100, batch 3 covers indexes 200 to 249.
            for (int i= startIndex + 1; i < pbParents.size() && i < startIndex + MAX_ITEM_FOR_ITIRATION ; i++)
            {
               idsClause.append(", '").append(pbParents.get(i)).append("'"); 
            }            
            
            // Each row is a distinct parent/linked-child pair, so one child can appear once per
            // parent.
            String qryStr = WcmDQLUtil.getDQL("relations.linkedpagebuilderchild", new String[]{"distinct r.parent_id,  d.r_object_id", idsClause.toString()});
            IDfQuery query = new DfQuery();
            query.setDQL(qryStr);
            
            IDfCollection collection = query.execute(session, DfQuery.READ_QUERY);
           
            while (collection.next())
            {
               IDfId parentId = collection.getId("parent_id");
               IDfId linkedDocId = collection.getId("r_object_id");
               //If globalizaiton is on, make sure the linked object has a parent channel/folder
               if (globalizationFlag)
               {
                  String parentFolderId = null;
                  // Looks for a parent of type wcm_channel_fld first and falls back to wcm_channel
                  // only if none is found.
                  String findParentChannel = WcmDQLUtil.getDQL("relations.linkedpagebuilderchild.parentfolder", new String[]{"r_object_id", "wcm_channel_fld", linkedDocId.getId()});
                  IDfQuery parentQry = new DfQuery();
                  parentQry.setDQL(findParentChannel);
                  IDfCollection parentCol = parentQry.execute(session, DfQuery.READ_QUERY);
                  if (parentCol.next())
                  {
                     parentFolderId = parentCol.getString("r_object_id");
                  }
                  else 
                  {
                     // The first result is closed before parentCol is reused; the close below then
                     // covers whichever collection is open.
                     parentCol.close();
                     findParentChannel = WcmDQLUtil.getDQL("relations.linkedpagebuilderchild.parentfolder", new String[]{"r_object_id", "wcm_channel", linkedDocId.getId()});
                     parentQry.setDQL(findParentChannel); 
                     parentCol = parentQry.execute(session, DfQuery.READ_QUERY);
                     if (parentCol.next())
                     {
                        parentFolderId = parentCol.getString("r_object_id");
                     }
                  }
                  parentCol.close();
                  String parentLocale = null;
                  if (parentFolderId != null)
                  {
                     //Use the translation that matches the parent's locale.
                     //An orphaned object (no parent channel/folder) is passed on unchanged without a locale.
                     IWcmTranslationContent translationContent = (IWcmTranslationContent) m_appContext.getObject(linkedDocId, IWcmTranslationContent.class.getName(), session);
                     // This can be null when the parent id is in no locale set.
                     parentLocale = getParentLocale(localIdsmap, parentId.getId());
                     // The linked id is replaced by the translation that matches the parent's
                     // locale within the found parent folder.
                     linkedDocId = translationContent.getTranslationId(parentLocale, new DfId(parentFolderId));                                                                        
                  }
                  
                  // parentLocale is null for a linked object with no parent channel or folder.
                  __addValidatedLinkedDocForPromote(m_appContext, session, parentId, linkedDocId, m_promoteContext, m_errorListToBeAdded, candidateList, parentLocale);
               }
               else 
               {
                  __addValidatedLinkedDocForPromote(m_appContext, session, parentId, linkedDocId, m_promoteContext, m_errorListToBeAdded, candidateList);
               }
              
            }
            collection.close();
         }
      }
      finally
      {
         m_appContext.getSessionManager().release(session);
      }
      return candidateList;
   }
   
   /**
    * Finds the locale whose id set contains the given parent id.
    *
    * @param localeIdMap map of locale to the set of object ids
    * @param parentId the parent object id
    * @return the locale, or null if none contains the id
    */
   private String getParentLocale(HashMap localeIdMap, String parentId)
   {
      // An id can be filed under two locales, its main page locale and its language_code. HashMap
      // order is unspecified, so which of the two is returned is not fixed.
      Set set = localeIdMap.keySet();
      Iterator iter = set.iterator();
      while (iter.hasNext())
      {
         String locale = (String) iter.next();
         HashSet idSet =  (HashSet) localeIdMap.get(locale);
         if (idSet.contains(parentId))
         {
            return locale;
         }
      }
      // Returns null when no locale set holds the id.
      return null;      
   }

}
