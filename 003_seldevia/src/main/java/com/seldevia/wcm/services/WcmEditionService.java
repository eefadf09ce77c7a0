/*
 * Creates, deletes and publishes editions, which mirror a channel's folder tree and link the
 * channel's documents into it. Adding an edition creates an edition object for the channel. It
 * then walks the channel's folders depth-first, creating a matching edition folder for each, and
 * records channel and edition folder ids in two parallel vectors. Finally it links the documents
 * of each channel folder into its paired edition folder. Deleting collects the edition's folder
 * ids in the same preorder and destroys them in reverse, after deleting or unlinking each folder's
 * documents. Publishing saves the target host and directories on the edition, then runs the
 * edition cache configuration through the server-side handlers.
 */
package com.seldevia.wcm.services;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.WcmPublishingUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;
import com.seldevia.wcm.type.IWcmChannelFolder;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmEdition;

import java.util.Vector;

public class WcmEditionService extends WcmService implements IWcmEditionService
{
	/**
	 * Add Edition 
	 */
    public IDfId addEdition(IDfId channelId,String editionName,String editionDescription,String editionLocale) throws DfException
    {
       // Only the channel id and a non-empty name are required. A null or empty locale gives an
       // edition with no language code and no fallback filtering of documents.
       if(channelId == null || editionName == null || editionName.length() == 0)
       {
           throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
       }
       // A new helper is built for each call because it accumulates folder ids in its vectors, and
       // getNewEditionObject reads them from index 0.
       AddEditionHelper helper = new AddEditionHelper(channelId,editionName,editionDescription,editionLocale);
           IDfId editionId = helper.getNewEditionObject();
       return editionId;
    }
    /**
     * Delete Edition
     */
    public void deleteEdition(IDfId editionId) throws DfException
    {
        IDfSession session = null;
        if(editionId == null)
        {
            throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
        }

        try
        {
	    IWcmAppContext wcmContext = getWcmAppContext();
            session = getDfSession();
	    // Get the edition IDfFolder Object 
	    IWcmEdition deleteEditionObj =(IWcmEdition)wcmContext.getObject(editionId,
		IWcmEdition.class.getName(),session);
	    // The helper's list starts with the edition's own id; destroy appends the descendant
	    // folders and then deletes from the bottom up.
	    DeleteEditionHelper helper = new DeleteEditionHelper(deleteEditionObj);

	    helper.destroy();
        }
        finally
        {
            // The session is released whether lookup or destruction fails; the helper acquires its
            // own sessions while it works.
            releaseDfSession(session);
        }
    }


    /**
     * Publish Edition
     */
    public void publishEdition(IDfId editionId,String targetHost,
        String targetVirDir,String targetRootDir) throws DfException
    {
        IDfSession session = null;
        // All three publishing targets must be non-empty; an empty string is rejected the same way
        // as null.
        if(editionId == null 
        	|| targetHost == null || targetHost.length() == 0 
        	|| targetVirDir == null || targetVirDir.length() == 0
        	|| targetRootDir == null || targetRootDir.length() == 0
        	)
        {
            throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_INVALID_ARGUMENT);
        }
        try
        {
		IWcmAppContext wcmContext = getWcmAppContext();
		session = getDfSession();
		IWcmConfig wcmConfig = wcmContext.getConfig(session);
		//Get the edition Object with the given id 
		IWcmEdition EditionObj =(IWcmEdition)wcmContext.getObject(editionId,IWcmEdition.class.getName(),session);
		
		// Set the target Host ,Virtual Direcotory and Directory attributes	
		EditionObj.setTargetHost(targetHost);
		EditionObj.setTargetVirtualDir(targetVirDir);
		EditionObj.setTargetRootDir(targetRootDir);
		// The targets are saved before the cache configuration is checked, so the edition keeps
		// the new targets even when the not-configured error follows.
		EditionObj.save();
		
		// Get the edition cache config object
		IDfPersistentObject cacheConfig = wcmConfig.getEditionCacheConfigObject();
		// Without an edition cache configuration object the call fails with the
		// site-delivery-not-configured error.
		if(cacheConfig == null)
                {
                    throw new WcmServiceException(getServiceResourceBundle(), IWcmServiceException.WCM_SITE_DELIVERY_SERVICE_NOT_CONFIGURED);
                }
		// Reloads the cache configuration before its id is passed to the server-side handlers.
		cacheConfig.fetch("");
		// Invoke the WcmServerSideUtilActionHandler.modifySCSObjectsForExoprtEdition Method
		WcmServerSideUtilActionHandler.modifySCSObjectsForExoprtEdition(wcmContext,
						cacheConfig.getObjectId(),
						editionId.getId(),
						targetHost,
						targetVirDir,
						targetRootDir);
						
		// The order matters: the cache configuration is first modified for this edition and its
		// targets, and only then is the web cache server method applied to that same configuration
		// id.
		WcmPublishingUtil.applyWebCacheServerMethod(wcmContext,cacheConfig.getObjectId(),
							 null,true,true,true);
        }
        finally
        {
            releaseDfSession(session);
        }
    }

    /* This class is used to add new WCM Edition
     */
    private class AddEditionHelper
    {
        /**
         * Channel folder ids as strings, in visiting order. Index i pairs with index i of the
         * edition folder list.
         */
        private Vector m_channelFldIdStore = new Vector();
        /**
         * Edition folder ids created for the channel folders at the same index. Element 0 is the
         * edition object itself, because createEditionCabinet adds it before recursing.
         */
        private Vector m_editionFldIdStrore = new Vector();
        /**
         * Active symbol from the WCM config, passed as an argument to the document queries.
         */
        private String m_activeSymbol = null;
        /**
         * Default ACL from the config; when it is null, no ACL is set explicitly on the new
         * edition or its folders.
         */
        private IDfACL m_defaultACL = null;
        private String m_defaultLocale = null;
        /**
         * Quoted, comma-separated fallback locale codes built by getFallBackList. It stays null
         * when no edition locale is given.
         */
        private String m_fallLocaleList = null;
        private IDfId m_channelId = null;
        private String m_editionName = null;
        private String m_editionDescription = null;
	private String m_editionLocale = null;

	public AddEditionHelper(IDfId channelId,String  editionName,
				String editionDescription,String editionLocale)
        {
          m_channelId =     channelId;
          m_editionName =   editionName;
          m_editionDescription = editionDescription;
	  m_editionLocale = editionLocale;
        }

        /**
         * Meant to run once per helper. It builds the edition and its folder tree, which fills
         * both vectors, and then links documents pair by pair. For example, a channel with one
         * subfolder gives [channel, sub] and [edition, editionSub], so the document query runs
         * twice.
         */
        public IDfId getNewEditionObject() throws DfException
        {
	   // Create Edition Folder
	   createEditionCabinet(m_channelId,m_editionName,m_editionDescription,m_editionLocale);

	   //Now adding all the documents in the newly created Web_Edition_fld
            for (int i=0; i<m_channelFldIdStore.size();i++)
            {
                String channelFldId = (String)m_channelFldIdStore.get(i);
                String editionFldId = (String)m_editionFldIdStrore.get(i);
                createEditionDocs(channelFldId, editionFldId);
            }

            // Index 0 is always the edition object, because its pair is recorded before any folder
            // pair.
            IDfId edtionId = new DfId((String)m_editionFldIdStrore.get(0));
            return edtionId;
        }

        /**
         * Reads the active symbol, default ACL and default locale first, because the fallback list
         * and the later document queries depend on them.
         */
        private void createEditionCabinet(IDfId channelId,String editionName,
					  String editionDescription,String editionLocale) throws DfException
        {
            IDfSession session = null;
            try
            {
        	  IWcmAppContext wcmContext = getWcmAppContext();
        	  session = getDfSession();
        	  IWcmConfig wcmConfig = wcmContext.getConfig(session);

        	  m_activeSymbol = wcmConfig.getActiveSymbol();
        	  m_defaultACL = wcmConfig.getDefaultACLObject();
        	  m_defaultLocale = wcmConfig.getDefaultLocaleCode();
		  // Creates FallBackLocale list string
		  if(editionLocale != null && editionLocale.length() > 0)
		  {
			m_fallLocaleList = getFallBackList(editionLocale,m_defaultLocale);	  
		  }
        	  
        	  //Get the new IDfFolder Object 
		  IWcmEdition edition =(IWcmEdition)wcmContext.newObject("wcm_edition", session);

        	  // Set the attribute values on the new edition folder
		  edition.setObjectName(editionName);
		  // The language code is set only when a locale is given, which matches the branch
		  // createEditionDocs takes when it picks its query.
		  if(editionLocale != null && editionLocale.length() > 0)
		  {
			edition.setString("language_code", editionLocale);
		  }
        	  edition.setString("title", editionDescription);
		  edition.setId("channel_id",channelId);
        	  edition.setBoolean("is_private", true);
		if (m_defaultACL != null)
			edition.setACL(m_defaultACL);
		edition.save();

          	  String cabId = channelId.getId();
		  String editionCabId = edition.getObjectId().getId();
        
        	  // The channel and edition ids are stored as the first pair before recursion starts,
        	  // so the channel's own documents are linked directly under the edition.
        	  m_channelFldIdStore.add(cabId);
        	  m_editionFldIdStrore.add(editionCabId);
         
        	  // Recursion starts at the channel itself and mirrors its child folders under the new
        	  // edition.
        	  createEditionFolders(cabId, editionCabId);
            }
            finally
            {
                releaseDfSession(session);
            }
        }

        /**
         * Depth-first: for each row of the channel folder query it creates a wcm_edition_fld
         * linked under the edition-side parent and records the pair. It then recurses into that
         * child before moving to the next sibling. The session comes straight from the session
         * manager and is released to it in finally.
         */
        private void createEditionFolders(String channelId, String editionId) throws DfException
        {
            IDfSessionManager sessionManager = null;
            IDfSession session = null;
            IDfCollection channelFolders = null;
            try
            {
                IWcmAppContext wcmContext = getWcmAppContext();
                String docbaseName = wcmContext.getDocbase();
                sessionManager = wcmContext.getSessionManager();
                session = sessionManager.getSession(docbaseName);
		
                IDfQuery qry = new DfQuery();
                
		String strQry;
		// The query takes the folder type name and the parent channel id as its arguments.
		strQry = WcmDQLUtil.getDQL("edition.channelfld",new String[] {"wcm_channel_fld",channelId});
                qry.setDQL(strQry);
                channelFolders = qry.execute(session, IDfQuery.DF_QUERY);
		
                while( channelFolders.next())
                {
                    String folderId = channelFolders.getString("r_object_id");
		    IWcmChannelFolder channelFolder = (IWcmChannelFolder)wcmContext.getObject(new DfId(folderId),
				IWcmChannelFolder.class.getName(), session);

		    IDfFolder editionFolder = (IDfFolder)session.newObject("wcm_edition_fld");

                    // attach the new folder to the parent folder
                    editionFolder.link(editionId);
                    
                    // Each edition folder stores the id of the channel folder it mirrors and
                    // copies that folder's name.
                    editionFolder.setId("channel_folder_id",channelFolder.getObjectId());
		    editionFolder.setObjectName(channelFolder.getObjectName());
		    if (m_defaultACL != null)
		    	editionFolder.setACL(m_defaultACL);

                    editionFolder.save();
                    String edtionFldId = editionFolder.getObjectId().getId();
                    // Pairs are appended in preorder, so a parent's pair always comes before the
                    // pairs of its children.
                    m_channelFldIdStore.add(folderId);
                    m_editionFldIdStrore.add(edtionFldId);
                    createEditionFolders(folderId,edtionFldId);
                }
                channelFolders.close();
		if(channelFolders != null)
                     channelFolders = null;
            }
            finally
            {
		 if(channelFolders != null)
		 {
                     channelFolders.close();
                     channelFolders = null;
		 }
                 sessionManager.release(session);
            }
        }


        /**
         * Links every document row for one channel folder into its paired edition folder with a
         * single server-side call that takes a colon-separated id list. For example, rows a and b
         * give "a:b"; when there are no rows, no call is made.
         */
        private void createEditionDocs(String channelObjectId, String editionObjectId) throws DfException
        {
            IDfSession session = null;
            IDfCollection webDocs = null;
            try
            {
                IWcmAppContext wcmContext = getWcmAppContext();
                session = getDfSession();

		String strQry;
		// All the publishable DocumentType SysObject which are in ChannelFolder will be Linked Edition
		if( m_editionLocale == null || m_editionLocale.length() == 0 )
		{
                	strQry = WcmDQLUtil.getDQL("edition.docs",new String[] {channelObjectId,m_activeSymbol});
		}
		else
		{
			strQry = WcmDQLUtil.getDQL("edition.fallback.docs",new String[] {channelObjectId,m_activeSymbol,m_editionLocale,m_fallLocaleList});
		}
                IDfQuery qry = new DfQuery();
                qry.setDQL(strQry);
                webDocs = qry.execute(session, IDfQuery.DF_READ_QUERY);
                StringBuffer objectsTolinkBuff = null;
                while(webDocs.next())
                {
                    String docId = webDocs.getString("r_object_id");
                    // A separator is added before every id except the first.
                    if (objectsTolinkBuff == null)
                        objectsTolinkBuff = new StringBuffer();
                    else
                        objectsTolinkBuff.append(":");

                    objectsTolinkBuff.append(docId); 
               } 
               if (objectsTolinkBuff != null)
                  WcmServerSideUtilActionHandler.linkObject(wcmContext, objectsTolinkBuff.toString(), new DfId(editionObjectId));
            }
            finally
            {
                if(webDocs != null)
                {
                    webDocs.close();
                    webDocs = null;
                }

                releaseDfSession(session);
            }
        }

	//Returns the fallBack comma seperated locale list 
	// Used in DQL Qry 
	private String getFallBackList( String locale, String defaultLocale )
	{
		String flocaleList = null;
		try
		{	
			IWcmAppContext wcmContext = getWcmAppContext();
			boolean appendSuffix = false;
			StringBuffer buf = new StringBuffer();
			IDfList localeList = WcmLocaleUtil.getFallbackLocaleChainCodeList( wcmContext, locale );
			for(int i=0; i < localeList.getCount(); i++ )
			{
				if(i != 0) buf.append(",");
               		        buf.append("'").append(localeList.getString(i)).append("'");
				if(localeList.getString(i).equals(defaultLocale)) appendSuffix=true; 
			}

			if(appendSuffix) buf.append(",' '");
			flocaleList = buf.toString();
		}catch (DfException d)
		{}
		return flocaleList;
	}
    }

    //Class prvides the functionality to delete the edition
    private class DeleteEditionHelper
    {
        /**
         * Edition folder ids in preorder, starting with the edition itself; destroy walks the list
         * backwards.
         */
        private Vector m_deleteEditionStore = new Vector();
        private IDfFolder m_editionFld = null;


        /**
         * Stores the edition's id as the first entry. If reading the id throws, the list stays
         * empty and m_editionFld stays null.
         */
        public DeleteEditionHelper(IDfFolder edition)
        {
            try
            {
               String editionCabId = edition.getObjectId().getId();
               m_deleteEditionStore.add(editionCabId);
               m_editionFld = edition;
            }
            catch( DfException d)
            {
            }
        }

        // Destroys Edition
        public void destroy() throws DfException
        {
            IDfSession session = null;
            try
            {
            	session = getDfSession();
            	//Step 1 get all the editionfldIds 
            	storeEditionFolderIds(m_editionFld);
            	// Walk the list of editionfldIds in reverse, deleting from bottom of the hierarchy to top
            	int deleSize = m_deleteEditionStore.size()-1;
            	// Walking in reverse means each folder is emptied and destroyed after all of its
            	// descendants. For example, the list [edition, A, A1, B] is processed B, A1, A,
            	// edition.
            	for (int i=deleSize; i>-1;i--)
            	{
                	String editionFldId = (String)m_deleteEditionStore.get(i);
			// destroys all the edition docs in the editionFolder 
		        destoryEditionDocs(editionFldId);
                	//Get the IDfFolder Object for the current edition folder
		 	IDfFolder editionFolder =(IDfFolder)session.getObject(new DfId(editionFldId));
			editionFolder.destroy();
            	}
            }
            finally
            {
                releaseDfSession(session);
            }
        }

        // this method will store all the editionfldIds.
        private void storeEditionFolderIds(IDfFolder edition) throws DfException
        {
            // Appends every descendant folder id in preorder by querying the direct children of
            // the given folder and recursing into each one, using that folder's own session.
            IDfCollection editionFolders = null;
            try
            {
                    IDfSession session = edition.getSession();
                    IDfQuery qry = new DfQuery();
		    String editionId = edition.getObjectId().getId();
		    String strQry = WcmDQLUtil.getDQL("edition.alleditionfld",new String[]{editionId});
                    qry.setDQL(strQry);
                    editionFolders = qry.execute(session,  IDfQuery.DF_READ_QUERY);
                    while(editionFolders.next())
                    {
                        String folderId = editionFolders.getString("r_object_id");
                        IDfFolder wcmEditionFld = (IDfFolder)session.getObject(new DfId(folderId));
                        m_deleteEditionStore.add(folderId);
                        storeEditionFolderIds(wcmEditionFld);
                    }
            }
            finally
            {
                if (editionFolders != null)
                {
                    editionFolders.close();
                    editionFolders = null;
                }
            }
       }

       /**
        * A document with i_reference_cnt above 1 is only unlinked from this folder, and all such
        * ids are batched into one colon-separated server-side call. A document with a count of 1
        * or less has this version deleted.
        */
       private void destoryEditionDocs(String editionId) throws DfException
       {
            IDfCollection webDocs = null;
            IDfSession session = null;
            try
            {
                IWcmAppContext wcmContext = getWcmAppContext();
                session = getDfSession();
                IDfQuery qry = new DfQuery();
                String strQry = WcmDQLUtil.getDQL("edition.editionfld.docs",new String[] {editionId});
                qry.setDQL(strQry);
                webDocs = qry.execute(session, IDfQuery.DF_QUERY);
		StringBuffer objectsToUnlinkBuff = null;
		while(webDocs.next())
                {
                    String docId = webDocs.getString("r_object_id");
		    int count = webDocs.getInt("i_reference_cnt");
		   
		    if(count > 1)
		    {
			    if(objectsToUnlinkBuff == null)
				    objectsToUnlinkBuff = new StringBuffer();
			    else
				    objectsToUnlinkBuff.append(":");
			    
			    objectsToUnlinkBuff.append(docId);
		    }
		    else
		    {	
                    	IWcmContent webDoc = (IWcmContent)wcmContext.getObject(new DfId(docId),
							   IWcmContent.class.getName(),session);
                    	webDoc.deleteThisVersion();
		    }
	       }
	       // Unlink the objects that are still referenced elsewhere
	       if(objectsToUnlinkBuff != null)
		WcmServerSideUtilActionHandler.unlinkObject(wcmContext,objectsToUnlinkBuff.toString(),
						  new DfId(editionId));
            }
            finally
            {
		if(webDocs != null)
		{
                   webDocs.close();
                   webDocs = null;
		}

                releaseDfSession(session);
            }
       }
    } 
}
