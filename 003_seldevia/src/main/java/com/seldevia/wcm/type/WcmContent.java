package com.seldevia.wcm.type;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfFormat;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfRelation;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.client.IDfVersionLabels;
import com.seldevia.fc.client.IDfVersionPolicy;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfCancelCheckoutOperation;
import com.seldevia.operations.IDfCheckinNode;
import com.seldevia.operations.IDfCheckinOperation;
import com.seldevia.operations.IDfCheckoutNode;
import com.seldevia.operations.IDfCheckoutOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.operations.IDfXMLTransformNode;
import com.seldevia.operations.IDfXMLTransformOperation;
import com.seldevia.operations.nodes.impl.DfXMLTransformNode;
import com.seldevia.services.dam.df.transform.ICTSService;
import com.seldevia.services.subscriptions.ISubscriptions;
import com.seldevia.wcm.ContentAsContainerContext;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmApplicationConfig;
import com.seldevia.wcm.WcmBatchPromoter;
import com.seldevia.wcm.WcmBatchPublisher;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmDefaultWorkflowTemplateInfo;
import com.seldevia.wcm.WcmEditingApp;
import com.seldevia.wcm.WcmException;
import com.seldevia.wcm.IWcmException;
import com.seldevia.wcm.WcmExceptionInfo;
import com.seldevia.wcm.WcmFormatUtil;
import com.seldevia.wcm.WcmIdInfo;
import com.seldevia.wcm.WcmLifecycleUtil;
import com.seldevia.wcm.WcmLocaleUtil;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.WcmRelationUtil;
import com.seldevia.wcm.WcmTranslationInfo;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.WcmWebviewRenditionState;
import com.seldevia.wcm.WcmZipUtil;
import com.seldevia.wcm.pb.WcmPageBuilderUtil;
import com.seldevia.wcm.servermethod.WcmServerSideUtilActionHandler;
import com.seldevia.xerces_2_8_0.xerces.util.EncodingMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Wrapper for a WCM content document.
 */
public class WcmContent extends WcmDoc implements IWcmContent
{
    private static final int BUFFER_SIZE = 4096;

    /*
     * General purpose methods
     */

	/**
	 * Returns whether this content was created from a web HTML template.
	 */
    @Override
	public boolean isCreatedByWebHtmlTemplate() 
    {
        boolean isWebHtmlTemplate = false;
        
		try
		{
            IDfId templateId = getDocTemplateId();
            if (templateId == null)
            {
                return false;       // No template, so doesn't come from an edit-aware one.
            }

            IWcmAppContext wcmContext = getWcmAppContext();
            IWcmContentTemplate templateContent = (IWcmContentTemplate)wcmContext.getObject(templateId, 
                        IWcmContentTemplate.class.getName(), getSession());     
            isWebHtmlTemplate = templateContent.isWebHtmlTemplate();
            return (isWebHtmlTemplate);         
		}
		catch (DfException dfe)
		{
			// Any repository error counts as not created by a web HTML template.
			return (false);
		}
	}

    // ---------------------------------------------------------------------
    /**
	 * Executes checkout operation then immediately check-in operation.
	 * Returns this object's id if either operation fails.
	 */
    // ---------------------------------------------------------------------
    @Override
	public IDfId triggerXMLProcessing(int version) throws DfException
    {
		// On any failure the caller gets this object's own id back. Comparing it with the original
		// id tells whether a new version was created.
		try
		{
	        IDfClientX dfClientX = new DfClientX();
	        IDfCheckoutOperation checkoutOperation = dfClientX.getCheckoutOperation();
	        checkoutOperation.add(this);
	        checkoutOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
	        if (!checkoutOperation.execute()){
	        	String errMsg = WcmUtil.getOperationErrorMsg(checkoutOperation);
	        	Trace.println(errMsg);
	        	return getObjectId();
	        }
	        IDfCheckinOperation checkinOperation = dfClientX.getCheckinOperation();
	        checkinOperation.setCheckinVersion(version);
	        IDfCheckinNode checkinNode = (IDfCheckinNode)checkinOperation.add(this);

	        checkinOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
	        if (!checkinOperation.execute()){
	        	String errMsg = WcmUtil.getOperationErrorMsg(checkinOperation);
	        	Trace.println(errMsg);
	        	return getObjectId();
	        }
	        return checkinNode.getNewObjectId();
		}
		catch (DfException e)
		{
			return (getObjectId());
		}
    }
    // ---------------------------------------------------------------------
    /**
     * Returns a value indicating whether the language code can be changed.
     * This is only allowed when no active, staging or approved version exists
     * in the version tree and the content has no translations.
     * 
     * @return <code>true</code>/<code>false</code> if the language code
     * is editable or not.
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
	public boolean isLanguageCodeEditable() throws DfException
    {
        boolean modificationAllowed = false;

        IDfSession dfSession = getSession();

        IWcmAppContext appContext = getWcmAppContext();
        IWcmConfig wcmConfig = (IWcmConfig)appContext.getConfig(dfSession);

    	// The language code is locked once any version carries an active, staging or approved
    	// label, or once translations exist.
    	if (hasVersionInVersionTree(wcmConfig.getActiveSymbol())||
    		hasVersionInVersionTree(wcmConfig.getStagingSymbol())||
     	    hasVersionInVersionTree(wcmConfig.getApprovedSymbol())||
            hasTranslations())
    	{
    		modificationAllowed = false;
    	}
    	else
    	{
    		modificationAllowed = true;
    	}

        return modificationAllowed;
    }

    // ---------------------------------------------------------------------
    /**
     * Set a manual relation with the specified id and relation.
     * 
     * @param selectedObjId selected object id
     * @param relationType relation name
     * 
     * @exception DfException on error  
     */
    // ---------------------------------------------------------------------
    @Override
	public void setRelationLinkId(IDfId selectedObjId, String relationType) throws DfException
    {
        IDfSession session = getSession();

        // Connect to the selected children
        IDfRelation relObj = (IDfRelation)session.newObject("dm_relation");
        relObj.setRelationName(relationType);
        relObj.setParentId(getObjectId());
        relObj.setChildId(selectedObjId);
        relObj.setString("description","manual link of type " + relationType);
        relObj.setString("child_label","CURRENT");
        relObj.setPermanentLink(true);
        relObj.save();
    }

    // ---------------------------------------------------------------------
    /**
     * Removes the specified link to the object.
     * 
     * @param relatedObjId related object id
     * @param relationType relation name
     * 
     * @exception DfException on error  
     */
    // ---------------------------------------------------------------------
    @Override
	public void removeRelationLinkId(IDfId relatedObjId, String relationType) throws DfException
    {
        // Manual links are searched in both directions, with this object as parent and as child,
        // and every one found is destroyed.
        IDfRelation relationObj = getRelationLinkChildRelationObj(relatedObjId, relationType);
        if (relationObj != null)
        {
        	relationObj.destroy();
        }
        IDfRelation reverseRelationObj = getRelationLinkParentRelationObj(relatedObjId, relationType);
        if (reverseRelationObj != null)
        {
        	reverseRelationObj.destroy();
        }
	}

    // ---------------------------------------------------------------------
	/**
     * Indicates whether relation was linked to related object.
     * 
     * @param relatedID related object id
     * @param relationType relation name
     * 
     * @exception DfException on error  
     */
    // ---------------------------------------------------------------------
	@Override
	public boolean isRelationLinked(IDfId relatedID, String relationType) throws DfException
	{
    	// See if manual link is found here.
        return (getRelationLinkChildRelationObj(relatedID, relationType) != null || 
        		getRelationLinkParentRelationObj(relatedID, relationType) != null);
	}
	
    // ---------------------------------------------------------------------
    /*
     * Do a qualified query of dm_relation with the parent id of this object
     * and child id of the chronicle id of the specified child id object and 
     * return the unique relation object (or null, if it doesn't exist).
     */
    // ---------------------------------------------------------------------
	
	protected IDfRelation getRelationLinkChildRelationObj(IDfId childID, String relationType) throws DfException
	{
        IDfSession session = getSession();
        String parentObjIdStr = getObjectId().getId();

        IDfSysObject childSysObj = (IDfSysObject)session.getObject(childID);
        // child_id holds the child's chronicle id, so a link found here covers every version of
        // the child.
        IDfId childChronicalId = childSysObj.getChronicleId();
        String childChronicalStr = childChronicalId.getId();
        
        String qualificationStr = "dm_relation" + 
        						  " where parent_id='" + parentObjIdStr + "'" +
        						  " and child_id='" + childChronicalStr + "'" + 
        						  " and relation_name='" + WcmUtil.escapeQuotes(relationType, "'") + "'";
       
        return (IDfRelation)session.getObjectByQualification(qualificationStr);
	}

	protected IDfRelation getRelationLinkParentRelationObj(IDfId parentID, String relationType) throws DfException
	{
        IDfSession session = getSession();
        String parentObjIdStr = parentID.getId();
        // Reverse lookup: the given id is the parent and this object's chronicle id is the child.
        String childChronicalStr = getChronicleId().getId();

        String qualificationStr = "dm_relation" + 
        						  " where parent_id='" + parentObjIdStr + "'" +
        						  " and child_id='" + childChronicalStr + "'" + 
        						  " and relation_name='" + WcmUtil.escapeQuotes(relationType, "'") + "'";
       
        return (IDfRelation)session.getObjectByQualification(qualificationStr);
	}

    // ---------------------------------------------------------------------
    /**
     * Returns all the WCM relation IDs of dm_relation whose parent id is this
     * object but NOT the dependent child IDs.
     * 
     * @return the relation IDs
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfList getIndependentRelationLinkIds() throws DfException
    {
        IDfList objList = new DfList();

        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);

        int count =  config.getIndependentLinkTypeCount();
        // With no configured types the method returns the empty list without running a query.
        if (count <= 0)
            return objList;
  
        // Builds a quoted, comma-separated list for the query. Types a and b give 'a','b'.
        String relationTypeNames = '\'' + config.getIndependentLinkType(0) + '\'';
        for (int n=1; n<count; n++)
        {
            String relationName =  config.getIndependentLinkType (n);
            relationTypeNames += ","  ;
            relationTypeNames += '\'' + relationName + '\'';
        } 

        // The argument order is fixed: null, this object's id, the name list, then the chronicle
        // id.
        String qryStr = WcmDQLUtil.getDQL("relations.allmanualrelations", 
			new String[]{null,
                getObjectId().getId(),
                relationTypeNames,
                getChronicleId().getId()
            });

        IDfQuery query = new com.seldevia.fc.client.DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (collection.next()) 
            {
                String strObjectId = collection.getString("r_object_id");

                // Append the objectId here.
                objList.append(strObjectId);
            }
        }
        finally {
            if (collection != null) 
            {
                collection.close();
            }
        }

        return objList;
    }
    
    // ---------------------------------------------------------------------
    /**
     * 
     * Remove all the independent relation links from dm_relation whose parent id
     * is this object.
     */
	@Override
    public void removeIndependentRelationLinkIds() throws DfException
    {

        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);

        int count =  config.getIndependentLinkTypeCount();
  
        for (int n=0; n<count; n++)
        {
            String relationName =  config.getIndependentLinkType (n);
			// Both directions are removed for each configured type, and the true flag goes only to
			// the parent-side removal.
			WcmRelationUtil.removeParentRelatives(this, WcmRelation.get(relationName), true);
            WcmRelationUtil.removeChildRelatives(this, WcmRelation.get(relationName));
        } 

    }
    
    // ---------------------------------------------------------------------
    /**
     * Returns all the WCM relation IDs of dm_relation whose parent id is this
     * object but ONLY the dependent child IDs.
     * 
     * @return the relation IDs
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfList getDependentRelationLinkIds() throws DfException
    {
        IDfList objList = new DfList();

        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);

        int count =  config.getDependentLinkTypeCount();
        if (count <= 0)
            return objList;
  
        // Same quoted list as for independent types, built from the dependent link types.
        String relationTypeNames = '\'' + config.getDependentLinkType(0) + '\'';
        for (int n=1; n<count; n++)
        {
            String relationName =  config.getDependentLinkType (n);
            relationTypeNames += ","  ;
            relationTypeNames += '\'' + relationName + '\'';
        } 

        String qryStr = WcmDQLUtil.getDQL("relations.allmanualrelations", 
			new String[]{null,
                getObjectId().getId(),
                relationTypeNames,
                getChronicleId().getId()
            });
        
        IDfQuery query = new com.seldevia.fc.client.DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (collection.next()) 
            {
                objList.appendId(collection.getId("r_object_id"));
            }
        }
        finally {
            if (collection != null) 
            {
                collection.close();
            }
        }

        return objList;
    }

	@Override
    public void removeDependentRelationLinkIds() throws DfException
    {
        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);

        int count =  config.getDependentLinkTypeCount();
  
        for (int n=0; n<count; n++)
        {
            String relationName =  config.getDependentLinkType (n);
			WcmRelationUtil.removeParentRelatives(this, WcmRelation.get(relationName), true);
            WcmRelationUtil.removeChildRelatives(this, WcmRelation.get(relationName));
        } 

    }
    // ---------------------------------------------------------------------
    /**
     * Returns all the CURRENT children of this object connected via the Editor
     * Contain Relation of the given type.
     * 
     * @param relationType the relation type name
     * 
     * @return the list of objects id linked
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfList getEditorContainLinkIds(String relationType) throws DfException
    {
        IDfList objList = new DfList();

        String qryStr = WcmDQLUtil.getDQL("relatedcontent.contains.relationType", 
				new String[]{"r_object_id",     
							WcmUtil.escapeQuotes(relationType, "'"),
                            getObjectId().getId()});
      
        // use dql to retrieve the list and return
        // straight from the database
        IDfQuery query = new com.seldevia.fc.client.DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (collection.next()) 
            {
                objList.appendId(collection.getId("r_object_id"));
            }
        }
        finally {
            if (collection != null) 
            {
                collection.close();
            }
        }

        return objList;
    }
    // ---------------------------------------------------------------------
    /**
     * Returns all the CURRENT children of this object connected via the Editor
     * Contain Relation.
     * 
     * @return the list of objects id linked
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfList getEditorContainLinkIds() throws DfException
    {
        IDfList objList = new DfList();

        String qryStr = WcmDQLUtil.getDQL("relatedcontent.contains", 
				new String[]{"r_object_id",     
                            getObjectId().getId()});
      
        // use dql to retrieve the list and return
        // straight from the database
        IDfQuery query = new com.seldevia.fc.client.DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (collection.next()) 
            {
                objList.appendId(collection.getId("r_object_id"));
            }
        }
        finally {
            if (collection != null) 
            {
                collection.close();
            }
        }

        return objList;
    }
    // ---------------------------------------------------------------------
    /**
     * Remove the link for the specified relation.
     * 
     * @param relation WCM relation
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public void removeEditorContainLinkIds(WcmRelation relation) throws DfException
    {
		WcmRelationUtil.removeChildRelatives(this, relation);
    }
    // ---------------------------------------------------------------------
    /**
     * Returns all the CURRENT objects connected to this object's chronicle id
     * via the contains relation.
     * 
     * @return the list of objects id linked
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfList getEditorContainedInLinkIds() throws DfException
    {

        IDfList objList = new DfList();

        // The lookup uses the chronicle id, so links to any version of this content are found.
        String qryStr = WcmDQLUtil.getDQL("relatedcontent.containedin", 
				new String[]{"r_object_id",     
                            getChronicleId().getId()});

        // use dql to retrieve the list and return
        // straight from the database
        IDfQuery query = new com.seldevia.fc.client.DfQuery();
        query.setDQL(qryStr);

        IDfCollection collection = null;
        try {
            collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
            while (collection.next()) 
            {
                String strObjectId = collection.getString("r_object_id");

                // Append the objectId here.
                objList.append(strObjectId);
            }
        }
        finally {
            if (collection != null) 
            {
                collection.close();
            }
        }

        return objList;
    }

    // ---------------------------------------------------------------------
    /**
     * Removes the editor and eWebEditPro links in which this object is the child.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public void removeEditorContainedInLinkIds() throws DfException
    {
        WcmRelationUtil.removeParentRelatives(this, WcmRelation.EDITOR_LINK, true);
        WcmRelationUtil.removeParentRelatives(this, WcmRelation.EWEBEDITPRO_LINK, true);
    }


    // ---------------------------------------------------------------------
    /**
     * Utility method that can be used to support API-driven promote requests
     * after validating nested links. This method will validate whether
     * the content is in the appropriate policy and if the nested linked
     * content is, too. Invalid links are removed from the list and
     * the error list parameter is updated.
     * 
     * @param errorListToBeAdded to error list objects updated
     *  
     * @return a candidates list
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public WcmLifecycleUtil.PromoteCandidate[] getLinkIdsToPromote(WcmExceptionInfo.List errorListToBeAdded)
    throws DfException
    {
		List parentPolicyNameList = new ArrayList();

        // Editor contain links and dependent links are validated together as one list.
        IDfList childList = getEditorContainLinkIds();
        
		IDfList depList = getDependentRelationLinkIds();
		// need to add relations from depList into childList
		int chCount = depList.getCount();
		for (int i=0; i<chCount; i++) 
		{
			childList.appendId(depList.getId(i));
		}
		
		int childCount = childList.getCount();
        // No linked children yields an empty array, never null.
        if (childCount == 0)
        {
            return new WcmLifecycleUtil.PromoteCandidate[0];
        }

		// State names of this object's policy are passed to the validation of each child link.
		IDfPersistentObject policyObj = getSession().getObject(getPolicyId());

		int polcount = policyObj.getValueCount("state_name");
		for (int k =0 ; k<polcount; k++)
			parentPolicyNameList.add(policyObj.getRepeatingString("state_name", k));

		String[] policyList = (String[]) parentPolicyNameList.toArray(new String[0]);

        for (int j = 0; j < childCount; ++j)
        {
            IDfId childObjId = childList.getId(j);
            boolean isGoodLink = WcmLifecycleUtil.validateLinkedContentForPromotion(
                                this, policyList, childObjId, errorListToBeAdded);

            if (!isGoodLink)
            {
                childList.remove(j);
                // Stay on the same index since the list has shrunk
                j--;
                childCount--;
            }
        }

		ContentAsContainerContext parentPromoteContext;
		parentPromoteContext = new ContentAsContainerContext();
		// This content is registered as the container whose context is used to count each child's
		// promotions.
		parentPromoteContext.ContentAsContainerContext(this);

		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		invokeCtx.withinParentContent(true);
		WcmLifecycleUtil.PromoteCandidate[] candidates = 
			new WcmLifecycleUtil.PromoteCandidate[childList.getCount()];

	    // Invalid links were removed above, so each remaining child gets one candidate in list
	    // order, with the number of promotions it needs inside this parent.
	    for (int ii=0; ii<childList.getCount(); ii++)
		{
	        int count = WcmLifecycleUtil.getCountToPromote(getWcmAppContext(), 
					parentPromoteContext, 
					childList.getId(ii));
	        candidates[ii] = new WcmLifecycleUtil.PromoteCandidate(childList.getId(ii), count, invokeCtx, true);
		}

        return candidates;
    }

    // ---------------------------------------------------------------------
    /**
     * Applies the specified layout template to this object.
     * Possible options are to 
     *     a)  Apply layout template to the current version or
     *     b)  Apply layout template to all publishable versions
     * 
     * @param toAllPublishableVersions if true, apply to all publishable versions
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public void applyLayoutTemplate(IDfId layoutTemplate, boolean 
		toAllPublishableVersions) throws DfException
    {
        if (Trace.WCMCONTENT)
        {
            Trace.println("WcmContent::applyLayoutTemplate: Id - " +
				getObjectId().getId() + " layout template id - " + 
				layoutTemplate.getId() + " to all publishable version? - " + 
				Boolean.toString(toAllPublishableVersions) ); 
        }

        if (! toAllPublishableVersions) 
        {
            applyTemplate(layoutTemplate, WcmRelation.LAYOUT_TEMPLATE);
        }
        else 
        {
            applyTemplateToAllPublishableVersions(layoutTemplate, 
				WcmRelation.LAYOUT_TEMPLATE);
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Applies the specified publishing template to this object.
     * Possible options are to 
     *     a)  Apply publishing template to the current version or
     *     b)  Apply publishing template to all publishable versions
     * 
     * @param toAllPublishableVersions if true, apply to all publishable versions
     * 
     * @exception DfException on error
     *            
     */
    // ---------------------------------------------------------------------
	@Override
    public void applyPublishingTemplate(IDfId publishingTemplate, boolean 
		toAllPublishableVersions) throws DfException
    {
        if (Trace.WCMCONTENT)
        {
            Trace.println("WcmContent::applyPublishingTemplate: Id - " +
				getObjectId().getId() +
                " publishing template id - " + publishingTemplate.getId() + 
 				" to all publishable version? - " + 
				Boolean.toString(toAllPublishableVersions) ); 
        }
   

        if (! toAllPublishableVersions) 
        {
            applyTemplate(publishingTemplate, WcmRelation.PUBLISHING_TEMPLATE);
        }
        else 
        {
            applyTemplateToAllPublishableVersions(publishingTemplate, 
				WcmRelation.PUBLISHING_TEMPLATE);
		}
    }

    // ---------------------------------------------------------------------
    /**
     * Initialize properties before finishing a content copy request.
     * 
     * - Ensures that a copy under a lifecycle is put back into its first state
     *   (unless already in WIP and no promotion is forced)
     * - Clears the workflow flag, the part-of-change-set flag and the status
     * - Re-initializes the rendition state
     * 
     * @param batchPromoter batch promoter to use for the promotion. Null if none.
     * 
     * @param newAcl the new ACL to be associated, null if no new ACL is needed
     * 
     * @param forcePromote whether immediate promote needed
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void initializeAfterCopy(
        WcmBatchPromoter batchPromoter, 
        IDfACL newAcl, 
        boolean forcePromote) throws DfException
    {
        IDfId policy = getPolicyId();
    	// Content without a lifecycle skips the demote/promote and ACL handling. The flags below
    	// are still reset for it.
    	if ((policy != null) && !policy.isNull())
    	{
		    IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(getSession());
    		// Pending copy changes are stored before the lifecycle calls run on the object.
    		save();

    		// Content already in WIP keeps its state (only the ACL may change);
    		// otherwise it is demoted and promoted again.
    		if (!isStateOn(config.getWipSymbol()) || forcePromote) 
    		{
                // A failed demote is only traced, and the promotion is still attempted.
                try
                {
                    // Demote content to put into draft
                    demote("", true);
                }
                catch (DfException e)
                {
                    Trace.error("WcmContent.initializeAfterCopy(): Failed to demote." + 
                        " (ID=" + getObjectId().getId() + ", policy=" + policy.getId() + ")", e);
                }
                
                try
                {
                    // Promote content off draft, but do not update any
                    // attached relatives since they have not been
                    // demoted either
                    if (batchPromoter == null )
                       promote("", false, false);
                    else
                    {
                    	// With a batch promoter the promotion is only queued here and runs when
                    	// the batch does.
                    	batchPromoter.addToBatch(getObjectId(), false);
                    }
                }
                catch (DfException e)
                {
                    Trace.error("WcmContent.initializeAfterCopy(): Failed to promote." +
                        " (ID=" + getObjectId().getId() + ", policy=" + policy.getId() + ")", e);
                }
       	    } else {    // May need to set to new acl
    			// newAcl is applied only on this branch. Copies that are demoted and promoted
    			// again keep the ACL they have afterwards.
    			if ( newAcl != null )
                    WcmUtil.setACL(getWcmAppContext(), getObjectId(), newAcl);
    		}
    		
    	}

        // Clear any workflow usage
        setWorkflowFlag(false);
        // Init renditions
        initHTMLRenditionState();
        // Clear part-of-change-set flag
        setPartOfChangeSetFlag(false);
        // The setters above only change attributes, so a final save is needed to store them.
        setStatus("");
        save();
    }


    // ---------------------------------------------------------------------
    /**
     * Cancels the checkout through the DFC cancel checkout operation.
     * The first operation error, if any, is rethrown.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public void cancelCheckOutViaOperation() throws DfException
    {
	    IDfClientX dfClientX = new DfClientX();
        IDfCancelCheckoutOperation cancelCheckoutOperation = 
				dfClientX.getCancelCheckoutOperation();
	    cancelCheckoutOperation.add(this);
		cancelCheckoutOperation.setOperationMonitor(
						WcmUtil.getDFCXMLOperationMonitor()); 
		if (cancelCheckoutOperation.execute() == false) 
		{ 
			IDfList list = cancelCheckoutOperation.getErrors(); 
			// Only the first error's exception is rethrown. A failed execute without an attached
			// exception returns normally.
			if (list.getCount() > 0) 
			{
				IDfOperationError operError = (IDfOperationError)list.get(0); 
				IDfException dfException = operError.getException(); 
				if (dfException != null)
                {
					throw (DfException)dfException; 
                }
			}
	    } 
    }

    // ---------------------------------------------------------------------
    /**
     * Ensure the validation before doing 'delete everywhere'
     * 
     * @exception DfException.
     */
    // ---------------------------------------------------------------------
	@Override
    public void validateDeleteEverywhere() throws DfException
    {
        String stagingSymbol, activeSymbol, approvedSymbol, wipSymbol, expireSymbol;
    	IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(getSession());
		activeSymbol = config.getActiveSymbol();
		stagingSymbol = config.getStagingSymbol();
		approvedSymbol = config.getApprovedSymbol();
        wipSymbol = config.getWipSymbol();
        expireSymbol = config.getExpiredSymbol();
        
		// A bound workflow blocks the delete before any version is examined.
		if (getProcessWorkflowId()!= null)
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_DELETE_WORKFLOW, 
                    getObjectName(),
                    getPublishState(), "");
        }

        IDfCollection versions = getVersions(null);
		try {
			while (versions.next()){
				IWcmContent versionObj = (IWcmContent)getWcmAppContext()
								.getObject(versions.getId("r_object_id"), 
								IWcmContent.class.getName(),
								getSession());
				if (versionObj.isPartOfEdition()){
					throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_DELETE_EDITION, 
                            getObjectName(), "",
                            "");
				}
				// For each version, active, approved or staging blocks the delete, and WIP or
				// expired passes. Any other state after staging blocks it, while states before
				// staging pass.
				if (!versionObj.getPublishState().equals(activeSymbol) &&
					!versionObj.getPublishState().equals(approvedSymbol) && 
					!versionObj.getPublishState().equals(stagingSymbol)   ){
                   	if (versionObj.getPublishState().equals(wipSymbol) || 
                   			versionObj.getPublishState().equals(expireSymbol))
                   	{
                   		continue;
                   	}
                   	if (versionObj.isStateAfter(stagingSymbol)){
						throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_DELETE_BETWEEN_STAGING_ACTIVE, 
                                getObjectName(), stagingSymbol,
                                activeSymbol);
                   	}
				}else{
					throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_DELETE_BETWEEN_STAGING_ACTIVE, 
                            getObjectName(), stagingSymbol,
                            activeSymbol);
				}
			}
		} catch (DfException dfe) {
				throw dfe;
		} finally {
			if ( versions != null )
				versions.close();
		}
		return;
    }

    // ---------------------------------------------------------------------
    /**
     * Checks to see if the content is nested inside an edition.
     * 
     * @return Returns true if so, false otherwise.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public boolean isPartOfEdition() throws DfException
    {
		int count = getFolderIdCount ();
		for (int indx =0 ; indx < count ; indx++)
		{
    		IDfId folderId = getFolderId (indx);
			if (WcmUtil.isEdition (getWcmAppContext(), folderId))
				return true;
		}
		return false;
    }

    // ---------------------------------------------------------------------
    /**
     * Sets the specified content template id to the dm_relation entry of this
     * content doc.
     * 
     * @param templateId the template IDF id
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public void setDocTemplateId(IDfId templateId) throws DfException
    {
        // Connect to the selected children
        addChildRelative(WcmRelation.DOC_TEMPLATE.toString(), templateId, "", true, "");
    }


    // ---------------------------------------------------------------------
    /**
     * Returns the child id of the dm_relation whose parent id is this object and
     * whose relation type is WcmRelation.DOC_TEMPLATE, or null if there is none.
     * 
     * @return the template id
     * 
     * @exception DfException on error
     *           
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfId getDocTemplateId()  throws DfException
    {
        IDfQuery qry = new com.seldevia.fc.client.DfQuery();
        IDfSession session = getSession();
        IDfId retId = null;

        String myObjID = getObjectId().getId();

        String qryStr="select child_id from  dm_relation where\t" + 
					  "parent_id = ID('"  + myObjID + "') and "  + 
					  "relation_name ='"  + WcmRelation.DOC_TEMPLATE + "'";

        qry.setDQL(qryStr);
        IDfCollection col = null;
        try
        {
            col = qry.execute(session, IDfQuery.DF_READ_QUERY);
            // If several template relations exist, the last row read wins.
            while (col.next()) 
            {
                retId = col.getId("child_id");
            }
        }
        finally
        {
            if ( col != null )
                col.close();
        }
        return retId;
    }
    
    // ---------------------------------------------------------------------
    /**
     * The all of autoformats from all categories this content object belongs to.
     * 
     * @exception DfException on error   
     */
    // ---------------------------------------------------------------------
	@Override
    public String[] getAutoFormats() throws DfException
    {
        List allFormats = new ArrayList();
        String[] autoRenderFormats = null;
        IDfList categoryIds = getWcmCategoryIds();
        // A null category list is treated as empty.
        int categoryCount = (categoryIds == null ? 0 : categoryIds.getCount()); 
        for (int ii=0; ii<categoryCount; ii++)
        {
            IWcmCategoryFolder cFolder = (IWcmCategoryFolder)getWcmAppContext()
                    .getObject(categoryIds.getId(ii), IWcmCategoryFolder.class.getName(), getSession());
            autoRenderFormats = cFolder.getAllAutoFormats();
            for (int jj=0; jj<autoRenderFormats.length; jj++)
            {
                // Formats keep their first-seen order and duplicates across categories are
                // dropped. [html, pdf] and [pdf, txt] give [html, pdf, txt].
                if (!allFormats.contains(autoRenderFormats[jj]))
                    allFormats.add(autoRenderFormats[jj]);
            }
        }
        return (String[])allFormats.toArray(EMPTY_STRING_ARRAY);
    }

    // ---------------------------------------------------------------------
    /**
     * Not supported; always throws UnsupportedOperationException.
     * 
     * @param formats the formats
     * 
     * @exception DfException on error   
     */
    // ---------------------------------------------------------------------
	@Override
    public void setAutoFormats(String[] formats) throws DfException
    {
        throw new UnsupportedOperationException("WcmContent.setAutoFormats");
    }

    // ---------------------------------------------------------------------
    /**
     * Transforms this content with the specified style sheet into the
     * specified format.
     * 
     * @param styleSheetId the style sheet IDF id
     * @param format the output format
     * 
     * @exception DfException on error        
     */
    // ---------------------------------------------------------------------
	@Override
    public void createTransformation(IDfId styleSheetId, String format) throws DfException
    {
        if (Trace.WCMCONTENT)
            Trace.println(new StringBuilder("WcmContent::createTransformation:- ").append(getObjectName())
            	.append("[").append(getObjectId().getId()).append("]")
                .append(" style sheet id - ").append(styleSheetId.getId()).append(" format - ")
                .append(format).toString());

        IDfClientX clientX = new DfClientX();
        IDfXMLTransformOperation transformOperation = clientX.getXMLTransformOperation();
        IDfSession session = getSession();
        IDfPersistentObject styleSheetObject = (IDfPersistentObject)session.getObject(styleSheetId);

        IDfXMLTransformNode transformNode = (IDfXMLTransformNode)transformOperation.add(this);
        // The stylesheet and the input object id are set on the node. The input id goes through
        // the DfXMLTransformNode class.
        transformNode.setTransformation(styleSheetObject);
        ((DfXMLTransformNode)transformNode).setInputObjectId(getObjectId());
        transformNode.setOutputFormat(format);
        transformOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
        boolean success = transformOperation.execute();

        if (!success)
        {
            if (Trace.WCMCONTENT)
                Trace.println("WcmContent::createTransformation: transformation operation failed");

            IDfList errorList = transformOperation.getErrors();
            String message = "";
            // Texts of all errors are joined into one message for the thrown exception.
            for (int i = 0; i < errorList.getCount(); i++)
            {
                IDfOperationError error = (IDfOperationError)errorList.get(i);
                if (error != null && error.getException() != null)
                    message += error.getException().getMessage();
                String errMsg = null;
                if (error != null)
                	errMsg = error.getMessage();
                message += errMsg;
            }
            if (Trace.WCMCONTENT)
                Trace.println("WcmContent::createTransformation: error message - " + message);

            throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_VALIDATION_ERROR, message, null, null);
        }
    } 

    // ---------------------------------------------------------------------
    /**
     * Accepts the specified file, and performs an XML Transformation on it
     * according to the specified style sheet, writing the result to the output file.
     * 
     * @param inputPath the input file path
     * @param styleSheetId idf of the style sheet
     * @param format the format to return
     * @param outputPath path of returned transformed file
     * 
     * @exception Exception on error         
     */
    // ---------------------------------------------------------------------
	@Override
    public void createTransformationToFile(String inputPath, IDfId styleSheetId, String format, String outputPath) throws Exception 
    {
		if (Trace.WCMCONTENT)
		{
			Trace.println("WcmContent::createTransformationToFile: id - " + getObjectId().getId() + " style sheet id - " + styleSheetId.getId() + 
				" format - " + format + " inputPath - " + inputPath + " outputPath - " + outputPath);
		}

        // The output file is opened before the transform, so it exists even when the transform
        // fails. The writer is closed in finally on both paths.
        FileOutputStream returnStream = new FileOutputStream(outputPath);
        OutputStreamWriter osw = new OutputStreamWriter(returnStream,"UTF-8");
        try {

		IDfClientX clientX = new DfClientX();
		IDfXMLTransformOperation transformOperation = clientX.getXMLTransformOperation();

		IDfPersistentObject styleSheetObject = getSession().getObject(styleSheetId);
		// The node reads the input file path, while this object's id is still set as the input
		// object id.
		IDfXMLTransformNode transformNode = (IDfXMLTransformNode)transformOperation.add(inputPath);
		transformNode.setTransformation(styleSheetObject);
		transformNode.setSession(getSession());
		((DfXMLTransformNode)transformNode).setInputObjectId(getObjectId());
		transformNode.setOutputFormat(format);
		transformNode.setDestination(osw);
		boolean success = transformOperation.execute();

		if ( ! success)
		{
			if (Trace.WCMCONTENT)
				Trace.println("WcmContent::createTransformationToFile: transformation failed");

			IDfList errorList = transformOperation.getErrors();
			String message = "";
			for (int i = 0; i < errorList.getCount (); i++)
			{
				IDfOperationError error = (IDfOperationError)errorList.get(i);
                message += error.getMessage();
			}
			if (Trace.WCMCONTENT)
				Trace.println("WcmContent::createTransformationToFile: error message - " + message);

			throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_VALIDATION_ERROR);
		}
        } finally {
            osw.close();
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Copy this content and return the Id of the new item.
     * When translations are included, every translation is copied and the
     * id of the copy of this object is returned.
     * 
     * @param strName name of the copied content, or null/empty to generate a unique one
     * @param desFolderIdObj idf of the destination folder
     * @param strEffectiveDate the effective date
     * @param strExpirationDate the expiration date
     * @param bIncludeTranslation whether to copy all translations
     * 
     * @return idf of the copied item
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
    public IDfId copyAsContent(String strName, IDfId desFolderIdObj ,
				String strEffectiveDate, String strExpirationDate , boolean bIncludeTranslation) throws DfException
	{
		IDfSession session = getSession();
		IFolderHandler folderHandler = getFolderHandler(desFolderIdObj);
		// An explicit name must be unique in the destination folder. Without one, a unique variant
		// of this object's name is generated.
		if (strName == null || strName.length() == 0)
			strName = folderHandler.getUniqueNewDocName(getObjectName());
		else
		{
			if (!folderHandler.isDocNameUnique(strName,null))
				throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, strName, 
										folderHandler.getWcmFolder().getObjectName(), "");
		}
		IWcmContent newObj = null;

		// Fallback state is read from the source before copying. Each copy has fallback turned off
		// when the source had it off.
		boolean isFallbackOn = isFallbackOn();
		if (!bIncludeTranslation) {
			IDfId newObjId = copyObject(desFolderIdObj);
			if ((newObj = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), session)) != null) 
            {
                /* Remove the dm_templateFolder relation */
                newObj.removeAllMyTemplateFolderRelations();

				// The copy gets this object's ACL and is sent back to the start of its lifecycle.
				newObj.initializeAfterCopy(null, getACL(), false);
				newObj.setObjectName(strName);
				
				/* set the effective and expiration date */
				if (strEffectiveDate != null) 
				{
					// Either date clears the effective labels. The date itself replaces all
					// earlier values with a single entry at index 0.
					newObj.removeAll("a_effective_label");
					newObj.removeAll("a_effective_date");
					newObj.setRepeatingString("a_effective_date", 0 , strEffectiveDate);
							
				}
				if (strExpirationDate != null) 
				{
					newObj.removeAll("a_effective_label");
					newObj.removeAll("a_expiration_date");
					newObj.setRepeatingString("a_expiration_date", 0 , strExpirationDate);
				}
				// Rendition is requested before the save, so the rendition state it sets is stored
				// with the copy.
				ContentHandler contentHandler = __getContentHandler__(newObj);
				contentHandler.requestRendition();
				newObj.save();
				if (!isFallbackOn)
					__turnOffFallback__(newObj);
			}
		}
		else 
		{
			IWcmContent saveDoc = null;
			String origID = getObjectId().getId();

			WcmTranslationInfo.List translationList = this.getTranslationListInfo();
			int listSize = translationList.size();
			// Every translation, this object included, is copied into the same folder under the
			// same name.
			for (int curNum = 0; curNum < listSize; ++curNum)
			{
				IDfId curId = ((WcmTranslationInfo)translationList.get(curNum)).getObjectId();
				IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(curId, IWcmContent.class.getName(), session);
				boolean isDynamicContent = doc.isDynamicContent();
				IDfId newObjId = doc.copyObject(desFolderIdObj);
				IWcmContent newObj1 = null;
				if ((newObj1 = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), session)) != null) 
                {
                    /* Remove the dm_templateFolder relation */
                    newObj1.removeAllMyTemplateFolderRelations();

					// Remove all the translation relations; they are
					// re-established for the copies below.
					newObj1.removeChildRelative("DM_TRANSLATION_OF", null , null);

					newObj1.initializeAfterCopy(null, getACL(), false);
					newObj1.setObjectName(strName);
					/* set the effective and expiration date */
					if (strEffectiveDate != null) 
					{
						newObj1.removeAll("a_effective_label");
						newObj1.removeAll("a_effective_date");
						newObj1.setRepeatingString("a_effective_date", 0 , strEffectiveDate);
							
					}
					if (strExpirationDate != null) {
						newObj1.removeAll("a_effective_label");  
						newObj1.removeAll("a_expiration_date");
						newObj1.setRepeatingString("a_expiration_date", 0 , strExpirationDate);
					}
					ContentHandler contentHandler = __getContentHandler__(newObj1);
					contentHandler.requestRendition();
					newObj1.save();
					// Translation relations are rebuilt only after the copy has been saved with
					// its id and locale.
					__addTranslationRelations__(newObj1);
					newObj1.setDynamicContentFlag(isDynamicContent);
					// The id returned is that of the copy of this object, not of the first
					// translation.
					if (curId.getId().equals(origID)) 
					{
						saveDoc = newObj1;
					}
					if (!isFallbackOn)
						__turnOffFallback__(newObj1);
				}
			}
			newObj = saveDoc;
		}		

		return newObj.getObjectId();
	}

    // ---------------------------------------------------------------------
    /**
     * Getting the editing app for this content.
     * The code first checks if this is content for the content editor. 
     * Then it checks for a web HTML template, the web based html editor marker and
     * page builder content. Otherwise, when not checked out and not content-less,
     * the web based editor settings decide.
     * 
     * @return an editing app type
     * 
     * @exception DfException on error  
     */
	@Override
    public WcmEditingApp getEditingApp() throws DfException
	{
		// content editor?
		if (getApplicableRulesTemplateInfo() != null)
			return WcmEditingApp.CONTENT_EDITOR;

        // Content created by template opened via WebHtmlEditor.
        if (isCreatedByWebHtmlTemplate())
            return WcmEditingApp.WEB_HTML_EDITOR;

		// visual editor?
		if (WcmRelationUtil.isMarkerSet(this,WcmRelation.HTML_EDITOR))
			return WcmEditingApp.WEB_HTML_EDITOR;

		// page builder?
    	if(WcmPageBuilderUtil.isPageBuilderEnabled(getWcmAppContext()) && WcmPageBuilderUtil.isPageBuilderContent(this))
			return WcmEditingApp.PAGE_BUILDER;

		// no marker set, see if the web based editor settings apply
    	if (!isCheckedOut() && !isContentLess())
    	{
    		// Web-based editor settings apply only to content that is checked in and has content.
    		// The markers checked above always take precedence.
    		if (isEditableByWebHtmlEditor())
    			return WcmEditingApp.WEB_HTML_EDITOR;
    	}

		// regular editor -- default, regular xml is treated as regular editor
		return WcmEditingApp.REGULAR_EDITOR;
	}

	/**
     * Assign a different editing app for this content. Only the regular editor
     * (removes the assignment) and the web based html editor are handled.
	 * 
     * @param appType the app type
     * 
     * @exception DfException on error 
	 */
	@Override
	public void assignEditingApp(WcmEditingApp appType) throws DfException
	{
		// Only the regular editor, which removes the marker, and the web HTML editor are handled;
		// any other app type is ignored.
		if (appType == WcmEditingApp.REGULAR_EDITOR)
			removeAssignedEditingApp();
		else if (appType == WcmEditingApp.WEB_HTML_EDITOR)
			WcmRelationUtil.setMarker(this, WcmRelation.HTML_EDITOR,"checked out by web-based html editor");
    }

    // ---------------------------------------------------------------------
    /**
     * Checking if the editing app assigned is the app.
     * @param editingApp the app type
     * 
     * @return the parent return
     * 
     * @exception DfException on error 
     */
    // ---------------------------------------------------------------------
	@Override
    public boolean isEditingAppAssigned(WcmEditingApp editingApp) throws DfException
    {
        // The content editor is never stored as a marker. It is derived from the rules template,
        // so it is checked through getEditingApp.
        if( editingApp == WcmEditingApp.CONTENT_EDITOR )
			return  (getEditingApp() == WcmEditingApp.CONTENT_EDITOR);
    	else
			return super.isEditingAppAssigned(editingApp);
    }

    // ---------------------------------------------------------------------
    /**
     * Remove any editing app previously assigned, i.e. the web based html editor marker.
     * 
     * @exception DfException on error 
     */
    // ---------------------------------------------------------------------
	@Override
    public void removeAssignedEditingApp() throws DfException{
		WcmRelationUtil.removeMarker(this, WcmRelation.HTML_EDITOR);
    }

    // ---------------------------------------------------------------------
    /**
     * Called before checkout of this object.
     * @return IDfId the object id to be checked out.
     * 
     * @exception DfException on error 
     */
    // ---------------------------------------------------------------------
    @Override
    public IDfId performPreCheckout() throws DfException
    {
        // newObjId stays null until a version is actually forked. The catch block relies on this
        // to decide whether there is a version to delete.
        IDfId newObjId = null;
        IWcmContent newObj = null;
        IDfSession session = null;

        // Ensure no other checkout
        if (isCheckedOut())
        {
            // The object is already checked out, so nothing is forked and the caller keeps working
            // on this object.
            return getObjectId();
        }
        // This runs before any version is forked, so a refusal here leaves the version tree
        // untouched.
        validateCheckoutOnlyCurrent();

        session = getSession();
        IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(session);
        
        try
        {
			// If current object is in Active or Approved 
			// state the new version has to be created,
			// which is automatically demoted, and set to WIP 
			if (isStateOnOrAfter(wcmConfig.getApprovedSymbol())) 
			{
				IDfId wfId = getProcessWorkflowId();
				IDfVersionPolicy versionPolicy = getVersionPolicy();
				// The next major label is read before the checkout, so the forked version gets the
				// next major number along with CURRENT.
				String newVersion = versionPolicy.getNextMajorLabel();

				// Checking out and checking straight back in forks a new version that carries this
				// version's content. The lifecycle and flag changes below act on that new version,
				// never on this one.
				checkout();
				// If the config variable is set to true, then reset the 
				// dates to default value from active to wip and check it in.
				String strResetEffExpDateFromActiveToWIP = 
                    WcmApplicationConfig.getSetting(RESET_EFF_EXP_DATE_FROM_ACTIVE_TO_WIP);
				if (strResetEffExpDateFromActiveToWIP != null		&&
					strResetEffExpDateFromActiveToWIP.length() > 0	&&
					strResetEffExpDateFromActiveToWIP.equalsIgnoreCase("true"))
				{
					setTime("a_expiration_date", DfTime.DF_NULLDATE);
					setTime("a_effective_date", DfTime.DF_NULLDATE);
				}
				// Add CURRENT to the new version labels
				String strVersionLabels = newVersion + ",CURRENT";
                // If selected support the extra _NOTCKIN_ label, stick it on here.
                if (WcmApplicationConfig.getBooleanSetting("support_same_version_checkin"))
                {
                    strVersionLabels = strVersionLabels + ",_NOTCKIN_";
                }
                newObjId = checkin(false, strVersionLabels); 
                newObj = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), getSession());
				newObj.setDefaultACL();
				// The new version is demoted to the first state and then promoted one step. It
				// restarts the lifecycle instead of keeping the approved or active state. fetch
				// reloads it after each state change so later edits do not work on stale
				// attributes.
				newObj.demote("", true);
				newObj.fetch("");
				newObj.promote("", false, false);
				newObj.fetch("");
                // Init renditions
                newObj.initHTMLRenditionState ();
                // Unlink from change set and edition container
                __unlinkFromEditionandChangeSet__(newObj);
                // Set flags
                IWcmChangeSet myChangeSet = newObj.getAssociatedChangeSet();
                // Part-of-change-set flag follows whether the new version is still in an
                // unapproved change set after the unlinking above.
                if (myChangeSet != null)
                    newObj.setPartOfChangeSetFlag(true);
                else
                {
                    newObj.setPartOfChangeSetFlag(false);
                }
                // Update workflow linked to object
				if (wfId != null)
                {
					// A workflow bound to the old version moves to the new one. Inside a change
					// set only the flag is set, because getProcessWorkflowId then reports the
					// change set's workflow.
					if (myChangeSet == null)
						newObj.setProcessWorkflowId(wfId);
					else
						// Use general routing engine on changesets
						newObj.setWorkflowFlag(true);
				}
                else
                {
                    newObj.setWorkflowFlag(false);
                }
                // Multi-site
                if (wcmConfig.isMultiSiteEnable())
                {
    				// Remove the effective date and exp date if in active or approved states.
    				if (isStateOn(wcmConfig.getActiveSymbol()) || 
    								isStateOn(wcmConfig.getApprovedSymbol()))
    				{
    					// The check uses this object's state, not newObj's. The dates are stripped
    					// from the new version only when the source was active or approved.
    					newObj.removeAll("a_effective_label");
    					newObj.removeAll("a_effective_date");
    					newObj.removeAll("a_expiration_date");
    				}
                }
				newObj.save();
			}
			// States after staging (but before approved) can't be checked out
			else if (isStateAfter(wcmConfig.getStagingSymbol()))
			{
				// Only states strictly after staging and before approved get here, because
				// approved and later states are handled above.
				throw new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_CHECKED_OUT_STAGING_APPROVED, getObjectName(), "", "");
			}
			// Content is in 'Staging' state, only 
			// a new version needs to be forked
			else if (isStateOn(wcmConfig.getStagingSymbol())) 
			{
				// Labels are captured before the fork so they can be carried over to the new
				// version.
				IDfVersionLabels oldVersionLabels = getVersionLabels();

				checkout();
				String strInitVersionLabel = null;
                if (WcmApplicationConfig.getBooleanSetting("support_same_version_checkin"))
                {
					strInitVersionLabel = "_NOTCKIN_";
                }
                newObjId = checkin(false, strInitVersionLabel);
                newObj = (IWcmContent)getWcmAppContext().getObject(newObjId, IWcmContent.class.getName(), getSession());
				newObj.setDefaultACL();
				// The forked copy of a staging version goes back to the state before staging.
				newObj.demote(getPreviousStateName(), false);
				newObj.fetch("");
                // Every label is carried over except the staging symbol, CURRENT and labels
                // starting with a digit. Numeric version labels such as 1.0 are never copied.
                for(int ii=0; ii<oldVersionLabels.getVersionLabelCount(); ii++)
    		    {
                    if (oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getStagingSymbol()) || 
                        oldVersionLabels.getVersionLabel(ii).equals("CURRENT"))
                    {
                        continue;
                    }
                    // Don't copy over version labels
                    if (Character.isDigit(oldVersionLabels.getVersionLabel(ii).charAt(0)))
                    {
                        continue;
                    }
                    newObj.mark(oldVersionLabels.getVersionLabel(ii));
    		    }
                // Init renditions
			    newObj.initHTMLRenditionState ();
                newObj.save();
                IWcmChangeSet myChangeSet = newObj.getAssociatedChangeSet();
                // An unapproved change set that holds this content goes back to WIP because one of
                // its members is being edited again.
                if (myChangeSet != null)
                {
    				myChangeSet.setStatus(wcmConfig.getWipSymbol());
    				myChangeSet.save();
    			}
			}
			// Object is in WIP state (or has no lifecycle),
			// so no new version is forked.
			else
            {
				// No fork, so the returned id equals this object's id. addTranslation compares the
				// two ids to detect a forked version.
				newObj = this;
            }

        }
        catch (DfException dfe)
        {
            // If something went wrong here, then we need to clean this forked version up.
            if (newObjId != null)
            {
                // The forked version is deleted before rethrowing, so a failed pre-checkout leaves
                // no stray version. If the delete fails it is only traced, and the original
                // exception is still thrown.
                try
                {
                    WcmServerSideUtilActionHandler.deleteVersion(getWcmAppContext(), newObjId);
                }
                catch (DfException dfe2)
                {
                    if (Trace.WCMCHECKOUTSRVC)
                        Trace.println("WcmContent.performPreCheckout() Failed to delete version '" + newObjId.getId() + "':" + dfe2.getMessage());
                }
            }

            // Throw the exception so the normal error processing can proceed.
            throw dfe;
        }

        return newObj.getObjectId();
    }
    
    // ---------------------------------------------------------------------
    /**
     * Called after cancel checkout to clean up a version forked by the checkout.
     * @return id of the updated object, or null if this object was deleted
     * 
     * @exception DfException on error      
     */
    // ---------------------------------------------------------------------
    @Override
    public IDfId performPostCancelCheckout() throws DfException
    {
        IDfCollection versionsOfObjs = null;
        IDfId newIDf = getObjectId();
        try
        {
            // A version still labelled _NEW_ is treated as never checked in. It is deleted and
            // null is returned to signal that this object no longer exists.
            if (hasVersionLabel("_NEW_"))
            {
                // A new object is simply deleted.
                deleteThisVersion();
                return null;
            }
            // Have been forked from other object, need to delete
            IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(getSession());
            String strStagingSymbol = wcmConfig.getStagingSymbol();
            String strApprovedSymbol = wcmConfig.getApprovedSymbol();
            String strActiveSymbol = wcmConfig.getActiveSymbol();
            String strExpiredSymbol = wcmConfig.getExpiredSymbol();
            
            // Two next() calls move to the second row, which is taken as the version to fall back
            // to. With fewer than two versions this one is kept and its own id returned.
            versionsOfObjs = this.getVersions(null);
            // If there is only one version, there is nothing to revert to.
            if (!versionsOfObjs.next() || !versionsOfObjs.next())
                return newIDf;
            IDfId oldIDf = new DfId(versionsOfObjs.getString("r_object_id"));
            IWcmContent oldDocObj = (IWcmContent)getWcmAppContext().getObject(oldIDf, IWcmContent.class.getName(), getSession());
            // With same-version checkin support, this version is discarded only while it still
            // carries _NOTCKIN_, which performPreCheckout sets. Without that support, it is
            // discarded only when the previous version is staging, active, approved or expired.
            if (WcmApplicationConfig.getBooleanSetting("support_same_version_checkin"))
            {
                // If has _NOTCKIN_, restore to old version.
                if (hasVersionLabel("_NOTCKIN_"))
                {
                    deleteThisVersion();
                    newIDf = oldIDf;
                }
            }
            else
            {
                String status = oldDocObj.getVersionStatus();
                if (status.equals(strStagingSymbol) || status.equals(strActiveSymbol) || 
                    status.equals(strApprovedSymbol) || status.equals(strExpiredSymbol))
                {
                    deleteThisVersion();
                    newIDf = oldIDf;
                }
            }
        }
        finally
        {
            if ( versionsOfObjs != null )
            {
                versionsOfObjs.close();
            }
        }
        return newIDf;
    }

    // ---------------------------------------------------------------------
    /**
     * Updates the content object after check-in.
     * 
     * @exception DfException on error   
     */
    // ---------------------------------------------------------------------
    @Override
    public void performPostCheckin() throws DfException
    {
        setControllingApp();
        IDfSession session = getSession();
        IDfFormat dfFormat = getFormat();
        if ( dfFormat != null )
            if (dfFormat.getName().equals("xml") == true)
            {
                // Strip the XML content when edited in the regular editor
                if (getEditingApp() == WcmEditingApp.REGULAR_EDITOR)
                {
                    // Page 0 is rewritten through getStrippedContent. This drops a UTF-8 byte
                    // order mark and writes the text back in the detected encoding.
                    setContentEx(getStrippedContent(0, getEncodingInfo(0)), 
                                getFormat().getName(), 0);
                    // Only this exact category value is cleared; any other category is kept.
                    if (getString("a_category").equals("Default XML Application") == true)
                    {
                        setString("a_category", "");
                        save();
                    }
                }
            }

        //Remove page header if its XML text field and the webvisual editor is used
        if(dfFormat != null)
        {
        	if ((dfFormat.getName().equals("xml")) && (getEditingApp() == WcmEditingApp.WEB_HTML_EDITOR))
        	{
				// Page 1 is removed only when it holds the header tags and page 0 starts with an
				// XML declaration (see removeContentPageHeader).
				removeContentPageHeader(1);
        	}
        }						
        // Modified for content editor
        ContentHandler contentHandler = __getContentHandler__(this);

        // Set flags and initialize
        initHTMLRenditionState();
        String author = getAuthorName();
        addAuthor (author);
        
        // mark as WIP
        IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(session);
        String wip = wcmConfig.getWipSymbol();

        // Every checked-in version is labelled WIP.
        mark(wip);

      	contentHandler.performPostCheckinUnmarkNew();
        // Marked check in
        if(hasVersionLabel("_NOTCKIN_")) {
              unmark("_NOTCKIN_");
        }

        smartSave();

        // The second row of getVersions is taken as the previous version. With a single version,
        // the label and subscription carry-over below is skipped.
        IDfCollection versionsOfObjs = getVersions(null);
        // Try to get the second version
        if (versionsOfObjs.next() && versionsOfObjs.next())
        {
            IDfId oldIDf = new DfId(versionsOfObjs.getString("r_object_id"));
            IWcmContent oldDocObj = (IWcmContent)getWcmAppContext().getObject(oldIDf, IWcmContent.class.getName(), getSession());

            // Clear _NOTCKIN_
            if (oldDocObj.hasVersionLabel("_NOTCKIN_"))
            {
                oldDocObj.unmark("_NOTCKIN_");
                oldDocObj.save();
            }

            // Don't move all the version labels if has staging, approved, active or expired (pulled document)
            boolean skipMarkingLabel = false;
            // If the previous version holds a staging, approved, active or expired label, its
            // labels stay with it. Otherwise its non-numeric labels except CURRENT are copied to
            // this version.
            int ii=0;
            IDfVersionLabels oldVersionLabels = oldDocObj.getVersionLabels();
            for(ii=0; ii<oldVersionLabels.getVersionLabelCount(); ii++)
            {
                if (oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getStagingSymbol()) || 
                    oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getApprovedSymbol()) ||
                    oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getActiveSymbol()) ||
                    oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getExpiredSymbol()) )
                {
                    skipMarkingLabel = true;
                    break;
                }
            }
            if (!skipMarkingLabel)
            {
                boolean markedLabel = false;
                for(ii=0; ii<oldVersionLabels.getVersionLabelCount(); ii++)
                {
                    if (oldVersionLabels.getVersionLabel(ii).equals("CURRENT"))
                        continue;
                    // Don't copy over version labels
                    if (Character.isDigit(oldVersionLabels.getVersionLabel(ii).charAt(0)))
                        continue;
                    markedLabel = true;
                    mark(oldVersionLabels.getVersionLabel(ii));
                }
                if (markedLabel)
                    smartSave();    // Save if other labels were applied
            }
            
            // Copy over the subscription of the previous version 
            IDfSessionManager manager     = getWcmAppContext().getSessionManager();
            // Subscriptions are kept per object id, so a subscriber of the previous version is
            // also subscribed to this one.
            ISubscriptions subscriptions  = (ISubscriptions) DfClient.getLocalClient().newService(ISubscriptions.class.getName(), manager);
            String strDocbase = getWcmAppContext().getDocbase();
            String objectId = getObjectId().toString();
            if (subscriptions.isSubscribed(strDocbase, oldIDf.toString()))
            {
                subscriptions.subscribe(strDocbase, objectId);
            }
        }
        versionsOfObjs.close();
        // Refresh the workflow pointer (clears stale references)
        this.getProcessWorkflowId();

        // Rendition is requested last, once labels and flags are in place, and the final smartSave
        // stores the state it sets.
        contentHandler.requestRendition();
        smartSave();
    }

    // ---------------------------------------------------------------------
    /**
     * Called after import is requested.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void performPostImport() throws DfException
    {
        // Modified for content editor
        ContentHandler contentHandler = __getContentHandler__(this);

        // Set flags and initialize
        initHTMLRenditionState();
        // Put the user who created the object as an author.
        String author = getAuthorName();
        addAuthor(author);

        contentHandler.requestRendition();
    }

    // ---------------------------------------------------------------------
    /**
     * Determine whether this content is part of an unapproved change set.
     * 
     * @return true if content is in a change set, else false
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public boolean isPartOfChangeSet() throws DfException
    {
		boolean isPartOf = getAssociatedChangeSet () != null;
        return isPartOf;
    }

    // ---------------------------------------------------------------------
    /**
     * Returns an empty string if there was no associated change set, otherwise it returns
     * the name of the change set.
     * 
     * @return "" if no associated change set.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
	public String getAssociatedChangeSetName() throws DfException
    {
		String changeSetName = "";
		IWcmChangeSet myChangeSet = getAssociatedChangeSet();

		if (myChangeSet != null) 
		{
			changeSetName = myChangeSet.getObjectName();
		}
		return changeSetName;
    }


    // ---------------------------------------------------------------------
    /**
     * Find the associated change set folder of this object that is
     * not yet approved.
     * 
     * @return the associated change set object, or null.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public IWcmChangeSet getAssociatedChangeSet() throws DfException
    {
        IDfSession session = getSession();
		int count = getFolderIdCount ();
		for (int indx =0 ; indx < count ; indx++)
		{
    		IDfId folderId = getFolderId (indx);
			// The first unapproved change set among the folders wins; approved change sets are
			// skipped.
			if (WcmUtil.isChangeSet (getWcmAppContext(), folderId)) {
				// Only a change set that is not approved counts
				IWcmChangeSet cs = (IWcmChangeSet)getWcmAppContext().
			                                     getObject(folderId, 
			                                     IWcmChangeSet.class.getName(),
			                                     session);
				if (!cs.isApproved())
					return cs;
			}
		}
		return null;
    }

    // ---------------------------------------------------------------------
    /**
     * Sets the part-of-change-set marker.
     * 
     * @param bPartOfChangeSet
     *            set the marker for content's part-of-change-set status.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public void setPartOfChangeSetFlag(boolean bPartOfChangeSet) throws DfException
    {
        String oldStateStr = getSpecialApp();
        // The special-app value also carries the rendition state and the workflow flag, and only
        // this flag is re-encoded into it.
        String newStateStr = WcmUtil.encodePartOfChangeSetFlag(oldStateStr, bPartOfChangeSet);
        setSpecialApp(newStateStr);
    }

    // ---------------------------------------------------------------------
    /**
     * Ensure the validation before doing 'apply initial lifecycle'
     * 
     * @exception DfException.
     */
    // ---------------------------------------------------------------------
	@Override
    public void validateApplyLifecycle() throws DfException
    {
		IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(getSession());
	    
        if( !isCurrentVersion() )
        {
            throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NOT_CURRENT, 
                    STR_APPLY_LIFECYCLE, "", "");
        }

        if( getProcessWorkflowId() != null )
        {
            throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NO_PROMOTE_DEMOTE, 
                    getObjectName(),
                    STR_APPLY_LIFECYCLE, "");
        }

        if( isCheckedOut() )
        {
            throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NOOPER_CHECKOUT, 
                    getLockOwner(), "", "");
        }

        IDfId curPolicyId = getPolicyId();
        // Content with a lifecycle on or after staging can't take a new one. Content without a
        // policy passes this check.
        if ( curPolicyId != null && !curPolicyId.isNull() && isStateOnOrAfter(config.getStagingSymbol()) )
        {
			throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_STATE_NOT_ALLOWED, 
                    getObjectName(), getPublishState(), "");
        }

		// Part of change set is not allowed since the approval promotion
		// process on the changeset should be the *only* mechanism for handling this.
		if( isPartOfChangeSet() ) 
		{
			throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NO_POLICY_CS); 
		}
        return;
    }

    // ---------------------------------------------------------------------
    /**
     * apply a selected lifecycle to this content object, and pushes the content object to the first state.
     * 
     * @param policyId id of policy selected
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void applyLifecycle(IDfId policyId) throws DfException 
    {
    	validateApplyLifecycle();
		WcmServerSideUtilActionHandler.attachPolicy(getWcmAppContext(), 
								getObjectId(), policyId, "0");
		// The object is reloaded after the policy is attached, then promoted into the first state.
		fetch("");
    	promote("", false, false);
    }

    // ---------------------------------------------------------------------
    /**
     * Returns the URL path this content points to in the selected channelID.
     * 
     * @param channelID object id of the channel
     * 
     * @return corresponding URL path
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public String getURLPath(IDfId channelID) throws DfException {
		String cabinetPart = "";
		String folderPart = "";
		IDfSession session = getSession();

		IDfFolder channelObj = (IDfFolder)session.getObject(channelID);

		String channelName = channelObj.getString("object_name");

		WcmIdInfo[] channelPaths = getChannelFolderPaths();
        int numChannel = channelPaths.length;
        for (int i=0; i<numChannel; i++){
			String folderPath = channelPaths[i].getName();
			// Segments are scanned up to the first one equal to the channel name.
			StringTokenizer strTokenizer = new StringTokenizer(folderPath, "/");
			while (strTokenizer.hasMoreTokens()) 
			{
				cabinetPart = strTokenizer.nextToken();
				if (cabinetPart.length() > 0) 
				{
					if (channelName.equals(cabinetPart)) 
					{
						break;
					}
				}
			}
			// The segments after the channel form the result. Channel News in
			// /Site/News/sport/local gives sport/local/.
			if (channelName.equals(cabinetPart)) {
				try {
					while (strTokenizer.hasMoreTokens()) {
						folderPart = folderPart + 
									strTokenizer.nextToken() + "/";
					}
					return folderPart;
				}catch (NoSuchElementException nse) {
					return folderPart;
				}
			}
		}
		// When no channel path contains the channel name, the result is an empty string.
		return folderPart;
	}
    
    // ---------------------------------------------------------------------
    /**
     * Returns the path of the first channel folder path of this content,
     * without its cabinet.
     * 
     * @param channelID object id of the channel
     * 
     * @return corresponding URL path
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public String getObjectPathExcludeCabinet(IDfId channelID) throws DfException {
		String cabinetPart = "";
		String folderPart = "";

		WcmIdInfo[] channelPaths = getChannelFolderPaths();
        // Only the first channel folder path is used, and its first non-empty segment is dropped
        // as the cabinet. /Cab/a/b gives a/b/.
        String folderPath = channelPaths[0].getName();
        StringTokenizer strTokenizer = new StringTokenizer(folderPath, "/");
        while (strTokenizer.hasMoreTokens()) {
            cabinetPart = strTokenizer.nextToken();
            if (cabinetPart.length() > 0) {
                break;
            }
        }
		try {
			while (strTokenizer.hasMoreTokens()) {
				folderPart = folderPart + strTokenizer.nextToken() + "/";
			}
		}catch (NoSuchElementException nse) {}
		return folderPart;
	}

    // ---------------------------------------------------------------------
    /**
     * Returns the URL path this content points to in the selected channelID.
     * This will return the left over of the channel folder path after the
     * source folder path.
     * 
     * @param channelID object id of the channel
     * @param sourcefolderPAth path of the source folder
     * 
     * @return corresponding URL path
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
	@Override
    public String getFolderURLPathBased(IDfId channelID, String sourcefolderPAth)
    throws DfException {
		String folderPart = "";
		IDfSession session = getSession();

		IDfFolder channelObj = (IDfFolder)session.getObject(channelID);

		int noOfPaths = channelObj.getFolderPathCount();
        String[] paths = new String[noOfPaths];
        for (int i = 0; i < noOfPaths; i++) {
            paths[i] = channelObj.getFolderPath(i);
        }


		WcmIdInfo[] channelPaths = getChannelFolderPaths();
        int numChannel = channelPaths.length;
        for (int i=0; i<numChannel; i++) {
			String folderPath = channelPaths[i].getName();
			// Only a remainder that starts with a slash ends the search. Source /Site/News and
			// path /Site/News/sport give sport.
			if (folderPath.startsWith(sourcefolderPAth)) {
				int srclen = sourcefolderPAth.length();
				folderPart = folderPath.substring(srclen);
				if ((folderPart.indexOf("/")) == 0) {
					folderPart = folderPart.substring(1);
					return folderPart;
				} 
			}
			
		}
		return folderPart;
	}

	// ---------------------------------------------------------------------
    /**
     * Perform basic validation for promoting. This will validate instance state and any constraints.
     * The following rules are used for a validation against a content object:
     * <ol>
     * <li> The object MUST be the current version </li>
     * <li> The object MUST NOT be the part of a workflow activity (if no override flag) </li>
     * <li> The object MUST NOT be checked out </li>
     * <li> The object CAN only be promoted if it is in the right state </li>
     * </ol> 
     * 
     * It is expected that if the object is being promoted within a workflow or change set,
     * then the workflow or change set is in the right for promotion to succeed.
     * 
     * @exception DfException if any constraint is violated
     *            
     */
    // ---------------------------------------------------------------------
	@Override
	public void  validatePromote() throws DfException, IOException
	{
		// The default context is neither a workflow nor a change set, so both of those checks
		// apply.
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		validatePromoteWithin(invokeCtx);
	}

	@Override
	public void  validatePromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException, IOException
	{
        if( !isCurrentVersion() )
        {
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NOT_CURRENT, 
                    STR_PROMOTE, "", "");
        }

        // Inside a workflow context, the object's own workflow does not block the promotion.
        if( !invokeCtx.isWithinWorkflow() && getProcessWorkflowId() != null )
        {
			// NEVER assume a promotion state change within an active workflow context.
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_PROMOTE_DEMOTE, 
                    getObjectName(),
                    STR_PROMOTE,
                    "");
        }


        if( isCheckedOut() )
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NOOPER_CHECKOUT, 
                    getLockOwner(),
                    "", "");
        }

        if( !invokeCtx.isWithinChangeSet() && isPartOfChangeSet() )
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NO_PROMOTE_SET, 
                    STR_PROMOTE, "", "");
        }

		// Without a change set, promotion is allowed only before approved. Inside a change set,
		// later states are allowed.
		IWcmConfig config = (IWcmConfig) getWcmAppContext().getConfig(getSession());
		// Promotion is allowed only up to approved unless the object is part of a change set.
		if ( !isStateBefore(config.getApprovedSymbol()) && !isPartOfChangeSet() )
		{
			throw new WcmException(getResourceBundle(), IWcmException.WCM_E_STATE_NOT_ALLOWED1, getObjectName(), "","");
		}

		// prepareRenditions can change the rendition state even when it throws. The object is
		// saved on every path before the error propagates.
		try {
			prepareRenditions();
		} catch (DfException e1) {
			if (isDirty()) {
				save();
			}
			throw e1;
		} catch (IOException e2) {
			if (isDirty()) {
				save();
			}
			throw e2;
		}
		if (isDirty()) {
			save();
		}
	}


    // ---------------------------------------------------------------------
    /**
     * Promote the state of this content and publish it.
     * 
     * @exception DfException on promotion errors
     */
    // ---------------------------------------------------------------------
    @Override
    public void promote() throws DfException, IOException 
    {
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		promoteWithin(invokeCtx);
    }

	@Override
    public void  promoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException, IOException
	{
		validatePromoteWithin(invokeCtx);
        super.promote("", false, false);

        WcmBatchPublisher.StatusBased batchPublisher;
        batchPublisher =   
           new WcmBatchPublisher.StatusBased(getWcmAppContext(), true, false, true);

        // Publishing follows the promotion directly. A publish failure throws after the promotion
        // has already happened.
        batchPublisher.addToBatch(this.getObjectId(), getPublishState());
        WcmExceptionInfo.List errorList = batchPublisher.publish();
        if ( errorList.size() > 0 )
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_PUBLISH_OBJECT_REASON, 
                    getObjectName(),
                    errorList.asString(getWcmAppContext()), null);
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Perform basic validation for demoting. This will validate instance state and any constraints.
     * The following rules are used for a validation against a content object:
     * <ol>
     * <li> The object MUST be the current version </li>
     * <li> The object MUST NOT be the part of a workflow activity (if no override flag) </li>
     * <li> The object MUST NOT be checked out </li>
     * <li> The object CAN only be demoted if it is in the right state </li>
     * </ol> 
     * 
     * @exception DfException if any constraint is violated
     *            
     */
    // ---------------------------------------------------------------------
	@Override
	public void validateDemote () throws DfException
	{
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		validateDemoteWithin(invokeCtx);
	}

	@Override
	public void validateDemoteWithin (WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException
	{
        if( !isCurrentVersion() )
        {
           throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NOT_CURRENT, 
                   STR_DEMOTE, "", "");
        }

        if( !invokeCtx.isWithinWorkflow() && getProcessWorkflowId() != null )
        {
        	// NEVER assume a demotion state change within an active workflow context.
           throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NO_PROMOTE_DEMOTE, 
                   getObjectName(),
                   STR_DEMOTE,
                   "");
        }

        if( isCheckedOut() )
        {
           throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NOOPER_CHECKOUT, 
                   getLockOwner(),
                   "", "");
        }

        if( !invokeCtx.isWithinChangeSet() && isPartOfChangeSet() )
        {
           throw new WcmException(getWcmAppContext().getWcmResourceBundle(), IWcmException.WCM_E_NO_DEMOTE_SET, 
                   "", "", "");
        }

        IWcmConfig config = (IWcmConfig) getWcmAppContext().getConfig(getSession());
        // WIP can't be demoted further, and states after approved can't be demoted here.
        if ( isStateOn(config.getWipSymbol()) ||
             isStateAfter(config.getApprovedSymbol()))
        {
              throw new  WcmException(getResourceBundle(), 9041, 
                      getObjectName(), STR_DEMOTE, "");
        }

	}


    // ---------------------------------------------------------------------
    /**
     * Demote the state of this content.
     * 
     * @exception DfException on demotion errors
     */
    // ---------------------------------------------------------------------
	@Override
	public void demote() throws DfException
	{
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		demoteWithin(invokeCtx);
	}

	@Override
	public void demoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException
	{
		validateDemoteWithin (invokeCtx);
        super.demote("", false);
	}
    // ---------------------------------------------------------------------
    /**
     * Perform basic validation for promoting blindly. The same rules as
     * {@link #validatePromote() validatePromote} apply.
     * 
     * @exception DfException if any constraint is violated 
     */
    // ---------------------------------------------------------------------
	@Override
    public void validatePowerPromote() throws DfException, IOException
	{
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		validatePowerPromoteWithin(invokeCtx);
	}

	@Override
    public void validatePowerPromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException, IOException {
		// A power promotion is validated with the same rules as a single promotion.
		validatePromoteWithin(invokeCtx);
	}

	/**
	 * promote until the content is at the last stage before 'Approved'.
	 */
	@Override
    public void powerPromote() throws DfException, IOException
	{
		WcmLifecycleUtil.InvocationContext invokeCtx = new WcmLifecycleUtil.InvocationContext();
		powerPromoteWithin(invokeCtx);
	}

	/**
	 * Promote within the given context until the content is at the last stage before 'Approved'.
	 */
	@Override
    public void powerPromoteWithin(WcmLifecycleUtil.InvocationContext invokeCtx) throws DfException, IOException
	{
		validatePowerPromoteWithin(invokeCtx);
		IWcmConfig config = (IWcmConfig) getWcmAppContext().getConfig(getSession());

		// The loop promotes one step at a time, with each step revalidated and published, until
		// approved is reached or the state becomes blank.
		String curState = getPublishState();
	  	while (!curState.equals("") && 
				isStateBefore(config.getApprovedSymbol() ) )
		{
			promoteWithin(invokeCtx);
			curState = getPublishState();
		}
	}

	/**
	 * return the current state name, or the version status for active/expired
	 * and non-current versions; blank when there is no state.
	 * 
	 * @exception DfException on errors
	 */
    @Override
	public String getPublishState() throws DfException
	{
		// Non-current versions report only their status label and never a lifecycle state name.
		String a_status = getVersionStatus();
		if (!isCurrentVersion())
			return a_status;

	    IWcmAppContext appContext = getWcmAppContext();
        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)appContext.getConfig(session);

		String state = "";
		// On the current version an active or expired label overrides the lifecycle state name.
		if (a_status != null && (a_status.equals(config.getActiveSymbol())  || a_status.equals(config.getExpiredSymbol())))
		{
			state = a_status;
		}
		else
		{
			state = getCurrentStateName();
			if ( state == null || state.length() == 0)
				return "";
		}
		return state;
	}

    // ---------------------------------------------------------------------
	/**
	 * Return whether the content is at the input state.
	 * @param state
	 * 
	 * @return true/false
	 * 
	 * @exception DfException on lifecycle errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isStateOn(String state) throws DfException
	{
		String currentState = getPublishState();
		if ( currentState.length() == 0)
			return false;
		else return currentState.equals(state);
	}

    // ---------------------------------------------------------------------
	/**
	 * Return whether the content is at a state before the input state in the context
	 * of the applied lifecycle.
     * @param state
     * 
     * @return true/false
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isStateBefore(String state) throws DfException
	{
		// Being on the state is not "before" it, so the ordering below only ever compares two
		// different states.
		if (isStateOn (state))
	    	return false;

	    IWcmAppContext appContext = getWcmAppContext();
        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)appContext.getConfig(session);

		String currentState = getPublishState();
		// A blank state counts as before every state. Such content is therefore never "on or
		// after" and never "after" anything, so isStateAfter and isStateOnOrAfter return false for
		// it.
		if ( currentState.length() == 0)
			return true;

		// Active and expired are version labels, not policy states, so they are ordered by hand.
		// Every state except expired comes before active, and every state comes before expired.
		if (state.equals(config.getActiveSymbol()))
		{
			if (currentState.equals(config.getExpiredSymbol()))
				return false;
			return true;
		}
		if (state.equals(config.getExpiredSymbol()))
			return true;
		// Current content that is active or expired lies past every policy state, so it is before
		// none of them.
		if (currentState.equals(config.getActiveSymbol()) || 
			currentState.equals(config.getExpiredSymbol()))
			return false;

		// state machine may vary at content level
		IDfId policyId = getPolicyId();
		// Any other pair is ordered by position in this policy's state_name list. With states A,
		// B, C at positions 0, 1 and 2, content on A is before C because 0 < 2.
		IDfPersistentObject policyObj = getSession().getObject(policyId);
		int s1 = policyObj.findString("state_name", currentState);
		int s2 = policyObj.findString("state_name", state);
		return s1 < s2;
	}

    // ---------------------------------------------------------------------
	/**
	 * Return whether the content is at a state before or on the input state in the context
	 * of the applied lifecycle.
     * @param state
     * 
     * @return true/false
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isStateOnOrBefore(String state) throws DfException
	{
		if (isStateOn(state))
			return true;
		return isStateBefore (state);
	}

    // ---------------------------------------------------------------------
	/**
	 * Return whether the content is at a state after the input state in the context
	 * of the applied lifecycle.
     * @param state
     * 
     * @return true/false
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isStateAfter(String state) throws DfException
	{
		return ! isStateOnOrBefore(state);
	}

    // ---------------------------------------------------------------------
	/**
	 * Return whether the content is at a state after or on the input state in the context
	 * of the applied lifecycle.
     * @param state
     * 
     * @return true/false
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isStateOnOrAfter(String state) throws DfException
	{
		return ! isStateBefore(state);
	}

    // ---------------------------------------------------------------------
	/**
	 * Check if fallback is turned on or not for this content.
     * 
     * @return true/false
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public boolean isFallbackOn() throws DfException
	{
		IDfCollection collection = null;
		try {

			IDfSession session = getSession();
			IDfQuery qry = new com.seldevia.fc.client.DfQuery();
			String myObjID = getObjectId().getId();
			// Fallback is off when a DM_TRANSLATION_OF relation leads from this object to its own
			// chronicle id. If no such row exists, fallback is on.
			String qryStr = "select r.r_object_id from dm_document d, dm_relation r where r.relation_name='DM_TRANSLATION_OF' and d.r_object_id='"+
				myObjID +"' ";
			qryStr += "and r.parent_id=d.r_object_id and r.child_id=d.i_chronicle_id";
	    
			qry.setDQL(qryStr);

			boolean isOn = true;

			collection = qry.execute(session, IDfQuery.DF_READ_QUERY);
			if (collection.next()) {
				isOn = false;
			}
			collection.close();
			collection = null;

			return isOn;

		}catch (DfException e) {
			if (collection != null)
			{
				try{
					collection.close();
					collection = null;
				}catch (DfException e2) {
					throw e2;
				}
			}
			throw e;
		}
	}

    // ---------------------------------------------------------------------
	/**
	 * Sets the fallback flag with the input state.
     * @param state
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
    public void setFallbackFlag(boolean state) throws DfException  {
		if (state) {
			__turnOnFallback__(this);
		}else {
			__turnOffFallback__(this);
		}
	}

    // ---------------------------------------------------------------------
	/**
	 * Renames this content and all of its translations in one transaction.
     * @param newObjectName the new object name
     * @return false if there are no translations, true otherwise
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
    public boolean renameAllTranslations(String newObjectName) throws DfException {
		boolean bRetValue = true;
		WcmTranslationInfo.List translationList = this.getTranslationListInfo();
		
		int listSize = translationList.size();
		// When this object is the only entry in the list, nothing is renamed and false is
		// returned.
		if (listSize == 1) {
			bRetValue = false;
			return bRetValue;
		}

		/* Do lock participants checking here */
		String problemLocaleList = "";
		IDfSession session = getSession();

		IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);

		String stagingSymbol = config.getStagingSymbol();
		String expiredSymbol = config.getExpiredSymbol();
        
		IDfUser user = session.getUser("");
		String userName = user.getUserName();
		boolean anyProblemLocal = false;

		boolean bAbortTrans = false;

		IDfSession tranSession = null;
		boolean bTurnOnTransaction = false;
		try {
			// A transaction is opened only when none is active. Otherwise the caller's transaction
			// is joined and committing or aborting is left to the caller.
			if (!getWcmAppContext().getSessionManager().isTransactionActive()) {
				getWcmAppContext().getSessionManager().beginTransaction();
				tranSession = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
				bTurnOnTransaction = true;
			}
			else{
				tranSession = session; 
				bTurnOnTransaction = false;
			}
			for (int i = 0 ; i < listSize ; ++i) {
				String objectID = ((WcmTranslationInfo)translationList.get(i)).getObjectId().toString();
				String localeCode = ((WcmTranslationInfo)translationList.get(i)).getLocaleCode();
				IDfId curId = new DfId(objectID);
				// A translation on or after staging, unless it is expired, aborts the whole
				// rename.
				IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(curId, IWcmContent.class.getName(), tranSession);
				// If any of ones are existing in workflow or after staging state.
				if (!(doc.isStateBefore(stagingSymbol)) && !(doc.isStateOn(expiredSymbol))) {
					bAbortTrans = true;
					WcmException e = new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_CHANGE_OBJECT_NAME_STATE, stagingSymbol, "", "");
					throw e;
				}
				// A lock held by another user records that locale, and no further names are
				// changed after it. All such locales are listed in the exception.
				if (doc.isCheckedOut()) {
					String lockOwner = doc.getLockOwner();
					if (!(userName.equals(lockOwner))) {
						if (anyProblemLocal) {
							problemLocaleList += ",\t";
							problemLocaleList += WcmLocaleUtil.getLocaleDisplayName(getWcmAppContext(), localeCode, false);
						}else {
							anyProblemLocal = true;
							problemLocaleList = WcmLocaleUtil.getLocaleDisplayName(getWcmAppContext(), localeCode, false); 
						}
					}
				}
				// If no problem from previous checking, do rename lock.
				if (!anyProblemLocal) {
					doc.setObjectName(newObjectName);

					doc.saveLock();
				}
			}
			if (anyProblemLocal) {
				bAbortTrans = true;
				WcmException e = new WcmException(getResourceBundle(), IWcmException.WCM_E_CANNOT_CHANGE_OBJECT_NAME_LOCKED, problemLocaleList+".", "", "");
				throw e;
			}
		}catch (DfException e) {
			bAbortTrans = true;
			throw e;
		}finally {
				if (bTurnOnTransaction) {
					if (bAbortTrans) 
						getWcmAppContext().getSessionManager().abortTransaction();
					else
						getWcmAppContext().getSessionManager().commitTransaction();
					getWcmAppContext().getSessionManager().release(tranSession);
					// The object is reloaded after its own transaction ends, whether it was
					// committed or aborted.
					fetch("");
				}
		}
		return bRetValue;
	}

    // ---------------------------------------------------------------------
	/**
	 * Initializes the HTML rendition state of this content.
     * 
     * @exception DfException on errors
	 */
    // ---------------------------------------------------------------------
    @Override
	public void initHTMLRenditionState () throws DfException {
        // Clear the effective flags
        int countChannels = getValueCount("a_effective_flag");
        // Every per-channel effective flag is blanked, and the number of values stays the same.
        for (int indx = 0; indx < countChannels; indx++)
        {
            setRepeatingString("a_effective_flag", indx, "");
        }

        // Clear workflow marker if no suspended workflow
        if (getWorkflowFlag() && getProcessWorkflowId() == null)
        {
            // The flag is dropped only when no live workflow remains. getProcessWorkflowId already
            // clears stale pointers.
            setWorkflowFlag(false);
        }
        String format = getString("a_content_type");
        // No content type means nothing needs rendering, so the state is ready at once.
        if (format == null || format.length() == 0)
        {
            // No renditions needed -- it is ready
            setHTMLRenditionState(WcmWebviewRenditionState.READY);
            return;
        }
        
        // With a publishing template the output is expected to be html
        WcmTemplateRelationInfo.List publishingTemplateIdList = getApplicablePublishingTemplateInfo();
        if (publishingTemplateIdList != null && publishingTemplateIdList.size() > 0)
        {
            // With a publishing template, htm/html content is in progress and any other format is
            // not ready.
            if (! format.equals("htm") &&
                ! format.equals("html"))
                setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);
            else
                setHTMLRenditionState(WcmWebviewRenditionState.IN_PROGRESS);         
        }
        else
        {
            // If the format is to be auto rendered, we should not set it to ready.
            // Only web safe formats are ready immediately.
            String[] autoFormats = getAutoFormats();
            // Configured auto formats mean a rendition still has to be produced.
            if (autoFormats != null && autoFormats.length > 0)
            {
                setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);          
            }
            else
            {
                IDfList formats = new DfList();
                formats.appendString(format);
                if (WcmFormatUtil.areFormatsWebSafe(getWcmAppContext(), formats))
                {
                    setHTMLRenditionState(WcmWebviewRenditionState.READY);      
                }
                else
                {
                    setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);          
                }
            }
        }
    }

	/**
     * Get the HTML preview rendition state flag.
     * 
     * @return WcmWebviewRenditionState state
     * 
     * @exception DfException on errors
     */
    @Override
    public WcmWebviewRenditionState getHTMLRenditionState() throws DfException
    {
        String stateStr = getSpecialApp();
        WcmWebviewRenditionState stateValue = WcmUtil.decodeHTMLRenditionStateFlag(stateStr);
        return stateValue;
    }

    // ---------------------------------------------------------------------
    /**
     * Set the HTML preview rendition state flag.
     * 
     * @param HTMLRenditionState new state
     * 
     * @exception DfException on errors
     */
    // ---------------------------------------------------------------------
    @Override
    public void setHTMLRenditionState(WcmWebviewRenditionState HTMLRenditionState) throws DfException
    {
        String oldStateStr = getSpecialApp();
        String newStateStr = WcmUtil.encodeHTMLRenditionStateFlag(oldStateStr, HTMLRenditionState);
        setSpecialApp(newStateStr);
    }

     // ---------------------------------------------------------------------
     /**
      * Prepare renditions needed for publishing. Throws if renditions are
      * still missing or being generated.
      * 
      * @exception DfException on errors
      * @exception WcmException when renditions are not ready
      * @exception IOException on rendition file errors
      */
     // ---------------------------------------------------------------------
    @Override
     public void prepareRenditions() throws DfException, IOException
     {
		WcmWebviewRenditionState oldHTMLRenditionState = getHTMLRenditionState();
        // Once READY, nothing is re-checked. Only initHTMLRenditionState or a template change
        // (applyTemplate) resets the state.
        if (oldHTMLRenditionState == WcmWebviewRenditionState.READY)
        {
            // Already ready.
            return;
        }

		IDfSession session = getSession();
		IDfCollection renditions = getRenditions("full_format");
		IDfList rendition_formats = new DfList();
		IDfList publish_formats = new DfList();

		if ( renditions != null )
		{
			try {
				while ( renditions.next() )
				{
					rendition_formats.appendString(renditions.getString("full_format"));
				}
				renditions.close();
				renditions  = null;
			}
			catch ( DfException e )
			{
				try {
					renditions.close();
					renditions  = null;
				}
				catch ( DfException e2 )
				{
					// never mind
				}
				throw e;
			}
		}

		int count = getPublishFormatsCount();
		for ( int indx = 0 ; indx < count ; indx ++ )
		{
			publish_formats.appendString(getPublishFormat(indx));
		}

		// Handle auto-renderable renditions first
		boolean canBeAutorendered = true;
		String primaryFormat = getContentType();
		// Only primary formats listed in AUTORENDERABLE_FORMATS take part in auto rendering. For
		// other formats, both the auto format check and the html queueing further down are
		// skipped.
		if (!AUTORENDERABLE_FORMATS.contains(primaryFormat))
		{
			// Can't be rendered in the first place
			canBeAutorendered = false;
		}
		String[] autoRenderFormats = null;
		if (canBeAutorendered)
			autoRenderFormats = getAutoFormats();
			
		if (autoRenderFormats != null && autoRenderFormats.length > 0)
		{
			count = autoRenderFormats.length;

			// Check if the formats actually exist; queue the missing ones.
			boolean submittedToArp = false;
			String formatsQueued = "";
			for (int indx=0; indx < count; indx++)
			{
				boolean autoRenditionFound = false;
				String autoFormat = autoRenderFormats[indx];
		        // An html auto format is satisfied by either an html or a zip_html rendition.
		        if (autoFormat.equals("html"))
		        {
					// Accepts html/zip_html for source format
					if (rendition_formats.findStringIndex("html") >= 0)
						autoRenditionFound = true;
					else
		            	if (rendition_formats.findStringIndex("zip_html") >= 0)
			                autoRenditionFound = true;
		        }
				else
					if (rendition_formats.findStringIndex(autoFormat) >= 0)
		                autoRenditionFound = true;

				if (!autoRenditionFound && autoFormat.length() != 0)
				{
					if ( formatsQueued.length() != 0 )
					{
						formatsQueued = ", " + formatsQueued;
					}
					// Missing formats are prepended, so a missing pdf followed by a missing txt
					// reads "txt, pdf" in the message.
					formatsQueued = autoFormat + formatsQueued;
					submittedToArp = true;
                    // Only do this when nothing is already queued.
                    if (oldHTMLRenditionState == WcmWebviewRenditionState.NOT_READY)
                    {
    					queueToAutoRender(autoRenderFormats[indx]);
                    }
				}
			}
			// Any missing auto format stops publishing with a queued exception. The state becomes
			// in progress, so the next call finds it and does not queue the same request again.
			if ( submittedToArp )
			{
				if (oldHTMLRenditionState != WcmWebviewRenditionState.IN_PROGRESS)
                {
			        setHTMLRenditionState(WcmWebviewRenditionState.IN_PROGRESS);
                }
				String msg = formatsQueued;
				throw new WcmException(getResourceBundle(), IWcmException.WCM_E_QUEUED_AUTORENDER, getObjectName(), msg, "");
			}
		}

		// Parse publishing templates
		WcmTemplateRelationInfo.List publishingTemplates = getApplicablePublishingTemplateInfo();
        if (publishingTemplates != null && publishingTemplates.size() != 0)
        {
           String publishingTemplateFormat = null;
           // Only the first applicable publishing template decides which output format is
           // expected.
           IDfId publishingTemplateIdObj = 
                    ((WcmTemplateRelationInfo)publishingTemplates.get(0)).getId();
		   IDfPersistentObject publishingTemplateObj = 
                    session.getObject(publishingTemplateIdObj);
		   if (publishingTemplateObj != null)
		       publishingTemplateFormat = publishingTemplateObj.getString("a_content_type");
           if (publishingTemplateFormat == null)
           {
               publishingTemplateFormat = "";	// Convenience of string manipulation
           }
     
		   // The content is ready as soon as a matching published rendition exists. The checks run
		   // in order: zip_pub_html, then pub_html for an htm/html template, then a rendition in
		   // the template's own non-html format.
		   if (rendition_formats.findStringIndex("zip_pub_html") >= 0)
           { 
              setHTMLRenditionState(WcmWebviewRenditionState.READY); 
              return;
           }
    
		   if ((publishingTemplateFormat.equals("htm") || publishingTemplateFormat.equals("html")) &&
                rendition_formats.findStringIndex("pub_html") >= 0) 
		   { 
			  setHTMLRenditionState(WcmWebviewRenditionState.READY); 
              return;
		   }

           // Other formats of intermediate output are ready when present
		   if (!(publishingTemplateFormat.equals("htm") || publishingTemplateFormat.equals("html"))&&
			   (rendition_formats.findStringIndex(publishingTemplateFormat) >= 0) )
           {
              setHTMLRenditionState(WcmWebviewRenditionState.READY); 
              return; 
           }

           // An htm/html rendition exists: build the publishing rendition from it
		   if ((rendition_formats.findStringIndex("htm") >= 0) ||
		       (rendition_formats.findStringIndex("html") >= 0)) {
			  // If the publishing rendition can't be built, the method returns without changing
			  // the state and without throwing.
			  if (!WcmZipUtil.createPublishingRendition(this,"html")) {
					return;
			  }
              setHTMLRenditionState(WcmWebviewRenditionState.READY); 
              return; 
		   } 

		   if (rendition_formats.findStringIndex("zip_html") >= 0)
           {
			  if (!WcmZipUtil.createPublishingRendition(this,"zip_html")) {
					return;
			  }
			  setHTMLRenditionState(WcmWebviewRenditionState.READY); 
              return;
           }
           else
           {
                // Not yet requested: trigger rendering (if possible) and wait
                if (oldHTMLRenditionState != WcmWebviewRenditionState.IN_PROGRESS)
                {
                    // Can't be rendered in the first place; use the safe format list
                    if (!canBeAutorendered)
                    {
                        // A primary format that can't be auto rendered is judged only from its
                        // existing renditions, with no queueing and no exception.
                        if (WcmFormatUtil.areFormatsWebSafe(getWcmAppContext(), rendition_formats))
                        {
                            setHTMLRenditionState(WcmWebviewRenditionState.READY); 
                        }
                        else
                            setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY); 
                        return;
                    }

				    queueToAutoRender("html");
                    setHTMLRenditionState(WcmWebviewRenditionState.IN_PROGRESS);   
                }

		        // This is thrown even when html was already queued, so callers keep waiting until
		        // the rendition exists.
		        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_QUEUED_AUTORENDER, 
                                getObjectName(), "html", "");
           }
        }

        // No publishing templates
		if (WcmFormatUtil.areFormatsWebSafe(getWcmAppContext(), rendition_formats))
        {
            setHTMLRenditionState(WcmWebviewRenditionState.READY); 
            return;
        }

		// See if one of the renditions is a publish format
		count = rendition_formats.getCount ();
		// No publishing template and not web safe: a rendition whose format is one of this
		// object's publish formats also counts as ready.
		for ( int indx=0 ; indx<count ; indx++)
		{
			if (publish_formats.findStringIndex(rendition_formats.getString(indx)) >= 0)
            {
   				setHTMLRenditionState(WcmWebviewRenditionState.READY); 
                return;
            }
		}

        // An in-progress state is left alone so a pending request is not forgotten. The exception
        // is thrown either way.
        if (oldHTMLRenditionState != WcmWebviewRenditionState.IN_PROGRESS)
		    setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY); 
        throw new WcmException(getResourceBundle(), IWcmException.WCM_E_RENDITION_NOT_SAFE, getObjectName(), "", "");
    }

    // ---------------------------------------------------------------------
    /**
     * Queue a rendition request.
     * 
     * @param strFormat "pdf" or "html"
     * @exception DfException on queuing problems
     */
    // ---------------------------------------------------------------------
    @Override
    public void queueToAutoRender(String strFormat) throws DfException
    {
        // The application code is only passed along when the CTS service is available.
        ICTSService ctsService = (ICTSService)DfClient.getLocalClient().newService(ICTSService.class.getName(), 
                                                                                        getSessionManager());
        String application_code = getString("a_controlling_app");
        // Only pdf and html requests are queued; any other format is ignored.
        if (strFormat.equals("pdf"))
        {
            String message = "rendition_req_ps_pdf";
            // The application code is appended only when it is set and the CTS service reports
            // itself available.
            if (application_code != null && application_code.trim().length() > 0)
            {
                if (ctsService.isCTSServiceAvailable(getSession()))
                {
                    message += (" -application_code=" + application_code);
                }
            }
            queue("dm_autorender_win31", "rendition", 0, false, null, message);
        }
        else
        if (strFormat.equals("html"))
        {
            String message = "rendition_req_html:html:zip_html";
            if (application_code != null && application_code.trim().length() > 0)
            {
                if (ctsService.isCTSServiceAvailable(getSession()))
                {
                    message += (" -application_code=" + application_code);
                }
            }
            queue("dm_autorender_win31", "rendition", 0, false, null, message);
        }
    }
    // ---------------------------------------------------------------------
    /**
     * Delete all renditions of this object except the primary format.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void deleteAllRenditions() throws DfException
    {
	    IDfCollection renditions = getRenditions("full_format");
        // A null collection means there is nothing to delete.
        if (renditions == null)
            return;

        try 
        {
        	String primaryFormat = getContentType();
        	while ( renditions.next() )
        	{
        		String format = renditions.getString("full_format");
                if (!format.equals(primaryFormat))  // never delete primary content.
                {
                    removeRendition(format);
                }
        	}
        }
        finally
        {
            renditions.close();
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Checks if the specified name is unique in all folders this object
     * is linked to.
     * 
     * @param name the name to check
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public boolean isNewDocNameUnique(String name) throws DfException
    {
        // Get each folder
        int folderCount = this.getFolderIdCount();
        for (int indx = 0 ; indx < folderCount ; indx++)
        {
            IDfId folderId = this.getFolderId(indx);
            IFolderHandler folderHandler = getFolderHandler(folderId);
            // The name must be unique in every folder this object is linked to.
            if (!folderHandler.isDocNameUnique(name,null))
                return false;
        }

        return true;
    }

    // ---------------------------------------------------------------------
    /*
     * Utility method to get a corresponding folder handler of this doc
     * 
     * @param folderId id of the folder handler
     * 
     * @return Folder handler of this id
     */
    // ---------------------------------------------------------------------
    private IFolderHandler getFolderHandler(IDfId folderId)
    {
        // Channel folders and other folders are resolved to different folder types.
        if (WcmUtil.isChannelFolder(getWcmAppContext(),folderId))
            return new ChannelFolderHandler(this, folderId);    
        else
            return new RegularFolderHandler(this, folderId);    
    }


	/**
	 * Returns true if more than one web cache configuration matches the
	 * given state for the channels this content is in.
	 */
	@Override
	public boolean hasMultiWebCacheConfig(String state, boolean effectiveLabelDefined) throws DfException
	{
		boolean multiSites = false;
		IDfSession session = getSession();
		String objId = getObjectId().toString();
		// Passed as the first query argument: null when no effective label is defined, a blank
		// otherwise.
		String effectiveLabelClause = (effectiveLabelDefined ? " " : null);

        IDfCollection col1 = null;
        IDfCollection col2 = null;
		IDfQuery qry1 = null;
		IDfQuery qry2 = null;
		int sitesCount = 0;
        try 
		{
			String qryStr = WcmDQLUtil.getDQL("multisites.findchannel", new String[]{objId});
            qry1 = new com.seldevia.fc.client.DfQuery();
			qry1.setDQL(qryStr);
			col1 = qry1.execute(session, IDfQuery.DF_READ_QUERY);
			OUTER: while (col1.next()) {
				String channelId = col1.getString("r_object_id");
				qryStr = WcmDQLUtil.getDQL("multisites.findwebcacheconfig", new String[]{effectiveLabelClause,
																					WcmUtil.escapeQuotes(state,"'"),
																					channelId,
																					"order by title"});
	            qry2 = new com.seldevia.fc.client.DfQuery();
				qry2.setDQL(qryStr);
				col2 = qry2.execute(session, IDfQuery.DF_READ_QUERY);
				while (col2.next()) {
					// Configs are counted across all channels together, and the second one found
					// ends both loops. One config in each of two channels also yields true.
					if (++sitesCount > 1) {
						multiSites = true;
						break OUTER;
					}
				}
	            col2.close();
				col2 = null;
			}
		}
		catch (DfException e)
		{
			throw e;
		}
		catch (Exception ee) { }
        finally
        {
            if (col1 != null)
                col1.close();
            // After the early break col2 is still open and is closed here.
            if (col2 != null)
                col2.close();
        }
		return multiSites;
	}
	
    // ---------------------------------------------------------------------
    /**
     * Returns the applicable rules template info of this content.
     * 
     * @return the applicable rules template info, or <code>null</code>.
     * 
     * @exception DfException on error
     *           
     */
    // ---------------------------------------------------------------------
    @Override
    public WcmTemplateRelationInfo getApplicableRulesTemplateInfo() throws DfException
    {
        return WcmRelationUtil.getApplicableRulesTemplateInfo(this, getAllRulesTemplatesInfo());
    }

    // ---------------------------------------------------------------------
    /**
     * Sets the specified content rules template id for the given locale
     * to the dm_relation entry of this content doc.
     * 
     * @param templateId the template IDF id
     * 
     * @param strLocale locale code to which this template applies
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void setRulesTemplateId(IDfId templateId, String strLocale) throws DfException
    {
        WcmRelationUtil.setRulesTemplateId(this, templateId, strLocale);
    }



    // ---------------------------------------------------------------------
    /**
     * Removes the rules template id of the given locale from this object.
     * 
     * @param strLocale the locale code
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removeRulesTemplateId(String strLocale) throws DfException
    {
        WcmRelationUtil.removeRulesTemplateId(this, strLocale);
    }

    // ---------------------------------------------------------------------
    /**
     * Removes all the rules template ids applied for this content.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removeAllRulesTemplateIds() throws DfException
    {
        WcmRelationUtil.removeAllRulesTemplateIds(this);
    }

    // ---------------------------------------------------------------------
    /**
     * Get the relevant publishing templates for this object.
     * XML content has none.
     * 
     * @return the publish template info of this object
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public WcmTemplateRelationInfo.List getApplicablePublishingTemplateInfo() throws DfException
    {
		String strContentType = getContentType();
		// XML content never has publishing templates, while layout templates apply only to XML.
		if (strContentType.equals("xml"))
		{
			// This can't be used for XML.
			return new WcmTemplateRelationInfo.List();
		}
        return WcmRelationUtil.getApplicableTemplateInfo(this, getAllPublishingTemplatesInfo());
    }



    // ---------------------------------------------------------------------
    /**
     * Sets the specified content publish template id for the specified locale
     * to the dm_relation entry of this content doc.
     * 
     * @param templateId the template IDF id
     * @param strLocale the locale code
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void setPublishingTemplateId(IDfId templateId, String strLocale) throws DfException
    {
        WcmRelationUtil.setPublishingTemplateId(this, templateId, strLocale);
    }


    // ---------------------------------------------------------------------
    /**
     * Removes the publish template id of the given locale from this content doc.
     * 
     * @param strLocale the locale code
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removePublishingTemplateId(String strLocale) throws DfException
    {
        WcmRelationUtil.removePublishingTemplateId(this, strLocale);
    }


    // ---------------------------------------------------------------------
    /**
     * Removes all the publish template relationships that exist for this content doc.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removeAllPublishingTemplateIds() throws DfException
    {
        WcmRelationUtil.removeAllPublishingTemplateId(this);
    }

    // ---------------------------------------------------------------------
    /**
     * Gets the applicable layout templates of this object.
     * NOTE: Only XML content objects are supported for layout templates.
     * 
     * @return the layout template infos; empty for non-XML content.
     * 
     * @exception DfException on error
     *           
     */
    // ---------------------------------------------------------------------
    @Override
	public WcmTemplateRelationInfo.List getApplicableLayoutTemplateInfo() throws DfException
	{
		String strContentType = getContentType();
		// Non-XML content has no layout templates.
		if (!strContentType.equals("xml"))
		{
			// Only XML content can use layout templates.
			return new WcmTemplateRelationInfo.List();
		}
        return WcmRelationUtil.getApplicableTemplateInfo(this, getAllLayoutTemplatesInfo());
	}


    
    // ---------------------------------------------------------------------
    /**
     * Return the format of the layout template.
     * @param templateId object id of the layout template
     * 
     * @return format
     * 
     * @exception DfException on error  
     */
    // ---------------------------------------------------------------------
    @Override
    public String getLayoutTemplateFormat(IDfId templateId) throws DfException
    {
        return WcmRelationUtil.getLayoutTemplateFormat(this, templateId);
    }

    // ---------------------------------------------------------------------
    /**
     * Sets the specified layout template id (for the specified locale and format)
     * to the dm_relation entry of this object.
     * 
     * @param templateId the template IDF id
     * @param strFormat which type of layout (html, pdf etc)
     * @param strLocale which language code
     * @param strDescription description of layout template
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
	public void setLayoutTemplateId(IDfId templateId, String strFormat, String strLocale, String strDescription) throws DfException
	{
        WcmRelationUtil.setLayoutTemplateId(this, templateId, strFormat, strLocale, strDescription);
	}

  
    // ---------------------------------------------------------------------
    /**
     * Removes the specified layout template id and entry by this object.
     * 
     * @param strFormat the type of layout template
     * @param strLocale language code associated with template
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removeLayoutTemplateId(String strFormat, String strLocale) throws DfException
    {
        WcmRelationUtil.removeLayoutTemplateId(this, strFormat, strLocale);
    }

    // ---------------------------------------------------------------------
    /**
     * Removes all layout template relationships for this content object.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void removeAllLayoutTemplateIds() throws DfException
    {
        WcmRelationUtil.removeAllLayoutTemplateIds(this);
    }

    @Override
	public WcmTemplateRelationInfo.List getAllLayoutTemplatesInfo() throws DfException {
        return WcmRelationUtil.getAllLayoutTemplatesInfo(this);
    }

    @Override
	public WcmTemplateRelationInfo.List getAllRulesTemplatesInfo() throws DfException  {
        return WcmRelationUtil.getAllRulesTemplatesInfo(this);
    }

    @Override
	public WcmTemplateRelationInfo.List getAllPublishingTemplatesInfo() throws DfException {
        return WcmRelationUtil.getAllPublishingTemplatesInfo(this);
    }

    // ---------------------------------------------------------------------
    /**
     * Returns the published name of this content, taken from the web cache
     * table when possible and otherwise generated.
     * 
     * @param format the published format
     * @param pageMod the page modifier
     * @param webcacheId the web cache config id
     * 
     * @return the published file name
     * 
     * @exception DfException on error
     */
    @Override
    public String getPublishedName(String format, String pageMod, String webcacheId) throws DfException 
    {
        // First try to use webcache table attr a_webc_url, while fallback to 
        // generatePublishedName to provide the original behavior.
        String publishedName = getPublishedNameFromWebCacheTable(format, pageMod, webcacheId);
        // A missing or empty table entry falls back to a generated name with no page number.
        if (publishedName != null && publishedName.length() > 0)
        {
            return publishedName;
        }
        else
            return generatePublishedName(format, 0 , pageMod);
    }
    
    // ---------------------------------------------------------------------
    /**
     * Returns the published file name using the attr a_webc_url in the
     * webcache table, or null if not found.
     * 
     * @param format the published format
     * @param pageMod the page modifier
     * @param webcacheId the web cache config id
     * 
     * @return the file name part of the URL
     */
    public String getPublishedNameFromWebCacheTable(String format, String pageMod, String webcacheId)
    {
        String UrlIncludePath     = null;
        String queryStr           = null;  
        IDfSession session        = null;
        IDfQuery qryObj           = null;
        String webcacheTableName  = null;
        int lastIndex = 0;
        try {
            // The table name is dm_webc_, then the id from its ninth character on, then _s.
            webcacheTableName = "dm_webc_" + webcacheId.substring(8) + "_s";
            queryStr = "Select a_webc_url from " + webcacheTableName + 
                      " where object_name = '" + WcmUtil.escapeQuotes(getObjectName(), "'") + "'";

            queryStr += " And i_full_format = '" + WcmUtil.escapeQuotes(format, "'") + "'";
            queryStr += " And r_object_id = '" + getObjectId().getId() + "'" ;                       
            session = getSession();
            qryObj = new DfQuery();
            qryObj.setDQL(queryStr);
            IDfCollection col = qryObj.execute(session, IDfQuery.DF_READ_QUERY);
            if (col.next()){
                if (UrlIncludePath == null) {
                    UrlIncludePath =  col.getString("a_webc_url");
                }
                if (pageMod!=null && pageMod.length() > 0 && UrlIncludePath.indexOf(pageMod) > 0) {
                    UrlIncludePath =  col.getString("a_webc_url");
                }

            }
            col.close();
        } catch (DfException e) {
            return null; // We fall back
        }

        if (UrlIncludePath == null)
            return null;

        String str2 = "";
        // Returns the last path segment of the URL, so /site/news/a.htm gives a.htm. A URL without
        // a slash is returned whole.
        lastIndex = UrlIncludePath.lastIndexOf("/");

        str2 = UrlIncludePath.substring(lastIndex + 1 , UrlIncludePath.length());

        return str2;
    }
    

	// ---------------------------------------------------------------------
	/**
	 * Generates the expected published file name from the object name,
	 * the format extension and the page numbering.
	 * 
	 * @param format null to use a format of the existing renditions
	 * @param pageNum number to start from 1, or 0 if not needed to be inserted into numbering.
	 * @param pageMod the page modifier
	 * 
	 * @return the published file name
	 * 
	 * @exception DfException on error
     */
     // ---------------------------------------------------------------------
    @Override
	public String generatePublishedName(String format, int pageNum, String pageMod) throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext(); 
		IDfSession session = getSession();
		String strObjName = getObjectName();
		String objectID = getString("r_object_id");
		String formattedName = strObjName;
		// With no format given, the first rendition format by name that is listed as a valid web
		// format is used. Failing that, a rendition format that is also one of this object's
		// publish formats is used. Only the format name is taken from the row.
		if(format==null || format.length()==0){
    		// Try using formats that are actually generated for the content
    		String queryStr = "select name, dos_extension from dm_format where name in (select full_format from dmr_content where any parent_id = '" + 
                    objectID + "'" + "and full_format in (select valid_web_formats from wcm_config))" + " order by name";
			IDfCollection col = null;
			try
			{
				IDfQuery qryObj	= new DfQuery();
				qryObj.setDQL(queryStr);
				col = qryObj.execute(session, IDfQuery.DF_READ_QUERY);
				if (col.next())
				{
					String strExtension = ("." + col.getString("dos_extension"));
					format = col.getString("name");
				}
				else
				{
                	col.close(); // close previous query
                	queryStr = "select name, dos_extension from dm_format where name in (select full_format from dmr_content where any parent_id = '" + objectID + "'";
                	queryStr += "and full_format in (select a_publish_formats from dm_document where r_object_id = '" + objectID + "'))";	
					qryObj.setDQL(queryStr);
					col = qryObj.execute(session, IDfQuery.DF_READ_QUERY);                                        

					if (col.next())
					{
						String strExtension = ("." + col.getString("dos_extension"));
						format = col.getString("name");
					}
				}
	    	}finally
			{
    			if( col != null )
				{
    				col.close();
    				col = null;
    			}
    		}
		}
		
		// Still no format, so the primary content type is used.
		if (format == null)
			format = getContentType();
		// Get the dos extension from the primary format if any
		String primaryFormatExt = WcmFormatUtil.getFormatDosExt(appContext,format);
		// A format without a DOS extension gives an empty extension. A missing leading dot is
		// added, so htm becomes .htm.
		if (primaryFormatExt == null )
		{
			// This is acceptable
			primaryFormatExt = "";	
		}
		else
		if (primaryFormatExt.length() > 0 && !primaryFormatExt.startsWith("."))
		{
			// Always add a dot, if one was missing
			primaryFormatExt = "." + primaryFormatExt;
		}
		
		String objectNameNoExt;
		String strExtension;
		// When the name already ends with the primary extension, the name is split there and the
		// extension keeps the name's own spelling.
		if ((primaryFormatExt.length() > 0) &&
			strObjName.toLowerCase().endsWith(primaryFormatExt))
		{
			int lastIndex = strObjName.toLowerCase().lastIndexOf(primaryFormatExt.toLowerCase());
			objectNameNoExt = strObjName.substring(0, lastIndex);
			// Set the extension here.
			strExtension = strObjName.substring(lastIndex);
		}
		else
		{
			// The name does not end with primaryFormatExt, but might end with something that
			// looks like an extension. Check if it is a known one.
			boolean valid_extension = false;
			// Otherwise a trailing extension is stripped only if dm_format knows it as a DOS
			// extension, so report.v2 keeps its whole name unless v2 is registered. The primary
			// extension is used either way.
			int dotLoc = strObjName.lastIndexOf(".");
			if ( dotLoc != -1 )
			{
				String fileNameExt = strObjName.substring(dotLoc+1);
				String validateQueryStr = "select name, dos_extension from dm_format where dos_extension='" + WcmUtil.escapeQuotes(fileNameExt, "'") + "'";
				IDfQuery qryObj = null;
				IDfCollection validateCol = null;
				try
				{
					qryObj	= new DfQuery();
		 			qryObj.setDQL(validateQueryStr);
		 			validateCol = qryObj.execute(session, IDfQuery.DF_READ_QUERY);
					if (validateCol.next())
					{
						// The name is apparently ending with a valid extension,
						// but it doesnt match the one associated with the primary format.
						valid_extension = true; 
					}
				}
				catch( DfException dfe )
				{
					// Ignore me!
				}
				finally
				{
					if(validateCol != null){
						validateCol.close();
						validateCol = null;
					}
				}
			}
			if (valid_extension)
			{
				// The object does seem to end with a valid extension. We'd better strip that.
				objectNameNoExt = strObjName.substring(0,dotLoc);
			}
			else
			{
				objectNameNoExt = strObjName;
			}
			strExtension = primaryFormatExt; 
		}

		// Keep equivalent alternative extensions of the object name
		String ext = "";
		// Equivalent spellings keep the name's own form. For example, primary .htm and name
		// news.html give base news and extension .html.
		if (primaryFormatExt.equals(".htm") && 
            strObjName.toLowerCase().endsWith(".html")){
			strExtension = ".html";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".htm") && 
                  strObjName.toLowerCase().endsWith(".phtml")){
			strExtension = ".phtml";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".jhtml") && 
                  strObjName.toLowerCase().endsWith(".jht")){
			strExtension = ".jht";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".jht") && 
                  strObjName.toLowerCase().endsWith(".jhtml")){
			strExtension = ".jhtml";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".shtml") && 
                  strObjName.toLowerCase().endsWith(".sht")){
			strExtension = ".sht";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".sht") && 
                  strObjName.toLowerCase().endsWith(".shtml")){
			strExtension = ".shtml";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".jpg") && 
                  strObjName.toLowerCase().endsWith(".jpeg")){
			strExtension = ".jpeg";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".mpg") && 
                  strObjName.toLowerCase().endsWith(".mpeg")){
			strExtension = ".mpeg";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}else if (primaryFormatExt.equals(".mpg2") && 
                  strObjName.toLowerCase().endsWith(".mpeg2")){
			strExtension = ".mpeg2";
			objectNameNoExt = strObjName.substring(0, 
                strObjName.length() - strExtension.length());
		}
			
		// zip_ formats are always published with .htm.
		if (format.startsWith("zip_"))
				strExtension = ".htm";

		// Add the appropriate numbering
		if (pageNum != 0 )
		{
			// The suffix is built from the page number, then the page modifier, then the format's
			// filename modifier. Base news, page 2, modifier _b and extension .html give
			// news2_b.html.
			ext += String.valueOf(pageNum);
		}
		if (pageMod!=null && pageMod.length() > 0){
			ext += pageMod;
		}
		
		String fnameModifier = WcmFormatUtil.getFormatFilenameModifier(appContext,format);
		if ( fnameModifier != null ){
			ext += fnameModifier;
		}
		
		// Ensure no overflow
		int nameLen = objectNameNoExt.length();
		int extLen = ext.length();
		// The base is trimmed so that base plus suffix is at most 255 characters. The extension is
		// added after the trim, so the full name can exceed 255 by the extension's length. A
		// 260-character base with suffix 2 is cut to 254 characters.
		if (nameLen + extLen > 255) 
		{
			objectNameNoExt = objectNameNoExt.substring(0, 255 - extLen);
		}
		
		// Add extension
		ext += strExtension;
		formattedName = objectNameNoExt + ext;

		return formattedName;
	}

    // ---------------------------------------------------------------------
    /**
     * Gets the workflowId to which this object is bound, or null if none exists.
     * 
     * @return workflow Id
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public IDfId getProcessWorkflowId() throws DfException
    {
		IDfId processId = WcmRelationUtil.getProcessWorkflowId(this);
        IDfSession session = getSession();

        // A relation that no longer holds a workflow id counts as no workflow.
        if (processId != null && processId.isNull())
        {
            // This basically means the relation is no longer having the workflow id.
            processId = null;
        }
        // Validate that the workflow pointer is correct -- handle 
        // aborted or finished workflows.
        try
        {
            if (processId != null)
            {
                IDfPersistentObject workflowObj =  session.getObject(processId);
                // A workflow object that is missing, or in runtime state 2 or 4, makes this read
                // clear the pointer and the flag. The save is best effort, so this method still
                // returns without a workflow even when the save fails.
                if (workflowObj == null || workflowObj.getInt("r_runtime_state") == 2 || workflowObj.getInt("r_runtime_state") == 4  )
                {
                    // Referred to an aborted or finished workflow. Clean up the pointer.
                    processId = null;
                    __removeProcessWorkflow();
                    __setWorkflowFlag(false);

                    // Saving -- doesn't matter if succeeds or not
                    try
                    {
                        smartSave();
                    }
                    catch (DfException dfe3)
                    {
                        // Ignore me
                    }
                }
            }
        }
        catch (DfException dfeX)
        {
            throw dfeX;
        }

        // Check if part of active change set -- use workflow of that instead
        if (processId == null)
        {
            // Without a workflow of its own, a member of an unapproved change set reports the
            // change set's workflow. Promote and demote checks then treat the member as being in a
            // workflow.
            IWcmChangeSet myChangeSet = getAssociatedChangeSet();   
            if (myChangeSet != null)
            {
                processId = myChangeSet.getProcessWorkflowId();
            }
        }

        return processId;
    }


    // ---------------------------------------------------------------------
    /**
     * Binds the specified workflow to this object.
     * 
     * @param workflowId if workflow null, then unbinds any workflow.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void setProcessWorkflowId(IDfId workflowId) throws DfException
    {
        // Toss old pointer
	    __removeProcessWorkflow();

        // The old pointer is always removed first. A null or null-id workflow only clears the
        // flag.
        if (workflowId != null && !workflowId.isNull())
        {
    	    __setProcessWorkflowId(workflowId);
    		__setWorkflowFlag(true);
        }
        else
        {
            __setWorkflowFlag(false);  
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Remove any associated workflow.
     * 
     * @exception DfException
     */
   // ---------------------------------------------------------------------
    @Override
    public void removeProcessWorkflow() throws DfException
    {
        __removeProcessWorkflow();

        __setWorkflowFlag(false);
    }

    // ---------------------------------------------------------------------
    /**
     * Gets the default workflow template and restriction info.
     * 
     * @return a workflow template info
     * 
     * @exception DfException
     */
   // ---------------------------------------------------------------------
    @Override
	public WcmDefaultWorkflowTemplateInfo getDefaultWorkflowTemplateInfo() throws DfException
	{
		return WcmRelationUtil.getDefaultWorkflowTemplateInfo(this);
	}

    // ---------------------------------------------------------------------
    /**
     * Sets the default workflow template and restriction info.
     * 
     * @param workflowId the workflow object id
     * @param isMandatory whether this workflow is mandatory
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void setDefaultWorkflowTemplateInfo(IDfId workflowId,
        boolean isMandatory) throws DfException
    {
		WcmDefaultWorkflowTemplateInfo info = new WcmDefaultWorkflowTemplateInfo(workflowId, isMandatory);
		WcmRelationUtil.setDefaultWorkflowTemplateInfo(this, info);
	}

    // ---------------------------------------------------------------------
    /**
     * Removes the default template id.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
	public void removeDefaultWorkflowTemplateId() throws DfException
	{
		WcmRelationUtil.removeDefaultWorkflowTemplateId(this);
	}

    // ---------------------------------------------------------------------
    /**
     * Attach a link of the given type to the CURRENT version of the target
     * content, unless the link already exists.
     * 
     * @param editorLinkId idf object id of the target content
     * @param relationType which link type to use.
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public void setEditorLinkId(IDfId editorLinkId, String relationType) throws DfException
    {
        IDfSysObject sysObject = (IDfSysObject)getSession().getObject(editorLinkId);

        // If the link has already been created earlier, don't create it again
        IDfSession session = getSession();
        String parentId = getObjectId().getId();
        String childId = sysObject.getChronicleId().getId();
	    // The relation targets the chronicle id with the CURRENT label, so it follows the latest
	    // version. An existing identical relation is left untouched.
	    IDfRelation relObj = (IDfRelation)session.getObjectByQualification("dm_relation" + 
			                " where parent_id='" + parentId  + "'" + 
			                " and child_id='" + childId + "'" + 
			                " and relation_name='" + WcmUtil.escapeQuotes(relationType, "'") + "'");
        if (relObj != null)
            return;

        addChildRelative(relationType, sysObject.getChronicleId(), "CURRENT", true, "");

    }

    // ---------------------------------------------------------------------
    /**
     * Indicate if content belongs to a category.
     * 
     * @return true if a category relation exists
     */
    // ---------------------------------------------------------------------
	@Override
  	public boolean isBelongToCategory() throws DfException
  	{
    	boolean belongToCategory = false;

    	String qryStr =  "select child_id from dm_relation " + "where parent_id ='" + getObjectId().toString()  +
                        "' and relation_name='wcm_category'";
    	IDfCollection collection = null;
    	IDfSession session = null;
    	IDfQuery iDfQuery = null;
    	try 
    	{
            session = getSession();
      		iDfQuery = new com.seldevia.fc.client.DfQuery();
    	    iDfQuery.setDQL(qryStr);
		    collection = iDfQuery.execute(session,  IDfQuery.DF_READ_QUERY);
			if (collection.next()){
				belongToCategory = true;
			}
			collection.close();
            collection = null;
			return belongToCategory;
   		}
        catch (DfException e) 
        {
            if (collection != null)
            {
                collection.close();
                collection = null;
            }
            throw e;
        }
  	}


    // ---------------------------------------------------------------------
    /**
     * Returns whether the content is a dynamic content.
     * 
     * @return <code>true</code> if the content is a dynamic content
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public boolean isDynamicContent() throws DfException
    {
        return WcmRelationUtil.isDynamicContent(this);
    }

    // ---------------------------------------------------------------------
    /**
     * Mark this document as dynamic content or not.
     * 
     * @param isDynamic the flag to set
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void setDynamicContentFlag(boolean isDynamic) throws DfException
    {
        WcmRelationUtil.setDynamicContentFlag(this, isDynamic);
    }

    // ---------------------------------------------------------------------
    /**
     * Get the list of channels which this content is linked to.
     * 
     * @return a list of channel infos
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public WcmIdInfo[] getChannels() throws DfException
    {
		ArrayList channelInfos = new ArrayList();
		IDfQuery query = new com.seldevia.fc.client.DfQuery();
		String strDQL = WcmDQLUtil.getDQL("multisites.findchannel", new String[]{getObjectId().getId()});
		query.setDQL(strDQL);
		IDfCollection collection = query.execute(getSession(), IDfQuery.DF_READ_QUERY);
		try {
			while(collection.next())
			{
				IDfId id = collection.getId("r_object_id");
				String strName = collection.getString("object_name");
				WcmIdInfo info = new WcmIdInfo(id, strName);
				channelInfos.add(info);
			} 
		} finally {
			if (collection != null)
				collection.close();
		}
		WcmIdInfo[] idInfos = (WcmIdInfo[]) channelInfos.toArray(new WcmIdInfo[channelInfos.size()]);
        return idInfos;
    }
    // ---------------------------------------------------------------------
    /**
     * Get the list of taxonomies which this content is linked to through its channels.
     * 
     * @return a list of taxonomy infos
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
    public WcmIdInfo[] getTaxonomies() throws DfException
    {
		ArrayList taxonomyIds = new ArrayList();
		// firstly get the channels.
		WcmIdInfo[] channelInfos = getChannels();
		for (int i = 0; i < channelInfos.length; i++) {
			// get the channel object
			IDfId channelId = channelInfos[i].getId();
			IWcmChannel channel = (IWcmChannel)getWcmAppContext().getObject(channelId, IWcmChannel.class.getName(), getSession());
			// get taxonomies
			IDfList channelTaxonomyIds = channel.getTaxonomyIds();
			int count = channelTaxonomyIds.getCount();
			for (int j = 0; j < count; j++) {
				IDfId taxonomyId = channelTaxonomyIds.getId(j);
				// Taxonomies shared by several channels are listed once, in first-seen order.
				if (!taxonomyIds.contains(taxonomyId)) {
					taxonomyIds.add(taxonomyId);
				}
			}
		}
		// construct idInfos and return
		int taxonomyCount = taxonomyIds.size();
		WcmIdInfo[] idInfos = new WcmIdInfo[taxonomyCount];
		for (int i = 0; i < taxonomyCount; i++) {
			IDfId taxonomyId = (IDfId)taxonomyIds.get(i);
			IDfSysObject taxObj = (IDfSysObject)getSession().getObject(taxonomyId);
			String strName = taxObj.getObjectName();
			idInfos[i] = new WcmIdInfo(taxonomyId, strName);
		}
		return idInfos;
    }

    // ---------------------------------------------------------------------
    /**
     * Returns the channel folder paths of the channel folders this doc is
     * linked to, excluding paths in the WebPublisher Configuration folder.
     * 
     * @return WcmIdInfo list of <BR>
     *         1: channel folder id <BR>
     *         2: channel folder path<BR>
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
    @Override
	public WcmIdInfo[] getChannelFolderPaths() throws DfException  
    {
        ArrayList paths = new ArrayList();

        IDfCollection collection = this.getLocations("r_object_id,r_object_type");
        // Returns null, not an empty array, when there is no locations collection.
        if (collection == null)
            return (null);

        // For each folder, collect its paths
        while (collection.next()) {
            String folderId = collection.getString("r_object_id");
            IDfId folderDfId = new DfId(folderId);

            // If it's not a channel folder, skip it
            if (!WcmUtil.isChannelFolder(getWcmAppContext(),folderDfId))
               continue;

            // Create channel folder object
            IWcmChannelFolder folderObj = (IWcmChannelFolder)getWcmAppContext().getObject(folderDfId, 
                IWcmChannelFolder.class.getName(), getSession());

            // A folder linked under several paths adds one entry per path, each with the same
            // folder id.
            int cnt = folderObj.getFolderPathCount();
            for (int i=0; i < cnt ; i++)  {
                String folderPath = folderObj.getFolderPath(i);
		        // A path containing the configuration folder name anywhere is skipped.
		        if (folderPath.indexOf(WCM_SYSTEM) == -1){
                WcmIdInfo info = new WcmIdInfo(folderDfId, folderPath);
                paths.add(info);
		        }
            }
            
            
        }	
        collection.close();
        return (WcmIdInfo[]) paths.toArray(new WcmIdInfo[paths.size()]);
    }

    // ---------------------------------------------------------------------
    /**
     * Sets the workflow flag; clearing it also removes the workflow relation.
     * 
     * @param associatedWithWorkflow the flag to set
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    public void setWorkflowFlag(boolean associatedWithWorkflow) throws DfException
    {
        __setWorkflowFlag(associatedWithWorkflow);
        // Clearing the flag also drops the workflow relation; setting it leaves relations alone.
        if (!associatedWithWorkflow)
        {
            __removeProcessWorkflow();
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Returns the workflow flag.
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    public boolean getWorkflowFlag() throws DfException
    {
        String oldStateStr = getSpecialApp();
        return WcmUtil.decodeAssociateWithWorkflowFlag(oldStateStr);
    }

    // ---------------------------------------------------------------------
    /**
     * Copies this content into its first channel folder under a new name and
     * links the copy to the other channel folders of this content.
     * 
     * @param strName the new name
     * @param strTitle the new title, or null/empty to keep it
     * 
     * @return id of the new content
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    public IDfId saveAsNew(String strName, String strTitle) throws DfException
    {
        if (!isNewDocNameUnique(strName))
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, strName, "", "");
        }

        IDfId folderId = null;
        // 9999 is only a placeholder. It is read only after a channel folder was found, because
        // the method throws otherwise.
        int lastIndex = 9999;
        int linkCnt = getFolderIdCount();
        int i;
        // Find the first channel folder
        for (i = 0; i < linkCnt; i++)
        {
            IDfId tempFolder = getFolderId(i);
            if (WcmUtil.isChannelFolder(getWcmAppContext(), tempFolder))
            {
                folderId = tempFolder;
                lastIndex = i;
                break;
            }
        }
        if (folderId == null)
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OBJ_NO_CHNANNEL_FOLDER, getObjectName(), "", "");
        }

        // The copy goes into the first channel folder, and this object's later channel folders are
        // linked afterwards.
        IDfId theDocId = copyAsContent(strName, folderId, null, null, false);
        IWcmContent theDoc = (IWcmContent)getWcmAppContext().getObject(theDocId, IWcmContent.class.getName(), getSession());
        if (theDoc != null)
        {
            if (strTitle != null && strTitle.length() > 0)
            {
                theDoc.setString("title", strTitle);
                theDoc.save();
            }
            // Link to the remaining channel folders
            for (i = lastIndex + 1; i < linkCnt; i++)
            {
                folderId = getFolderId(i);
                if (WcmUtil.isChannelFolder(getWcmAppContext(), folderId))
                {
                    theDoc.link(folderId.toString());
                }
            }
            theDoc.save();
        }
        return theDoc.getObjectId();
    }

    public void removeAllMyTemplateFolderRelations() throws DfException
    {
        WcmRelationUtil.removeAllMyTemplateFolderRelations(this);
    }

    // ---------------------------------------------------------------------
    /**
     * Links this content and all of its translations to the given folder.
     * 
     * @param folderId the folder to link to
     * @param bTurnOnTransaction whether to run in a new transaction
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    public void mirror(IDfId folderId, boolean bTurnOnTransaction) throws DfException
    {
        IDfSession session = getSession();
        IFolderHandler folderHandler = getFolderHandler(folderId);
        // The name must be unique in the target folder before any translation is linked.
        if (!folderHandler.isDocNameUnique(getObjectName(), null))
        {
            throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, getObjectName(),
                                   folderHandler.getWcmFolder().getObjectName(), "");
        }

        IWcmContent doc = null;
        WcmTranslationInfo.List translationList = getTranslationListInfo();
        int listSize = translationList.size();
        boolean bAbortTrans = false;
        IDfSession tranSession = null;
        try
        {
            // A new transaction is opened only when requested and none is active. Otherwise the
            // flag is reset so finally leaves the caller's transaction alone.
            if (bTurnOnTransaction && !getWcmAppContext().getSessionManager().isTransactionActive())
            {
                getWcmAppContext().getSessionManager().beginTransaction();
                tranSession = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
            }
            else
            {
                tranSession = session;
                bTurnOnTransaction = false;
            }
            for (int i = 0; i < listSize; i++)
            {
                IDfId curId = ((WcmTranslationInfo)translationList.get(i)).getObjectId();
                doc = (IWcmContent)getWcmAppContext().getObject(curId, IWcmContent.class.getName(), tranSession);
                doc.link(folderId.toString());
                doc.saveLock();
            }
        }
        catch (DfException e)
        {
            bAbortTrans = true;
            throw e;
        }
        finally
        {
            if (bTurnOnTransaction)
            {
                if (bAbortTrans)
                    getWcmAppContext().getSessionManager().abortTransaction();
                else
                    getWcmAppContext().getSessionManager().commitTransaction();
                getWcmAppContext().getSessionManager().release(tranSession);
                fetch("");
            }
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Unlinks this content and all of its translations from the given folder.
     * Not allowed once a translation is on or after staging (unless expired).
     * 
     * @param folderId the folder to unlink from
     * @param bTurnOnTransaction whether to run in a new transaction
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    public void removeMirror(IDfId folderId, boolean bTurnOnTransaction) throws DfException
    {
        IDfSession session = getSession();
        IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(session);
        String stagingSymbol = config.getStagingSymbol();
        String expiredSymbol = config.getExpiredSymbol();
        WcmTranslationInfo.List translationList = getTranslationListInfo();
        int listSize = translationList.size();
        boolean bAbortTrans = false;
        IDfSession tranSession = null;
        try
        {
            if (bTurnOnTransaction && !getWcmAppContext().getSessionManager().isTransactionActive())
            {
                getWcmAppContext().getSessionManager().beginTransaction();
                tranSession = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
            }
            else
            {
                tranSession = session;
                bTurnOnTransaction = false;
            }
            for (int i = 0; i < listSize; i++)
            {
                IDfId curId = ((WcmTranslationInfo)translationList.get(i)).getObjectId();
                IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(curId, IWcmContent.class.getName(), tranSession);
                // A translation on or after staging, unless it is expired, refuses the whole
                // operation. In an own transaction, earlier unlinks are rolled back.
                if (!doc.isStateBefore(stagingSymbol) && !doc.isStateOn(expiredSymbol))
                {
                    bAbortTrans = true;
                    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OPERATION_NOTALLOWED_STATE, "Remove Mirror", getObjectName(),
                                           doc.getPublishState());
                }
                doc.unlink(folderId.toString());
                doc.saveLock();
            }
        }
        catch (DfException e)
        {
            bAbortTrans = true;
            throw e;
        }
        finally
        {
            if (bTurnOnTransaction)
            {
                if (bAbortTrans)
                    getWcmAppContext().getSessionManager().abortTransaction();
                else
                    getWcmAppContext().getSessionManager().commitTransaction();
                getWcmAppContext().getSessionManager().release(tranSession);
                fetch("");
            }
        }
    }

    // ---------------------------------------------------------------------
    /**
     * Moves this content and all of its translations from one folder to another.
     * 
     * @param originalFolderId the folder to move from
     * @param destinationFolderId the folder to move to
     * @param bMoveAllVersions whether to move all versions linked to the original folder
     * 
     * @exception DfException
     */
    // ---------------------------------------------------------------------
    @Override
    public void move(IDfId originalFolderId, IDfId destinationFolderId, boolean bMoveAllVersions) throws DfException
    {
        boolean bAbortTrans = false;
        IDfSession tranSession = null;
        boolean bTurnOnTransaction = false;
        try
        {
            // The transaction is owned only when none is active; otherwise the caller commits or
            // aborts it.
            if (!getWcmAppContext().getSessionManager().isTransactionActive())
            {
                getWcmAppContext().getSessionManager().beginTransaction();
                tranSession = getWcmAppContext().getSessionManager().getSession(getWcmAppContext().getDocbase());
                bTurnOnTransaction = true;
            }
            else
            {
                tranSession = getSession();
                bTurnOnTransaction = false;
            }
            IWcmContent doc = (IWcmContent)getWcmAppContext().getObject(getObjectId(), IWcmContent.class.getName(), tranSession);
            IFolderHandler folderHandler = getFolderHandler(destinationFolderId);
            // Only the current version may be moved.
            if (!isCurrentVersion())
            {
                throw new IllegalStateException("Failed to move, the object is not the current version");
            }
            if (!folderHandler.isDocNameUnique(getObjectName(), null))
            {
                throw new WcmException(getResourceBundle(), IWcmException.WCM_E_NAME_ALREADY_EXISTS, getObjectName(),
                                       folderHandler.getWcmFolder().getObjectName(), "");
            }

            WcmTranslationInfo.List translationList = doc.getTranslationListInfo();
            int listSize = translationList.size();
            for (int i = 0; i < listSize; i++)
            {
                IDfId curId = ((WcmTranslationInfo)translationList.get(i)).getObjectId();
                doc = (IWcmContent)getWcmAppContext().getObject(curId, IWcmContent.class.getName(), tranSession);
                // With all versions, only versions actually linked to the original folder move.
                // Each is linked to the destination before the unlink, so it is never left without
                // a folder.
                if (bMoveAllVersions)
                {
                    IDfCollection versions = doc.getVersions(null);
                    while (versions.next())
                    {
                        IDfId versionId = versions.getId("r_object_id");
                        IWcmContent versionObj = (IWcmContent)getWcmAppContext().getObject(versionId,
                                                        IWcmContent.class.getName(), tranSession);
                        int folderCount = versionObj.getFolderIdCount();
                        for (int n = 0; n < folderCount; n++)
                        {
                            IDfId folderId = versionObj.getFolderId(n);
                            if (folderId.compareTo(originalFolderId) == 0)
                            {
                                versionObj.link(destinationFolderId.toString());
                                versionObj.unlink(originalFolderId.toString());
                                versionObj.saveLock();
                                break;
                            }
                        }
                    }
                    versions.close();
                }
                else
                {
                    doc.link(destinationFolderId.toString());
                    doc.unlink(originalFolderId.toString());
                    doc.saveLock();
                }
            }
        }
        catch (DfException e)
        {
            bAbortTrans = true;
            throw e;
        }
        finally
        {
            if (bTurnOnTransaction)
            {
                if (bAbortTrans)
                    getWcmAppContext().getSessionManager().abortTransaction();
                else
                    getWcmAppContext().getSessionManager().commitTransaction();
                getWcmAppContext().getSessionManager().release(tranSession);
                fetch("");
            }
        }
    }

    public IDfId addTranslation(String newLocale, String filePathname) throws DfException, IOException
    {
        return addTranslation(newLocale, filePathname, null, null, "");
    }

    public IDfId addTranslation(String newLocale, String filePathname, IDfId workflowId) throws DfException, IOException
    {
        return addTranslation(newLocale, filePathname, null, workflowId, "");
    }

    public IDfId addTranslation(String newLocale, ByteArrayOutputStream outputStream) throws DfException, IOException
    {
        return addTranslation(newLocale, null, outputStream, null, "");
    }

    public IDfId addTranslation(String newLocale, String filePathname, String importFormat, boolean importFlag)
            throws DfException, IOException
    {
        return addTranslation(newLocale, filePathname, null, null, importFormat);
    }

    public WcmTranslationInfo.List getTranslationListInfo() throws DfException
    {
        return WcmRelationUtil.getTranslationListInfo(this);
    }

    public boolean hasTranslations() throws DfException
    {
        boolean bHasTranslations = false;
        WcmTranslationInfo.List translationList = getTranslationListInfo();
        // The list includes this object, so translations exist only from two entries on.
        if (translationList.size() > 1)
            bHasTranslations = true;
        else
            bHasTranslations = false;
        return bHasTranslations;
    }

    // ---------------------------------------------------------------------
    /*
     * Creates (or updates) the translation of this content for the given locale,
     * taking the content from a file, a stream, or this content.
     */
    // ---------------------------------------------------------------------
    private IDfId addTranslation(String newLocale, String filePathname, ByteArrayOutputStream outputStream,
                                 IDfId workflowId, String importFileFormat) throws DfException
    {
        IWcmContent theDoc = null;
        boolean isNewDocument = false;
        try
        {
            IDfSession session = getSession();
            IDfId folderId = null;
            int lastIndex = 9999;
            int linkCnt = getFolderIdCount();
            int i;
            // Find the first channel folder
            for (i = 0; i < linkCnt; i++)
            {
                IDfId tempFolder = getFolderId(i);
                if (WcmUtil.isChannelFolder(getWcmAppContext(), tempFolder))
                {
                    folderId = tempFolder;
                    lastIndex = i;
                    break;
                }
            }
            String name = getObjectName();
            if (folderId == null)
            {
                throw new WcmException(getResourceBundle(), IWcmException.WCM_E_OBJ_NO_CHNANNEL_FOLDER, name, "", "");
            }

            // An import takes precedence over the stream. With neither, a new translation keeps
            // the copied content and an existing one receives this object's content.
            boolean isImport = filePathname != null && filePathname.length() != 0;
            // A document with this name and locale in the first channel folder is updated;
            // otherwise a copy is created.
            IDfId theDocId = getObjectWithLocale(folderId.toString(), name, newLocale);
            isNewDocument = (theDocId == null);
            if (isNewDocument)
            {
                // A document still labelled _NEW_ can't be translated yet.
                if (hasVersionLabel("_NEW_"))
                {
                    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_ADD_TRANSLATION_NEW, "", "", "");
                }
                theDocId = copyObject(folderId);
                if (theDocId == null)
                {
                    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_COPY_OPERATION, "", "", "");
                }
                theDoc = (IWcmContent)getWcmAppContext().getObject(theDocId, IWcmContent.class.getName(), session);
                if (isImport)
                {
                    if (importFileFormat != null && importFileFormat.length() > 0)
                    {
                        // XML imports go through checkout and checkin operations, while other
                        // formats have the file set directly.
                        if (importFileFormat.equals("xml"))
                            __importXMLFile__(theDoc, filePathname);
                        else
                            theDoc.setFileEx(filePathname, importFileFormat, 0, null);
                    }
                    else
                    {
                        theDoc.setFile(filePathname);
                    }
                    theDoc.save();
                }
                else if (outputStream != null)
                {
                    theDoc.setContent(outputStream);
                    theDoc.save();
                }
                // Name and locale are set after initializeAfterCopy, which saves the copy and may
                // move its lifecycle state.
                theDoc.initializeAfterCopy(null, getACL(), false);
                theDoc.setObjectName(name);
                theDoc.setLocale(newLocale);
                // Link to the remaining channel folders
                for (i = lastIndex + 1; i < linkCnt; i++)
                {
                    folderId = getFolderId(i);
                    if (WcmUtil.isChannelFolder(getWcmAppContext(), folderId))
                    {
                        theDoc.link(folderId.toString());
                    }
                }
                theDoc.removeAllMyTemplateFolderRelations();
                theDoc.setFullText(getFullText());
                // Copied translation relations are dropped and rebuilt for the new locale.
                theDoc.removeChildRelative("DM_TRANSLATION_OF", null, null);
                __addTranslationRelations__(theDoc);
                // The fallback setting follows this object's.
                if (isFallbackOn())
                {
                    __turnOnFallback__(theDoc);
                }
                if (theDoc.getHTMLRenditionState() != WcmWebviewRenditionState.READY)
                {
                    __getContentHandler__(theDoc).requestRendition();
                }
                theDoc.save();
            }
            else
            {
                theDoc = (IWcmContent)getWcmAppContext().getObject(theDocId, IWcmContent.class.getName(), session);
                boolean isInWorkFlow = theDoc.getWorkflowFlag();
                // A translation in a workflow may be updated only from that same workflow.
                if (isInWorkFlow && (workflowId == null ||
                    !workflowId.equals(theDoc.getProcessWorkflowId())))
                {
                    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_ADD_TRANSLATION_IN_WORKFLOW, "", "", "");
                }
                if (theDoc.isCheckedOut())
                {
                    throw new WcmException(getResourceBundle(), IWcmException.WCM_E_ADD_TRANSLATION_CHECKED_OUT, "", "", "");
                }
                boolean newVersion = false;
                // performPreCheckout may fork a new version. In that case the forked version is
                // edited and saved instead of being checked in.
                IDfId newDocId = theDoc.performPreCheckout();
                if (!newDocId.equals(theDocId))
                {
                    newVersion = true;
                    theDoc = (IWcmContent)getWcmAppContext().getObject(newDocId, IWcmContent.class.getName(), session);
                }
                theDoc.checkout();
                if (isImport)
                {
                    if (importFileFormat != null && importFileFormat.length() > 0)
                    {
                        if (importFileFormat.equals("xml"))
                        {
                            // The XML checkin already creates a new version, so no further checkin
                            // follows.
                            newVersion = true;
                            IDfId newId = __checkinXMLfromfile__(theDoc, filePathname);
                            theDoc = (IWcmContent)getWcmAppContext().getObject(newId, IWcmContent.class.getName(), session);
                        }
                        else
                        {
                            theDoc.setFileEx(filePathname, importFileFormat, 0, null);
                        }
                    }
                    else
                    {
                        theDoc.setFile(filePathname);
                    }
                    theDoc.save();
                    theDoc.checkout();
                }
                else if (outputStream == null)
                {
                    // Copy the content of this object
                    ByteArrayInputStream bais = getContent();
                    // Empty source content is not copied, so the translation keeps its own
                    // content.
                    if (bais.available() > 0)
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(STREAM_BUFFER_SIZE);
                        copyStream(bais, baos);
                        theDoc.setContent(baos);
                    }
                }
                else
                {
                    theDoc.setContent(outputStream);
                }
                if (newVersion)
                {
                    theDoc.save();
                }
                else
                {
                    newDocId = theDoc.checkin(false, null);
                    theDoc = (IWcmContent)getWcmAppContext().getObject(newDocId, IWcmContent.class.getName(), session);
                }
                theDoc.performPostCheckin();
            }

            if (isImport)
            {
                // Templates don't apply when the format changed
                String baseFormat = "";
                // A new translation is compared with the source format, an existing one with its
                // own format. A different import format drops all template relations.
                if (isNewDocument)
                    baseFormat = getFormat().getName();
                else
                    baseFormat = theDoc.getFormat().getName();
                if (importFileFormat != null && importFileFormat.length() > 0 &&
                    !importFileFormat.equalsIgnoreCase(baseFormat))
                {
                    theDoc.removeAllLayoutTemplateIds();
                    theDoc.removeAllPublishingTemplateIds();
                    theDoc.removeAllRulesTemplateIds();
                }
                theDoc.save();
            }
            return theDoc.getObjectId();
        }
        catch (DfException e)
        {
            // Remove a partly created translation
            if (isNewDocument && theDoc != null)
            {
                // Only a translation created by this call is destroyed on failure; an existing one
                // is left as it is.
                theDoc.destroy();
                theDoc = null;
            }
            throw e;
        }
    }
	
	// Removes the given content page if it holds a DFC-created XML header
	// and page 0 starts with an XML declaration.
    private void removeContentPageHeader(int pageIndex) throws DfException
	{
		// A page index past the page count is ignored.
		if (pageIndex + 1 > getPageCount()) return;

		ByteArrayInputStream inputStream = getContentEx(null,pageIndex);
		byte[] buffer = new byte[STREAM_BUFFER_SIZE];
		if (inputStream == null) return;

		int fileSize = inputStream.available();
		if (fileSize == 0) {
			return;
		}
		int bytesRead;
		StringBuffer strBuf = new StringBuffer(fileSize);

		do {
			bytesRead = inputStream.read(buffer, 0, Math.min(STREAM_BUFFER_SIZE, fileSize));
			if (bytesRead == -1) break;
			fileSize -= bytesRead;
			strBuf.append(new String(buffer));
		}while (fileSize > 0);
		String strContent = strBuf.toString();

		String[] indexTag = {"<version>", "</version>",
                             "<rootelement>","</rootelement>",
		                     "<prologue>","</prologue>"}; 
		int index;
		int startIndex = 0;
		boolean isDFCCreateHeaderFile = false;
		// Any one of the header tags is enough, and the first tag found ends the search.
		for(int i = 0; i < indexTag.length; i++) {
			if ((index = strContent.indexOf(indexTag[i], startIndex)) != -1) {
				startIndex = index + indexTag[i].length();
				isDFCCreateHeaderFile = true;
				break;
			}
		}
		if (isDFCCreateHeaderFile){
			// The page is removed only if page 0 also starts with an XML declaration, whatever
			// pageIndex is.
			if (lookupXMLHeader(0) == true) {
				removeContent(pageIndex);
			}
		}
	}

	private boolean lookupXMLHeader(int pageIndex) throws DfException{
		ByteArrayInputStream inputStream = getContentEx(null,pageIndex);
		byte[] buffer = new byte[STREAM_BUFFER_SIZE];
		if (inputStream == null) return false;

		int fileSize = inputStream.available();
		if (fileSize == 0) {
			return false;
		}
		int bytesRead;
		StringBuffer strBuf = new StringBuffer(fileSize);

		do {
			bytesRead = inputStream.read(buffer, 0, Math.min(STREAM_BUFFER_SIZE, fileSize));
			if (bytesRead == -1) break;
			fileSize -= bytesRead;
			strBuf.append(new String(buffer));
		}while (fileSize > 0);
		String strContent = strBuf.toString();

		String strContentSmall = strContent.toLowerCase();
		// The check ignores case and accepts "<?xml" or "<? xml" only at the very start, with no
		// leading whitespace or byte order mark.
		if (strContentSmall.startsWith("<? xml") || strContentSmall.startsWith("<?xml"))
		return true;
		return false;
	}

	/**
	 * Detect the encoding of the given content page.
	 */
	@Override
    public WcmEncodingInfo getEncodingInfo(int pageIndex) throws DfException
	{
		try {
			ByteArrayInputStream stream = getContentEx(null,pageIndex);
			// Detection sees at most the first 1000 bytes, and an IO error yields null.
			byte[] bytes = new byte[1000];
			stream.read(bytes);
			WcmEncodingInfo ei = WcmXMLEncodingDetector.determineEncoding(bytes);
			stream.close();
			return ei;
		} catch (IOException ioe) {
		}
		return null;
   	}
	
	/**
	 * Get the content of the given page re-encoded through a reader/writer pair,
	 * dropping a UTF-8 byte order mark.
	 * 
	 * @param pageIndex the content page
	 * @param encodingInfo the detected encoding of the page
	 * 
	 * @exception DfException
	 * 
	 * @return the stripped content as a byte array output stream, which can be
	 *         fed to setContent(ByteArrayOutputStream) on this object.
     */
	@Override
    public ByteArrayOutputStream getStrippedContent(int pageIndex, WcmEncodingInfo encodingInfo) throws DfException
	{
		ByteArrayOutputStream baos = null;
		try {
			ByteArrayInputStream inStream = getContentEx(null,pageIndex);
			String javaEncoding = EncodingMap.getIANA2JavaMapping(encodingInfo.mimeEncoding.toUpperCase());
			// Three bytes are skipped for a UTF-8 byte order mark; other encodings keep theirs.
			if (encodingInfo.had_bom && encodingInfo.mimeEncoding.equalsIgnoreCase("UTF-8")) {	 	
			    inStream.skip(3);
			}	 

			InputStreamReader inStreamReader = null;
			// The Java charset name is preferred. If it is unknown or unsupported, the detected
			// IANA name is tried as is.
			if (javaEncoding != null) {	
                try {
			        inStreamReader = new InputStreamReader(inStream, javaEncoding);
                } catch (UnsupportedEncodingException e) {	
		            inStreamReader = new InputStreamReader(inStream, encodingInfo.mimeEncoding);
		        }
		    } else {	
		        inStreamReader = new InputStreamReader(inStream, encodingInfo.mimeEncoding);
			}	 
	
			baos = new ByteArrayOutputStream();
			OutputStreamWriter osw;	
	   	  	if (javaEncoding != null) {	
			   	try {	
				    osw = new OutputStreamWriter(baos, javaEncoding);
			    } catch (UnsupportedEncodingException e) {	
		        	osw = new OutputStreamWriter(baos, encodingInfo.mimeEncoding);
		    	}
			} else {	
		        osw = new OutputStreamWriter(baos, encodingInfo.mimeEncoding);
			}	 
		
			char[] charBuf = new char[1024];
			int bytesRead = 0;
			for (;;) {
			    bytesRead = inStreamReader.read(charBuf, 0, charBuf.length);
		    	if (bytesRead < 0) break;
			    osw.write(charBuf, 0 , bytesRead);
			}
			inStreamReader.close();
			osw.close();
		} catch (IOException ioe)
		{
		}
		// An IO error is swallowed, so the result is null or a partly written stream.
		return baos;
	}

	/**
	 * Finds a document in the given folder with the given name and locale.
	 */
    protected IDfId getObjectWithLocale(String folderId, String objectName, String locale) throws DfException {
		IDfId idObj = null;

		IDfSession session = getSession();
		IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(session);
		String defaultLocale = wcmConfig.getDefaultLocaleCode();

		IDfQuery query = new com.seldevia.fc.client.DfQuery();
		String qryStr = "select r_object_id,language_code from dm_document where folder (ID (" + "'" + folderId + "'" + "))" + " and object_name='" + WcmUtil.escapeQuotes(objectName,"'") + "' and ";
		// For the default locale, documents with a blank language code also match. Descending
		// order puts the explicit code first, so 'en' comes before ' '.
		if (locale.equals(defaultLocale))
		{
			qryStr += "language_code in('" + WcmUtil.escapeQuotes(locale, "'") + "',' ') order by language_code desc";
		}
		else
		{
			qryStr += "language_code='" + WcmUtil.escapeQuotes(locale, "'") + "'";
		}
		query.setDQL(qryStr);
		IDfCollection collection = null;
		try 
		{
            collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            if (collection.next()) 
            {
                idObj = collection.getId("r_object_id");
            }
		}
		finally 
		{
			if (collection != null) 
			{
				collection.close();
			}
		}

    	return idObj;
    }

    // ---------------------------------------------------------------------
    /**
     * Return the current version status
     * 
     * @return the status label, or "" if none
     * 
     * @exception DfException on error
     */
    // ---------------------------------------------------------------------
	@Override
  	public String getVersionStatus() throws DfException
  	{
    	// Labels are tested from expired down to WIP, so a version that carries several status
    	// labels reports the first match in this order. No match yields an empty string.
    	IWcmConfig config = (IWcmConfig)getWcmAppContext().getConfig(getSession());
  
    	// Check expired 
    	String Expired = config.getExpiredSymbol();
    	if (hasVersionLabel (Expired))
    		return Expired;

    	// Check active
    	String Active = config.getActiveSymbol();
    	if (hasVersionLabel (Active))
    		return Active;

    	// Check approved
    	String Approved = config.getApprovedSymbol();
    	if (hasVersionLabel (Approved))
    		return Approved;

    	// Check staging
    	String Staging = config.getStagingSymbol();
    	if (hasVersionLabel (Staging))
    		return Staging;

    	// Check WIP
    	String WIP = config.getWipSymbol();
    	if (hasVersionLabel (WIP))
    		return WIP;

    	return "";
  	}

    // ---------------------------------------------------------------------
   /**
    * Sets the specified content category folder id to the dm_relation entry of this
    * content doc.
    * 
    * @param categoryId the category folder IDF id
    * 
    * @exception DfException on error
    */
   // ---------------------------------------------------------------------
   @Override
   public void setWcmCategoryId(IDfId categoryId) throws DfException {
	   // Connect to the selected children
	   addChildRelative(WcmRelation.CATEGORY.toString(), categoryId, "", true, "");

   }

    // ---------------------------------------------------------------------
   /**
    * Removes the category id from the dm_relation entry of this
    * content doc.
    * 
    * @param categoryId the category folder IDF id
    * 
    * @exception DfException on error
    */
   // ---------------------------------------------------------------------
   @Override
   public void removeWcmCategoryId(IDfId categoryId) throws DfException {
	   removeChildRelative(WcmRelation.CATEGORY.toString(), categoryId, null);

   	}

   // ---------------------------------------------------------------------
   /**
    * Returns the category folder ids from the dm_relation entry of this
    * content doc.
    * 
    * @return IdList identities of the related category folders
    * 
    * @exception DfException on error
    *           
    */
   // ---------------------------------------------------------------------
   @Override
   public IDfList getWcmCategoryIds()  throws DfException  {
	   IDfQuery qry = new com.seldevia.fc.client.DfQuery();
	   IDfSession session = getSession();
	   IDfList retIds = new DfList();

	   String myObjID = getObjectId().getId();

	   String qryStr="select child_id from dm_relation where "  + 
	   "parent_id = ID('"  + myObjID + "') and "  + 
	   "relation_name ='"  + WcmRelation.CATEGORY + "'";

	   qry.setDQL(qryStr);
	   IDfCollection col = null;
	   try {
		   col = qry.execute(session, IDfQuery.DF_READ_QUERY);
		   while (col.next()) {

	   			   // Append the objectId here.
				   retIds.appendId(col.getId("child_id"));

	   		   }
         }
         finally
         {
         	 if ( col != null )
             {
             	col.close();
             }
         }

	   return retIds;
   }
 	/**
	* Checks this object out and in to fork a new version, demotes the new version
	* to the previous state, carries over the non-numeric labels, resets the change
	* set status to WIP and checks the new version out.
	*
	* @return IWcmContent -- the checked out new version
	* @exception DfException
	*/
	@Override
  	public IWcmContent checkoutObjInStagingAndChangeSet() throws DfException 
  	{
		IDfSession session = getSession();
	
		IDfVersionLabels oldVersionLabels = getVersionLabels();
		// Labels were read before this checkout and checkin, which fork a new version, so they can
		// be carried over.
		checkout();
		IDfId newObjId = checkin(false, null);
	
		IWcmAppContext appContext = getWcmAppContext();
		IWcmContent newObj = (IWcmContent)appContext.getObject(newObjId, IWcmContent.class.getName(), session);
	
		IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(session);
		IDfACL acl = wcmConfig.getDefaultACLObject ();
		// Without a default ACL the forked version keeps the ACL it was created with.
		if (acl != null)
		WcmUtil.setACL (appContext, newObjId, acl);
		newObj.demote(getPreviousStateName(), false);
		newObj.fetch("");
	
		// Handle marked objects.
		for(int ii=0; ii<oldVersionLabels.getVersionLabelCount(); ii++)
		{
			if (oldVersionLabels.getVersionLabel(ii).equals(wcmConfig.getStagingSymbol()) || 
			  	oldVersionLabels.getVersionLabel(ii).equals("CURRENT"))
		  	{
				continue;
		  	}
			// Don't copy over version labels
			if (Character.isDigit(oldVersionLabels.getVersionLabel(ii).charAt(0)))
			continue;
			newObj.mark(oldVersionLabels.getVersionLabel(ii));
		}
	
		 // Init renditions
		newObj.initHTMLRenditionState ();
		newObj.save();
		IWcmChangeSet myChangeSet = newObj.getAssociatedChangeSet();
		if (myChangeSet != null) 
		{
			myChangeSet.setStatus(wcmConfig.getWipSymbol());
			myChangeSet.save();
		}
		// Check it out and keep the content checked out
		newObj.checkout();
	
		return newObj;
	}

    // ---------------------------------------------------------------------
    /**
     * Sets the ACL of the first channel folder (unless folder security is off),
     * otherwise the default ACL.
     */
    // ---------------------------------------------------------------------
    @Override
    public void setDefaultACL() throws DfException 
    {
		IWcmAppContext appContext = getWcmAppContext();
		// The first channel folder's ACL wins. With folder security off, or no channel folder, the
		// default ACL is used.
		if (!WcmUtil.isFolderSecurityOff(appContext)) {
			int cnt = getFolderIdCount();		
			for (int i=0; i<cnt; i++) {
				IDfId folderId = getFolderId(i);
				if (WcmUtil.isChannelFolder(getWcmAppContext(),folderId)) {
					IDfSysObject folderObj = (IDfSysObject)getSession().getObject(folderId);
					WcmUtil.setACL(getWcmAppContext(), getObjectId(), folderObj.getACL());
					return;
				}
			}
		}
	    WcmUtil.setDefaultACL(getWcmAppContext(), getObjectId());
    }

	protected void applyTemplateToAllPublishableVersions(IDfId layoutTemplate, WcmRelation typeOfTemplate)
	throws DfException
	{

		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = getSession();
		IWcmConfig config = (IWcmConfig)appContext.getConfig(session);
		IDfQuery qry = new com.seldevia.fc.client.DfQuery();

		IDfId cid = getChronicleId();
		String wip = config.getWipSymbol();
		String staging = config.getStagingSymbol();
		String active = config.getActiveSymbol();
		String approve = config.getApprovedSymbol();

	  	// (ALL) includes non-current versions. Every version labelled WIP, active, staging or
	  	// approved gets the template; expired versions are left out.
	  	String sql = "select r_object_id from dm_document (ALL) where i_chronicle_id = " + 
			    "'" + cid.toString() + "'" + " and " + 
			    "ANY r_version_label  in ('" + wip + "','" + active + "','" + 
			    staging + "','" + approve + "')";

		qry.setDQL(sql);
		IDfCollection docs = null;
		try 
		{
			docs = qry.execute(session, IDfQuery.DF_QUERY);
			while (docs.next()) 
			{
				IDfId id = docs.getId("r_object_id");
				IWcmContent pObj = (IWcmContent)appContext.getObject(id, IWcmContent.class.getName(), session);
				__applyTemplate__(pObj, layoutTemplate, typeOfTemplate);
			}
		}
		finally 
		{
			if (docs != null) 
			{
				docs.close();
				docs = null;
			}
		}

	}

	protected void applyTemplate(IDfId templateId, WcmRelation typeOfTemplate)
	throws DfException
	{
		IWcmAppContext appContext = getWcmAppContext();
		IDfSession session = getSession();
		IWcmConfig config = (IWcmConfig)appContext.getConfig(session);
		boolean isSuperUser = WcmUtil.isSuperUser(appContext);
		IDfACL savedACL = null; 

		// Non-superusers work under the default ACL for the whole call, and the original ACL is
		// restored and saved in finally. A missing default ACL stops the call before anything
		// changes.
		try {
			// Temporarily use the default ACL for non-superusers
			if (!isSuperUser) {
				IDfACL defaultACL = config.getDefaultACLObject ();
				if (defaultACL == null)
					throw new WcmException(null, 0);
				savedACL = getACL();
				WcmUtil.setACL(appContext, getObjectId(), defaultACL);
			}
			  
			// The layout template must be one of this content's applicable layout templates;
			// otherwise nothing changes.
			if (typeOfTemplate == WcmRelation.LAYOUT_TEMPLATE){
				String targetFormat = null;
				WcmTemplateRelationInfo.List styleSheetList = getApplicableLayoutTemplateInfo();
				for (int indx=0 ; indx < styleSheetList.size() ; indx++)
				{
					WcmTemplateRelationInfo tRelationInfo = (WcmTemplateRelationInfo)styleSheetList.get(indx);
					if (templateId.equals(tRelationInfo.getId()))
					{
						targetFormat = tRelationInfo.getFormat();
						break;
					}
				}
				if (targetFormat == null)
					return;
	
				// Content-editor content is transformed and marked ready directly. Other content
				// is transformed only when it holds an xml rendition.
				if (getEditingApp() == WcmEditingApp.CONTENT_EDITOR)
				{
					createTransformation(templateId, targetFormat);
					setHTMLRenditionState(WcmWebviewRenditionState.READY);
					saveLock();
					return;
				}
	
				// If there is an xml rendition, transform it, then perform
				// prepareRenditions and we're done.
				IDfCollection renditions = getRenditions("full_format");
				while (renditions.next())
				{
					String renditionFormat = renditions.getString("full_format");
					if (renditionFormat.equals("xml")){
						createTransformation(templateId, targetFormat);
						setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);
						saveLock();
						try {
							prepareRenditions();
						}catch(Exception e){
						}
						saveLock();
					}
				}
				renditions.close();
				return;
			}
			
			WcmTemplateRelationInfo.List publishingList = getApplicablePublishingTemplateInfo();
			// For a publishing template, old published renditions are removed and renditions are
			// prepared again. Failures are ignored, leaving NOT_READY or whatever
			// prepareRenditions set.
			if (publishingList.size() > 0){
				IDfCollection renditions = getRenditions("full_format");
				// Remove the published html renditions
				while (renditions.next()){
					String renditionFormat = renditions.getString("full_format");
					if (renditionFormat.equals("pub_html") ||
						renditionFormat.equals("zip_pub_html"))
					{
						removeRendition(renditionFormat);
					}
				}
				renditions.close();
				setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);
				saveLock();
				try {
					prepareRenditions();
				}
				catch ( Exception e )
				{
					// Ignore it!
				}
				saveLock();
				return;
			}
		}
		finally {
			// The saved ACL is restored on every path, including the early returns above.
			if (savedACL != null){
				setACL (savedACL);
				saveLock();
			}
		}
	}

	private void __setWorkflowFlag(boolean associatedWithWorkflow) throws DfException
	{ 
        String oldStateStr = getSpecialApp();
        String newStateStr = WcmUtil.encodeAssociateWithWorkflowFlag(oldStateStr, associatedWithWorkflow);
        setSpecialApp(newStateStr);
	}

    private void __setProcessWorkflowId(IDfId workflowId) throws DfException
	{
        if (workflowId == null || workflowId.isNull())
        {
            return;
        }

		WcmRelationUtil.setProcessWorkflowId(this, workflowId);
	}

	private void __removeProcessWorkflow() throws DfException
	{ 		
		WcmRelationUtil.removeProcessWorkflowId(this);
    }

	private String getAuthorName() throws DfException {
		IDfSession session = getSession();
		String author = session.getLoginUserName();

		// Quote names containing an apostrophe or a comma so that the
		// repeating attribute value isn't broken when parsed later
		boolean foundOne = false;
		int indx;
		// Names are quoted so the authors value can be parsed later: O'Brien becomes 'O''Brien'
		// and Smith, J becomes 'Smith, J'.
		if ( (indx = author.indexOf("'")) != -1 )
		{
			int len = author.length();
			String part_1	= author.substring(0,indx);
			String part_2	= author.substring(indx,len);
			author = "'" + part_1 + "'" + part_2 + "'";
			foundOne = true;
		}
		if ( (indx = author.indexOf(',')) != -1 )
		{
			if ( !foundOne )
				author = "'" + author + "'";
		}
		return author;
	}

	private void addAuthor(String authorToAdd) throws DfException  
	{
		int authorCount = getAuthorsCount();
		// Matching is exact, so an author is never added twice.
		for ( int i = 0 ; i < authorCount ; i++ )
		{
			String author = getAuthors(i);
			if (author.equals(authorToAdd))
				return;
		}
		appendString("authors" , authorToAdd);
	}

	private void copyStream(ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream){
		byte[] b = new byte[STREAM_BUFFER_SIZE];
		int n = inputStream.read(b, 0, STREAM_BUFFER_SIZE);
		while (n != -1) {
			outputStream.write(b, 0, n);
			n = inputStream.read(b, 0, STREAM_BUFFER_SIZE);
		}
	}
	
	/**
	 * Returns true if the document format is editable by the web based editor
	 * and the web based editor setting (always, or by user preference) allows it.
	 */
	private boolean isEditableByWebHtmlEditor() throws DfException
	{
		IDfSession session = getSession();
		IWcmConfig wcmConfig = (IWcmConfig)getWcmAppContext().getConfig(session);
		String[] format = wcmConfig.getAllWebBasedEditableFormats();

		// With no editable formats configured, the web-based editor is never used.
		if (format == null || format.length == 0)
			return false;

		String docFormat = getFormat().getName();
		boolean foundFormat = false;
		int ii;
		for (ii = 0; ii < format.length; ii++)
		{
			if (format[ii].equals(docFormat))
			{
				foundFormat = true;
				break;
			}
		}
		if (!foundFormat)
		    return false;

		// 0: not allowed, 2: always allowed, 1: by user preference
		int webBaseEnableLevel = wcmConfig.getWebBasedEditorSetting();
		if (webBaseEnableLevel == 0)
			return false;
		if (webBaseEnableLevel == 2)
		    return true;
		if (webBaseEnableLevel == 1){
			IWcmUserPreference userPreference = (IWcmUserPreference)getWcmAppContext().getUserPreference(session);
			boolean isWebBaseEditSelected = userPreference.getWebBasedEditingFlag();		
			if (isWebBaseEditSelected)
				return true;
			
		}

		return false;	
	}
	
    // ---------------------------------------------------------------------
   /*
    * Creates the DM_TRANSLATION_OF relations between the given content and the
    * other translations, following the fallback locale chain.
    */
    private static void __addTranslationRelations__(IWcmContent __content) throws DfException
	{
		IDfRelation relObj = null;
		try {
			String myObjectID = __content.getObjectId().getId();
			String myChronicleID = __content.getChronicleId().getId();
			String myLocaleCode = __content.getLocale();

			IDfSession session = __content.getSession();

			IWcmAppContext appContext = ((IWcmTypedObject)__content).getWcmAppContext();

			IDfList leftRelatedList;		IDfList rightRelatedList;
			leftRelatedList = WcmLocaleUtil.getLeftRelatedList(appContext, myLocaleCode);
			rightRelatedList = WcmLocaleUtil.getFallbackLocaleChainCodeList(appContext, myLocaleCode);

			WcmTranslationInfo.List translationList = __content.getTranslationListInfo();
			int listSize = translationList.size();

			for (int i = 0 ; i < listSize ; i++) {
				WcmTranslationInfo info = (WcmTranslationInfo)translationList.get(i);

				String objectID = info.getObjectId().toString();
				String chronicleID = info.getChronicleId().toString();
				String localeCode = info.getLocaleCode();
				// This content itself is skipped.
				if (!(objectID.equals(myObjectID))) {

					// A locale in this content's fallback chain becomes the parent of a relation
					// to this content's chronicle. For a locale in the left-related list, this
					// content is the parent. The fallback chain is checked first, so a locale in
					// both lists gets one relation.
					if (rightRelatedList.findStringIndex(localeCode) != -1) { 	
						relObj = (IDfRelation)session.newObject("dm_relation");
						relObj.setRelationName("DM_TRANSLATION_OF");	

						IDfId objectObjId = new com.seldevia.fc.common.DfId(objectID);
						relObj.setParentId(objectObjId);
						IDfId chronicleObjId = new com.seldevia.fc.common.DfId(myChronicleID);
						relObj.setChildId(chronicleObjId);
						relObj.setString("description", localeCode + " to " + myLocaleCode);
						relObj.setString("child_label", "CURRENT"); 
						relObj.setPermanentLink(true);
						relObj.save();
					}else if (leftRelatedList.findStringIndex(localeCode) != -1) {
						relObj = (IDfRelation)session.newObject("dm_relation");
						relObj.setRelationName("DM_TRANSLATION_OF");	

						IDfId objectObjId = new com.seldevia.fc.common.DfId(myObjectID);
						relObj.setParentId(objectObjId);
						IDfId chronicleObjId = new com.seldevia.fc.common.DfId(chronicleID);
						relObj.setChildId(chronicleObjId);
						relObj.setString("description",myLocaleCode + " to\t" + localeCode );
						relObj.setString("child_label", "CURRENT"); 
						relObj.setPermanentLink(true);
						relObj.save();
					}
				}

			}
		}catch (DfException e) {
			throw e;
		}
	}

	// Checks in the given XML file as a new version and deletes the file
	private static IDfId __checkinXMLfromfile__(IWcmContent theDoc, String filePathname) throws DfException
	{
	    IDfClientX clientX = new DfClientX();
	    IDfCheckinOperation checkinOperation = clientX.getCheckinOperation();
        checkinOperation.setCheckinVersion(1);
        
	    IDfCheckinNode checkinNode = (IDfCheckinNode)checkinOperation.add(theDoc);
		checkinNode.setFilePath(filePathname);

	    checkinOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
        if (checkinOperation.execute() == false) 
        { 
			IDfList list = checkinOperation.getErrors(); 
			if (list.getCount() > 0) {
				IDfOperationError operError = (IDfOperationError)list.get(0); 
				IDfException dfException = operError.getException(); 
				if (dfException != null)
                {
					throw (DfException)dfException; 
                }
			}
        }
		// The source file is deleted after the checkin, and the new version's id comes from the
		// node.
		new File(filePathname).delete();
        return checkinNode.getNewObjectId();
    }

	// Replaces the content with the given XML file via checkout/checkin and deletes the file
	private static void __importXMLFile__(IWcmContent __content, String filePathname) throws DfException
	{
	    IDfClientX clientX = new DfClientX();
	    IDfCheckoutOperation checkoutOperation = clientX.getCheckoutOperation();
	    IDfCheckoutNode checkoutNode = (IDfCheckoutNode)checkoutOperation.add(__content);
	    checkoutOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
        if (checkoutOperation.execute() == false) 
        { 
			IDfList list = checkoutOperation.getErrors(); 
			if (list.getCount() > 0) {
				IDfOperationError operError = (IDfOperationError)list.get(0); 
				IDfException dfException = operError.getException(); 
				if (dfException != null)
                {
					throw (DfException)dfException; 
                }
			}
        }
		// The local copy from the checkout is not used, because the content comes from
		// filePathname, so it is deleted.
		new File (checkoutNode.getFilePath()).delete();

	    IDfCheckinOperation checkinOperation = clientX.getCheckinOperation();
        checkinOperation.setCheckinVersion(2);
        
	    IDfCheckinNode checkinNode = (IDfCheckinNode)checkinOperation.add(__content);
		checkinNode.setFilePath(filePathname);

	    checkinOperation.setOperationMonitor(WcmUtil.getDFCXMLOperationMonitor());
        if (checkinOperation.execute() == false) 
        { 
			IDfList list = checkinOperation.getErrors(); 
			if (list.getCount() > 0) {
				IDfOperationError operError = (IDfOperationError)list.get(0); 
				IDfException dfException = operError.getException(); 
				if (dfException != null)
                {
					throw (DfException)dfException; 
                }
			}
        }
		new File (filePathname).delete();
    }

    private static void __unlinkFromEditionandChangeSet__(IWcmContent __content)
	throws DfException
	{
	    IWcmAppContext appContext = ((IWcmTypedObject)__content).getWcmAppContext();
		IDfSession session = __content.getSession();
		int count = __content.getFolderIdCount ();
		// Iterate backwards since unlinking changes the folder indexes
		for (int indx = count - 1 ; indx >= 0 ; indx--)
		{
			IDfId folderId = __content.getFolderId (indx);
			if (WcmUtil.isChangeSet (appContext, folderId)) {
				IWcmChangeSet cs = (IWcmChangeSet)appContext.
													 getObject(folderId, 
													 IWcmChangeSet.class.getName(),
													 session);
				// Approved change sets and all editions are unlinked. An unapproved change set
				// stays linked and goes back to WIP.
				if (cs.isApproved()){
				__content.unlink(folderId.toString());
				__content.setPartOfChangeSetFlag(false);
				} else {
					cs.setStatus(appContext.getConfig(session).getWipSymbol());
					cs.save();
				}
			}
			else if (WcmUtil.isEdition (appContext, folderId))
			{
				__content.unlink(folderId.toString());
			}
		}
	}

	private static void __applyTemplate__(IWcmContent __content, IDfId templateId, WcmRelation typeOfTemplate)
	throws DfException
	{
		IWcmAppContext appContext = ((IWcmTypedObject)__content).getWcmAppContext();
		IDfSession session = __content.getSession();
		IWcmConfig config = (IWcmConfig)appContext.getConfig(session);
		boolean isSuperUser = WcmUtil.isSuperUser(appContext);
		IDfACL savedACL = null; 

		try {
			// Temporarily use the default ACL for non-superusers
			if (!isSuperUser) {
				// Same flow as applyTemplate, applied to the given version.
				IDfACL defaultACL = config.getDefaultACLObject ();
				savedACL = __content.getACL();
				WcmUtil.setACL(appContext, __content.getObjectId(), defaultACL);
			}
			  
			if (typeOfTemplate == WcmRelation.LAYOUT_TEMPLATE){
				String targetFormat = null;
				WcmTemplateRelationInfo.List styleSheetList = __content.getApplicableLayoutTemplateInfo();
				for (int indx=0 ; indx < styleSheetList.size() ; indx++)
				{
					WcmTemplateRelationInfo tRelationInfo = (WcmTemplateRelationInfo)styleSheetList.get(indx);
					if (templateId.equals(tRelationInfo.getId()))
					{
						targetFormat = tRelationInfo.getFormat();
						break;
					}
				}
				if (targetFormat == null)
					return;
	
				if (__content.getEditingApp() == WcmEditingApp.CONTENT_EDITOR)
				{
					__content.createTransformation(templateId, targetFormat);
					__content.setHTMLRenditionState(WcmWebviewRenditionState.READY);
					__content.saveLock();
					return;
				}
	
				// If there is an xml rendition, transform it, then perform
				// prepareRenditions and we're done.
				IDfCollection renditions = __content.getRenditions("full_format");
				while (renditions.next())
				{
					String renditionFormat = renditions.getString("full_format");
					if (renditionFormat.equals("xml")){
						__content.createTransformation(templateId, targetFormat);
						__content.setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);
						__content.saveLock();
						try {
							__content.prepareRenditions();
						}catch(Exception e){
						}
						__content.saveLock();
					}
				}
				renditions.close();
				return;
			}
			
			WcmTemplateRelationInfo.List publishingList = __content.getApplicablePublishingTemplateInfo();
			if (publishingList.size() > 0){
				IDfCollection renditions = __content.getRenditions("full_format");
				// Remove the published html renditions
				while (renditions.next()){
					String renditionFormat = renditions.getString("full_format");
					if (renditionFormat.equals("pub_html") ||
						renditionFormat.equals("zip_pub_html"))
					{
						__content.removeRendition(renditionFormat);
					}
				}
				renditions.close();
				__content.setHTMLRenditionState(WcmWebviewRenditionState.NOT_READY);
				__content.saveLock();
				try {
					__content.prepareRenditions();
				}
				catch ( Exception e )
				{
					// Ignore it!
				}
				__content.saveLock();
				return;
			}
		}
		finally {
			if (savedACL != null){
				__content.setACL (savedACL);
				__content.saveLock();
			}
		}
	}

	private static void __turnOnFallback__(IWcmContent __content) throws DfException
	{
		WcmRelationUtil.turnOnFallback(__content);
	}

	private static void __turnOffFallback__(IWcmContent __content) throws DfException
	{
		WcmRelationUtil.turnOffFallback(__content);
	}

	// Picks the content handler matching the editing app and layout templates
	private static ContentHandler __getContentHandler__(IWcmContent __content) throws DfException
	{
   		WcmEditingApp app = __content.getEditingApp();
	  	// Order decides the handler: content editor, then page builder, then any layout template,
	  	// otherwise regular.
	  	if (app == WcmEditingApp.CONTENT_EDITOR)
	  		return new ContentEditorHandler(__content);
    	if (app == WcmEditingApp.PAGE_BUILDER)
	  		return new PageBuilderContentHandler(__content);

	  	WcmTemplateRelationInfo.List layoutTemplates = __content.getAllLayoutTemplatesInfo();
	  	if ( layoutTemplates.size() > 0 )
	  	  	return new RegularXMLWithXSLContentHandler(__content);
	
	  	return new RegularContentHandler(__content);
	}

	// ---------------------------------------------------------------------
	/**
	 * Base class of the content-specific rendition and check-in handling.
	 */
	// ---------------------------------------------------------------------

	public static abstract class ContentHandler
	{
		private IWcmContent m_contentObj = null;

	    public ContentHandler(IWcmContent wcmContent)
	    {
	    	m_contentObj = wcmContent;
	    }
	    
	    public IWcmContent getContent() 
	    {
	    	return m_contentObj;
	    }

    public abstract void requestRendition() throws DfException;

    public abstract void performPostCheckinUnmarkNew() throws DfException;
	}

	// ---------------------------------------------------------------------
	/**
	 * File folder support
	 */
	// ---------------------------------------------------------------------
	public interface IFolderHandler
	{
	    public boolean isDocNameUnique(String name, IDfId ignoreThisId) throws DfException;

	    public String getUniqueNewDocName(String orig) throws DfException;
	    
	    public IWcmFolder getWcmFolder();
	}

	public class ChannelFolderHandler implements IFolderHandler
	{
		private IWcmChannelFolder m_folderObj = null;
		public ChannelFolderHandler(WcmContent obj, IDfId folderId)
		{
            try
            {
                // A failed lookup leaves the folder null and is traced only when tracing is on.
                m_folderObj = 
                    (IWcmChannelFolder)obj.getWcmAppContext().getObject(folderId, IWcmChannelFolder.class.getName(), obj.getSession());
            }
            catch (DfException e)
            {
                if (Trace.WCMCONTENT)
                    Trace.error("WcmContent.ChannelFolderHandler: Failed to get folder object.", e);
            }
        }
        public boolean isDocNameUnique(String name, IDfId ignoreThisId) throws DfException
        {
            return (m_folderObj.isDocNameUnique(name, ignoreThisId));
        }
        public IWcmFolder getWcmFolder() 
        {
            return (IWcmFolder)m_folderObj;
        }
        public String getUniqueNewDocName(String orig) throws DfException
        {
            return m_folderObj.getUniqueNewDocName(orig);
        }
	}

	public class RegularFolderHandler implements IFolderHandler
	{
		private IWcmFolder m_folderObj = null;
		public RegularFolderHandler(WcmContent obj, IDfId folderId)
		{
            try
            {
                m_folderObj = 
                    (IWcmFolder)obj.getWcmAppContext().getObject(folderId, IWcmFolder.class.getName(), obj.getSession());
            }
            catch (DfException e)
            {
                if (Trace.WCMCONTENT)
                    Trace.error("WcmContent.RegularFolderHandler: Failed to get folder object.", e);
            }
        }
        public boolean isDocNameUnique(String name, IDfId ignoreThisId) throws DfException
        {
            return (m_folderObj.isDocNameUnique(name, ignoreThisId));
        }
        public IWcmFolder getWcmFolder()
        {
            return m_folderObj;
        }
        public String getUniqueNewDocName(String orig) throws DfException
        {
            return m_folderObj.getUniqueNewDocName(orig);
        }
	}


    public static class RegularXMLWithXSLContentHandler extends ContentHandler {

	  	public RegularXMLWithXSLContentHandler(IWcmContent obj) {
              super(obj);
        }

        public void requestRendition() throws DfException 
        {
		    WcmTemplateRelationInfo.List formatList = getContent().getApplicableLayoutTemplateInfo();
		    // Transform on each template that exists
		    for (int index = 0; index < formatList.size(); index++) 
            {
			    WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)formatList.get(index);
			    getContent().createTransformation(info.getId(), info.getFormat());
		    }
	        // All layout transformations have run, so the rendition is ready.
	        getContent().setHTMLRenditionState(WcmWebviewRenditionState.READY);
		}

        public void performPostCheckinUnmarkNew() throws DfException 
        {
        }
	}

    public static class RegularContentHandler extends ContentHandler {
        public RegularContentHandler(IWcmContent obj) {
              super(obj);
        }

        public void requestRendition() throws DfException 
        {
        	try { 
		        // Errors from prepareRenditions, including the queued-render exception, are
		        // ignored here, and the state it set is kept.
		        getContent().prepareRenditions();
            }catch(Exception ignore){
			}
       }

        public void performPostCheckinUnmarkNew() throws DfException 
        {
        }
    }

    public static class ContentEditorHandler extends ContentHandler {

        public ContentEditorHandler(IWcmContent obj) {
              super(obj);
        }

        public void requestRendition() throws DfException 
        {
            // Run an XSL transformation for each applicable layout template
		    WcmTemplateRelationInfo.List formatList = getContent().getApplicableLayoutTemplateInfo();

		    for (int index = 0; index < formatList.size(); index++) {
			    WcmTemplateRelationInfo info = (WcmTemplateRelationInfo)formatList.get(index);
			    getContent().createTransformation(info.getId(), info.getFormat());
		    }
            getContent().setHTMLRenditionState(WcmWebviewRenditionState.READY);
		}

		public void performPostCheckinUnmarkNew() throws DfException 
        {
			// Only content-editor and page-builder content drop _NEW_ on check-in.
			if (getContent().hasVersionLabel("_NEW_"))
			{
				getContent().unmark("_NEW_");
			}
        }
    }

    public static class PageBuilderContentHandler extends ContentEditorHandler {

        public PageBuilderContentHandler(IWcmContent obj) {
              super(obj);
        }

        public void requestRendition() throws DfException 
        {
            // Page builder content is ready without transformations and inherits the _NEW_
            // removal.
            getContent().setHTMLRenditionState(WcmWebviewRenditionState.READY);
		}
    }


    private static String STR_PROMOTE = "promote";
    private static String STR_DEMOTE = "demote";

	private static String STR_APPLY_LIFECYCLE = "apply lifecycle";

	/** System folder excluded from the channel folder paths */
	private static final String WCM_SYSTEM = "WebPublisher Configuration";

	private static final int STREAM_BUFFER_SIZE = 4096;

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private static final Set AUTORENDERABLE_FORMATS = new HashSet();

    private static final String RESET_EFF_EXP_DATE_FROM_ACTIVE_TO_WIP = "wcmContent.resetEffExpDateToNullFromActiveToWIP";
    	
	static {
		String format;
		// Reads autorenderable.format.1, .2 and so on, stopping at the first missing number, so a
		// gap hides all later entries.
		for (int count = 1; (format = WcmApplicationConfig.getSetting("autorenderable.format." + String.valueOf(count))) != null; count++)
		{
			AUTORENDERABLE_FORMATS.add(format);
		}
	}
	
	private final int PAGE_0 = 0;
}
